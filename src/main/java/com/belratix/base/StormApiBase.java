/*
 * Runs one background thread that sends queued server calls in FIFO order, while chosen methods
 * may instead run on a thread of their own. Each call is signed by the native hash function and
 * sent over HTTP, by POST for long payloads and GET otherwise, with up to two retries. The
 * response is parsed into a map and handed back on the UI thread, where returned game data is
 * merged into the shared game context before delegates are told. Synchronous callers block on the
 * call object's monitor until the request finishes. HTTP clients come from a small static pool;
 * when a queued call fails, every call still waiting in the queue is failed and dropped.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.dolphin.AppBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends requests to the server and handles the responses.
 */
public class StormApiBase extends Thread {
    /**
     * When true, payloads of 100 or more characters go by POST; shorter ones always use GET.
     */
    public static final boolean usePost = true;
    /**
     * Asks the server for gzip or deflate bodies, which executeHttpRequest unpacks according to
     * Content-Encoding.
     */
    public static final boolean useCompression = true;
    /**
     * Retries after the first attempt, so a request is tried at most three times.
     */
    private static final int RETRIES = 2;
    /**
     * Base backoff in milliseconds, doubled per retry, giving waits of 0, then 1000, then 2000.
     */
    private static final int RETRY_INTERVAL = 1000;
    /**
     * Caps the number of idle pooled clients; clients checked in beyond this are not kept.
     */
    private static final int MAX_NUM_HTTP_CLIENTS = 5;
    /**
     * Static, so the pool is shared by every instance and guarded by its own monitor.
     */
    private static final Queue<HttpClient> httpClients = new LinkedList<HttpClient>();
    public static final int MAINTENANCE_REQUEST_ERROR_CODE = -1999;
    /**
     * Instance-wide listener told before and after each per-call delegate whenever a server
     * response arrives.
     */
    public StormApiDelegate delegate;
    public JSONObject cachedJsonResponse = null;
    public String cachedJsonString = null;
    public String cachedSystemDataVersion = null;
    /**
     * Pending blocking calls, consumed by run(); it is also the monitor used to wake the worker.
     * It is initialized before the constructor body starts the thread.
     */
    protected Queue<ApiCall> queue = new LinkedList<ApiCall>();

    public StormApiBase() {
        // Starts the worker as soon as the object exists, so run() is waiting on the queue from
        // the start.
        start();
    }

    public static StormApiBase instance() {
        // Looks up the shared instance registered under the StormApi key in ConfigManager; the
        // cast fails if another type is stored there.
        return (StormApiBase) ConfigManager.instance().getValue("StormApi");
    }

    /**
     * Hook for subclasses; the returned context feeds both the hash and the ctx URL parameter.
     */
    protected String getApiContext() {
        return null;
    }

    protected boolean isBlockingCall(String methodName) {
        // By default every method is blocking and goes through the single worker queue; subclasses
        // carve out exceptions by overriding isNonBlockingCall.
        return !isNonBlockingCall(methodName);
    }

    protected boolean isNonBlockingCall(String methodName) {
        return false;
    }

    /**
     * Hook run just before each call is serialized, so any parameters added here are both sent and
     * covered by the hash.
     */
    protected void addPiggyBackedParameters(ApiCall apiCall) {
    }

    public void getAds(StormApiRequestDelegate delegate) {
    }

    public void applyChanges(StormApiRequestDelegate delegate) {
    }

    /**
     * The item count is sent as a string under the id key, together with the purchase data and its
     * signature.
     */
    public void processAndroidMarketTransactions(int itemsOwned, String data, String signature, StormApiRequestDelegate delegate) {
        StormHashMap parameters = new StormHashMap();
        parameters.put("id", String.valueOf(itemsOwned));
        parameters.put("data", data);
        parameters.put("signature", signature);
        asyncCallMethod("processAndroidMarketTransactions", parameters, delegate);
    }

