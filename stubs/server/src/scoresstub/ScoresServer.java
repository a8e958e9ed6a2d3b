// Stand-in for the app's backend, for local runs and tests only; it is not the real server.
package scoresstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Serves the app's config, news/video feeds, user sign-in, admin messages, leagues and predictions
 * from a seed file ({@code stubs/server/seed.json} by default) plus in-memory state, and the files in
 * the seed's sibling {@code files/} folder. Every log line goes to stdout and to
 * {@code target/stub-server.log}; a sign-in code is logged as {@code SMS to <mobile>: <code>}.
 * System properties: {@code scores.seed} (seed path), {@code scores.port} (default 80).
 */
public final class ScoresServer {
    static final String[] CONFIG_KEYS = {"news_arr", "video_arr", "share_arr", "leaguename", "leaguetable",
            "tourname", "tourtable", "leaguesname", "leaguestable", "cupname", "cuptable", "worldname", "leagtable",
            "livescore_arr", "newspaper_arr", "bestplayer_arr", "ranking_arr", "tvschedule_arr", "userranking_arr",
            "vipuser_arr", "advline_arr", "worldmenu", "version", "update", "forceupdate", "givestar", "urlapk",
            "advdialog"};
    static final Path LOG = Path.of("target", "stub-server.log");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer running;

    // ---- seed data and state (all access under "this") ----
    private final JsonObject seed;
    private final Path filesDir;
    private final String base;      // absolute url of the scripts folder, ends with '/'
    private final String apiPath;   // its path part, e.g. /appscript/scores/
    private final long codeExpiryMs;
    private final int messagesPerDay;
    private final Set<String> blocked = new TreeSet<>();
    private final Map<String, User> usersByMobile = new LinkedHashMap<>();
    private final Map<String, User> usersById = new LinkedHashMap<>();
    private final List<Match> matches = new ArrayList<>();
    private final Map<String, int[]> predictions = new HashMap<>(); // userId + "/" + matchId -> {pred1, pred2}
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 100;

    static final class User {
        String id, mobile, name = "", city = "", sex = "", status = "1", code;
        int arrival;
        long codeTime;
        final List<String[]> messages = new ArrayList<>(); // {date, subject, message}
    }

    record Match(String id, String league, String week, String date, String time, String team1, String team2,
                 String goal1, String goal2) {
        boolean played() { return !goal1.isEmpty() && !goal2.isEmpty(); }
    }

    record Reply(int status, String type, byte[] body) {
        static Reply text(int status, String type, String s) {
            return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    ScoresServer(Path seedFile) throws IOException {
        seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        filesDir = seedFile.toAbsolutePath().getParent().resolve("files").normalize();
        base = seed.get("base_url").getAsString();
        apiPath = java.net.URI.create(base).getPath();
        codeExpiryMs = seed.get("code_expiry_seconds").getAsLong() * 1000;
        messagesPerDay = seed.get("messages_per_day").getAsInt();
        for (String key : CONFIG_KEYS)
            if (!seed.getAsJsonObject("config").has(key)) throw new IllegalArgumentException("seed config lacks " + key);
        seed.getAsJsonArray("blocked").forEach(e -> blocked.add(e.getAsString()));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = str(o, "user_id");
            u.mobile = str(o, "mobile");
            u.name = str(o, "name");
            u.city = str(o, "city");
            u.sex = str(o, "sex");
            u.status = str(o, "status");
            u.arrival = o.get("arrival").getAsInt();
            if (o.has("code")) {
                u.code = str(o, "code");
                u.codeTime = o.get("code_time").getAsLong();
            }
            addUser(u);
        }
        for (JsonElement e : seed.getAsJsonArray("matches")) {
            JsonObject o = e.getAsJsonObject();
            matches.add(new Match(str(o, "id"), str(o, "league"), str(o, "week"), str(o, "date"), str(o, "time"),
                    str(o, "team1"), str(o, "team2"), str(o, "goal1"), str(o, "goal2")));
        }
        for (JsonElement e : seed.getAsJsonArray("predictions")) {
            JsonArray p = e.getAsJsonArray();
            predictions.put(p.get(0).getAsString() + "/" + p.get(1).getAsString(),
                    new int[]{p.get(2).getAsInt(), p.get(3).getAsInt()});
        }
    }

