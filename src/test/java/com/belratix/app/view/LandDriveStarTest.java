/*
 * Checks that a land view is laid out from the cached board size, that refresh rebuilds it when
 * the size changes, and that dealloc empties it.
 */
package com.belratix.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.Land;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.ModelPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandDriveStarTest {
    /**
     * Takes the shared context from ConfigManager, so the merges made here stay in it.
     */
    private final RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");

    /**
     * Sets the board size the way an answer would: merge first, then cacheUserInfo, without which
     * userInfo would not be set.
     */
    private void userInfo(int landWidth, int landHeight) {
        StormHashMap userInfo = new StormHashMap();
        userInfo.put("landWidth", landWidth);
        userInfo.put("landHeight", landHeight);
        StormHashMap gameData = new StormHashMap();
        gameData.put("userInfo", userInfo);
        gameContext.mergeChanges(gameData);
        gameContext.cacheUserInfo();
    }

    @Test
    public void laysOutTheLandAndRebuildsItForANewBoard() {
        userInfo(6, 4);
        LandDriveStar landDriveStar = new LandDriveStar(new Land());
        // For a 6 by 4 board, the ground is expected at scale 6, centred at 2.5 on x and z and
        // slightly below y 0.
        ModelPrimitive ground = landDriveStar.farmPlotPrimitive();
        assertEquals(6, ground.scale, 0);
        assertEquals(2.5f, ground.position.x, 0);
        assertEquals(-0.01f, ground.position.y, 0);
        assertEquals(2.5f, ground.position.z, 0);
        assertEquals("groundloop.s8i", ground.textureFile);
        // The counts follow 2×(width+height): 20 for 6 by 4 here, and 24 for 8 by 4 after the
        // board is widened.
        assertEquals(20, landDriveStar.billboards.size());
        BillboardPrimitive corner = landDriveStar.billboards.get(0);
        assertEquals(0, corner.position.x, 0);
        assertEquals(0, corner.position.z, 0);
        assertEquals(-0.14f, corner.offset.z, 0);
        assertEquals("ghost_border1.s8i", corner.textureFile);
        assertEquals(100, corner.layer);

        userInfo(8, 4);
        landDriveStar.refresh();
        assertEquals(24, landDriveStar.billboards.size());
        assertEquals(8, landDriveStar.farmPlotPrimitive().scale, 0);
        // The earlier ground object has lost its texture, and farmPlotPrimitive now reports scale
        // 8, so refresh replaces the ground rather than rescaling it.
        assertEquals(null, ground.textureFile);

        // dealloc must leave no billboards attached.
        landDriveStar.dealloc();
        assertTrue(landDriveStar.billboards.isEmpty());
    }
}