    public void processAmazonMarketTransaction(String amazonUserId, String token, String sku, StormApiRequestDelegate delegate) {
        StormHashMap parameters = new StormHashMap();
        parameters.put("userId", amazonUserId);
        parameters.put("token", token);
        parameters.put("sku", sku);
        asyncCallMethod("processAmazonMarketTransaction", parameters, delegate);
    }

    public static native String calculateHash(String sessionToken, String methodName, String parametersString, String context);

    public static native String calculateHmac(String contents, String key);

    /**
     * Takes an idle client from the pool, or makes a new one when the pool is empty; the pool lock
     * is released before a client is constructed.
     */
    protected HttpClient checkOutHttpClient() {
        HttpClient result = null;
        synchronized (httpClients) {
            result = httpClients.poll();
        }
        if (result == null) {
            result = new DefaultHttpClient();
        }
        return result;
    }

    /**
     * Returns a client to the pool unless five are already idle, in which case it is not retained.
     */
    protected void checkInHttpClient(HttpClient httpClient) {
        synchronized (httpClients) {
            if (httpClients.size() < MAX_NUM_HTTP_CLIENTS) {
                httpClients.offer(httpClient);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            ApiCall apiCall = null;
            // Polls under the lock and waits only if the queue is empty; wait releases the lock so
            // producers can offer and notify. After waking, poll may still yield null after an
            // interrupt or a spurious wakeup, and the loop simply comes around again.
            synchronized (queue) {
                apiCall = queue.poll();
                if (apiCall == null) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                    apiCall = queue.poll();
                }
            }
            if (apiCall != null) {
                HttpClient hc = checkOutHttpClient();
                // False covers a null response, a missing callResult, an error code, or success
                // false; any of these aborts the rest of the queue.
                if (!executeApiCall(hc, apiCall)) {
                    synchronized (queue) {
                        // the call failed: report failure to all pending calls, wake the synchronous ones and drop them
                        RootAppBase.runOnUiThread(new Runnable() {
                            // The copy is taken while the queue lock is held and before clear()
                            // below, so the UI-thread callback sees exactly the calls being
                            // dropped.
                            Queue<ApiCall> queue_ = new LinkedList<ApiCall>(queue);

                            public void run() {
                                StormHashMap fakeCallResult = new StormHashMap();
                                // Each dropped call's delegate gets only success false, without
                                // the connectionError flag used for a null response.
                                fakeCallResult.put("success", false);

                                for (ApiCall tempApiCall : queue_) {
                                    if (tempApiCall.delegate != null) {
                                        tempApiCall.delegate.apiCalledWithResult(fakeCallResult);
                                    }
                                }
                            }
                        });
                        // Synchronous callers of dropped calls are woken so they do not block
                        // indefinitely; their delegates still receive the failure through the
                        // runnable above.
                        for (ApiCall droppedCall : queue) {
                            if (droppedCall.synchronously) {
                                synchronized (droppedCall) {
                                    droppedCall.notify();
                                }
                            }
                        }
                        queue.clear();
                    }
                }
                // The client goes back to the pool whether or not the call succeeded.
                checkInHttpClient(hc);
            }
        }
    }

    public void asyncCallMethod(String methodName,
                                StormHashMap parameters,
                                StormApiRequestDelegate delegate) {
        final ApiCall apiCall = new ApiCall(methodName, parameters, delegate);
        apiCall.synchronously = false;
        // Blocking calls are queued for the worker thread; the others get a dedicated thread and
        // are not held behind the queue.
        if (isBlockingCall(methodName)) {
            synchronized (queue) {
                queue.offer(apiCall);
                queue.notify();
            }
        } else {
            new Thread() {
                public void run() {
                    HttpClient hc = checkOutHttpClient();
                    executeApiCall(hc, apiCall);
                    checkInHttpClient(hc);
                }
            }.start();
        }
    }