    private void addUser(User u) {
        usersByMobile.put(u.mobile, u);
        usersById.put(u.id, u);
        nextUserId = Math.max(nextUserId, Integer.parseInt(u.id) + 1);
    }

    // ---- starting ----

    /** Starts the server on 127.0.0.1 (port 80 unless scores.port says otherwise) unless something already answers there. */
    public static synchronized void startOnce() {
        int port = Integer.getInteger("scores.port", 80);
        if (running != null || answers(port)) return;
        try {
            running = start(Path.of(System.getProperty("scores.seed", "stubs/server/seed.json")), port);
        } catch (BindException e) {
            if (!answers(port)) throw new UncheckedIOException(e); // else another sandbox won the race
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Path seedFile = Path.of(args.length > 0 ? args[0] : System.getProperty("scores.seed", "stubs/server/seed.json"));
        synchronized (ScoresServer.class) {
            running = start(seedFile, Integer.getInteger("scores.port", 80));
        }
        new CountDownLatch(1).await(); // server threads are daemons, so keep main alive
    }

    static boolean answers(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static HttpServer start(Path seedFile, int port) throws IOException {
        ScoresServer app = new ScoresServer(seedFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "scores-stub-worker");
            t.setDaemon(true);
            return t;
        }));
        // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start, "scores-stub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stub server listening on 127.0.0.1:" + port + " for " + app.base + " (seed " + seedFile + ")");
        return server;
    }

    static void log(String line) {
        synchronized (LOG) {
            System.out.println(line);
            try {
                Files.createDirectories(LOG.getParent());
                Files.writeString(LOG, line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // logging to the file is best effort
            }
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        Reply reply;
        Map<String, String> params = new LinkedHashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            params.putAll(form(ex.getRequestURI().getRawQuery()));
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("POST")) params.putAll(form(body));
            synchronized (this) {
                reply = route(method, ex.getRequestURI().getPath(), params);
            }
        } catch (RuntimeException | IOException e) {
            reply = Reply.text(500, "text/plain; charset=utf-8", "stub error: " + e);
        }
        boolean json = reply.type.startsWith("application/json");
        log(method + " " + ex.getRequestURI() + (params.containsKey("command") && method.equals("POST")
                ? " [" + params.get("command") + "]" : "") + " -> " + reply.status
                + (json && reply.body.length < 400 ? " " + new String(reply.body, StandardCharsets.UTF_8) : ""));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** JSON with every non-ASCII character escaped, so the reply reads the same whatever charset the client assumes. */
    static Reply json(JsonElement e) {
        String s = GSON.toJson(e);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x80) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return Reply.text(200, "application/json; charset=utf-8", b.toString());
    }

    static Reply result(String result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return json(o);
    }

    static Reply notFound() {
        return Reply.text(404, "text/plain; charset=utf-8", "not found");
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Seed paths are relative to the scripts folder; absolute urls pass through. */
    private String abs(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : base + path;
    }

    private Reply route(String method, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/files/")) return file(path.substring("/files/".length()));
        if (!path.startsWith(apiPath)) return notFound();
        String rel = path.substring(apiPath.length());
        if (rel.startsWith("files/")) return file(rel.substring("files/".length()));
        if (rel.matches("data[^/]*\\.php")) return json(seed.getAsJsonObject("config"));
        switch (rel) {
            case "news.php": return feed("news", q);
            case "video.php": return feed("video", q);
            case "user/profile.php": return profile(q);
            case "user/json_league.php": return leagues(q.getOrDefault("user_id", ""));
            case "user/prediction.php": return prediction(q);
            default: return rel.endsWith(".php") ? page(rel, q) : notFound();
        }
    }

    private Reply file(String name) throws IOException {
        Path p = filesDir.resolve(name).normalize();
        if (!p.startsWith(filesDir) || !Files.isRegularFile(p)) return notFound();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(p));
    }

