// Stand-in for NetEase Cloud Music's servers (music.163.com plain /api endpoints, the p1 image host and the m701 audio host).
package standin.server.platforms;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.SignIn;
import standin.server.Song;

/**
 * NetEase's public web API as the mod's NeteaseApi calls it, answered from the shared catalog. A user is the
 * owner of a MUSIC_U session (QR logins are one phone user, SMS logins one user per phone); each user has a
 * liked set (the first of their playlists) and a play record of the songs whose URL they asked for.
 */
public final class Netease implements Platform {
    /**
     * Keeps per-user state in two concurrent maps keyed by a uid, which uidOf derives from a hash
     * of the SignIn user behind the MUSIC_U cookie; 0 means no valid session. LIKED holds each
     * user's liked song ids in insertion order, changed by radio/like and manipulate/tracks. It is
     * read back as the playlist numbered LIKED_PLAYLIST_BASE + uid, which playlist/detail
     * recognises when an id is above the base. PLAYED counts player/url requests per song for a
     * logged-in user, and play/record lists those counts highest first. The daily recommendations
     * rotate the whole catalog by the epoch day plus the uid, so each user gets a different order
     * that changes daily. QR and SMS logins go through SignIn, and a resulting session is returned
     * in a Set-Cookie header.
     */
    static final String API = "music.163.com", IMG = "p1.music.126.net", AUDIO = "m701.music.126.net";
    private static final long LIKED_PLAYLIST_BASE = 800_000_000L;

    private static final Map<Long, Set<Integer>> LIKED = new ConcurrentHashMap<>();
    private static final Map<Long, Map<Integer, Integer>> PLAYED = new ConcurrentHashMap<>();

    @Override public String[] hosts() {
        return new String[]{API, IMG, AUDIO};
    }

