/*
 * Stand-in for the app's HTTP API server and its feedback endpoint: a small working replacement that keeps
 * its content, users, sessions, favourites, likes and each client's channels in memory; place names come from the
 * app's city database through Debian's sqlite3. Run from the project's folder: java stubs/server/ApiServer.java [port]
 * (default 8080, bound to 127.0.0.1); point the app at it with -Dpomaquy.baseUrl=http://127.0.0.1:PORT
 * (and -Dpomaquy.feedbackUrl=http://127.0.0.1:PORT/index.php/index/index). Tests start it in-process.
 * SMS and captcha codes are printed to System.out, as a gateway would send them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ApiServer {
    static final int PAGE_SIZE = 10;
    static final int HOT_ID = -1;
    static final int EXPIRED = 10001;

    static class Pic {
        int id, w, h, rgb, like, dislike, view, download, share;
        long time;
        String title;
        List<Integer> tags = new ArrayList<>();
    }

    static class Tag {
        int id, cate;
        String name;
    }

    static class User {
        String uid, mobile = "", password = "", nickname, description = "", gender = "U", birthday = "未设置";
        String area = "", avatar = "", avatarhd = "", from = "mobile";
        boolean bindqq, bindweibo, bindweixin;
        long addtime, mobileverifytime;
        LinkedHashSet<Integer> favs = new LinkedHashSet<>();
        Map<Integer, Integer> likes = new LinkedHashMap<>(); // pic id -> 1 like, 2 dislike
        List<Integer> channels;
    }

    private final HttpServer http;
    private final String base;
    private final Random random = new Random();
    private final SecureRandom secure = new SecureRandom();
    private final Map<Integer, String> cates = new LinkedHashMap<>();
    private final Map<Integer, Tag> tags = new LinkedHashMap<>();
    private final Map<Integer, Pic> pics = new LinkedHashMap<>();
    private final List<Integer> recommended = new ArrayList<>();
    private final Map<String, Integer> searches = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<Integer>> clientChannels = new HashMap<>(); // sid -> pushed channel ids
    private final Map<String, String> oauth = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<Integer, Boolean> gifFaults = new HashMap<>(); // pic id -> its next GIF download is cut off (true) or 404 (false)
    private final List<String> feedback = new ArrayList<>();
    private final Map<String, String> places = new HashMap<>(); // city code -> 广东省深圳市, from the app's city database
    private int nextUid = 10001;
    private String appVersion = "1.0"; // the latest app version the update check reports

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        seed();
        loadPlaces();
        http.createContext("/", this::serve);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        System.out.println("[server] listening on " + server.base);
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public String baseUrl() {
        return base;
    }

    public String feedbackUrl() {
        return base + "/index.php/index/index";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to this mobile, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The code drawn on the last captcha image for this key (the device id), or null. */
    public synchronized String captchaCode(String key) {
        return captchas.get(key);
    }

    /** The next download of this picture's GIF is cut off halfway (cut) or answered 404, once. */
    public synchronized void failNextGif(int id, boolean cut) {
        gifFaults.put(id, cut);
    }

    /** Creates a user who logs in with this mobile and password; returns its uid. */
    public synchronized String addUser(String mobile, String password) {
        User u = newUser("用户" + mobile.substring(Math.max(0, mobile.length() - 4)));
        u.mobile = mobile;
        u.password = password;
        u.mobileverifytime = u.addtime;
        return u.uid;
    }

    /** The profile JSON the server answers for the user with this mobile, or null. */
    public synchronized String user(String mobile) {
        User u = byMobile(mobile);
        return u == null ? null : json(userJson(u));
    }

    /** Favourite pic ids of the user with this mobile, newest first. */
    public synchronized List<Integer> favorites(String mobile) {
        List<Integer> list = new ArrayList<>(byMobile(mobile).favs);
        Collections.reverse(list);
        return list;
    }

    /** Like states of the user with this mobile: pic id to 1 (like) or 2 (dislike). */
    public synchronized Map<Integer, Integer> likes(String mobile) {
        return new LinkedHashMap<>(byMobile(mobile).likes);
    }

    /** The detail JSON of a picture (its counts included). */
    public synchronized String pic(int id) {
        return json(detailJson(pics.get(id)));
    }

    /** Publishes a new app version for the update check. */
    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /** The raw feedback bodies received, oldest first. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    // ---------------------------------------------------------------- seed content

    private void seed() {
        String[][] groups = {
            {"心情", "开心:101", "难过:102", "生气:103", "惊讶:104"},
            {"动物", "喵星人:497", "汪星人:529", "熊猫:201"},
            {"搞笑", "搞笑:538", "糗事:1133", "恶搞:301"},
            {"人物", "美女:992", "帅哥:401"},
            {"动漫", "酷炫:1130", "卡通:501"},
            {"日常", "早安:601", "晚安:602", "吃货:603"},
        };
        for (int c = 0; c < groups.length; c++) {
            cates.put(c + 1, groups[c][0]);
            for (int i = 1; i < groups[c].length; i++) {
                Tag t = new Tag();
                t.name = groups[c][i].split(":")[0];
                t.id = Integer.parseInt(groups[c][i].split(":")[1]);
                t.cate = c + 1;
                tags.put(t.id, t);
            }
        }
        for (int id : new int[] {538, 1130, 992, 1133, 529, 497, 101, 601, 501, 201}) {
            recommended.add(id);
        }
        List<Integer> tagIds = new ArrayList<>(tags.keySet());
        int[] widths = {240, 200, 300, 180, 260};
        int[] heights = {180, 240, 200, 160, 300, 220};
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 100; i++) {
            Pic p = new Pic();
            p.id = 1001 + i;
            p.w = widths[i % widths.length];
            p.h = heights[i % heights.length];
            p.rgb = hsv((i * 47) % 360);
            p.like = (i * 37) % 90;
            p.dislike = (i * 11) % 7;
            p.time = now - i * 3600L;
            p.tags.add(tagIds.get(i % tagIds.size()));
            int second = tagIds.get((i * 7 + 3) % tagIds.size());
            if (!p.tags.contains(second)) {
                p.tags.add(second);
            }
            p.title = tags.get(p.tags.get(0)).name + "表情" + (i + 1);
            pics.put(p.id, p);
        }
        String[] words = {"喵星人", "搞笑", "早安", "汪星人", "开心", "吃货", "晚安", "卡通"};
        for (int i = 0; i < words.length; i++) {
            searches.put(words[i], 20 - i);
        }
    }

    /** Each code of the bundled city database with its place name, its parents' names first (Debian's sqlite3 reads it). */
    private void loadPlaces() throws IOException {
        Process p = new ProcessBuilder("sqlite3", "-separator", "\t", "src/main/res/raw/city.db",
                "with recursive up(code, name, pre_id) as (select code, name, pre_id from city union all"
                        + " select up.code, c.name || up.name, c.pre_id from up join city c on c.key_id = up.pre_id)"
                        + " select code, name from up where pre_id = 0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (String line : new String(readAll(p.getInputStream()), StandardCharsets.UTF_8).split("\n")) {
            String[] row = line.split("\t");
            if (row.length == 2) {
                places.put(row[0], row[1]);
            }
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("sqlite3 could not read src/main/res/raw/city.db");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static int hsv(int hue) {
        float h = hue / 60f, s = 0.6f, v = 0.85f;
        float c = v * s, x = c * (1 - Math.abs(h % 2 - 1)), m = v - c;
        float[][] rgb = {{c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}};
        float[] f = rgb[(int) h % 6];
        return ((int) ((f[0] + m) * 255) << 16) | ((int) ((f[1] + m) * 255) << 8) | (int) ((f[2] + m) * 255);
    }

    // ---------------------------------------------------------------- HTTP

    static class Req {
        String method, path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        byte[] body;
        String contentType = "", sid;
        boolean cut; // the answer's body is cut off halfway
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            parseParams(ex.getRequestURI().getRawQuery(), r.query);
            r.body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            r.contentType = type == null ? "" : type;
            if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
                parseParams(new String(r.body, StandardCharsets.UTF_8), r.form);
            }
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String c : cookies.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("sid")) {
                        r.sid = kv[1];
                    }
                }
            }
            if (r.sid == null) { // a client without a session gets one, as a web server's session does
                r.sid = newSid();
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + r.sid + "; Path=/; Max-Age=2592000; HttpOnly");
            }
            Object answer;
            synchronized (this) {
                answer = route(r, ex);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                byte[] bytes = (byte[]) answer;
                boolean gif = bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
                if (r.cut) { // half the announced length, then the connection drops
                    ex.sendResponseHeaders(200, bytes.length);
                    ex.getResponseBody().write(bytes, 0, bytes.length / 2);
                    ex.getResponseBody().flush();
                    ex.close(); // short of the length, so the connection is closed
                    return;
                }
                send(ex, 200, gif ? "image/gif" : "image/jpeg", bytes);
            } else if (answer instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
    }

    private Object route(Req r, HttpExchange ex) {
        if (r.path.startsWith("/img/")) {
            Pic p = pics.get(leadingInt(r.path.substring(5)));
            Boolean fault = p != null && r.path.endsWith(".gif") ? gifFaults.remove(p.id) : null;
            r.cut = fault != null && fault;
            return p == null || (fault != null && !fault) ? null : solidGif(p.w, p.h, p.rgb);
        }
        if (r.path.startsWith("/avatar/")) {
            return avatars.get(r.path.substring(8).split("_")[0]);
        }
        switch (r.path) {
            case "/api/tag/newcate": return categories();
            case "/api/tag/recommend": return labels(recommended);
            case "/api/tag/list": return tagPage(r);
            case "/api/pic/list": return picList(r);
            case "/api/pic/hot": return paged(hotPics(), page(r), this::itemJson);
            case "/api/pic/detail": return detail(pics.get(intParam(r.query, "id")), page(r));
            case "/api/pic/related": return relatedPage(r);
            case "/api/pic/random": return random(r);
            case "/api/search/pic": return search(r);
            case "/api/search/hotwords": return hotWords();
            case "/api/pic/log": return picLog(r);
            case "/captcha/show": return captcha(r);
            case "/api/sender/sms": return sendSms(r);
            case "/api/reg/flow": return register(r, ex);
            case "/api/login/i": return login(r, ex);
            case "/api/passwd/doreset": return resetPassword(r, ex);
            case "/api/oauth/bind":
            case "/api/oauth/secondbind": return oauthBind(r);
            case "/api/oauth/unbind": return oauthUnbind(r);
            case "/api/mobile/bind": return mobileBind(r);
            case "/api/mobile/change": return mobileChange(r);
            case "/api/profile/nickname": return profileField(r, "nickname");
            case "/api/profile/description": return profileField(r, "description");
            case "/api/profile/area": return profileField(r, "data");
            case "/api/profile/birthday": return profileField(r, "birthday");
            case "/api/profile/sex": return profileField(r, "sex");
            case "/api/profile/upload": return avatarUpload(r);
            case "/api/collect/collection": return collection(r);
            case "/api/collect/collect": return collect(r);
            case "/api/like/mylike": return myLikes(r);
            case "/api/like/index": return likeIndex(r);
            case "/api/tag/pull": return tagPull(r);
            case "/api/tag/push": return tagPush(r);
            case "/index.php/index/index": return feedback(r);
            case "/api/app/version": return ok(obj("version", appVersion));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- content

    private Map<String, Object> categories() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, String> e : cates.entrySet()) {
            list.add(obj("id", e.getKey(), "name", e.getValue()));
        }
        return ok(obj("list", list));
    }

    private Map<String, Object> labels(List<Integer> ids) {
        List<Object> list = new ArrayList<>();
        for (int id : ids) {
            list.add(obj("id", id, "name", tags.get(id).name));
        }
        return ok(obj("list", list));
    }

    private Map<String, Object> tagPage(Req r) {
        int cate = intParam(r.query, "id");
        List<Tag> list = new ArrayList<>();
        for (Tag t : tags.values()) {
            if (t.cate == cate) {
                list.add(t);
            }
        }
        return paged(list, page(r), t -> {
            Pic cover = picsOfTag(t.id).get(0);
            return obj("id", t.id, "name", t.name, "pic", url(cover, "", "gif"), "webp", url(cover, "s", "webp"));
        });
    }

    private Map<String, Object> picList(Req r) {
        int id = intParam(r.query, "id");
        return paged(id == HOT_ID ? hotPics() : picsOfTag(id), page(r), this::itemJson);
    }

    private List<Pic> picsOfTag(int tag) {
        List<Pic> list = new ArrayList<>();
        for (Pic p : pics.values()) {
            if (p.tags.contains(tag)) {
                list.add(p);
            }
        }
        return list;
    }

    private List<Pic> hotPics() {
        List<Pic> list = new ArrayList<>(pics.values());
        Collections.sort(list, new Comparator<Pic>() {
            @Override
            public int compare(Pic a, Pic b) {
                int sa = a.like + a.view + a.download + a.share, sb = b.like + b.view + b.download + b.share;
                return sa != sb ? sb - sa : a.id - b.id;
            }
        });
        return list;
    }

    private List<Pic> related(Pic p) {
        List<Pic> list = new ArrayList<>();
        for (Pic o : pics.values()) {
            if (o != p && !Collections.disjoint(o.tags, p.tags)) {
                list.add(o);
            }
        }
        return list;
    }

    private Map<String, Object> detail(Pic p, int page) {
        if (p == null) {
            return fail(40401, "图片不存在");
        }
        Map<String, Object> related = paged(related(p), page, this::itemJson);
        Map<String, Object> data = new LinkedHashMap<>();
        if (page <= 1) {
            data.put("detail", detailJson(p));
        }
        data.put("related", related.get("data"));
        return ok(data);
    }

    private Map<String, Object> relatedPage(Req r) {
        Pic p = pics.get(intParam(r.query, "id"));
        return p == null ? fail(40401, "图片不存在") : paged(related(p), page(r), this::itemJson);
    }

    private Map<String, Object> random(Req r) {
        List<Pic> others = new ArrayList<>(pics.values());
        others.remove(pics.get(intParam(r.query, "id")));
        return detail(others.get(random.nextInt(others.size())), 1);
    }

    private Map<String, Object> search(Req r) {
        String keyword = r.query.containsKey("keyword") ? r.query.get("keyword").trim().toLowerCase() : "";
        List<Pic> list = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Pic p : pics.values()) {
                boolean hit = p.title.toLowerCase().contains(keyword);
                for (int t : p.tags) {
                    hit |= tags.get(t).name.toLowerCase().contains(keyword);
                }
                if (hit) {
                    list.add(p);
                }
            }
            if (page(r) == 1) {
                Integer n = searches.get(keyword);
                searches.put(keyword, n == null ? 1 : n + 1);
            }
        }
        return paged(list, page(r), this::itemJson);
    }

    private Map<String, Object> hotWords() {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(searches.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                int c = b.getValue() - a.getValue();
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            }
        });
        List<Object> words = new ArrayList<>();
        for (int i = 0; i < entries.size() && i < 10; i++) {
            words.add(obj("word", entries.get(i).getKey()));
        }
        Map<String, Object> answer = ok(null);
        answer.put("data", words);
        return answer;
    }

    private Map<String, Object> picLog(Req r) {
        for (Object o : asList(parseJson(r.form.get("json")))) {
            Map<String, Object> m = asMap(o);
            Pic p = pics.get(num(m.get("id")));
            if (p != null) {
                p.view += num(m.get("view"));
                p.download += num(m.get("down"));
                for (String k : new String[] {"qq", "wechat", "zone", "friends", "sina", "more"}) {
                    p.share += num(m.get(k));
                }
            }
        }
        return ok(null);
    }

    private String url(Pic p, String kind, String ext) {
        return base + "/img/" + p.id + kind + "_" + p.w + "*" + p.h + "." + ext;
    }

    private Map<String, Object> itemJson(Pic p) {
        return obj("id", p.id, "pic", url(p, "", "gif"), "webp", url(p, "s", "webp"), "awebp", url(p, "a", "webp"),
                "like", p.like, "title", p.title);
    }

    private Map<String, Object> detailJson(Pic p) {
        Map<String, Object> m = itemJson(p);
        List<Object> tagList = new ArrayList<>();
        for (int t : p.tags) {
            tagList.add(obj("id", t, "name", tags.get(t).name));
        }
        m.putAll(obj("time", p.time, "size", solidGif(p.w, p.h, p.rgb).length, "dislike", p.dislike,
                "format", "gif", "download", p.download, "view", p.view, "share", p.share, "tag", tagList));
        return m;
    }

    interface ToJson<T> {
        Map<String, Object> of(T t);
    }

    private static <T> Map<String, Object> paged(List<T> all, int page, ToJson<T> toJson) {
        int total = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < all.size() && i < page * PAGE_SIZE; i++) {
            list.add(toJson.of(all.get(i)));
        }
        return ok(obj("totalPage", total, "currentPage", page, "list", list));
    }

    private static int page(Req r) {
        String p = r.query.get("page");
        return p == null || p.isEmpty() ? 1 : Integer.parseInt(p);
    }

    // ---------------------------------------------------------------- accounts

    private User newUser(String nickname) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.nickname = nickname;
        u.addtime = System.currentTimeMillis() / 1000;
        users.put(u.uid, u);
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (!mobile.isEmpty() && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private User session(Req r) {
        String uid = r.sid == null ? null : sessions.get(r.sid);
        return uid == null ? null : users.get(uid);
    }

    private String newSid() {
        byte[] b = new byte[16];
        secure.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02x", x));
        }
        return sid.toString();
    }

    /** Opens a new session for the user; a user without channels of their own takes the list pushed under the old one. */
    private Map<String, Object> loggedIn(User u, String msg, Req r, HttpExchange ex) {
        if (u.channels == null) {
            u.channels = clientChannels.get(r.sid);
        }
        String sid = newSid();
        sessions.put(sid, u.uid);
        ex.getResponseHeaders().set("Set-Cookie", "sid=" + sid + "; Path=/; Max-Age=2592000; HttpOnly");
        Map<String, Object> answer = ok(userJson(u));
        answer.put("msg", msg);
        return answer;
    }

    private Map<String, Object> userJson(User u) {
        return obj("uid", u.uid, "nickname", u.nickname, "username", u.mobile.isEmpty() ? u.nickname : u.mobile,
                "disabled", 0, "mobile", u.mobile, "mobileverified", u.mobile.isEmpty() ? 0 : 1,
                "mobileverifytime", u.mobileverifytime, "email", "", "addtime", u.addtime,
                "avatarhd", u.avatarhd, "avatar", u.avatar, "description", u.description, "gender", u.gender,
                "bindqq", u.bindqq, "bindweibo", u.bindweibo, "bindweixin", u.bindweixin, "bindalipay", false,
                "from", u.from, "parent_id", 0, "code", "I" + u.uid, "alipay", "", "alipaypayee", "",
                "wxnickname", "", "birthday", u.birthday, "area", places.getOrDefault(u.area, u.area));
    }

    /** A form field the app sealed with DesCrypto.encrypt(imei, value), opened with the imei sent beside it. */
    private static String des(Req r, String field) {
        String sealed = r.form.get(field), imei = r.form.get("imei");
        if (sealed == null || imei == null) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte x : md5.digest(imei.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                            .generateSecret(new DESedeKeySpec(hex.toString().getBytes(StandardCharsets.US_ASCII))),
                    new IvParameterSpec(new byte[] {120, 98, 113, 38, 50, 48, 49, 55}));
            return new String(c.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean empty(String... values) {
        for (String v : values) {
            if (v == null || v.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private Object captcha(Req r) {
        String key = r.query.get("key");
        if (empty(key)) {
            return null;
        }
        String code = String.format("%04d", secure.nextInt(10000));
        captchas.put(key, code);
        System.out.println("[captcha] key " + key + " code " + code);
        return captchaGif(code);
    }

    private Map<String, Object> sendSms(Req r) {
        String mobile = des(r, "mobile"), channel = des(r, "channel"), captcha = des(r, "captcha");
        if (empty(mobile, channel)) {
            return fail(30100, "参数错误");
        }
        String expected = captchas.get(r.form.get("imei"));
        if (expected == null || !expected.equalsIgnoreCase(captcha)) {
            return fail(30101, "图片验证码错误");
        }
        captchas.remove(r.form.get("imei"));
        User owner = byMobile(mobile);
        if (owner != null && !channel.equals("resetpassword")) {
            return fail(30104, "该手机号已注册");
        }
        if (owner == null && channel.equals("resetpassword")) {
            return fail(30105, "该手机号未注册");
        }
        String code = String.format("%06d", secure.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[sms] to " + mobile + " (" + channel + "): code " + code);
        return done("验证码已发送");
    }

    private boolean codeMatches(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(smsCodes.get(mobile))) {
            return false;
        }
        smsCodes.remove(mobile);
        return true;
    }

    /** A mobile to register or bind must be free, and the SMS code sent to it must match; null when both hold. */
    private Map<String, Object> refuseNewMobile(Req r, String mobile) {
        if (byMobile(mobile) != null) {
            return fail(30104, "该手机号已注册");
        }
        if (!codeMatches(mobile, des(r, "code"))) {
            return fail(30102, "短信验证码错误");
        }
        return null;
    }

    private Map<String, Object> register(Req r, HttpExchange ex) {
        String mobile = des(r, "mobile"), password = des(r, "password");
        if (empty(mobile, password)) {
            return fail(30100, "参数错误");
        }
        Map<String, Object> refused = refuseNewMobile(r, mobile);
        if (refused != null) {
            return refused;
        }
        String uid = addUser(mobile, password);
        return loggedIn(users.get(uid), "注册成功", r, ex);
    }

    private Map<String, Object> login(Req r, HttpExchange ex) {
        if (r.form.containsKey("oauth_id")) {
            String from = des(r, "from"), id = des(r, "oauth_id"), name = des(r, "username");
            if (empty(from, id, des(r, "access_token"))) {
                return fail(30100, "参数错误");
            }
            User u = users.get(oauth.get(from + ":" + id));
            if (u == null) {
                u = newUser(empty(name) ? from + id : name);
                u.from = from;
                u.avatar = des(r, "avatar") == null ? "" : des(r, "avatar");
                u.avatarhd = des(r, "avatarhd") == null ? "" : des(r, "avatarhd");
                setBind(u, from, true);
                oauth.put(from + ":" + id, u.uid);
            }
            return loggedIn(u, "登录成功", r, ex);
        }
        User u = byMobile(String.valueOf(des(r, "username")));
        String password = des(r, "password");
        if (u == null || password == null || !password.equals(u.password)) {
            return fail(20001, "手机号或密码错误");
        }
        return loggedIn(u, "登录成功", r, ex);
    }

    private Map<String, Object> resetPassword(Req r, HttpExchange ex) {
        String mobile = des(r, "mobile"), password = des(r, "password");
        User u = mobile == null ? null : byMobile(mobile);
        if (u == null || empty(password)) {
            return fail(30105, "该手机号未注册");
        }
        if (!codeMatches(mobile, des(r, "code"))) {
            return fail(30102, "短信验证码错误");
        }
        u.password = password;
        return loggedIn(u, "密码已重置", r, ex);
    }

    private static void setBind(User u, String from, boolean bound) {
        if ("qq".equals(from)) {
            u.bindqq = bound;
        } else if ("weibo".equals(from)) {
            u.bindweibo = bound;
        } else if ("weixin".equals(from)) {
            u.bindweixin = bound;
        }
    }

    private Map<String, Object> oauthBind(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        String from = des(r, "from"), id = des(r, "oauth_id");
        if (empty(from, id)) {
            return fail(30100, "参数错误");
        }
        String owner = oauth.get(from + ":" + id);
        if (owner != null && !owner.equals(u.uid)) {
            return fail(30201, "该账号已绑定其他用户");
        }
        oauth.put(from + ":" + id, u.uid);
        setBind(u, from, true);
        return done("绑定成功");
    }

    private Map<String, Object> oauthUnbind(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        String type = r.form.get("type");
        for (Iterator<Map.Entry<String, String>> it = oauth.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(u.uid) && e.getKey().startsWith(type + ":")) {
                it.remove();
            }
        }
        setBind(u, type, false);
        return done("解绑成功");
    }

    private Map<String, Object> mobileBind(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        String mobile = des(r, "mobile"), password = des(r, "password");
        if (empty(mobile, password)) {
            return fail(30100, "参数错误");
        }
        Map<String, Object> refused = refuseNewMobile(r, mobile);
        if (refused != null) {
            return refused;
        }
        u.mobile = mobile;
        u.password = password;
        u.mobileverifytime = System.currentTimeMillis() / 1000;
        return done("绑定成功");
    }

    private Map<String, Object> mobileChange(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        String mobile = des(r, "mobile");
        if (empty(mobile)) {
            return fail(30100, "参数错误");
        }
        Map<String, Object> refused = refuseNewMobile(r, mobile);
        if (refused != null) {
            return refused;
        }
        u.mobile = mobile;
        u.mobileverifytime = System.currentTimeMillis() / 1000;
        return done("修改成功");
    }

    private Map<String, Object> profileField(Req r, String field) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        String value = des(r, field);
        if (empty(value)) {
            return fail(30100, "参数错误");
        }
        switch (field) {
            case "nickname": u.nickname = value; break;
            case "description": u.description = value; break;
            case "data": u.area = value; break;
            case "birthday": u.birthday = value; break;
            default: u.gender = value.startsWith("M") || value.equals("男") ? "M" : "F";
        }
        return done("修改成功");
    }

    private Map<String, Object> avatarUpload(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        byte[] image = multipartFile(r, "avaterfile");
        if (image == null || image.length == 0) {
            return fail(30100, "参数错误");
        }
        avatars.put(u.uid, image);
        u.avatar = base + "/avatar/" + u.uid + "_" + System.nanoTime() + ".jpg";
        u.avatarhd = u.avatar;
        Map<String, Object> answer = ok(obj("avatar", u.avatar, "avatarhd", u.avatarhd));
        answer.put("msg", "上传成功");
        return answer;
    }

    /** The content of the multipart part with this name, or null. */
    private static byte[] multipartFile(Req r, String name) {
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        byte[] boundary = ("--" + r.contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(sep))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd > 0 && part.substring(0, headEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private Map<String, Object> collection(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        List<Pic> list = new ArrayList<>();
        for (int id : u.favs) {
            list.add(0, pics.get(id));
        }
        return paged(list, page(r), this::itemJson);
    }

    private Map<String, Object> collect(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        for (Object o : asList(parseJson(r.form.get("data")))) {
            Map<String, Object> m = asMap(o);
            int id = num(m.get("id"));
            u.favs.remove(id);
            if (num(m.get("isFav")) == 1 && pics.containsKey(id)) {
                u.favs.add(id);
            }
        }
        return done("收藏成功");
    }

    private Map<String, Object> myLikes(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        List<Object> liked = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : u.likes.entrySet()) {
            if (e.getValue() == 1) {
                liked.add(e.getKey());
            }
        }
        return ok(obj("totalPage", 1, "currentPage", 1, "list", liked));
    }

    private Map<String, Object> likeIndex(Req r) {
        User u = session(r);
        if (u == null) {
            return expired();
        }
        String data = des(r, "data");
        if (data == null) {
            return fail(30100, "参数错误");
        }
        for (Object o : asList(parseJson(data))) {
            Map<String, Object> m = asMap(o);
            Pic p = pics.get(num(m.get("id")));
            int state = num(m.get("isLike")) == 1 ? 1 : num(m.get("isDislike")) == 1 ? 2 : 0;
            Integer old = p == null ? null : u.likes.get(p.id);
            if (p == null || state == 0 || (old != null && old == state)) {
                continue;
            }
            if (old != null) {
                if (old == 1) p.like--; else p.dislike--;
            }
            if (state == 1) p.like++; else p.dislike++;
            u.likes.put(p.id, state);
        }
        return done("操作成功");
    }

    /** Every channel: the client's own first in its order (the recommended ones until it pushed its own), then the rest. */
    private Map<String, Object> tagPull(Req r) {
        User u = session(r);
        List<Integer> ids = new ArrayList<>(u != null && u.channels != null ? u.channels
                : clientChannels.getOrDefault(r.sid, recommended));
        for (int id : tags.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return labels(ids);
    }

    /** Keeps the pushed channels for the logged-in user, else for the client's session. */
    private Map<String, Object> tagPush(Req r) {
        User u = session(r);
        List<Integer> ids = new ArrayList<>();
        for (Object o : asList(parseJson(r.form.get("data")))) {
            int id = o instanceof Map ? num(asMap(o).get("id")) : num(o);
            if (tags.containsKey(id)) {
                ids.add(id);
            }
        }
        if (u != null) {
            u.channels = ids;
        } else {
            clientChannels.put(r.sid, ids);
        }
        return done("保存成功");
    }

    private String feedback(Req r) {
        String body = new String(r.body, StandardCharsets.UTF_8);
        Object datas = asMap(parseJson(body)).get("datas");
        Object intro = datas instanceof Map ? asMap(datas).get("intro") : null;
        if (intro == null || intro.toString().trim().isEmpty()) {
            return "0";
        }
        feedback.add(body);
        return "1";
    }

    // ---------------------------------------------------------------- answers

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = obj("status", true, "code", 0, "msg", "ok");
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    private static Map<String, Object> done(String msg) {
        Map<String, Object> m = ok(null);
        m.put("msg", msg);
        return m;
    }

    private static Map<String, Object> fail(int code, String msg) {
        return obj("status", false, "code", code, "msg", msg);
    }

    private static Map<String, Object> expired() {
        return fail(EXPIRED, "请重新登录");
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static int intParam(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static int leadingInt(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i == 0 ? Integer.MIN_VALUE : Integer.parseInt(s.substring(0, i));
    }

    // ---------------------------------------------------------------- JSON

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(o, sb);
        return sb.toString();
    }

    private static void writeJson(Object o, StringBuilder sb) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(first ? "" : ",");
                writeJson(String.valueOf(e.getKey()), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
                first = false;
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                sb.append(i > 0 ? "," : "");
                writeJson(((List<?>) o).get(i), sb);
            }
            sb.append(']');
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(o);
        }
    }

    /** Parses JSON text into maps, lists, strings, numbers, booleans and null; null on malformed text. */
    static Object parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            int[] at = {0};
            Object value = readValue(text, at);
            skipSpace(text, at);
            return at[0] == text.length() ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
    }

    private static Object readValue(String s, int[] at) {
        skipSpace(s, at);
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            skipSpace(s, at);
            if (s.charAt(at[0]) == '}') {
                at[0]++;
                return m;
            }
            while (true) {
                skipSpace(s, at);
                String key = (String) readValue(s, at);
                skipSpace(s, at);
                expect(s, at, ':');
                m.put(key, readValue(s, at));
                skipSpace(s, at);
                if (s.charAt(at[0]++) == '}') {
                    return m;
                }
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            skipSpace(s, at);
            if (s.charAt(at[0]) == ']') {
                at[0]++;
                return l;
            }
            while (true) {
                l.add(readValue(s, at));
                skipSpace(s, at);
                if (s.charAt(at[0]++) == ']') {
                    return l;
                }
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            at[0]++;
            for (char x; (x = s.charAt(at[0]++)) != '"'; ) {
                if (x == '\\') {
                    char e = s.charAt(at[0]++);
                    if (e == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                        at[0] += 4;
                    } else {
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    sb.append(x);
                }
            }
            return sb.toString();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        return Double.parseDouble(s.substring(start, at[0]));
    }

    private static void expect(String s, int[] at, char c) {
        if (s.charAt(at[0]++) != c) {
            throw new IllegalArgumentException("expected " + c);
        }
    }

    private static List<?> asList(Object o) {
        return o instanceof List ? (List<?>) o : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    private static int num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- GIF

    /** A GIF89a of one colour. */
    static byte[] solidGif(int w, int h, int rgb) {
        return gif(w, h, new int[] {rgb, rgb}, new byte[w * h]);
    }

    /** The captcha: its digits drawn in dark grey on white, from a 3x5 dot font scaled by 6. */
    static byte[] captchaGif(String code) {
        String[] font = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
        int scale = 6, w = (code.length() * 4 + 1) * scale, h = 7 * scale;
        byte[] px = new byte[w * h];
        for (int d = 0; d < code.length(); d++) {
            String glyph = font[code.charAt(d) - '0'];
            for (int i = 0; i < 15; i++) {
                if (glyph.charAt(i) == '1') {
                    int x0 = (d * 4 + 1 + i % 3) * scale, y0 = (1 + i / 3) * scale;
                    for (int y = y0; y < y0 + scale; y++) {
                        for (int x = x0; x < x0 + scale; x++) {
                            px[y * w + x] = 1;
                        }
                    }
                }
            }
        }
        return gif(w, h, new int[] {0xFFFFFF, 0x333333}, px);
    }

    /** A GIF89a with a two-colour global palette and LZW-coded palette indices (0 or 1). */
    static byte[] gif(int w, int h, int[] palette, byte[] px) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        le16(out, w);
        le16(out, h);
        out.write(0x80); // global colour table of 2 entries
        out.write(0);
        out.write(0);
        for (int c : palette) {
            out.write(c >> 16 & 0xFF); out.write(c >> 8 & 0xFF); out.write(c & 0xFF);
        }
        out.write(0x2C);
        le16(out, 0);
        le16(out, 0);
        le16(out, w);
        le16(out, h);
        out.write(0);
        out.write(2); // LZW minimum code size
        byte[] data = lzw(px, 2);
        for (int i = 0; i < data.length; i += 255) {
            int n = Math.min(255, data.length - i);
            out.write(n);
            out.write(data, i, n);
        }
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    private static byte[] lzw(byte[] px, int minSize) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int[] acc = {0, 0}; // bit buffer, bits in it
        int clear = 1 << minSize, eoi = clear + 1, next = eoi + 1, size = minSize + 1;
        Map<Integer, Integer> dict = new HashMap<>();
        bits(out, acc, clear, size);
        int prefix = px[0];
        for (int i = 1; i < px.length; i++) {
            int key = prefix << 8 | px[i];
            Integer code = dict.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits(out, acc, prefix, size);
            if (next >= 1 << size && size < 12) {
                size++;
            }
            if (next < 4096) {
                dict.put(key, next++);
            } else {
                bits(out, acc, clear, size);
                dict.clear();
                next = eoi + 1;
                size = minSize + 1;
            }
            prefix = px[i];
        }
        bits(out, acc, prefix, size);
        if (next >= 1 << size && size < 12) {
            size++;
        }
        bits(out, acc, eoi, size);
        if (acc[1] > 0) {
            out.write(acc[0] & 0xFF);
        }
        return out.toByteArray();
    }

    private static void bits(ByteArrayOutputStream out, int[] acc, int code, int size) {
        acc[0] |= code << acc[1];
        acc[1] += size;
        while (acc[1] >= 8) {
            out.write(acc[0] & 0xFF);
            acc[0] >>>= 8;
            acc[1] -= 8;
        }
    }
}
