/*
 * Exercises the server API through calls that really go out. It covers login storing the session
 * and user info, later calls, the order in which the delegates are told, errors reaching queued
 * calls, purchase calls, result classification, JSON parsing, deep merging and the native hash
 * functions. Results collects what a call's callback receives and pumps the main looper while
 * waiting, because callbacks arrive there. The tests share the singleton API and context, so state
 * such as the session carries between them.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the game server's stand-in (stubs/game_server.py), which `mvn test` starts. */
@RunWith(RobolectricTestRunner.class)
public class StormApiBaseTest {
    /** Keeps the results that a call's delegate gets, and on which thread. */
    static class Results implements StormApiRequestDelegate {
        final List<StormHashMap> received = new ArrayList<StormHashMap>();
        /**
         * Starts true and is ANDed for each result, so a single callback off the main thread makes
         * await fail.
         */
        boolean onUiThread = true;

        public void apiCalledWithResult(StormHashMap callResult) {
            onUiThread &= Looper.myLooper() == Looper.getMainLooper();
            received.add(callResult);
        }

        /**
         * Polls up to 200 times 50 ms, about 10 s, idling the main looper each round so posted
         * callbacks run. It then fails unless a result came on the main thread, and returns the
         * oldest result.
         */
        StormHashMap await() throws InterruptedException {
            for (int i = 0; i < 200 && received.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no result", onUiThread && !received.isEmpty());
            return received.remove(0);
        }
    }

    private final StormApiBase api = StormApiBase.instance();
    private final RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");

    /**
     * Keys and values alternate, so map("a", 1, "b", 2) gives {a=1, b=2}; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static StormHashMap map(Object... keysAndValues) {
        StormHashMap map = new StormHashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Later calls in a test rely on the session this login leaves in the context.
     */
    private void login() throws InterruptedException {
        Results results = new Results();
        api.asyncCallMethod("login", null, results);
        assertTrue(results.await().getBoolean("success"));
    }

    @Test
    public void asyncCallLogsInSignsLaterCallsAndTellsBothDelegates() throws Exception {
        final List<String> told = new ArrayList<String>();
        api.delegate = new StormApiDelegate() {
            public void willReceiveResult(StormHashMap callResult) {
                told.add("will " + callResult.getBoolean("success"));
            }

            public void didReceiveResult(StormHashMap callResult) {
                told.add("did " + callResult.getBoolean("success"));
            }
        };
        login();
        // The API-level delegate sees the login result twice, first through willReceiveResult and
        // then through didReceiveResult.
        assertEquals(List.of("will true", "did true"), told);
        // The token sits in the merged session and also appears in the cached raw answer text.
        String token = gameContext.session.getString("token");
        assertEquals(32, token.length());
        assertEquals("1", api.cachedSystemDataVersion);
        assertTrue(api.cachedJsonString.contains(token));
        assertEquals(6, gameContext.userInfo.getInt("landWidth"));

        Results results = new Results();
        api.setDeviceToken("abc", results);
        assertTrue(results.await().getBoolean("success"));
        // While the test holds the queue's lock, an empty queue after the call shows that an empty
        // device token is never enqueued.
        synchronized (api.queue) {
            api.setDeviceToken("", results);
            assertTrue(api.queue.isEmpty());
        }

        // Without a session, the next call comes back with serverErrorCode sessionTimeOut.
        gameContext.session = null;
        api.setDeviceToken("abc", results);
        assertEquals("sessionTimeOut", results.await().getString("serverErrorCode"));
    }

