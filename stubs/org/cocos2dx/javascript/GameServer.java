package org.cocos2dx.javascript;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server: an HTTP server on 127.0.0.1 that keeps each player's state in memory
 * by uuid and answers each POST with {"code":0,"data":{...}}, or {"code":1} when it refuses.
 */
public class GameServer {

    private static final Object[][] ITEMS = {{"Coins", 5}, {"Phone", 20}, {"Bike", 50}};
    private final Map<String, Player> players = new HashMap<>();

    private static class Player {
        int coins;
        int days;
        LocalDate lastCheckIn;
        final Set<Integer> positions = new TreeSet<>(List.of(1, 2, 3, 4));
    }

    public static HttpServer start(String server) throws IOException {
        GameServer game = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(server).getPort()), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "{\"code\":1}";
            try {
                JSONObject data = game.answer(path.substring(path.lastIndexOf('/') + 1), new JSONObject(body.isEmpty() ? "{}" : body));
                if (data != null) {
                    answer = new JSONObject().put("code", 0).put("data", data).toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        return http;
    }

    private JSONObject answer(String command, JSONObject in) throws JSONException {
        if ("ItemInfo".equals(command)) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < ITEMS.length; i++) {
                items.put(new JSONObject().put("id", i + 1).put("name", ITEMS[i][0]).put("pieces", ITEMS[i][1]));
            }
            return new JSONObject().put("items", items);
        }
        String uuid = in.getString("uuid");
        Player player = players.computeIfAbsent(uuid, id -> new Player());
        LocalDate today = LocalDate.now();
        switch (command) {
            case "Login":
                return new JSONObject().put("uuid", uuid).put("appId", in.getString("appId")).put("coins", player.coins);
            case "FixedPosition":
                return new JSONObject().put("positions", new JSONArray(player.positions));
            case "FixedReward":
                int position = in.getInt("position");
                if (!player.positions.remove(position)) {
                    return null;
                }
                player.coins += 10;
                return new JSONObject().put("position", position).put("rewardType", in.getString("rewardType"))
                        .put("reward", 10).put("coins", player.coins);
            case "DailyInfo":
                return new JSONObject().put("days", player.days).put("checkedIn", today.equals(player.lastCheckIn));
            case "DailyReward":
                if (today.equals(player.lastCheckIn)) {
                    return null;
                }
                player.lastCheckIn = today;
                player.days++;
                int reward = 10 * player.days;
                player.coins += reward;
                return new JSONObject().put("days", player.days).put("reward", reward).put("coins", player.coins);
            case "DrawInformation":
                return new JSONObject().put("freeDraws", player.days);
            default:
                return null;
        }
    }
}