    public void syncCallMethod(String methodName,
                               StormHashMap parameters,
                               StormApiRequestDelegate delegate) {
        final ApiCall apiCall = new ApiCall(methodName, parameters, delegate);
        apiCall.synchronously = true;
        if (isBlockingCall(methodName)) {
            // Holding the call's monitor before queuing means the worker's notify in
            // executeApiCall cannot run until this thread is inside wait(), so the wake-up is not
            // lost.
            synchronized (apiCall) {
                synchronized (queue) {
                    queue.offer(apiCall);
                    queue.notify();
                }
                try {
                    // Returns once the HTTP request completes or the call is dropped after an
                    // earlier failure, or early on interrupt. The delegate is posted to the UI
                    // thread separately, so it may not have run yet when this returns.
                    apiCall.wait();
                } catch (InterruptedException e) {
                }
            }
        } else {
            // The thread is started while this monitor is held, for the same lost-wakeup reason as
            // in the blocking branch.
            synchronized (apiCall) {
                new Thread() {
                    public void run() {
                        HttpClient hc = checkOutHttpClient();
                        executeApiCall(hc, apiCall);
                        checkInHttpClient(hc);
                    }
                }.start();

                try {
                    apiCall.wait();
                } catch (InterruptedException e) {
                }
            }
        }

    }

    protected boolean executeApiCall(HttpClient httpClient, ApiCall apiCall) {
        // Builds the signed request: the session token, serialized parameters and context are
        // hashed natively, then the token, hash and context go into the query string.
        String apiContext = getApiContext();
        String nflrt = "";
        String st = "";
        RootGameContext _gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
        // Without a session, or with no token in it, the token stays empty.
        if (_gameContext.session != null) {
            st = _gameContext.session.getString("token");
            if (st == null) {
                st = "";
            }
        }
        String methodName = apiCall.method;
        // Must come before serialization so that piggy-backed parameters are both sent and hashed.
        addPiggyBackedParameters(apiCall);
        // Null parameters serialize as an empty JSON object, {}.
        String parametersString = apiCall.parameters != null
                ? new JSONObject(apiCall.parameters).toString()
                : new JSONObject().toString();

        String sh = null;
        String shNew = null;
        if (methodName.equals("login")) {
            // at the time of login, sessionToken hasn't been created, yet.
            st = "";
            sh = calculateHash(st, methodName, parametersString, apiContext);
            shNew = calculateHash(st, methodName, parametersString, apiContext);
        } else {
            sh = calculateHash(st, methodName, parametersString, apiContext);
            shNew = calculateHash(st, methodName, parametersString, apiContext);
        }
        if (!sh.equals(shNew)) {
            Log.d("Storm8", "The new hash function doesn't match. Got: " + shNew + ", expected: " + sh);
            Log.d("Storm8", "Input: " + st + ", " + methodName + ", " + parametersString + ", " + apiContext);
            System.exit(1);
        }
        // The serialized parameters are not part of this base URL; executeHttpRequest sends them
        // separately as the p field.
        String url = "https://game-api.example/api.php?" +
                "cv=1.9.5.3h" + "&method=" + methodName + "&ctx=" + URLEncoder.encode(apiContext) + "&nflrt=" + URLEncoder.encode(nflrt) +
                "&st=" + URLEncoder.encode(st) + "&sh=" + URLEncoder.encode(sh);
        StormHashMap result = executeHttpRequest(httpClient, apiCall, url, parametersString, RETRIES);
        // Synchronous callers are released as soon as the HTTP result exists, before the UI-thread
        // delivery below.
        if (apiCall.synchronously) {
            synchronized (apiCall) {
                apiCall.notify();
            }
        }
        // Delivery always happens on the UI thread, even for a null result, which is turned there
        // into a connectionError failure.
        RootAppBase.runOnUiThread(new Runnable() {
            public void run() {
                receivedApiCallResult(apiCall, result);
            }
        });

        // Success needs a parsed response with a callResult, no request error code or session
        // timeout, and success true inside it.
        boolean succ = false;
        if (result == null) {
            // it is most likely there's no connection
            succ = false;
        } else {
            StormHashMap callResult = result.getDictionary("callResult");
            if (callResult == null) {
                succ = false;
            } else if (!StormApiBase.callSucceeded(callResult)) {
                succ = false;
            } else {
                succ = callResult.getBoolean("success");
            }
        }
        return succ;
    }