    @Test
    public void failedBlockingCallFailsTheCallsStillQueued() throws Exception {
        Results first = new Results();
        Results second = new Results();
        final Results third = new Results();
        Thread syncCaller = new Thread() {
            public void run() {
                api.syncCallMethod("setDeviceToken", map("deviceToken", "ghi"), third);
            }
        };
        // With the queue locked, two asynchronous calls are queued and a third thread is left
        // BLOCKED entering a synchronous call. The loop waits for that state before releasing the
        // lock, so all three are pending together.
        synchronized (api.queue) {
            api.asyncCallMethod("setDeviceToken", map("deviceToken", "abc"), first);
            api.asyncCallMethod("setDeviceToken", map("deviceToken", "def"), second);
            syncCaller.start();
            while (syncCaller.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
        }
        // The first call comes back with sessionTimeOut, and each of the two calls behind it
        // receives only {success=false}.
        assertEquals("sessionTimeOut", first.await().getString("serverErrorCode"));
        assertEquals(map("success", false), second.await());
        assertEquals(map("success", false), third.await());
        // The synchronous caller must also return within 5 s, so failing its call must release its
        // wait.
        syncCaller.join(5000);
        assertFalse("the queued synchronous call still waits", syncCaller.isAlive());
    }

    @Test
    public void noAnswerGivesConnectionError() throws Exception {
        // A null answer gives {success=false, connectionError=true}. The result is read without
        // await, so it must be delivered before receivedApiCallResult returns.
        Results results = new Results();
        api.receivedApiCallResult(new ApiCall("login", null, results), null);
        assertEquals(map("success", false, "connectionError", true), results.received.get(0));
    }

    @Test
    public void syncCallReturnsOnceTheAnswerHasArrived() throws Exception {
        // syncCallMethod blocks the test thread until the answer is handled, so the cached text
        // can be checked without waiting.
        api.syncCallMethod("login", null, null);
        assertTrue(api.cachedJsonString.contains("\"success\": true"));
    }

    @Test
    public void purchasesReachTheServerAndComeBackUnpaid() throws Exception {
        login();
        Results results = new Results();
        // A 100-character receipt is sent with a signature. Each purchase call completes, so
        // callSucceeded is true, yet success is false.
        api.processAndroidMarketTransactions(1, "x".repeat(100), "signature", results);
        StormHashMap callResult = results.await();
        assertTrue(StormApiBase.callSucceeded(callResult));
        assertFalse(callResult.getBoolean("success"));
        api.processAmazonMarketTransaction("user", "token", "sku", results);
        callResult = results.await();
        assertTrue(StormApiBase.callSucceeded(callResult));
        assertFalse(callResult.getBoolean("success"));
    }

    @Test
    public void callSucceededFollowsTheResultRules() {
        // A requestErrorCode outweighs success true, and sessionTimeOut fails the call. Another
        // serverErrorCode with success false still counts as succeeded, so callSucceeded reflects
        // whether the call completed, not the success flag.
        assertFalse(StormApiBase.callSucceeded(map("success", true, "requestErrorCode", 1)));
        assertFalse(StormApiBase.callSucceeded(map("serverErrorCode", "sessionTimeOut")));
        assertTrue(StormApiBase.callSucceeded(map("success", false, "serverErrorCode", "other")));
    }

    @Test
    public void answersParseIntoNestedDictionaries() throws Exception {
        StormHashMap answer = ModelObjectManagerJackson.instance()
                .parse("{\"gameData\": {\"userInfo\": {\"landWidth\": 6}}, \"list\": [{\"a\": 1}]}");
        // The getter chain works because every nested object came back as a StormHashMap; an
        // absent key gives a null dictionary.
        assertEquals(6, answer.getDictionary("gameData").getDictionary("userInfo").getInt("landWidth"));
        assertTrue(((List<?>) answer.get("list")).get(0) instanceof StormHashMap);
        assertNull(answer.getDictionary("callResult"));
    }

    @Test
    public void mergeChangesKeepsSiblingsAndTakesTheSession() {
        // The second merge sets landWidth to 8 and keeps landHeight 4 from the first, and session
        // becomes the very map passed in.
        gameContext.mergeChanges(map("userInfo", map("landWidth", 6, "landHeight", 4)));
        StormHashMap session = map("token", "t1");
        gameContext.mergeChanges(map("userInfo", map("landWidth", 8), "session", session));
        gameContext.cacheUserInfo();
        assertEquals(map("landWidth", 8, "landHeight", 4), gameContext.userInfo);
        assertSame(session, gameContext.session);
    }

    @Test
    public void nativeSigning() throws Exception {
        // Compares the native HMAC with a fixed expected hex digest for this message and key.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                StormApiBase.calculateHmac("what do ya want for nothing?", "Jefe"));
        StringBuilder expected = new StringBuilder();
        // calculateHash must equal the lowercase hex SHA-1 of its four arguments joined in order
        // with no separator, here "st"+"login"+"p"+"ctx".
        for (byte b : MessageDigest.getInstance("SHA-1").digest("stloginpctx".getBytes("UTF-8"))) {
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), StormApiBase.calculateHash("st", "login", "p", "ctx"));
    }
}
