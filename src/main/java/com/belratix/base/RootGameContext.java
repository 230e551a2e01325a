/*
 * Builds up the game state from answers: mergeChanges folds each change set into gameData and
 * re-reads session from it, and userInfo stays null until cacheUserInfo is called after user info
 * has arrived.
 */
package com.belratix.base;

import java.util.Map;

/**
 * The game data that the server's answers build up.
 */
public class RootGameContext {
    public StormHashMap session;
    public StormHashMap userInfo;
    protected final StormHashMap gameData = new StormHashMap();

    public synchronized void mergeChanges(StormHashMap changes) {
        merge(gameData, changes);
        session = gameData.getDictionary("session");
    }

    /**
     * Only a dictionary value landing on an existing dictionary recurses; anything else replaces.
     * So merging {userInfo={landWidth=8}} into {userInfo={landWidth=6, landHeight=4}} keeps
     * landHeight 4.
     */
    private static void merge(StormHashMap target, StormHashMap changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            StormHashMap nested = target.getDictionary(change.getKey());
            if (nested != null && change.getValue() instanceof StormHashMap) {
                merge(nested, (StormHashMap) change.getValue());
            } else {
                target.put(change.getKey(), change.getValue());
            }
        }
    }

    /**
     * userInfo then refers to the nested map inside gameData itself, so later deep merges into it
     * show through.
     */
    public synchronized void cacheUserInfo() {
        userInfo = gameData.getDictionary("userInfo");
    }
}
