/*
 * Wraps NetEase Cloud Music web endpoints as static calls that each do one HTTP exchange on the
 * common async pool and turn the JSON into SongInfo, Playlist, LyricsLine or simple values. API
 * calls go through get or post into send, which attaches the shared volatile musicU cookie via
 * request and replaces it with any MUSIC_U found in Set-Cookie headers, so login calls set the
 * session as a side effect. uid is filled by loginUid, loginWithCaptcha or loadSession.
 * saveSession writes both fields only while logged in; loadSession and clearSession reset them
 * first.
 */
package yun.shan.musicplayer.music;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.Log;

/**
 * 网易云音乐 Web API（music.163.com 的明文 /api 接口，不做 weapi/eapi 加密）。
 * 每个调用都在后台线程完成并返回 CompletableFuture；网络或解析出错时返回空列表 / false / null
 * （qrKey 取不到 unikey 时以异常结束）。
 * 会话就是 MUSIC_U cookie（加上 uid），存于 {@code <gameDir>/netease_session.json}。
 */
@Environment(EnvType.CLIENT)
public final class NeteaseApi {

    /**
     * Prefixed to every API path and also used as the Referer header in request.
     */
    private static final String BASE = "https://music.163.com";
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36";
    /**
     * One client shared by all calls; connecting is limited to 10 s here, while request adds a 15
     * s limit per request, and NORMAL redirects are followed except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Written from async worker threads in send and read on others, hence volatile; readers copy
     * it into a local once so the null check and the use see the same value.
     */
    private static volatile String musicU;   // 登录 cookie，null = 未登录
    /**
     * Set by loginUid, loginWithCaptcha and loadSession, and stored next to the cookie by
     * saveSession.
     */
    private static volatile long uid;        // 0 = 未知

    private NeteaseApi() {}

    /* ============ 搜索 / 推荐 / 歌单 ============ */