    protected StormHashMap executeHttpRequest(HttpClient httpClient, ApiCall apiCall,
                                              String url, String postContent, int retry) {
        // Retry budget spent; the caller sees null, which is later reported as a connection error.
        if (retry < 0) {
            return null;
        }
        // Backoff grows with the attempts already made: with RETRIES 2, retry 2 waits 0 ms, retry
        // 1 waits (1 << 0) * 1000 = 1000 ms, and retry 0 waits (1 << 1) * 1000 = 2000 ms.
        int waitTime = RETRIES - retry <= 0 ? 0 : (1 << (RETRIES - retry - 1)) * RETRY_INTERVAL;
        if (waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
            }
        }
        StringBuffer sb = new StringBuffer();
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("p", postContent));
            BufferedReader rd = null;
            // Payloads under 100 characters go as a GET with p appended to the URL; longer ones go
            // as a UTF-8 form POST.
            if (usePost && postContent.length() >= 100) {
                HttpPost post = new HttpPost(url);
                if (useCompression) {
                    post.setHeader("Accept-Encoding", "gzip,deflate");
                }
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(post);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream stream = entity.getContent();
                    try {
                        Header contentEncoding = entity.getContentEncoding();
                        // The body is unpacked according to its declared encoding; any other or
                        // absent encoding is read as is.
                        if (contentEncoding != null) {
                            if (contentEncoding.getValue().equals("gzip")) {
                                stream = new GZIPInputStream(stream);
                            } else if (contentEncoding.getValue().equals("deflate")) {
                                stream = new InflaterInputStream(stream);
                            }
                        }
                        System.gc();
                        rd = new BufferedReader(
                                new InputStreamReader(stream), 8192);
                        String line = "";
                        // readLine strips line terminators, so a multi-line body is joined without
                        // separators before parsing.
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        stream.close();
                    }
                } else {
                    // A response with no body counts as a failed attempt and is retried with one
                    // fewer attempt left.
                    return executeHttpRequest(httpClient, apiCall, url, postContent, retry - 1);
                }
            } else {
                HttpGet get = new HttpGet(url + "&" +
                        URLEncodedUtils.format(nameValuePairs, "UTF-8"));
                if (useCompression) {
                    get.setHeader("Accept-Encoding", "gzip,deflate");
                }
                HttpResponse response = httpClient.execute(get);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream stream = entity.getContent();
                    try {
                        Header contentEncoding = entity.getContentEncoding();
                        if (contentEncoding != null) {
                            if (contentEncoding.getValue().equals("gzip")) {
                                stream = new GZIPInputStream(stream);
                            } else if (contentEncoding.getValue().equals("deflate")) {
                                stream = new InflaterInputStream(stream);
                            }
                        }
                        System.gc();
                        rd = new BufferedReader(
                                new InputStreamReader(stream), 8192);
                        String line = "";
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        stream.close();
                    }
                } else {
                    return executeHttpRequest(httpClient, apiCall, url, postContent, retry - 1);
                }
            }
            AppBase.printInfo("execute " + apiCall.method + ":before JSONObject");
            AppBase.markTime("execute " + apiCall.method + ":before JSONObject " + sb.length());
            StormHashMap resultMap = ModelObjectManagerJackson.instance().parse(sb.toString());
            // Login responses are kept verbatim along with the system data version, which is an
            // empty string when gameData is absent.
            if ("login".equals(apiCall.method)) {
                cachedJsonString = sb.toString();
                StormHashMap gameData = resultMap.getDictionary("gameData");
                if (gameData != null) {
                    cachedSystemDataVersion = gameData.getString("systemDataVersion");
                } else {
                    cachedSystemDataVersion = "";
                }
            }
            AppBase.markTime("execute " + apiCall.method + ":after generating map");
            AppBase.printInfo("execute " + apiCall.method + ":after generating map");
            rd.close();
            return resultMap;
        } catch (UnsupportedEncodingException e) {
            Log.e("Storm8", "", e);
        } catch (ClientProtocolException e) {
            Log.e("Storm8", "", e);
        } catch (IllegalStateException e) {
            Log.e("Storm8", "", e);
            return executeHttpRequest(httpClient, apiCall, url, postContent, retry - 1);
        } catch (UnknownHostException e) {
            Log.e("Storm8", "", e);
        } catch (NoRouteToHostException e) {
            Log.e("Storm8", "", e);
        } catch (OutOfMemoryError e) {
            Log.e("Storm8", "", e);
        } catch (Exception e) {
            Log.e("Storm8", "StormApi IOException URL:" + url, e);
            return executeHttpRequest(httpClient, apiCall, url, postContent, retry - 1);
        }
        return null;
    }

    protected void receivedApiCallResult(ApiCall apiCall, StormHashMap result) {
        // A null result means every attempt failed. Only the per-call delegate is told, with
        // connectionError set, and the instance delegate is skipped.
        if (result == null) {
            if (apiCall.delegate != null) {
                StormHashMap fakeCallResult = new StormHashMap();
                fakeCallResult.put("success", false);
                fakeCallResult.put("connectionError", true);
                apiCall.delegate.apiCalledWithResult(fakeCallResult);
            }
        } else {
            StormHashMap gameData = result.getDictionary("gameData");
            // Server-sent game data is merged into the shared context before any delegate sees the
            // result, so delegates read the updated state.
            if (gameData != null) {
                RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
                gameContext.mergeChanges(gameData);
                updateGameData(gameData);
                // User info is cached only when this response carried it.
                if (gameData.containsKey("userInfo")) {
                    gameContext.cacheUserInfo();
                }
            }

            StormHashMap callResult = result.getDictionary("callResult");
            // A response without callResult is reported as a plain failure.
            if (callResult == null) {
                callResult = new StormHashMap();
                callResult.put("success", false);
            }
            // Delegates are called in this order: the instance delegate's willReceive, then the
            // call's own delegate, then the instance delegate's didReceive.
            if (delegate != null) {
                delegate.willReceiveResult(callResult);
            }
            if (apiCall.delegate != null) {
                apiCall.delegate.apiCalledWithResult(callResult);
            }
            if (delegate != null) {
                delegate.didReceiveResult(callResult);
            }
        }
    }

    /**
     * Hook called with each merged gameData; it does nothing here.
     */
    protected void updateGameData(StormHashMap newGameData) {
    }

    public static boolean callSucceeded(StormHashMap callResult) {
        // Any nonzero requestErrorCode fails the call, and a serverErrorCode of sessionTimeOut
        // also fails it; other server codes still count as success here.
        int errorCode = callResult.getInt("requestErrorCode");
        if (errorCode != 0) {
            return false;
        }
        String errorMessage = callResult.getString("serverErrorCode");

        if (errorMessage != null && errorMessage.equals("sessionTimeOut")) {
            return false;
        }
        return true;
    }

    public void setDeviceToken(String deviceToken, StormApiRequestDelegate delegate) {
        // Null or empty tokens are ignored, and then no request is sent and no delegate callback
        // happens.
        if (deviceToken != null && deviceToken.length() > 0) {
            StormHashMap parameters = new StormHashMap();
            parameters.put("deviceToken", deviceToken);
            asyncCallMethod("setDeviceToken", parameters, delegate);
        }
    }
}
