/*
 * Launches the Activity itself and checks that its startup login leads, through the delegate
 * result, to a laid-out land.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormApiBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game: its launcher Activity against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {
    @Test
    public void startLogsInAndLaysOutTheLand() throws Exception {
        AppBase appBase = Robolectric.buildActivity(AppBase.class).setup().get();
        // Polls for about 10 s at most, idling the main looper each round so posted results run;
        // landDriveStar appears only once didReceiveResult has run.
        for (int i = 0; i < 200 && appBase.landDriveStar == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        assertNotNull(gameContext.session.getString("token"));
        assertEquals("1", StormApiBase.instance().cachedSystemDataVersion);
        // Scale 6 matches the landWidth 6 that login returns in StormApiBaseTest, so the layout
        // used the user info cached from that login.
        assertEquals(6, appBase.landDriveStar.farmPlotPrimitive().scale, 0);
        assertEquals(20, appBase.landDriveStar.billboards.size());
    }
}
