package com.belratix.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The Application: loads the signing library and registers the game context and the server API.
 */
public class RootAppBase extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("stormhash");
        ConfigManager.instance().setValue("GameContext", new RootGameContext());
        ConfigManager.instance().setValue("StormApi", new StormApi());
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