    // ---- feeds ----

    /** {"news":[...]}: items of this kind in the asked category ("all" = every one), or with the asked tag when tp=favo. */
    private Reply feed(String kind, Map<String, String> q) {
        boolean favo = "favo".equals(q.get("tp"));
        String tag = q.getOrDefault("tag", ""), cat = q.getOrDefault("cat", "");
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            if (!kind.equals(str(it, "kind"))) continue;
            boolean hit = favo ? !tag.isEmpty() && tag.equals(str(it, "tag"))
                    : cat.equals("all") || cat.equals(str(it, "cat"));
            if (!hit) continue;
            JsonObject n = new JsonObject();
            n.addProperty("title", str(it, "title"));
            n.addProperty("time", str(it, "time"));
            n.addProperty("url", kind.equals("video")
                    ? abs(str(it, "file")) + "?v=" + str(it, "id") + "&top90code=" + str(it, "code")
                    : base + "page.php?news=" + str(it, "id"));
            n.addProperty("visit", str(it, "visit"));
            n.addProperty("image", abs(str(it, "image")));
            list.add(n);
        }
        JsonObject o = new JsonObject();
        o.add("news", list);
        return json(o);
    }

    // ---- users and messages ----

    private Reply profile(Map<String, String> q) {
        String cmd = q.getOrDefault("command", "");
        User u = usersById.get(q.getOrDefault("user_id", ""));
        switch (cmd) {
            case "register_user": return register(q.getOrDefault("mobile", "").trim(), "true".equals(q.get("olduser")));
            case "verify_code": return verify(q.getOrDefault("mobile", "").trim(), q.getOrDefault("code", "").trim());
            case "show_profile": {
                if (u == null) return result("error");
                JsonObject o = userJson(u, null);
                o.remove("user_id");
                return json(o);
            }
            case "admin_message_new": {
                long readId = parseLong(q.getOrDefault("read_id", "0"));
                int count = 0;
                long last = 0;
                for (JsonElement e : seed.getAsJsonArray("admin_messages")) {
                    long id = e.getAsJsonObject().get("id").getAsLong();
                    if (id > readId) count++;
                    last = Math.max(last, id);
                }
                JsonObject o = new JsonObject();
                o.addProperty("new_message", count);
                o.addProperty("last_message", String.valueOf(last));
                return json(o);
            }
            case "admin_message": {
                List<JsonObject> list = new ArrayList<>();
                seed.getAsJsonArray("admin_messages").forEach(e -> list.add(e.getAsJsonObject()));
                list.sort(Comparator.comparingLong((JsonObject m) -> m.get("id").getAsLong()).reversed());
                JsonArray arr = new JsonArray();
                for (JsonObject m : list) {
                    JsonObject o = new JsonObject();
                    o.addProperty("url", abs(str(m, "url")));
                    o.addProperty("icons", abs(str(m, "icons")));
                    arr.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("message", arr);
                return json(o);
            }
            case "user_message": {
                String subject = q.getOrDefault("subject", ""), message = q.getOrDefault("message", "");
                if (u == null || subject.isBlank() || message.isBlank()) return result("error");
                String today = LocalDate.now().toString();
                long sentToday = u.messages.stream().filter(m -> m[0].equals(today)).count();
                if (sentToday >= messagesPerDay) return result("message overflow");
                u.messages.add(new String[]{today, subject, message});
                log("message from user " + u.id + ": " + subject + " / " + message);
                return result("message sent");
            }
            case "edit_profile": {
                if (u == null) return result("error");
                u.name = q.getOrDefault("name", u.name);
                u.city = q.getOrDefault("city", u.city);
                u.sex = q.getOrDefault("sex", u.sex);
                return result("profile edited");
            }
            default: return result("error");
        }
    }

    private Reply register(String mobile, boolean oldUser) {
        if (blocked.contains(mobile)) return result("blocked");
        if (!mobile.matches("09\\d{9}")) return result("error");
        User u = usersByMobile.get(mobile);
        if (u != null && oldUser) {
            u.arrival++;
            return json(userJson(u, "olduser"));
        }
        if (u == null) {
            u = new User();
            u.id = String.valueOf(nextUserId);
            u.mobile = mobile;
            addUser(u);
        }
        u.code = String.valueOf(1000 + random.nextInt(9000));
        u.codeTime = System.currentTimeMillis();
        log("SMS to " + mobile + ": " + u.code);
        JsonObject o = new JsonObject();
        o.addProperty("result", "code sent");
        o.addProperty("user_id", u.id);
        return json(o);
    }

    private Reply verify(String mobile, String code) {
        if (blocked.contains(mobile)) return result("blocked");
        User u = usersByMobile.get(mobile);
        if (u == null || u.code == null || !u.code.equals(code)) return result("wrong code");
        if (System.currentTimeMillis() - u.codeTime > codeExpiryMs) return result("expired code");
        u.arrival++;
        u.code = null;
        return json(userJson(u, "verify code"));
    }

    private static JsonObject userJson(User u, String result) {
        JsonObject o = new JsonObject();
        if (result != null) o.addProperty("result", result);
        o.addProperty("user_id", u.id);
        o.addProperty("mobile", u.mobile);
        o.addProperty("name", u.name);
        o.addProperty("city", u.city);
        o.addProperty("sex", u.sex);
        o.addProperty("status", u.status);
        o.addProperty("arrival", String.valueOf(u.arrival));
        return o;
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- leagues and predictions ----

    /** Points for one prediction against a played match: exact 10, same goal difference 7, same winner 5, else 2. */
    static int points(int g1, int g2, int p1, int p2) {
        if (g1 == p1 && g2 == p2) return 10;
        if (g1 - g2 == p1 - p2) return 7;
        if ((g1 - g2) * (p1 - p2) > 0) return 5;
        return 2;
    }

    private int score(String userId, String leagueId) {
        int sum = 0;
        for (Match m : matches) {
            int[] p = predictions.get(userId + "/" + m.id);
            if (m.league.equals(leagueId) && m.played() && p != null)
                sum += points(Integer.parseInt(m.goal1), Integer.parseInt(m.goal2), p[0], p[1]);
        }
        return sum;
    }

    /** Weeks of a league's matches in numeric order. */
    private List<String> weeks(String leagueId) {
        TreeSet<Integer> set = new TreeSet<>();
        for (Match m : matches) if (m.league.equals(leagueId)) set.add(Integer.parseInt(m.week));
        List<String> out = new ArrayList<>();
        set.forEach(w -> out.add(String.valueOf(w)));
        return out;
    }

    /** The current week: the first one with an unplayed match, else the last one ("1" without matches). */
    private String currentWeek(String leagueId) {
        List<String> weeks = weeks(leagueId);
        for (String w : weeks)
            for (Match m : matches)
                if (m.league.equals(leagueId) && m.week.equals(w) && !m.played()) return w;
        return weeks.isEmpty() ? "1" : weeks.get(weeks.size() - 1);
    }

    private int rank(String userId, String leagueId) {
        int mine = score(userId, leagueId), higher = 0;
        for (String other : usersById.keySet()) if (score(other, leagueId) > mine) higher++;
        return higher + 1;
    }

    private Reply leagues(String userId) {
        JsonArray arr = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("leagues")) {
            JsonObject l = e.getAsJsonObject();
            String id = str(l, "id");
            List<String> weeks = weeks(id);
            JsonObject o = new JsonObject();
            o.addProperty("name", str(l, "name"));
            o.addProperty("score", String.valueOf(score(userId, id)));
            o.addProperty("rank", String.valueOf(rank(userId, id)));
            o.addProperty("logo", abs(str(l, "logo")));
            o.addProperty("id", id);
            o.addProperty("stage", currentWeek(id));
            o.addProperty("show", weeks.isEmpty() ? "1" : String.join(",", weeks));
            o.addProperty("status", str(l, "status"));
            arr.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("league", arr);
        return json(o);
    }

    private String logo(String team) {
        JsonObject teams = seed.getAsJsonObject("teams");
        return teams.has(team) ? abs(teams.get(team).getAsString()) : "";
    }

    private Reply prediction(Map<String, String> q) {
        String cmd = q.getOrDefault("command", ""), userId = q.getOrDefault("user_id", "");
        String league = q.getOrDefault("leag_id", ""), week = q.getOrDefault("stage", "");
        if (cmd.equals("show")) {
            JsonArray arr = new JsonArray();
            for (Match m : matches) {
                if (!m.league.equals(league) || !m.week.equals(week)) continue;
                int[] p = predictions.get(userId + "/" + m.id);
                JsonObject o = new JsonObject();
                o.addProperty("stage", m.week);
                o.addProperty("date", m.date);
                o.addProperty("time", m.time);
                o.addProperty("team1", m.team1);
                o.addProperty("team2", m.team2);
                o.addProperty("goal1", m.goal1);
                o.addProperty("goal2", m.goal2);
                o.addProperty("logo1", logo(m.team1));
                o.addProperty("logo2", logo(m.team2));
                o.addProperty("pred1", p == null ? "" : String.valueOf(p[0]));
                o.addProperty("pred2", p == null ? "" : String.valueOf(p[1]));
                arr.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("match", arr);
            return json(o);
        }
        if (!cmd.equals("predict") || !usersById.containsKey(userId)) return result("error");
        String teams = q.getOrDefault("team1", "");
        Match match = matches.stream().filter(m -> m.league.equals(league) && m.week.equals(week)
                && (m.team1 + "_" + m.team2).equals(teams)).findFirst().orElse(null);
        if (match == null) return result("error");
        if (match.played()) return result("timeout");
        int p1, p2;
        try {
            p1 = Integer.parseInt(q.getOrDefault("pred1", "").trim());
            p2 = Integer.parseInt(q.getOrDefault("pred2", "").trim());
        } catch (NumberFormatException e) {
            return result("error");
        }
        if (p1 < 0 || p2 < 0 || p1 > 99 || p2 > 99) return result("error");
        predictions.put(userId + "/" + match.id, new int[]{p1, p2});
        return result("ok");
    }

    // ---- web pages ----

    /** A small HTML page generated from the script name and query (user rankings list computed scores). */
    private Reply page(String rel, Map<String, String> q) {
        String title = rel.substring(0, rel.length() - ".php".length());
        if (rel.equals("page.php"))
            for (JsonElement e : seed.getAsJsonArray("items"))
                if (str(e.getAsJsonObject(), "id").equals(q.get("news"))) title = str(e.getAsJsonObject(), "title");
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1><ul>");
        q.forEach((k, v) -> b.append("<li>").append(esc(k)).append(" = ").append(esc(v)).append("</li>"));
        b.append("</ul>");
        if (rel.equals("userranking.php")) {
            String league = q.getOrDefault("leag_id", "");
            b.append("<ol>");
            usersById.values().stream()
                    .sorted(Comparator.comparingInt((User u) -> -score(u.id, league)))
                    .forEach(u -> b.append("<li>").append(esc(u.name.isEmpty() ? u.id : u.name)).append(": ")
                            .append(score(u.id, league)).append("</li>"));
            b.append("</ol>");
        }
        return Reply.text(200, "text/html; charset=utf-8", b.append("</body></html>\n").toString());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
