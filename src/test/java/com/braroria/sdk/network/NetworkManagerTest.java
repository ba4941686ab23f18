/*
 * Checks NetworkManager against two servers. The AdServer shows how GET and POST carry their
 * parameters. A local HttpServer answers every path with a body that is not JSON, under a status
 * taken from the path. The listener stores each code under its event name, and the helper names
 * events "<name> ok" and "<name> failed", so each result shows which branch ran. In the cases
 * covered, success gives 0, the failures give NetworkError codes, and a cancelled request calls no
 * listener.
 */
package com.braroria.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braroria.adserver.AdServer;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.response.Response;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    /** Answers /401 and /500 with that status, /bad with a body that is not JSON, /slow a second late. */
    private HttpServer server;
    private String url;
    private final Map<String, Integer> results = new HashMap<String, Integer>();
    /**
     * Results are keyed by event name, so each request must use its own name.
     */
    private final NetworkEventListener listener = (event, code, request) -> results.put(event, code);

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port on the loopback address; the real one is read back for url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    // The delay lets the test cancel before the answer arrives.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            byte[] body = "not json".getBytes(StandardCharsets.UTF_8);
            // A path of digits sets the status, so /401 answers 401 and /500 answers 500; other
            // paths get 200.
            exchange.sendResponseHeaders(path.matches("/\\d+") ? Integer.parseInt(path.substring(1)) : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void request(String baseUrl, String path, String name, boolean parse) {
        NetworkRequest request = new NetworkRequest(baseUrl, path, name + " ok", name + " failed", NetworkRequest.REQ_METHOD_GET);
        // Only with parse set is the body run through a DefaultResponseHandler for Response, which
        // is how /bad's 200 answer turns into a parse failure.
        if (parse) {
            request.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
        }
        NetworkManager.getInstance().request(request, listener);
    }

    @Test
    public void getSendsEncodedQueryAndPostSendsForm() throws Exception {
        AdServer adServer = Jobs.server("{\"offers\": []}");
        NetworkRequest get = new NetworkRequest(adServer.getUrl(), "/api/log_bulk", "get ok", "get failed", NetworkRequest.REQ_METHOD_GET);
        NetworkRequest post = new NetworkRequest(adServer.getUrl(), "/api/app_installed", "post ok", "post failed", NetworkRequest.REQ_METHOD_POST);
        for (NetworkRequest request : new NetworkRequest[] {get, post}) {
            // The space becomes + and the Hangul text its percent-encoded UTF-8 bytes; GET puts
            // the pairs in the query with a trailing &, POST in the form body without it.
            request.addParam(new RequestParam("name", "a b 뽀로로"));
            request.addParam(new RequestParam("count", 7));
            NetworkManager.getInstance().request(request, listener);
        }
        Jobs.await(() -> results.size() == 2);

        assertEquals(Integer.valueOf(0), results.get("get ok"));
        assertEquals(Integer.valueOf(0), results.get("post ok"));
        AdServer.Call getCall = adServer.calls("/api/log_bulk").get(0);
        assertEquals("GET", getCall.method);
        assertEquals("name=a+b+%EB%BD%80%EB%A1%9C%EB%A1%9C&count=7&", getCall.query);
        AdServer.Call postCall = adServer.calls("/api/app_installed").get(0);
        assertEquals("POST", postCall.method);
        assertNull(postCall.query);
        assertEquals("name=a+b+%EB%BD%80%EB%A1%9C%EB%A1%9C&count=7", postCall.body);
        // The GET request keeps the server's raw JSON body as its result data.
        assertEquals("{\"error\":0}", get.getResultData());
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        int closedPort;
        // Opening and closing a socket yields a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        request(url, "/401", "unauthorized", false);
        request(url, "/500", "server error", false);
        request(url, "/bad", "unparsable", true);
        request("http://127.0.0.1:" + closedPort, "/", "refused", false);
        Jobs.await(() -> results.size() == 4);

        assertEquals(Integer.valueOf(NetworkError.NERR_AUTH_FAIL), results.get("unauthorized failed"));
        // A 500 answer and a refused connection both give NERR_REQUEST_FAIL, while 401 gives
        // NERR_AUTH_FAIL.
        assertEquals(Integer.valueOf(NetworkError.NERR_REQUEST_FAIL), results.get("server error failed"));
        assertEquals(Integer.valueOf(NetworkError.NERR_PARSE_FAIL), results.get("unparsable failed"));
        assertEquals(Integer.valueOf(NetworkError.NERR_REQUEST_FAIL), results.get("refused failed"));
    }

    @Test
    public void cancelledRequestCallsNoListener() {
        request(url, "/slow", "slow", false);
        NetworkManager.getInstance().cancelRequest(listener);

        // Waits 1.5 s of wall time, past the server's one-second delay, so a late callback would
        // have arrived.
        long end = System.currentTimeMillis() + 1500;
        Jobs.await(() -> System.currentTimeMillis() > end);
        assertTrue(results.isEmpty());
    }
}
