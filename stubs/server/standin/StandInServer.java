package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own web server, which can't be had. It answers every endpoint the app
 * calls from data.json beside it (users and wallets, matches, participants, rules, banners and
 * their images, notice, support link, payment numbers and the payments received), which it holds
 * in memory and changes as the requests ask. Run it alone with the README's command, on
 * 127.0.0.1 and the port in the setting standin.port; the tests start it in-process.
 */
public final class StandInServer {
    /** Callers of these send the API key only in the body, as api_key. */
    private static final Set<String> BODY_KEY = Set.of("validate_token.php", "fetch_user_update.php");
    /** Callers of these send no API key. */
    private static final Set<String> OPEN = Set.of("get_notice.php", "get_banners.php");

    /** The server's data; requests read and change it. */
    public final JSONObject data;
    private final HttpServer http;
    private final Map<String, Integer> tokens = new HashMap<>();

    public StandInServer(int port) throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("standin.port", 8080));
        System.out.println("Stand-in server at " + server.baseUrl() + ", API key " + server.data.getString("api_key"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("banners/")) {
                try (InputStream image = StandInServer.class.getResourceAsStream(path)) {
                    out = image.readAllBytes();
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                String key = BODY_KEY.contains(path) ? request.optString("api_key")
                        : exchange.getRequestHeaders().getFirst("API-Key");
                JSONObject answer;
                if (!OPEN.contains(path) && !data.getString("api_key").equals(key)) {
                    status = 401;
                    answer = new JSONObject().put("error", "Invalid API key");
                } else {
                    answer = answer(path, query(exchange.getRequestURI().getRawQuery()), request);
                    if (answer == null) {
                        status = 404;
                        answer = new JSONObject().put("error", "Unknown endpoint");
                    }
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The answer to one endpoint, or null for a path the server doesn't have. */
    private JSONObject answer(String path, Map<String, String> query, JSONObject request) throws Exception {
        switch (path) {
            case "check_ban.php":
                for (JSONObject device : list("banned_devices")) {
                    if (device.getString("android_id").equals(request.optString("android_id"))) {
                        return new JSONObject().put("success", false).put("message", device.getString("message"));
                    }
                }
                return new JSONObject().put("success", true);
            case "get_app_update.php":
                return new JSONObject().put("success", true).put("update_info", data.getJSONObject("update"));
            case "validate_token.php":
                return new JSONObject().put("valid", tokens.containsKey(request.optString("token")));
            case "login.php":
                for (JSONObject user : list("users")) {
                    if (user.getString("username").equals(request.optString("username"))
                            && user.getString("password").equals(request.optString("password"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, user.getInt("user_id"));
                        return new JSONObject().put("message", "Login successful").put("token", token).put("user_id", user.getInt("user_id"));
                    }
                }
                return new JSONObject().put("error", "Invalid username or password");
            case "register_device.php": {
                JSONObject user = user(request.optInt("user_id"));
                if (user == null) {
                    return new JSONObject().put("success", false).put("error", "Unknown user");
                }
                user.put("one_signal_id", request.optString("one_signal_id"));
                return new JSONObject().put("success", true);
            }
            case "get_notice.php":
                return data.getJSONObject("notice");
            case "get_support.php":
                return new JSONObject().put("success", true).put("support", data.getJSONArray("support"));
            case "get_wallet_balance.php": {
                JSONObject user = user(Integer.parseInt(query.getOrDefault("user_id", "-1")));
                String k = new String(Base64.getDecoder().decode(request.optString("k")), StandardCharsets.UTF_8);
                if (user == null || !k.matches("\\Q" + data.getString("api_key") + "\\E_\\d+")) {
                    return new JSONObject().put("success", false).put("error", "No wallet");
                }
                JSONObject wallet = new JSONObject(user, new String[]{"username", "balance", "amountwon", "bonus", "kill",
                        "paid", "totalplayed", "transaction", "withdrawableamount", "referer_id"});
                return new JSONObject().put("success", true).put("data", wallet.toString());
            }
            case "get_total_match_count.php": {
                JSONObject counts = new JSONObject();
                for (JSONObject match : list("matches")) {
                    if (match.getString("status").equals("upcoming")) {
                        counts.put(match.getString("gametype"), counts.optInt(match.getString("gametype")) + 1);
                    }
                }
                return new JSONObject().put("status", "success").put("matches", counts);
            }
            case "get_banners.php": {
                JSONArray banners = new JSONArray();
                for (JSONObject banner : list("banners")) {
                    banners.put(new JSONObject().put("id", banner.getInt("id")).put("menuID", banner.getString("menuID"))
                            .put("imagelink", baseUrl() + "/banners/" + banner.getString("image")));
                }
                return new JSONObject().put("banners", banners);
            }
            case "get_my_matches.php": {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject match : list("matches")) {
                    if (participant(match.getInt("matchno"), Integer.parseInt(query.get("user_id"))) != null) {
                        mine.add(match);
                    }
                }
                return page(mine, query);
            }
            case "get_results.php":
                return page(matches("finished", query.get("gametype")), query);
            case "get_matches.php":
                return page(matches("upcoming", query.get("gametype")), query);
            case "get_rules.php": {
                JSONArray rules = new JSONArray();
                for (JSONObject rule : list("rules")) {
                    if (rule.getString("rule_category").equals(request.optString("game_type"))) {
                        rules.put(rule);
                    }
                }
                return new JSONObject().put("success", true).put("rules", rules);
            }
            case "get_participants.php":
                return new JSONObject().put("success", true).put("participants", new JSONArray(participants(request.optInt("matchno"))));
            case "show_result.php": {
                List<JSONObject> all = participants(Integer.parseInt(query.getOrDefault("matchno", "-1")));
                if (all.isEmpty()) {
                    return new JSONObject().put("success", false).put("error", "No result for this match");
                }
                JSONArray winners = new JSONArray();
                for (JSONObject participant : all) {
                    if (participant.getInt("winner") == 1) {
                        winners.put(participant);
                    }
                }
                return new JSONObject().put("winners", winners).put("allParticipants", new JSONArray(all));
            }
            case "topusers.php": {
                List<JSONObject> users = list("users");
                users.sort((a, b) -> b.optInt("amountwon") - a.optInt("amountwon"));
                JSONObject answer = new JSONObject().put("success", true);
                JSONArray top = new JSONArray();
                for (int i = 0; i < users.size(); i++) {
                    JSONObject entry = new JSONObject().put("username", users.get(i).getString("username"))
                            .put("amount_won", users.get(i).getInt("amountwon"));
                    top.put(entry);
                    if (users.get(i).getString("username").equals(request.optString("username"))) {
                        answer.put("current_user", entry.put("position", i + 1));
                    }
                }
                return answer.put("top_users", top);
            }
            case "addmoneyauto.php": {
                JSONObject user = user(request.optInt("user_id"));
                if (user == null || !user.getString("password").equals(request.optString("password"))) {
                    return new JSONObject().put("error", "Wrong user or password");
                }
                for (JSONObject payment : list("received_payments")) {
                    if (payment.getString("txnid").equals(request.optString("txnid")) && !payment.getBoolean("used")
                            && payment.getString("method").equalsIgnoreCase(request.optString("method"))) {
                        payment.put("used", true);
                        user.put("balance", user.getInt("balance") + payment.getInt("amount"));
                        user.put("transaction", user.getInt("transaction") + 1);
                        return new JSONObject().put("success", true).put("message", "Added " + payment.getInt("amount") + " TK");
                    }
                }
                return new JSONObject().put("error", "No unused payment with this transaction ID and method");
            }
            case "addmoney_request.php": {
                if (user(request.optInt("user_id")) == null || request.optString("txnid").isEmpty() || request.optInt("amount") <= 0) {
                    return new JSONObject().put("success", false).put("error", "User, transaction ID and amount are required");
                }
                data.getJSONArray("addmoney_requests").put(new JSONObject(request, new String[]{"user_id", "amount", "txnid", "method", "type"})
                        .put("status", "pending"));
                return new JSONObject().put("success", true).put("message", "Your request is pending review");
            }
            case "fetch_user_update.php":
                return profile(request);
            case "get_payment_instructions.php":
                return new JSONObject().put("success", true).put("instructions", data.getJSONArray("payment_numbers"));
            default:
                return null;
        }
    }

    private JSONObject profile(JSONObject request) throws Exception {
        JSONObject user = user(request.optInt("user_id"));
        if (user == null) {
            return new JSONObject().put("success", false).put("error", "Unknown user");
        }
        switch (request.optString("action")) {
            case "fetch_user":
                return new JSONObject().put("success", true).put("user", new JSONObject(user, new String[]{"username", "phone", "email"}));
            case "update_password":
                if (!user.getString("password").equals(request.optString("current_password"))) {
                    return new JSONObject().put("success", false).put("error", "Current password is wrong");
                }
                user.put("password", request.getString("new_password"));
                return new JSONObject().put("success", true);
            case "update_profile":
                for (String field : new String[]{"username", "phone", "email"}) {
                    user.put(field, request.getString(field));
                }
                return new JSONObject().put("success", true).put("message", "Profile updated");
            default:
                return new JSONObject().put("success", false).put("error", "Unknown action");
        }
    }

    private List<JSONObject> list(String name) throws Exception {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject user(int userId) throws Exception {
        for (JSONObject user : list("users")) {
            if (user.getInt("user_id") == userId) {
                return user;
            }
        }
        return null;
    }

    private JSONObject participant(int matchNo, int userId) throws Exception {
        for (JSONObject participant : participants(matchNo)) {
            if (participant.getInt("user_id") == userId) {
                return participant;
            }
        }
        return null;
    }

    private List<JSONObject> participants(int matchNo) throws Exception {
        List<JSONObject> participants = new ArrayList<>();
        for (JSONObject participant : list("participants")) {
            if (participant.getInt("matchno") == matchNo) {
                participants.add(participant);
            }
        }
        return participants;
    }

    /** The matches of that status and game type; an empty or missing type takes every type. */
    private List<JSONObject> matches(String status, String gameType) throws Exception {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject match : list("matches")) {
            if (match.getString("status").equals(status)
                    && (gameType == null || gameType.isEmpty() || match.getString("gametype").equals(gameType))) {
                matches.add(match);
            }
        }
        return matches;
    }

    /** {"matches": [...]} holding page `page` (from 1) of `limit` items. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> query) throws Exception {
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        int from = Math.max(0, (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * limit);
        return new JSONObject().put("matches", new JSONArray(items.subList(Math.min(from, items.size()), Math.min(from + limit, items.size()))));
    }
}
