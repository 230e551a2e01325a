/*
 * Listener that is given a call result through willReceiveResult and then through
 * didReceiveResult.
 */
package com.belratix.base;

public interface StormApiDelegate {
    void willReceiveResult(StormHashMap callResult);

    void didReceiveResult(StormHashMap callResult);
}
