// Stand-in for the app's own server (the one that holds the accounts and commands the watches), which can't be had.
// A small JDK HTTP server on 127.0.0.1 for the start command and the tests: state in memory, seeded from
// /standin/seed.json (dates relative to today), changed by the requests; every answer is computed from that state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {

    private static final String[] SETTING_KEYS = {"safe_zone_1", "safe_zone_2", "battery_save_mode", "dnd", "lang",
            "gender", "birth_date", "breed", "permission_mail_notif"};
    private static final long RESET_MILLIS = 300_000L;

    private final JSONObject state;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    private AppServer(JSONObject state) {
        this.state = state;
    }

    public static AppServer start() {
        try {
            AppServer s = new AppServer(loadSeed());
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.server.createContext("/", s::handle);
            s.executor = Executors.newFixedThreadPool(2);
            s.server.setExecutor(s.executor);
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public JSONObject state() {
        return state;
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- seed ----

    private static JSONObject loadSeed() throws Exception {
        JSONObject seed;
        try (InputStream in = AppServer.class.getResourceAsStream("/standin/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject watches = seed.getJSONObject("watches");
        for (Iterator<String> it = watches.keys(); it.hasNext(); ) {
            JSONObject w = watches.getJSONObject(it.next());
            JSONObject settings = w.getJSONObject("settings");
            for (Iterator<String> k = settings.keys(); k.hasNext(); ) {
                String key = k.next();
                settings.put(key, settings.get(key).toString());
            }
            for (String[] f : new String[][] {{"positions", "takenat"}, {"events", "timestamp"}}) {
                JSONArray list = w.getJSONArray(f[0]);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    o.put(f[1], LocalDate.now().plusDays(o.getInt("day")) + " " + o.remove("time"));
                    o.remove("day");
                }
            }
            JSONObject steps = new JSONObject();
            JSONObject seedSteps = w.getJSONObject("steps");
            for (Iterator<String> k = seedSteps.keys(); k.hasNext(); ) {
                String offset = k.next();
                steps.put(LocalDate.now().plusDays(Integer.parseInt(offset)).toString(), seedSteps.getJSONObject(offset));
            }
            w.put("steps", steps);
            w.put("commands", new JSONArray());
        }
        seed.put("push", new JSONObject());
        seed.put("resets", new JSONObject());
        return seed;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        int code = 200;
        JSONObject reply;
        try {
            URI uri = ex.getRequestURI();
            // "//watch/x" parses as authority "watch" + path "/x"; put it back. (A bare "//watch" never gets here:
            // the JDK server finds no context for its empty path and answers 404 itself.)
            String full = (uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
                    + uri.getRawPath();
            String raw = full.replaceAll("/+", "/").replaceFirst("^/", "");
            String query = uri.getRawQuery();
            requests.add(ex.getRequestMethod() + " " + raw + (query == null ? "" : "?" + uri.getQuery()));
            String path = raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
            Map<String, String> p = new HashMap<>();
            parseForm(query, p);
            boolean post = ex.getRequestMethod().equals("POST");
            if (post) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            }
            synchronized (this) {
                if (path.equals("user") && post) {
                    reply = register(p);
                } else if (path.equals("reset/password")) {
                    reply = resetPassword(p);
                } else {
                    String user = authUser(ex.getRequestHeaders().getFirst("Authorization"));
                    if (user == null) {
                        code = 401;
                        reply = fail("wrong_credentials");
                    } else {
                        reply = dispatch(path, post, p, user);
                        if (reply == null) {
                            code = 404;
                            reply = fail("unknown_path");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = new JSONObject(Map.of("isok", false, "data", new JSONObject(Map.of("err", String.valueOf(e)))));
        }
        try {
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private String authUser(String header) throws JSONException {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String user = pair.substring(0, colon);
        JSONObject acc = accounts().optJSONObject(user);
        return acc != null && acc.optString("password").equals(pair.substring(colon + 1)) ? user : null;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("isok", true).put("data", data);
    }

    private static JSONObject fail(Object err) throws JSONException {
        return new JSONObject().put("isok", false).put("data", new JSONObject().put("err", err));
    }

    private JSONObject accounts() throws JSONException {
        return state.getJSONObject("accounts");
    }

    private JSONObject watches() throws JSONException {
        return state.getJSONObject("watches");
    }

    private JSONObject dispatch(String path, boolean post, Map<String, String> p, String user) throws JSONException {
        JSONObject acc = accounts().getJSONObject(user);
        switch (path) {
            case "user/login":
                return ok(new JSONObject().put("username", user).put("securityToken", UUID.randomUUID().toString())
                        .put("phone", acc.optString("phone")).put("mail", acc.optString("mail"))
                        .put("serverVersion", state.optString("serverVersion")));
            case "watch":
                return post ? addWatch(p, user) : listWatches(user);
            case "user/delete":
                accounts().remove(user);
                state.getJSONObject("push").remove(user);
                for (Iterator<String> it = watches().keys(); it.hasNext(); ) {
                    JSONObject w = watches().getJSONObject(it.next());
                    if (w.optString("owner").equals(user)) {
                        w.put("owner", "");
                    }
                }
                return ok(new JSONObject());
            case "user/edit":
                if (!p.getOrDefault("password", "").isEmpty()) {
                    acc.put("password", p.get("password"));
                }
                if (p.containsKey("userPhone")) {
                    acc.put("phone", p.get("userPhone"));
                }
                if (p.containsKey("mail")) {
                    acc.put("mail", p.get("mail"));
                }
                return ok(new JSONObject());
            case "push/register": {
                if (!state.getJSONObject("push").has(user)) {
                    state.getJSONObject("push").put(user, new JSONObject());
                }
                JSONObject device = new JSONObject(p);
                device.remove("uuid");
                state.getJSONObject("push").getJSONObject(user).put(p.getOrDefault("uuid", ""), device);
                return ok(new JSONObject());
            }
            case "push/unregister": {
                JSONObject devices = state.getJSONObject("push").optJSONObject(user);
                if (devices != null) {
                    devices.remove(p.getOrDefault("uuid", ""));
                }
                return ok(new JSONObject());
            }
            default:
                break;
        }
        String id = path.equals("watch/edit") ? p.get("watchId") : p.get("id");
        JSONObject w = id == null ? null : watches().optJSONObject(id);
        boolean known = path.matches("watch/(delete|app-data|save-settings|history/(position|steps|events)|edit|upload|dnd"
                + "|gsmant|find|cr|poweroff|factory)|test/audio/\\d+");
        if (!known) {
            return null;
        }
        if (w == null || !w.optString("owner").equals(user)) {
            return fail("unknown_watch");
        }
        JSONObject live = w.getJSONObject("live");
        JSONObject settings = w.getJSONObject("settings");
        switch (path) {
            case "watch/delete":
                w.put("owner", "");
                return ok(new JSONObject());
            case "watch/app-data":
                return ok(appData(w));
            case "watch/save-settings": {
                String key = p.getOrDefault("key", "");
                String val = p.getOrDefault("val", "");
                settings.put(key, val);
                if (key.equals("battery_save_mode")) {
                    live.put("battery_save_mode", toInt(val));
                } else if (key.equals("dnd")) {
                    live.put("dnd_active", new JSONObject(val).optInt("status"));
                }
                return ok(new JSONObject());
            }
            case "watch/history/position":
                return ok(positions(w, p.get("day")));
            case "watch/history/steps":
                return ok(steps(w, p.get("day")));
            case "watch/history/events":
                return ok(new JSONObject().put("events", w.getJSONArray("events")));
            case "watch/edit":
                w.put("nickname", p.getOrDefault("watchName", ""));
                return ok(new JSONObject());
            case "watch/upload":
                w.put("interval", toInt(p.get("interval")));
                return ok(new JSONObject());
            case "watch/dnd": {
                int status = toInt(p.get("status"));
                live.put("dnd_active", status);
                if (!settings.optString("dnd").isEmpty()) {
                    settings.put("dnd", new JSONObject(settings.getString("dnd")).put("status", status).toString());
                }
                return ok(new JSONObject());
            }
            case "watch/gsmant":
                w.put("auto_answer", toInt(p.get("status")));
                return ok(new JSONObject());
            case "watch/factory":
                w.put("settings", new JSONObject());
                live.put("dnd_active", 0).put("battery_save_mode", 0);
                break;
            default:
                break;
        }
        w.getJSONArray("commands").put(path);
        return ok(new JSONObject());
    }

    private static int toInt(String s) {
        return s != null && s.trim().matches("-?\\d+") ? Integer.parseInt(s.trim()) : 0;
    }

    private JSONObject listWatches(String user) throws JSONException {
        JSONArray all = new JSONArray();
        for (Iterator<String> it = watches().keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject w = watches().getJSONObject(id);
            if (w.optString("owner").equals(user)) {
                all.put(new JSONObject().put("id", id).put("nickname", w.optString("nickname")));
            }
        }
        return ok(new JSONObject().put("allw", all));
    }

    private JSONObject addWatch(Map<String, String> p, String user) throws JSONException {
        JSONObject w = watches().optJSONObject(p.getOrDefault("watchId", ""));
        if (w == null) {
            return fail("unknown_watch");
        }
        if (!w.optString("owner").isEmpty()) {
            return fail("watch_taken");
        }
        attach(w, user, p);
        return ok(new JSONObject());
    }

    private static void attach(JSONObject w, String user, Map<String, String> p) throws JSONException {
        w.put("owner", user);
        if (!p.getOrDefault("watchName", "").isEmpty()) {
            w.put("nickname", p.get("watchName"));
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String user = p.getOrDefault("username", "");
        JSONObject w = watches().optJSONObject(p.getOrDefault("watchId", ""));
        String err = accounts().has(user) ? "user_exists" : w == null ? "unknown_watch"
                : !w.optString("owner").isEmpty() ? "watch_taken" : null;
        if (err != null) {
            return fail(new JSONArray().put(err));
        }
        accounts().put(user, new JSONObject().put("password", p.getOrDefault("password", ""))
                .put("mail", p.getOrDefault("mail", "")).put("phone", ""));
        attach(w, user, p);
        return ok(new JSONObject().put("username", user));
    }

    private JSONObject resetPassword(Map<String, String> p) throws JSONException {
        String user = p.getOrDefault("username", "");
        JSONObject w = watches().optJSONObject(p.getOrDefault("watchId", ""));
        if (!accounts().has(user) || w == null || !w.optString("owner").equals(user)) {
            return fail("unknown_user");
        }
        JSONObject resets = state.getJSONObject("resets");
        long left = resets.optLong(user) - System.currentTimeMillis();
        if (left > 0) {
            return new JSONObject().put("isok", false).put("data",
                    new JSONObject().put("err", "reset flag still on").put("seconds", (left + 999) / 1000));
        }
        resets.put(user, System.currentTimeMillis() + RESET_MILLIS);
        return ok(new JSONObject());
    }

    private static JSONObject appData(JSONObject w) throws JSONException {
        JSONObject settings = w.getJSONObject("settings");
        JSONObject live = w.getJSONObject("live");
        JSONArray positions = w.getJSONArray("positions");
        JSONObject last = positions.length() == 0 ? null : positions.getJSONObject(positions.length() - 1);
        JSONObject data = new JSONObject();
        for (String key : SETTING_KEYS) {
            data.put(key, settings.optString(key, ""));
        }
        data.put("interval", w.optInt("interval")).put("auto_answer", w.optInt("auto_answer"));
        data.put("watch", new JSONObject().put("nickname", w.optString("nickname"))
                .put("msisdn", live.optString("msisdn")).put("online", live.optInt("online"))
                .put("battery", live.optInt("battery")).put("gsm_signal", live.optInt("gsm_signal"))
                .put("gps_satellites", live.optInt("gps_satellites")).put("speed", live.optDouble("speed", 0))
                .put("last_date", last == null ? "" : last.optString("takenat"))
                .put("sleep", live.optInt("sleep")).put("wrist", live.optInt("wrist"))
                .put("dnd_active", live.optInt("dnd_active"))
                .put("position", new JSONObject().put("latitude", last == null ? 0 : last.optDouble("latitude"))
                        .put("longitude", last == null ? 0 : last.optDouble("longitude"))
                        .put("type", last == null ? "" : last.optString("type"))));
        return data;
    }

    private static JSONObject positions(JSONObject w, String day) throws JSONException {
        JSONArray positions = w.getJSONArray("positions");
        String wanted = day != null ? day : LocalDate.now().toString();
        JSONArray points = new JSONArray();
        JSONArray days = new JSONArray();
        String lastDay = "";
        for (int i = 0; i < positions.length(); i++) {
            JSONObject pt = positions.getJSONObject(i);
            String d = pt.optString("takenat").split(" ")[0];
            if (d.equals(wanted)) {
                points.put(pt);
            }
            if (!d.equals(lastDay)) {
                days.put(new JSONObject().put("day", d));
                lastDay = d;
            }
        }
        return day != null ? new JSONObject().put("day", points)
                : new JSONObject().put("today", points).put("days", days);
    }

    private static JSONObject steps(JSONObject w, String day) throws JSONException {
        JSONObject steps = w.getJSONObject("steps");
        if (day == null) {
            JSONArray days = new JSONArray();
            for (Iterator<String> it = steps.keys(); it.hasNext(); ) {
                String d = it.next();
                days.put(new JSONObject().put("day", d).put("totalMoves", total(steps.getJSONObject(d))));
            }
            return new JSONObject().put("days", days);
        }
        JSONObject hours = steps.optJSONObject(day);
        JSONObject data = new JSONObject().put("day", day).put("totalMoves", hours == null ? 0 : total(hours));
        for (int h = 0; h < 24 && hours != null; h++) {
            if (hours.has(String.valueOf(h))) {
                data.put(String.valueOf(h), hours.getInt(String.valueOf(h)));
            }
        }
        return data;
    }

    private static int total(JSONObject hours) throws JSONException {
        int sum = 0;
        for (Iterator<String> it = hours.keys(); it.hasNext(); ) {
            sum += hours.getInt(it.next());
        }
        return sum;
    }
}
