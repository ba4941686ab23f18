/*
 * Runs each NetworkRequest on its own worker thread, sends it as a GET or a form-encoded POST over
 * BaseHttpConnection, and reports the outcome to a NetworkEventListener on the Android main
 * thread. request() builds an HttpConnectionThread, which registers itself in the shared
 * networkThreadList. Its run makes up to three attempts, each going through request(), connectURL,
 * an optional form body, and parseResult. A Timer armed per attempt posts a timeout failure if no
 * status arrives within the read timeout plus two seconds. Results are posted through a
 * main-looper Handler to setErrorState, which drops cancelled threads and removes the thread from
 * the list.
 */
package com.braroria.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Created lazily by getInstance. Apart from the list of running threads, the manager holds no
     * per-request state.
     */
    private static NetworkManager sInstance;

    /**
     * Bound to the main looper. Every listener callback is posted through it, so onNetworkEvent
     * runs on the UI thread rather than on the worker.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Threads in flight. Each is added in the HttpConnectionThread constructor and removed by
     * notifyResult, cancelRequest or cancelAllRequest.
     */
    private ArrayList<HttpConnectionThread> networkThreadList = new ArrayList<HttpConnectionThread>();

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }

        return sInstance;
    }

    /**
     * Each thread is flagged cancelled and disconnected before it is interrupted. Any later
     * parseResult step or already-posted callback then sees the flag and reports nothing.
     */
    public void cancelAllRequest() {
        HttpConnectionThread thread;
        for (int i = networkThreadList.size() - 1; 0 <= i; i--) {
            thread = networkThreadList.get(i);
            thread.cancel();
            thread.interrupt();
        }
        networkThreadList.clear();
    }

    /**
     * Matches by reference (==). Every in-flight request started with the same listener object is
     * cancelled, and a null argument matches threads started with a null listener.
     */
    public void cancelRequest(NetworkEventListener listener) {
        HttpConnectionThread thread;
        // Walking backwards lets remove() run inside the loop without shifting the indices still
        // to be visited.
        for (int i = networkThreadList.size() - 1; 0 <= i; i--) {
            thread = networkThreadList.get(i);
            if (thread.getListener() == listener) {
                thread.cancel();
                thread.interrupt();
                networkThreadList.remove(thread);
            }
        }
    }

    /**
     * Runs on the main thread through the handler. The cancel check is repeated here because
     * cancel may happen after the worker posted the result but before this runs.
     */
    private synchronized void setErrorState(HttpConnectionThread thread, String state, Integer err) {
        if (!thread.isCanceled()) {
            SmartLog.i(TAG, "END-HTTP : " + thread.request.reqUrl);
            notifyResult(thread, state, err);
        }
    }

    /**
     * The listener receives the request itself so it can read getResultData and getUserData. The
     * thread leaves the list only after the callback returns.
     */
    private void notifyResult(HttpConnectionThread thread, String state, Integer err) {
        NetworkEventListener listener = thread.getListener();
        if (listener != null) {
            listener.onNetworkEvent(state, err, thread.request);
        }
        networkThreadList.remove(thread);
    }

    /**
     * The constructor registers the thread in networkThreadList before start, so cancelRequest can
     * find it right away.
     */
    public void request(NetworkRequest req, NetworkEventListener listener) {
        HttpConnectionThread thread = new HttpConnectionThread(req, listener);
        thread.start();
    }

    /**
     * One worker per request. Its timeout, canceled and timeoutTimer fields are touched by the
     * worker, the Timer thread and the main thread.
     */
    private class HttpConnectionThread extends Thread {
        /**
         * Passed as the second argument of conn.setTimeoutTime. The watchdog fires at this value
         * plus 2000, so 22000 ms by default.
         */
        private static final int TIMEOUT_TIME = 20000;
        /**
         * Internal codes, separate from NetworkRequest.REQ_METHOD_GET (1) and REQ_METHOD_POST (2).
         * The constructor maps the request's value to one of them.
         */
        public static final int METHOD_GET = 0;
        public static final int METHOD_POST = 1;

        private NetworkRequest request;
        protected int method = METHOD_GET;
        protected BaseHttpConnection conn;

        /**
         * Set by the watchdog after it has posted the timeout failure. getResponseCode and the
         * catch blocks of parseResult read it so that no second result is reported.
         */
        private boolean timeout = false;
        private int timeoutTime = TIMEOUT_TIME;
        private Timer timeoutTimer;
        private boolean canceled = false;
        protected ArrayList<NameValuePair> _valuePair;

        private NetworkEventListener listener;

        public HttpConnectionThread(NetworkRequest request, NetworkEventListener listener) {
            this.request = request;

            // Any reqMethod other than REQ_METHOD_GET, including an unknown value, is sent as
            // POST.
            if (request.reqMethod == NetworkRequest.REQ_METHOD_GET) {
                method = METHOD_GET;
            } else {
                method = METHOD_POST;
            }
            this.listener = listener;
            networkThreadList.add(this);
        }

        public NetworkEventListener getListener() {
            return listener;
        }

        protected void setTimeoutTime(int time) {
            timeoutTime = time;
        }

        /**
         * The cancelled flag is set even before a connection exists, so a thread cancelled
         * before connectURL runs reports no result either.
         */
        public void cancel() {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
            canceled = true;
        }

        public boolean isCanceled() {
            return canceled;
        }

        /**
         * Creates the connection with gzip accepted, copies the request headers in list order,
         * then arms the watchdog. Any exception here is only logged.
         */
        protected void connectURL(String url) {
            try {
                SmartLog.i(TAG, "Url : " + url);

                if (method == METHOD_GET) {
                    conn = BaseHttpConnection.newInstance("GET", url);
                    conn.acceptGZipResponse();
                    conn.setTimeoutTime(10000, timeoutTime);
                } else {
                    conn = BaseHttpConnection.newInstance("POST", url);
                    conn.acceptGZipResponse();
                    conn.setTimeoutTime(10000, timeoutTime);
                }

                if (request.headers.size() != 0) {
                    Iterator<Header> iter = request.headers.iterator();
                    Header h;
                    while (iter.hasNext()) {
                        h = iter.next();
                        conn.addHeader(h);
                    }
                }
                // Reset on each attempt, because tryRequest may call request() up to three times
                // on the same thread.
                timeout = false;
                timeoutTimer = new Timer();
                // The TimerTask runs on the Timer's own thread. It disconnects conn so that a
                // worker blocked on the connection is released.
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SmartLog.i(TAG, "Request Timeout!!!!");
                        // The timeout error is reported before timeout is set. From then on,
                        // getResponseCode yields 408 and parseResult reports nothing more.
                        _setErrorState(NetworkError.NERR_TIME_OUT);
                        timeout = true;
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                        conn.disconnect();
                    }
                }, timeoutTime + 2000);
            } catch (Exception e) {
                SmartLog.logE(TAG, e.toString());
            }
        }

        /**
         * Starts a fresh pair list for each POST attempt. The addData overloads assume it has
         * already been called.
         */
        protected void openOutputStream() {
            _valuePair = new ArrayList<NameValuePair>();
        }

        /**
         * The typed overloads below add each value as its toString text, for example 1.5 becomes
         * "1.5" and true becomes "true". Only the String overload is used by request().
         */
        protected void addData(ArrayList<NameValuePair> p) {
            _valuePair.addAll(p);
        }

        protected void addData(String key, int val) {
            try {
                _valuePair.add(new BasicNameValuePair(key, new Integer(val).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void addData(String key, long val) {
            try {
                _valuePair.add(new BasicNameValuePair(key, new Long(val).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void addData(String key, double val) {
            try {
                _valuePair.add(new BasicNameValuePair(key, new Double(val).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void addData(String key, boolean val) {
            try {
                _valuePair.add(new BasicNameValuePair(key, new Boolean(val).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void addData(String key, String val) {
            try {
                _valuePair.add(new BasicNameValuePair(key, val));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Encodes the pairs as UTF-8 form data. For example, (a,"x y") and (b,"1") log as
         * "a=x+y&b=1". The first entity is written to a buffer only for logging; the second, an
         * equal one, is set on the connection. Nothing is set when openOutputStream was never
         * called.
         */
        protected void closeOutputStream() {
            try {
                if(_valuePair != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    new UrlEncodedFormEntity(_valuePair, HTTP.UTF_8).writeTo(bos);
                    SmartLog.i(TAG, "parameter : " + bos.toString());
                    conn.setEntity(new UrlEncodedFormEntity(_valuePair, HTTP.UTF_8));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when there is no connection or opening the stream throws, and parseResult
         * reports that as a missing stream.
         */
        protected InputStream getInputStream() {
            if (conn != null) {
                try {
                    return conn.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Does nothing until connectURL has created conn.
         */
        protected void setBasicUserAuthorization(String id, String pw) {
            if (conn != null) {
                conn.setUserAuthorization(id, pw);
            }
        }

        /**
         * Returns 408 whenever the watchdog has already fired, whatever the server sent. Otherwise
         * it stops the watchdog. Without a connection and without a timeout it reports 503. If
         * conn.getResponseCode throws, the watchdog stays armed and the catch blocks in
         * parseResult stop it.
         */
        protected int getResponseCode() throws IOException {
            int httpStatus;
            if (conn != null) {
                httpStatus = conn.getResponseCode();

                if (timeout) {
                    httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                } else {
                    // Stopping the watchdog once a status has arrived means reading and parsing
                    // the body afterwards is not cut short by it.
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            } else {
                if (timeout) {
                    httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                } else {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    httpStatus = HttpURLConnection.HTTP_UNAVAILABLE;
                }
            }
            return httpStatus;
        }

        /**
         * Code 0 maps to stateComplete and any other code to stateFail. Codes used in this
         * class: 2 general or HTTP error, 3 no response stream, 4 response handler failed, 7
         * timeout, 8 HTTP 401.
         */
        protected void _setErrorState(final int err) {
            // This worker-side check only avoids posting. setErrorState checks again on the main
            // thread.
            if (!canceled) {
                if (err == NetworkError.NERR_SUCCESS) {
                    NetworkManager.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartLog.d(TAG, "handler - run");
                            setErrorState(HttpConnectionThread.this, request.stateComplete, err);
                        }
                    });
                } else {
                    NetworkManager.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setErrorState(HttpConnectionThread.this, request.stateFail, err);
                        }
                    });
                }
            }
        }

        /**
         * Returns false to ask tryRequest for another attempt: status -1, OutOfMemoryError, or
         * IOException while neither timed out nor cancelled. True means a result was posted or
         * deliberately dropped. For example, an IOException on all three attempts gives three
         * false returns, and then tryRequest reports a request failure.
         */
        protected final boolean parseResult() {
            try {
                if (!canceled) {
                    int httpStatus = getResponseCode();

                    // Cancellation may land while the worker is blocked in getResponseCode. Only
                    // the watchdog is stopped, and nothing is reported.
                    if (canceled) {
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                    } else {
                        // The watchdog has already posted the timeout failure, so nothing more is
                        // sent.
                        if (timeout) {
                            // timeout
                        } else {
                            if (httpStatus == -1) {
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                    timeoutTimer = null;
                                }
                                return false;
                            } else if (httpStatus == HttpURLConnection.HTTP_OK) {
                                InputStream is = getInputStream();

                                if (is == null) {
                                    _setErrorState(3);
                                } else {
                                    String body = null;
                                    Object jsonObj = null;

                                    // With logResult, the stream is read into a string once, so it
                                    // can be logged (as Gson-parsed JSON when it parses, raw
                                    // otherwise) and then parsed from that string. The stream
                                    // cannot be read a second time.
                                    if (request.logResult) {
                                        body = NetUtils.convertStreamToString(is);
                                        try {
                                            JsonParser jp = new JsonParser();
                                            jsonObj = jp.parse(body);
                                            SmartLog.logI(TAG, jsonObj.toString());
                                        } catch (Exception e) {
                                            SmartLog.logI(TAG, body);
                                        }
                                    }

                                    int res = NetworkError.NERR_SUCCESS;
                                    // A null body means logging was off, so the handler reads the
                                    // stream directly.
                                    if (body == null) {
                                        res = parse(is);
                                    } else {
                                        res = parse(body);
                                    }

                                    _setErrorState(res);
                                }
                            } else if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                SmartLog.logE(TAG, "HttpStatus Error Code: " + httpStatus);
                                _setErrorState(NetworkError.NERR_AUTH_FAIL);
                            } else {
                                SmartLog.logE(TAG, "HttpStatus Error Code: " + httpStatus);
                                _setErrorState(NetworkError.NERR_REQUEST_FAIL);
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException ste) {
                SmartLog.logE(TAG, "Timeout Exception!! : " + ste.toString());
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if (!timeout && !canceled) {
                    _setErrorState(NetworkError.NERR_TIME_OUT);
                }
            } catch (OutOfMemoryError ooe) {
                SmartLog.logE(TAG, "OutOfMemoryError!! : " + ooe.toString());
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if (!timeout && !canceled) {
                    return false;
                }
            } catch (IOException e) {
                SmartLog.logE(TAG, "IOException!! : "+e.toString());
                if(timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if(!timeout && !canceled) {
                    return false;
                }
            } catch (Exception e) {
                SmartLog.logE(TAG, "Exception!! : " + e.toString());
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if (!timeout && !canceled) {
                    _setErrorState(NetworkError.NERR_REQUEST_FAIL);
                }
            }
            return true;
        }

        @Override
        public void run() {
            tryRequest();
        }

        /**
         * Makes at most three attempts. An exception escaping request() ends the loop at once.
         * When no attempt returns true, one request failure is posted, and it is suppressed if the
         * thread was cancelled.
         */
        protected void tryRequest() {
            boolean isComplete = false;
            for (int i = 0; i < 3; i++) {
                try {
                    isComplete = request();
                } catch (Exception e) {
                    break;
                }

                if (isComplete) {
                    return;
                }
            }

            _setErrorState(NetworkError.NERR_REQUEST_FAIL);
        }

        /**
         * Builds the URL, connects, writes the POST body, then reads the result. For GET, the
         * query buffer is appended, so "/p" with a buffer of "a=1&b=2&" becomes "/p?a=1&b=2&",
         * trailing ampersand included.
         */
        protected boolean request() {
            String url = request.reqUrl;

            SmartLog.d(TAG, "START-HTTP : " + url);

            // GET URL Generation.
            if (method == METHOD_GET) {
                String query = request.buffer.toString();
                // An empty buffer adds no "?" to the URL.
                if (query != null && query.length() != 0) {
                    url = url + "?" + query;
                }
            }

            connectURL(url);

            // File params are skipped. Values are added unencoded with val(false) because
            // UrlEncodedFormEntity encodes them itself.
            if (method == METHOD_POST) {
                openOutputStream();
                Iterator<RequestParam> itr = request.params.iterator();
                while (itr.hasNext()) {
                    RequestParam param = itr.next();
                    if (!param.isFile()) {
                        addData(param.name(), param.val(false));
                    }
                }
                closeOutputStream();
            }

            return parseResult();
        }

        /**
         * Stores the handler's result, or the raw string when there is no handler. A handler
         * exception turns into NERR_PARSE_FAIL, which is posted as stateFail.
         */
        private final int parse(String data) {
            if (request.getResponseHandler() != null) {
                try {
                    request.setResultData(request.getResponseHandler().handleResponse(data));
                } catch (Exception e) {
                    e.printStackTrace();
                    return NetworkError.NERR_PARSE_FAIL;
                }
            } else {
                request.setResultData(data);
            }

            return NetworkError.NERR_SUCCESS;
        }

        /**
         * Without a handler, the whole stream is read into a string. With one, the handler
         * consumes the stream, and any exception it throws becomes NERR_PARSE_FAIL.
         */
        private final int parse(InputStream is) {
            if (request.getResponseHandler() != null) {
                try {
                    request.setResultData(request.getResponseHandler().handleResponse(is));
                } catch (Exception e) {
                    e.printStackTrace();
                    return NetworkError.NERR_PARSE_FAIL;
                }
            } else {
                String body = NetUtils.convertStreamToString(is);
                request.setResultData(body);
            }

            return NetworkError.NERR_SUCCESS;
        }
    }
}
