package com.belratix.app.model;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;

/**
 * The board's size, in units of 120 to a tile, from the cached user info (0 before there is any).
 */
public class BoardManager {
    public static final int TILE = 120;
    private static final BoardManager instance = new BoardManager();

    public static BoardManager instance() {
        return instance;
    }

    public int allowedWidth() {
        return tiles("landWidth") * TILE;
    }

    public int allowedHeight() {
        return tiles("landHeight") * TILE;
    }

    private int tiles(String key) {
        RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        StormHashMap userInfo = gameContext != null ? gameContext.userInfo : null;
        return userInfo != null ? userInfo.getInt(key) : 0;
    }
}
