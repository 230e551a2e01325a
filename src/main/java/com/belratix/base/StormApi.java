package com.belratix.base;

/**
 * The game's server API.
 */
public class StormApi extends StormApiBase {
    @Override
    protected String getApiContext() {
        return "android";
    }
}