    @Override public Response handle(Request req) {
        if (req.host.equals(IMG)) return image(req.path);
        if (req.host.equals(AUDIO)) {
            Song s = req.path.matches("/song/\\d+\\.mp3") ? Catalog.song(number(req.path)) : null;
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        long uid = uid(req);
        switch (req.path) {
            case "/api/cloudsearch/pc": {
                List<Song> found = Catalog.search(req.param("s"));
                JsonArray songs = new JsonArray();
                found.stream().skip(req.intParam("offset", 0)).limit(req.intParam("limit", 30)).forEach(s -> songs.add(song(s)));
                JsonObject result = new JsonObject();
                result.add("songs", songs);
                result.addProperty("songCount", found.size());
                return ok("result", result);
            }
            case "/api/personalized/playlist": {
                JsonArray out = new JsonArray();
                Catalog.playlists().stream().limit(req.intParam("limit", 30)).forEach(p -> {
                    JsonObject o = playlist(p.id, p.name, p.songs.size(), imageUrl("playlist", p.id));
                    o.addProperty("picUrl", imageUrl("playlist", p.id));
                    out.add(o);
                });
                return ok("result", out);
            }
            case "/api/v3/discovery/recommend/songs": {
                if (uid == 0) return needLogin();
                List<Song> all = Catalog.songs();
                int shift = (int) ((LocalDate.now().toEpochDay() + uid) % all.size());
                JsonArray daily = new JsonArray();
                for (int i = 0; i < all.size(); i++) daily.add(song(all.get((i + shift) % all.size())));
                JsonObject data = new JsonObject();
                data.add("dailySongs", daily);
                return ok("data", data);
            }
            case "/api/nuser/account/get": {
                JsonObject r = new JsonObject();
                r.addProperty("code", 200);
                if (uid == 0) {
                    r.add("account", JsonNull.INSTANCE);
                    r.add("profile", JsonNull.INSTANCE);
                } else {
                    r.add("account", account(uid));
                    r.add("profile", profile(uid));
                }
                return Response.json(r);
            }
            case "/api/user/playlist": {
                long owner = req.longParam("uid");
                if (owner <= 0) return error(400, "参数错误");
                JsonArray out = new JsonArray();
                JsonObject liked = playlist(LIKED_PLAYLIST_BASE + owner, nickname(owner) + "喜欢的音乐", liked(owner).size(),
                        likedCover(owner));
                liked.addProperty("specialType", 5);
                liked.addProperty("userId", owner);
                out.add(liked);
                for (CatalogPlaylist p : Catalog.playlists()) {
                    JsonObject o = playlist(p.id, p.name, p.songs.size(), imageUrl("playlist", p.id));
                    o.addProperty("subscribed", true);
                    out.add(o);
                }
                JsonArray limited = new JsonArray();
                for (int i = 0; i < Math.min(out.size(), req.intParam("limit", 30)); i++) limited.add(out.get(i));
                return ok("playlist", limited);
            }
            case "/api/v6/playlist/detail": {
                long id = req.longParam("id");
                List<Song> songs = new ArrayList<>();
                JsonObject p;
                if (id > LIKED_PLAYLIST_BASE) {
                    long owner = id - LIKED_PLAYLIST_BASE;
                    for (int sid : liked(owner)) songs.add(Catalog.song(sid));
                    p = playlist(id, nickname(owner) + "喜欢的音乐", songs.size(), likedCover(owner));
                } else {
                    CatalogPlaylist cp = id > 0 && id < Integer.MAX_VALUE ? Catalog.playlist((int) id) : null;
                    if (cp == null) return error(404, "歌单不存在");
                    songs.addAll(cp.songs);
                    p = playlist(cp.id, cp.name, songs.size(), imageUrl("playlist", cp.id));
                }
                JsonArray tracks = new JsonArray(), ids = new JsonArray();
                for (Song s : songs) {
                    tracks.add(song(s));
                    JsonObject t = new JsonObject();
                    t.addProperty("id", s.id);
                    ids.add(t);
                }
                p.add("tracks", tracks);
                p.add("trackIds", ids);
                return ok("playlist", p);
            }
            case "/api/v1/play/record": {
                long owner = req.longParam("uid");
                if (owner <= 0) return error(400, "参数错误");
                JsonArray out = new JsonArray();
                PLAYED.getOrDefault(owner, Map.of()).entrySet().stream()
                        .sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
                            JsonObject o = new JsonObject();
                            o.addProperty("playCount", e.getValue());
                            o.addProperty("score", 100);
                            o.add("song", song(Catalog.song(e.getKey())));
                            out.add(o);
                        });
                return ok("1".equals(req.param("type")) ? "weekData" : "allData", out);
            }
            case "/api/song/enhance/player/url": {
                JsonArray out = new JsonArray();
                for (long id : ids(req.param("ids"))) {
                    Song s = id > 0 && id < Integer.MAX_VALUE ? Catalog.song((int) id) : null;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id);
                    if (s == null) {
                        o.add("url", JsonNull.INSTANCE);
                        o.addProperty("code", 404);
                    } else {
                        o.addProperty("url", "https://" + AUDIO + "/song/" + s.id + ".mp3");
                        o.addProperty("code", 200);
                        o.addProperty("br", 128000);
                        o.addProperty("size", s.mp3().length);
                        o.addProperty("type", "mp3");
                        if (uid != 0) PLAYED.computeIfAbsent(uid, k -> new ConcurrentHashMap<>()).merge(s.id, 1, Integer::sum);
                    }
                    out.add(o);
                }
                return ok("data", out);
            }
            case "/api/song/detail": {
                JsonArray out = new JsonArray();
                for (long id : ids(req.param("ids"))) {
                    Song s = id > 0 && id < Integer.MAX_VALUE ? Catalog.song((int) id) : null;
                    if (s != null) out.add(song(s));
                }
                return ok("songs", out);
            }
            case "/api/song/lyric": {
                long id = req.longParam("id");
                Song s = id > 0 && id < Integer.MAX_VALUE ? Catalog.song((int) id) : null;
                if (s == null) return error(404, "歌曲不存在");
                JsonObject r = new JsonObject();
                r.addProperty("code", 200);
                r.add("lrc", lyric(s.lrc()));
                r.add("tlyric", lyric(s.translationLrc()));
                return Response.json(r);
            }
            case "/api/radio/like": {
                if (uid == 0) return needLogin();
                int id = (int) req.longParam("trackId");
                if (Catalog.song(id) == null) return error(404, "歌曲不存在");
                if ("false".equals(req.param("like"))) liked(uid).remove(id); else liked(uid).add(id);
                return ok("playlistId", new JsonPrimitive(LIKED_PLAYLIST_BASE + uid));
            }
            case "/api/playlist/manipulate/tracks": {
                if (uid == 0) return needLogin();
                if (req.longParam("pid") != LIKED_PLAYLIST_BASE + uid) return error(401, "无权限操作该歌单");
                boolean add = "add".equals(req.param("op"));
                int count = 0;
                for (long id : ids(req.param("trackIds"))) {
                    if (id <= 0 || id >= Integer.MAX_VALUE || Catalog.song((int) id) == null) continue;
                    if (add) liked(uid).add((int) id); else liked(uid).remove((int) id);
                    count++;
                }
                return ok("count", new JsonPrimitive(count));
            }
            case "/api/song/like/get": {
                long owner = req.longParam("uid");
                if (owner <= 0) return error(400, "参数错误");
                JsonArray ids = new JsonArray();
                liked(owner).forEach(ids::add);
                return ok("ids", ids);
            }
            case "/api/login/qrcode/unikey":
                return ok("unikey", new JsonPrimitive(SignIn.newKey("netease")));
            case "/api/login/qrcode/client/login": {
                String key = req.param("key");
                JsonObject r = new JsonObject();
                switch (SignIn.state(key)) {
                    case WAITING -> { r.addProperty("code", 801); r.addProperty("message", "等待扫码"); }
                    case SCANNED -> { r.addProperty("code", 802); r.addProperty("message", "授权中"); }
                    case CONFIRMED -> { r.addProperty("code", 803); r.addProperty("message", "授权登陆成功"); }
                    default -> { r.addProperty("code", 800); r.addProperty("message", "二维码不存在或已过期"); }
                }
                Response resp = Response.json(r);
                String session = SignIn.session(key);
                return session == null ? resp : resp.header("Set-Cookie", cookie(session));
            }
            case "/api/sms/captcha/sent": {
                String phone = req.param("cellphone");
                if (phone == null || !phone.matches("\\d{5,15}")) return error(400, "手机号格式错误");
                SignIn.sendSms(phone);
                return ok("data", new JsonPrimitive(true));
            }
            case "/api/login/cellphone": {
                String session = SignIn.loginSms(req.param("phone"), req.param("captcha"));
                if (session == null) return error(503, "验证码错误");
                long id = uidOf(SignIn.user(session));
                JsonObject r = new JsonObject();
                r.addProperty("code", 200);
                r.add("account", account(id));
                r.add("profile", profile(id));
                return Response.json(r).header("Set-Cookie", cookie(session));
            }
            default:
                return null;
        }
    }

    /* ============ users ============ */

    /** The uid of the request's MUSIC_U session; 0 when it has none or it is not valid. */
    private static long uid(Request req) {
        String token = req.cookie("MUSIC_U");
        return SignIn.validSession(token) ? uidOf(SignIn.user(token)) : 0;
    }

    private static long uidOf(String user) {
        return 10_000L + (user.hashCode() & 0x7ffffff);
    }

    private static Set<Integer> liked(long uid) {
        return LIKED.computeIfAbsent(uid, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static String nickname(long uid) {
        return "云村用户" + uid % 10_000;
    }

    private static String likedCover(long uid) {
        Set<Integer> ids = liked(uid);
        synchronized (ids) {
            return ids.isEmpty() ? imageUrl("playlist", Catalog.playlists().get(0).id) : imageUrl("song", ids.iterator().next());
        }
    }

    private static String cookie(String session) {
        return "MUSIC_U=" + session + "; Max-Age=1296000; Path=/; Domain=.music.163.com; HttpOnly";
    }

    private static JsonObject account(long uid) {
        JsonObject a = new JsonObject();
        a.addProperty("id", uid);
        a.addProperty("userName", "1_" + uid);
        a.addProperty("type", 1);
        return a;
    }

    private static JsonObject profile(long uid) {
        JsonObject p = new JsonObject();
        p.addProperty("userId", uid);
        p.addProperty("nickname", nickname(uid));
        return p;
    }

    /* ============ JSON ============ */

    private static JsonObject song(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", s.title);
        JsonArray ar = new JsonArray();
        for (String name : s.artist.split(" & ")) {
            JsonObject a = new JsonObject();
            a.addProperty("id", name.hashCode() & 0xffffff);
            a.addProperty("name", name);
            ar.add(a);
        }
        o.add("ar", ar);
        JsonObject al = new JsonObject();
        al.addProperty("id", s.album.hashCode() & 0xffffff);
        al.addProperty("name", s.album);
        al.addProperty("picUrl", imageUrl("song", s.id));
        o.add("al", al);
        o.addProperty("dt", s.durationMs);
        return o;
    }

    private static JsonObject playlist(long id, String name, int trackCount, String cover) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("trackCount", trackCount);
        o.addProperty("coverImgUrl", cover);
        return o;
    }

    private static JsonObject lyric(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("version", 1);
        o.addProperty("lyric", text);
        return o;
    }

    private static String imageUrl(String kind, int id) {
        return "https://" + IMG + "/" + kind + "/" + id + ".png";
    }

    private static Response image(String path) {
        if (path.matches("/song/\\d+\\.png")) {
            Song s = Catalog.song(number(path));
            return s == null ? null : Response.bytes(s.cover(), "image/png");
        }
        if (path.matches("/playlist/\\d+\\.png")) {
            CatalogPlaylist p = Catalog.playlist(number(path));
            return p == null ? null : Response.bytes(p.cover(), "image/png");
        }
        return null;
    }

    private static Response ok(String key, JsonElement value) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.add(key, value);
        return Response.json(r);
    }

    private static Response error(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        return Response.json(r);
    }

    private static Response needLogin() {
        return error(301, "需要登录");
    }

    /* ============ parameters ============ */

    private static int number(String path) {
        return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
    }

    /** A JSON array of ids such as "[1001,1002]" (as the web client sends them). */
    private static List<Long> ids(String json) {
        List<Long> out = new ArrayList<>();
        if (json == null) return out;
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) out.add(e.getAsLong());
        } catch (RuntimeException e) {
            // not an id list: none
        }
        return out;
    }
}
