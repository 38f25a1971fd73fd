/*
 * Replacement for the Guessing League app server, which can't be had here: a small working REST
 * server on the JDK's HttpServer, serving what UrlHandler names. Its matches and players come from
 * matches.json and players.json in a data folder (stubs/data by default); match kickoffs are given
 * there in days from the server's start, so that the data stays split into finished and upcoming.
 * It also stands in for Facebook's picture service: GET /<fbId>/picture answers picture.png of
 * that folder for a known player, and 404 for any other fbId.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    static class Player {
        long fbId;
        String username;
        // keyed by match id
        Map<Integer, JSONObject> predictions = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final File dataDir;
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private final Map<Integer, JSONObject> matches = new LinkedHashMap<>();
    private final Map<Long, Player> players = new LinkedHashMap<>();
    private final Map<String, Player> tokens = new HashMap<>();
    private int nextPredictionId = 1;

    /** Every request's path and query, then a space and its body if it has one, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AppServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        long hour = startSeconds - startSeconds % 3600;
        JSONArray jMatches = new JSONArray(read("matches.json"));
        for (int i = 0; i < jMatches.length(); i++) {
            JSONObject match = jMatches.getJSONObject(i);
            match.put("date_utc", hour + Math.round(match.getDouble("daysFromNow") * 86400));
            match.remove("daysFromNow");
            match.put("modified", startSeconds);
            matches.put(match.getInt("id"), match);
        }
        JSONArray jPlayers = new JSONArray(read("players.json"));
        for (int i = 0; i < jPlayers.length(); i++) {
            JSONObject jPlayer = jPlayers.getJSONObject(i);
            Player player = player(jPlayer.getLong("fbId"), jPlayer.getString("username"));
            JSONArray jPredictions = jPlayer.getJSONArray("predictions");
            for (int j = 0; j < jPredictions.length(); j++) {
                store(player, jPredictions.getJSONObject(j));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private Player player(long fbId, String username) {
        Player player = players.get(fbId);
        if (player == null) {
            player = new Player();
            player.fbId = fbId;
            players.put(fbId, player);
        }
        player.username = username;
        return player;
    }

    // Stores or replaces the player's prediction for its match; a replaced one keeps its id
    private JSONObject store(Player player, JSONObject in) throws JSONException {
        int matchId = in.getInt("match");
        JSONObject old = player.predictions.get(matchId);
        JSONObject prediction = new JSONObject();
        prediction.put("id", old != null ? old.getInt("id") : nextPredictionId++);
        prediction.put("match", matchId);
        prediction.put("fbuser", player.fbId);
        prediction.put("hostScore", in.getInt("hostScore"));
        prediction.put("guestScore", in.getInt("guestScore"));
        prediction.put("modified", System.currentTimeMillis() / 1000);
        player.predictions.put(matchId, prediction);
        return prediction;
    }

    private boolean finished(JSONObject match) throws JSONException {
        return match.getLong("date_utc") <= System.currentTimeMillis() / 1000
                && match.getInt("hostScore") != -1;
    }

    /** 4 for the exact score, 2 for the goal difference, 1 for the winner, else 0. */
    private int points(JSONObject prediction) throws JSONException {
        JSONObject match = matches.get(prediction.getInt("match"));
        if (!finished(match)) {
            return 0;
        }
        int host = match.getInt("hostScore"), guest = match.getInt("guestScore");
        int predictedHost = prediction.getInt("hostScore"), predictedGuest = prediction.getInt("guestScore");
        if (host == predictedHost && guest == predictedGuest) {
            return 4;
        }
        if (host - guest == predictedHost - predictedGuest) {
            return 2;
        }
        return Integer.signum(host - guest) == Integer.signum(predictedHost - predictedGuest) ? 1 : 0;
    }

    private JSONObject withPoints(JSONObject prediction) throws JSONException {
        JSONObject out = new JSONObject(prediction.toString());
        out.remove("modified");
        out.put("point", points(prediction));
        return out;
    }

    private long param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return Long.parseLong(pair.substring(name.length() + 1));
                }
            }
        }
        return -1;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add((query == null ? path : path + "?" + query) + (body.isEmpty() ? "" : " " + body));
        try {
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            // Answers the picture bytes directly with status 200, whereas Facebook's Graph picture
            // endpoint by default answers with a redirect to the image.
            if (parts.length == 2 && parts[1].equals("picture")) {
                if (!players.containsKey(Long.valueOf(parts[0]))) {
                    sendJson(exchange, 404, "{\"error\":\"no such profile\"}");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(new File(dataDir, "picture.png").toPath()));
                return;
            }
            String method = exchange.getRequestMethod();
            String token = exchange.getRequestHeaders().getFirst("FB_USER_TOKEN");
            if (parts[0].equals("login") && method.equals("POST")) {
                String fbId = exchange.getRequestHeaders().getFirst("FB_ID");
                String username = exchange.getRequestHeaders().getFirst("FB_USERNAME");
                if (token == null || fbId == null || username == null) {
                    sendJson(exchange, 401, "{\"error\":\"missing login headers\"}");
                    return;
                }
                tokens.put(token, player(Long.parseLong(fbId), username));
                sendJson(exchange, 202, "{\"status\":\"accepted\"}");
                return;
            }
            Player caller = token == null ? null : tokens.get(token);
            if (caller == null) {
                sendJson(exchange, 401, "{\"error\":\"unknown token\"}");
                return;
            }
            JSONArray out = new JSONArray();
            if (parts[0].equals("matches") && method.equals("GET")) {
                long lastModified = param(query, "lastModified");
                for (JSONObject match : matches.values()) {
                    if (lastModified == -1 || match.getLong("modified") > lastModified) {
                        JSONObject jMatch = new JSONObject(match.toString());
                        jMatch.remove("modified");
                        out.put(jMatch);
                    }
                }
            } else if (parts[0].equals("predictions") && method.equals("GET")) {
                long lastUpdated = param(query, "lastUpdated");
                for (JSONObject prediction : caller.predictions.values()) {
                    if (lastUpdated == -1 || prediction.getLong("modified") >= lastUpdated) {
                        out.put(withPoints(prediction));
                    }
                }
            } else if (parts[0].equals("predictions") && method.equals("POST")) {
                JSONArray posted = new JSONObject(body).getJSONArray("predictions");
                for (int i = 0; i < posted.length(); i++) {
                    out.put(withPoints(store(caller, posted.getJSONObject(i))));
                }
            } else if (parts[0].equals("ranking") && method.equals("GET")) {
                for (Player player : players.values()) {
                    int point = 0, count = 0;
                    for (JSONObject prediction : player.predictions.values()) {
                        point += points(prediction);
                        if (finished(matches.get(prediction.getInt("match")))) {
                            count++;
                        }
                    }
                    out.put(new JSONObject().put("username", player.username).put("fbId", player.fbId)
                            .put("point", point).put("predictionCount", count));
                }
            } else if (parts[0].equals("otheruserpredictions") && method.equals("GET")) {
                Player player = players.get(param(query, "userId"));
                if (player != null) {
                    for (JSONObject prediction : player.predictions.values()) {
                        if (finished(matches.get(prediction.getInt("match")))) {
                            out.put(withPoints(prediction));
                        }
                    }
                }
            } else {
                sendJson(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            sendJson(exchange, 200, out.toString());
        } catch (JSONException | RuntimeException e) {
            sendJson(exchange, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
