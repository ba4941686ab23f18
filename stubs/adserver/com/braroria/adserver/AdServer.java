/*
 * Stand-in for the Braroria ad server (an ad service, not rebuilt). It answers every path the SDK
 * calls, in the JSON that the SDK's response classes map, from the offers and rewards of a JSON
 * data file (sample.json beside this file), and serves the offer icon and the video file of this
 * folder. It binds to 127.0.0.1 and prints each request's path and parameters.
 *
 * In-process: new AdServer(dataFile, 0).start(), then point Constants.BRARORIA_API_URL at getUrl().
 * On its own: java com.braroria.adserver.AdServer [data file] [port]
 */
package com.braroria.adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdServer {
    /** The folder of this stand-in, relative to the project root: icon.png and video.mp4. */
    private static final File MEDIA_DIR = new File("stubs/adserver");

    /** One request as the server received it. */
    public static class Call {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> params;

        Call(String method, String path, String query, String body, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.params = params;
        }
    }

    private final JsonObject data;
    private final HttpServer server;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    /** Rewards waiting for the app to report them given; the data file's, then the earned ones. */
    private final JsonArray pendingRewards = new JsonArray();
    private final Set<String> issuedCodes = new HashSet<String>();
    private int issued = 0;

    public AdServer(File dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        if (data.has("rewards")) {
            pendingRewards.addAll(data.getAsJsonArray("rewards"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public AdServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** @return the requests received on path, oldest first */
    public List<Call> calls(String path) {
        List<Call> result = new ArrayList<Call>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.path.equals(path)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(query, params);
        parseForm(body, params);
        calls.add(new Call(exchange.getRequestMethod(), path, query, body, params));
        System.out.println("adserver: " + exchange.getRequestMethod() + " " + path + " " + params);

        try {
            if (path.equals("/image/icon.png")) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(MEDIA_DIR, "icon.png").toPath()));
            } else if (path.startsWith("/video/")) {
                send(exchange, 200, "video/mp4", Files.readAllBytes(new File(MEDIA_DIR, "video.mp4").toPath()));
            } else if (path.equals("/api/get_offer_view")) {
                JsonObject offer = findOffer(params.get("ad_campaign_id"));
                if (offer == null) {
                    send(exchange, 404, "text/html; charset=utf-8", "<html><body>No such offer</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", offerPage(offer).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                JsonObject answer = answer(path, params);
                if (answer == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonObject answer(String path, Map<String, String> params) {
        String userId = params.get("user_id");
        JsonObject answer = success();
        switch (path) {
            case "/api/connect": {
                JsonArray rewards = new JsonArray();
                for (JsonElement reward : pendingRewards) {
                    if (userId != null && userId.equals(string(reward.getAsJsonObject(), "user_id"))) {
                        rewards.add(reward);
                    }
                }
                answer.add("rewards", rewards);
                answer.add("updatePointsTime", data.get("update_point_time"));
                return answer;
            }
            case "/api/get_offer_list": {
                // a data file without offers gives an answer without the key
                if (data.has("offers")) {
                    JsonArray offers = new JsonArray();
                    for (JsonElement element : data.getAsJsonArray("offers")) {
                        JsonObject offer = element.getAsJsonObject().deepCopy();
                        if (offer.has("offer_icon_img")) {
                            offer.addProperty("offer_icon_img", getUrl() + string(offer, "offer_icon_img"));
                        }
                        offers.add(offer);
                    }
                    answer.add("offers", offers);
                }
                answer.add("pages", data.get("pages"));
                answer.add("show_over_count", data.get("show_over_count"));
                answer.add("show_outof_count", data.get("show_outof_count"));
                answer.addProperty("offer_icon_img_small", getUrl() + "/image/icon.png");
                return answer;
            }
            case "/api/did_give_reward": {
                String transId = params.get("reward_trans_id");
                for (int i = pendingRewards.size() - 1; i >= 0; i--) {
                    if (string(pendingRewards.get(i).getAsJsonObject(), "reward_trans_id").equals(transId)) {
                        pendingRewards.remove(i);
                    }
                }
                return answer;
            }
            case "/api/log_bulk":
            case "/api/app_installed":
            case "/api/did_click_download_from_video":
                return answer;
            case "/api/click_install":
            case "/api/click_video":
            case "/api/click_ppc":
            case "/api/did_complete_video":
                break;
            default:
                return null;
        }

        JsonObject offer = findOffer(params.get("ad_campaign_id"));
        if (offer == null) {
            return failure("No such offer: " + params.get("ad_campaign_id"));
        }
        if (path.startsWith("/api/click_") && !issuedCodes.contains(params.get("code"))) {
            return failure("Invalid click code");
        }
        if (path.equals("/api/click_install")) {
            answer.addProperty("appstore_url", "market://details?id=" + string(offer, "identifier"));
        } else if (path.equals("/api/click_video")) {
            answer.addProperty("video_url", getUrl() + "/video/" + string(offer, "ad_campaign_id") + ".mp4");
            answer.add("reward_amount", offer.get("reward_amount"));
            answer.add("reward_currency", offer.get("reward_currency"));
            answer.add("app_name", offer.get("name"));
        } else {
            // click_ppc and did_complete_video earn the offer's reward
            answer.add("updatePointsTime", data.get("update_point_time"));
            answer.add("rewards", earn(offer, userId));
            if (path.equals("/api/click_ppc")) {
                answer.add("web_url", offer.get("web_url"));
            } else {
                answer.add("app_name", offer.get("name"));
                answer.add("identifier", offer.get("identifier"));
                answer.add("reward_currency", offer.get("reward_currency"));
                answer.addProperty("reward_amount", string(offer, "reward_amount"));
                answer.add("actions", offer.get("actions"));
            }
        }
        return answer;
    }

    /** A reward of the offer for the user, kept pending until the app reports it given. */
    private JsonArray earn(JsonObject offer, String userId) {
        JsonArray rewards = new JsonArray();
        if (offer.has("reward_amount")) {
            JsonObject reward = new JsonObject();
            reward.addProperty("reward_trans_id", string(offer, "ad_campaign_id") + "-" + (++issued));
            reward.add("reward_amount", offer.get("reward_amount"));
            reward.add("reward_id", offer.get("reward_id"));
            reward.add("reward_name", offer.get("reward_currency"));
            reward.addProperty("user_id", userId);
            pendingRewards.add(reward);
            rewards.add(reward);
        }
        return rewards;
    }

    private synchronized String offerPage(JsonObject offer) {
        String code = "v" + (++issued);
        issuedCodes.add(code);
        String query = "?ad_campaign_id=" + encode(string(offer, "ad_campaign_id")) + "&amp;code=" + code;
        String click = "click_install";
        if ("video".equals(string(offer, "type"))) {
            click = "click_video";
            query += "&amp;reward_id=" + encode(string(offer, "reward_id")) + "&amp;reward_amount=" + string(offer, "reward_amount");
        } else if ("ppc".equals(string(offer, "type"))) {
            click = "click_ppc";
        }
        String title = data.has("close_popup") ? data.get("close_popup").toString() : "";
        return "<html><head><title>" + escape(title) + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\">"
                + "<script>function setViewportContent(c){document.querySelector('meta[name=viewport]').setAttribute('content',c);}</script>"
                + "</head><body><h1>" + escape(string(offer, "name")) + "</h1>"
                + "<p><a href=\"mcgapp:///" + click + query + "\">Get it</a></p>"
                + "<p><a href=\"mcgapp:///hide_offer" + query + "&amp;duration=24\">Hide for a day</a></p>"
                + "<p><a href=\"mcgapp:///show_offer" + query + "\">Show again</a></p>"
                + "<p><a href=\"mcgapp:///close_offerview" + query + "\">Close</a></p>"
                + "</body></html>";
    }

    private JsonObject findOffer(String campaignId) {
        for (JsonElement offer : data.getAsJsonArray("offers")) {
            if (string(offer.getAsJsonObject(), "ad_campaign_id").equals(campaignId)) {
                return offer.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", 0);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", 1);
        answer.addProperty("error_message", message);
        return answer;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.length() != 0) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/adserver/sample.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        AdServer server = new AdServer(dataFile, port).start();
        System.out.println("Ad server stand-in at " + server.getUrl() + " with " + dataFile);
    }
}
