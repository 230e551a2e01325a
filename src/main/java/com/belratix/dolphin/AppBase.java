/*
 * Launches the game: onCreate makes the Activity the API's delegate and starts an asynchronous
 * login with no per-call callback. Each result that reaches didReceiveResult builds the land view
 * the first time and refreshes it afterwards.
 */
package com.belratix.dolphin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.belratix.app.model.Land;
import com.belratix.app.view.LandDriveStar;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiDelegate;
import com.belratix.base.StormHashMap;

/**
 * The launcher Activity: logs in to the server and lays out the land for each result received.
 */
public class AppBase extends Activity implements StormApiDelegate {
    /**
     * Set at class load, so the first markTime measures from then.
     */
    private static long lastMark = System.currentTimeMillis();
    public LandDriveStar landDriveStar;

    public static void printInfo(String message) {
        Log.i("Dolphin", message);
    }

    /**
     * synchronized keeps the read and the update of the shared lastMark together.
     */
    public static synchronized void markTime(String label) {
        long now = System.currentTimeMillis();
        Log.i("Dolphin", label + ": " + (now - lastMark) + " ms");
        lastMark = now;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StormApiBase api = StormApiBase.instance();
        api.delegate = this;
        api.asyncCallMethod("login", null, null);
    }

    public void willReceiveResult(StormHashMap callResult) {
    }

    public void didReceiveResult(StormHashMap callResult) {
        if (landDriveStar == null) {
            landDriveStar = new LandDriveStar(new Land());
        } else {
            landDriveStar.refresh();
        }
    }
}