    public static CompletableFuture<List<SongInfo>> search(String keyword) {
        // Fixed page of 30 results from offset 0; a failed request or a reply without a result
        // object yields an empty immutable list.
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = get("/api/cloudsearch/pc?type=1&limit=30&offset=0&s=" + enc(keyword));
            JsonObject result = r == null ? null : obj(r, "result");
            return result == null ? List.of() : songs(result.getAsJsonArray("songs"));
        });
    }

    public static CompletableFuture<List<Playlist>> personalizedPlaylists(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = get("/api/personalized/playlist?limit=" + limit);
            // The cover field name is passed to playlists: picUrl here, coverImgUrl in
            // userPlaylists.
            return r == null ? List.of() : playlists(r.getAsJsonArray("result"), "picUrl");
        });
    }

    /** 每日推荐（需登录）。 */
    public static CompletableFuture<List<SongInfo>> recommendSongs() {
        return CompletableFuture.supplyAsync(() -> {
            // No login check is made here; whatever the server returns, a missing data object
            // becomes an empty list.
            JsonObject r = get("/api/v3/discovery/recommend/songs");
            JsonObject data = r == null ? null : obj(r, "data");
            return data == null ? List.of() : songs(data.getAsJsonArray("dailySongs"));
        });
    }

    /** 当前登录用户的 uid；未登录为 0。 */
    public static CompletableFuture<Long> loginUid() {
        // Returns an already completed future without any network call when no cookie is held.
        if (!isLoggedIn()) return CompletableFuture.completedFuture(0L);
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = get("/api/nuser/account/get");
            JsonObject account = r == null ? null : obj(r, "account");
            if (account == null) return 0L;
            // A missing id makes getAsLong throw, so the future completes exceptionally; on
            // success the field is cached for saveSession.
            uid = account.get("id").getAsLong();
            return uid;
        });
    }

    /** 用户的歌单；第一个是"喜欢的音乐"。 */
    public static CompletableFuture<List<Playlist>> userPlaylists(long uid, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // The uid parameter shadows the field, so the caller's value is sent, not the stored
            // one.
            JsonObject r = get("/api/user/playlist?offset=0&uid=" + uid + "&limit=" + limit);
            return r == null ? List.of() : playlists(r.getAsJsonArray("playlist"), "coverImgUrl");
        });
    }

    public static CompletableFuture<List<SongInfo>> playlistTracks(long playlistId, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // n=100000 asks for the whole track list and the limit is applied locally.
            JsonObject r = get("/api/v6/playlist/detail?n=100000&id=" + playlistId);
            JsonObject p = r == null ? null : obj(r, "playlist");
            if (p == null) return List.of();
            List<SongInfo> all = songs(p.getAsJsonArray("tracks"));
            // subList returns a view of the full list, e.g. 250 tracks with limit 100 give the
            // first 100.
            return all.size() > limit ? all.subList(0, limit) : all;
        });
    }

    /** 听歌排行；type 1 = 最近一周，0 = 所有时间。 */
    public static CompletableFuture<List<SongInfo>> userRecord(long uid, int type) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = get("/api/v1/play/record?uid=" + uid + "&type=" + type);
            // Only type 1 reads weekData; every other value, such as 0, reads allData.
            JsonArray data = r == null ? null : r.getAsJsonArray(type == 1 ? "weekData" : "allData");
            if (data == null) return List.of();
            JsonArray songs = new JsonArray();
            // Each record entry holds its track under song; collecting them into a new array lets
            // songs parse them like normal track objects.
            for (JsonElement e : data) songs.add(e.getAsJsonObject().get("song"));
            return songs(songs);
        });
    }

    /* ============ 播放地址 / 歌词 / 封面 ============ */

    /** 播放地址；取不到时为 null。 */
    public static CompletableFuture<String> getSongUrl(long songId) {
        return CompletableFuture.supplyAsync(() -> {
            // The id is sent as a one-element JSON array, URL-encoded; br=320000 is the requested
            // bitrate, and only the first data entry is read, with a JSON null url giving null.
            JsonObject r = get("/api/song/enhance/player/url?br=320000&ids=" + enc("[" + songId + "]"));
            JsonArray data = r == null ? null : r.getAsJsonArray("data");
            if (data == null || data.isEmpty()) return null;
            JsonElement url = data.get(0).getAsJsonObject().get("url");
            return url == null || url.isJsonNull() ? null : url.getAsString();
        });
    }

    /** 逐行歌词；有翻译时按时间挂到对应行的 translation。 */
    public static CompletableFuture<List<LyricsLine>> getLyrics(long songId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = get("/api/song/lyric?lv=1&tv=-1&id=" + songId);
            // lyricText returns an empty string for a failed request or missing lrc, so a null
            // response never reaches the parser.
            String lrc = lyricText(r, "lrc");
            if (lrc.isBlank()) return List.of();
            try {
                List<LyricsLine> lines = LyricsParser.parseLrc(lrc);
                String tlrc = lyricText(r, "tlyric");
                if (!tlrc.isBlank()) {
                    for (LyricsLine t : LyricsParser.parseLrc(tlrc)) {
                        for (LyricsLine l : lines) {
                            // For each translation line, the first original line within 1000 ms
                            // that has no translation yet takes it; e.g. lines at 5000 and 5800 ms
                            // with translations at 5500 and 5900 ms: 5500 goes to 5000 (first
                            // match), then 5900 skips the filled 5000 line and goes to 5800.
                            if (Math.abs(l.startMs() - t.startMs()) <= 1000 && l.translation == null) {
                                l.translation = t.text();
                                break;
                            }
                        }
                    }
                }
                return lines;
            } catch (RuntimeException e) {
                Log.error("网易云歌词解析失败: " + songId, e);
                return List.of();
            }
        });
    }

    /** 封面图片字节；url 为空时按歌曲 id 查出封面地址。失败为 null。 */
    public static CompletableFuture<byte[]> getCoverBytes(String url, long songId) {
        // The lookup runs only for a blank url with a positive id; any other case goes straight to
        // the one-argument overload, which returns null for a blank url.
        if ((url == null || url.isBlank()) && songId > 0) {
            return CompletableFuture.supplyAsync(() -> {
                JsonObject r = get("/api/song/detail?ids=" + enc("[" + songId + "]"));
                JsonArray songs = r == null ? null : r.getAsJsonArray("songs");
                if (songs == null || songs.isEmpty()) return null;
                // The album picUrl of the first song, possibly null, is handed by thenCompose to
                // the one-argument overload, which completes with null for a null or blank url.
                return songs(songs).get(0).coverUrl;
            }).thenCompose(NeteaseApi::getCoverBytes);
        }
        return getCoverBytes(url);
    }

    public static CompletableFuture<byte[]> getCoverBytes(String url) {
        return CompletableFuture.supplyAsync(() -> {
            if (url == null || url.isBlank()) return null;
            try {
                // The absolute url is used, not BASE, but request still adds the User-Agent,
                // Referer and cookie headers; any status other than 200 gives null.
                HttpResponse<byte[]> r = HTTP.send(request(url).build(), HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) {
                Log.error("网易云封面下载失败: " + url, e);
                return null;
            }
        });
    }

    /* ============ 喜欢 ============ */

    public static CompletableFuture<Boolean> like(long songId, boolean like) {
        // Success is read only from the JSON code field; code returns -1 for a failed request, so
        // that gives false.
        return CompletableFuture.supplyAsync(() -> code(post("/api/radio/like",
                Map.of("alg", "itembased", "trackId", String.valueOf(songId), "like", String.valueOf(like), "time", "3"))) == 200);
    }

    /** 把歌加入 / 移出歌单（用于"喜欢的音乐"歌单）。 */
    public static CompletableFuture<Boolean> manipulateFavoritePlaylist(long playlistId, long songId, boolean add) {
        // trackIds carries a one-element JSON array string, and op is add or del from the flag.
        return CompletableFuture.supplyAsync(() -> code(post("/api/playlist/manipulate/tracks",
                Map.of("op", add ? "add" : "del", "pid", String.valueOf(playlistId),
                        "trackIds", "[" + songId + "]", "imme", "true"))) == 200);
    }

    public static CompletableFuture<Set<Long>> likedSongIds(long uid) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = get("/api/song/like/get?uid=" + uid);
            Set<Long> ids = new LinkedHashSet<>();
            JsonArray arr = r == null ? null : r.getAsJsonArray("ids");
            // LinkedHashSet keeps server order and drops repeated ids; a failed request gives an
            // empty set.
            if (arr != null) for (JsonElement e : arr) ids.add(e.getAsLong());
            return ids;
        });
    }

    /* ============ 登录 ============ */

    /** 二维码登录的 unikey；二维码内容为 https://music.163.com/login?codekey=unikey。 */
    public static CompletableFuture<String> qrKey() {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject r = get("/api/login/qrcode/unikey?type=1");
            // Unlike the other calls, a missing unikey throws, so the future completes
            // exceptionally.
            if (r == null || !r.has("unikey")) throw new IllegalStateException("获取二维码失败");
            return r.get("unikey").getAsString();
        });
    }

    /** 800 过期 / 801 等待扫码 / 802 已扫码待确认 / 803 成功（同时拿到 MUSIC_U）；请求失败为 null。 */
    public static CompletableFuture<Integer> qrCheck(String unikey) {
        return CompletableFuture.supplyAsync(() -> {
            // On a successful login the new MUSIC_U arrives as a Set-Cookie header and is stored
            // by send; this method only reports the code.
            JsonObject r = get("/api/login/qrcode/client/login?type=1&key=" + enc(unikey));
            return r == null || !r.has("code") ? null : r.get("code").getAsInt();
        });
    }

    public static CompletableFuture<Boolean> sendCaptcha(String phone) {
        // The country code is fixed at 86; only a code of 200 counts as sent.
        return CompletableFuture.supplyAsync(() ->
                code(get("/api/sms/captcha/sent?ctcode=86&cellphone=" + enc(phone))) == 200);
    }

    public static CompletableFuture<Boolean> loginWithCaptcha(String phone, String captcha) {
        return CompletableFuture.supplyAsync(() -> {
            // Map.of throws NullPointerException for a null phone or captcha, which completes the
            // future exceptionally.
            JsonObject r = post("/api/login/cellphone", Map.of("phone", phone, "captcha", captcha, "countrycode", "86"));
            if (code(r) != 200) return false;
            JsonObject account = obj(r, "account");
            if (account != null) uid = account.get("id").getAsLong();
            // The result depends on whether send stored a cookie, so a 200 code without a MUSIC_U
            // header still gives false.
            return isLoggedIn();
        });
    }

    /* ============ 会话 ============ */

    public static boolean isLoggedIn() {
        String u = musicU;
        return u != null && !u.isEmpty();
    }

    /** 用文件中的会话替换当前会话（文件不存在或损坏即为未登录）。 */
    public static void loadSession(File file) {
        // Cleared before reading, so a missing or corrupt file leaves the client logged out
        // instead of on the previous session.
        musicU = null;
        uid = 0;
        if (file == null || !file.isFile()) return;
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
            if (o.has("MUSIC_U")) musicU = o.get("MUSIC_U").getAsString();
            if (o.has("uid")) uid = o.get("uid").getAsLong();
        } catch (Exception e) {
            Log.error("读取网易云会话失败", e);
        }
    }

    public static void saveSession(File file) {
        // Nothing is written while logged out, leaving any existing file untouched; otherwise the
        // file is overwritten whole.
        if (!isLoggedIn()) return;
        try {
            JsonObject o = new JsonObject();
            o.addProperty("MUSIC_U", musicU);
            o.addProperty("uid", uid);
            Files.writeString(file.toPath(), o.toString());
        } catch (Exception e) {
            Log.error("保存网易云会话失败", e);
        }
    }

    public static void clearSession(File file) {
        musicU = null;
        uid = 0;
        // In-memory state is cleared even if deletion fails; that failure is only logged at debug
        // level.
        if (file != null && file.isFile() && !file.delete()) Log.d("删除网易云会话文件失败: " + file);
    }

    /* ============ HTTP ============ */

    private static HttpRequest.Builder request(String url) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", UA)
                .header("Referer", BASE + "/");
        String u = musicU;
        // os and appver are always sent; MUSIC_U is appended only when the cookie is non-null.
        b.header("Cookie", "os=pc; appver=2.10.13" + (u != null ? "; MUSIC_U=" + u : ""));
        return b;
    }

    private static JsonObject get(String path) {
        return send(request(BASE + path).GET().build());
    }

    private static JsonObject post(String path, Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Keys and values are each URL-encoded and joined with &, e.g. op=add and pid=5 give
            // op=add&pid=5; Map.of has no fixed iteration order, so pair order may vary.
            if (body.length() > 0) body.append('&');
            body.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return send(request(BASE + path)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    /** 发出请求并解析 JSON；响应里的 MUSIC_U cookie 即为新会话。失败为 null。 */
    private static JsonObject send(HttpRequest req) {
        try {
            HttpResponse<String> r = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any response may replace the session, not only login replies; an empty value is
            // ignored, so a cookie cleared by the server does not log out.
            for (String c : r.headers().allValues("set-cookie")) {
                if (c.startsWith("MUSIC_U=")) {
                    // Takes the text after the 8-character MUSIC_U= prefix up to the first
                    // semicolon, e.g. MUSIC_U=abc; Path=/ gives abc.
                    String v = c.substring(8, c.contains(";") ? c.indexOf(';') : c.length());
                    if (!v.isEmpty()) musicU = v;
                }
            }
            // The body is parsed whatever the status code; a body that is not a JSON object throws
            // and ends as null below.
            return JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (Exception e) {
            // Only the path is logged, without the query string.
            Log.error("网易云请求失败: " + req.uri().getPath(), e);
            return null;
        }
    }

    /* ============ JSON → 数据 ============ */

    private static List<SongInfo> songs(JsonArray arr) {
        List<SongInfo> out = new ArrayList<>();
        if (arr == null) return out;
        for (JsonElement e : arr) {
            JsonObject s = e.getAsJsonObject();
            StringBuilder artists = new StringBuilder();
            // Artist names are joined with a slash, e.g. two artists A and B give A/B; a missing
            // ar array leaves the field empty.
            JsonArray ar = s.getAsJsonArray("ar");
            if (ar != null) for (JsonElement a : ar) {
                if (artists.length() > 0) artists.append('/');
                artists.append(str(a.getAsJsonObject(), "name"));
            }
            JsonObject al = obj(s, "al");
            // A missing id throws and fails the whole call; a missing album leaves name and cover
            // null, and a missing dt gives duration 0.
            out.add(new SongInfo(s.get("id").getAsString(), null, "netease", str(s, "name"), artists.toString(),
                    al == null ? null : str(al, "name"), al == null ? null : str(al, "picUrl"),
                    s.has("dt") ? s.get("dt").getAsLong() : 0));
        }
        return out;
    }

    private static List<Playlist> playlists(JsonArray arr, String coverKey) {
        List<Playlist> out = new ArrayList<>();
        if (arr == null) return out;
        for (JsonElement e : arr) {
            JsonObject p = e.getAsJsonObject();
            // A missing trackCount becomes 0; the cover comes from the field named by coverKey.
            out.add(new Playlist(p.get("id").getAsString(), "netease", str(p, "name"),
                    p.has("trackCount") ? p.get("trackCount").getAsInt() : 0, str(p, coverKey)));
        }
        return out;
    }

    private static String lyricText(JsonObject r, String key) {
        JsonObject o = r == null ? null : obj(r, key);
        String s = o == null ? null : str(o, "lyric");
        // Returns an empty string instead of null so callers can use isBlank directly.
        return s == null ? "" : s;
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Null for a missing key and for any non-object value, including JSON null.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // JSON null maps to null; a number comes back as its text.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int code(JsonObject r) {
        // -1 marks a failed request or a reply without code, and never equals 200.
        return r != null && r.has("code") ? r.get("code").getAsInt() : -1;
    }

    private static String enc(String s) {
        // Null is encoded as an empty string.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
