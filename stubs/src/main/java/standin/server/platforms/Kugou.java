// Stand-in for the music platforms' servers: KuGou (酷狗) — song search, play info, lyric search and download,
// covers and audio, and the QR login of login-user.kugou.com, all answered from the shared catalog and SignIn.
package standin.server.platforms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.server.Catalog;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.SignIn;
import standin.server.Song;

/** KuGou's hosts. A catalog song's KuGou hash is an upper-case MD5 made from its id. */
public final class Kugou implements Platform {
    private static final String COVER_HOST = "imge.kugou.com", AUDIO_HOST = "webfs.kugou.com";

    @Override
    public String[] hosts() {
        return new String[]{"mobilecdn.kugou.com", "m.kugou.com", "krcs.kugou.com", "lyrics.kugou.com",
                "login-user.kugou.com", COVER_HOST, AUDIO_HOST};
    }

    @Override
    public Response handle(Request req) {
        switch (req.host + req.path) {
            case "mobilecdn.kugou.com/api/v3/search/song": return search(req);
            case "m.kugou.com/app/i/getSongInfo.php": return playInfo(req);
            case "krcs.kugou.com/search": return lyricSearch(req);
            case "lyrics.kugou.com/download": return lyricDownload(req);
            case "login-user.kugou.com/v2/qrcode": return qrcode(req);
            case "login-user.kugou.com/v2/get_userinfo_qrcode": return qrcodeState(req);
            default: break;
        }
        // 封面 /stdmusic/{size}/<hash>.png，音频 /<hash>.mp3
        String file = req.path.substring(req.path.lastIndexOf('/') + 1);
        if (req.host.equals(COVER_HOST) && req.path.startsWith("/stdmusic/") && file.endsWith(".png")) {
            Song s = byHash(file.substring(0, file.length() - 4));
            return s == null ? null : Response.bytes(s.cover(), "image/png");
        }
        if (req.host.equals(AUDIO_HOST) && file.endsWith(".mp3")) {
            Song s = byHash(file.substring(0, file.length() - 4));
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        return null;
    }

    /** /api/v3/search/song?keyword=&page=&pagesize= → data.info[] */
    private static Response search(Request req) {
        List<Song> found = Catalog.search(req.param("keyword"));
        int page = Math.max(1, req.intParam("page", 1)), size = Math.max(1, req.intParam("pagesize", 20));
        JsonArray info = new JsonArray();
        for (Song s : Catalog.page(found, (page - 1L) * size, size)) {
            JsonObject o = new JsonObject();
            o.addProperty("hash", hash(s));
            o.addProperty("songname", s.title);
            o.addProperty("singername", s.artist);
            o.addProperty("album_name", s.album);
            o.addProperty("filename", s.artist + " - " + s.title);
            o.addProperty("duration", s.durationMs / 1000);
            JsonObject trans = new JsonObject();
            trans.addProperty("union_cover", coverTemplate(s));
            o.add("trans_param", trans);
            info.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("info", info);
        JsonObject root = new JsonObject();
        root.addProperty("status", 1);
        root.addProperty("errcode", 0);
        root.addProperty("error", "");
        root.add("data", data);
        return Response.json(root);
    }

    /** /app/i/getSongInfo.php?cmd=playInfo&hash= → url, imgUrl, fileName, timeLength */
    private static Response playInfo(Request req) {
        Song s = byHash(req.param("hash"));
        JsonObject o = new JsonObject();
        if (!"playInfo".equals(req.param("cmd")) || s == null) {
            o.addProperty("status", 0);
            o.addProperty("errcode", 30020);
            o.addProperty("error", "hash not found");
            return Response.json(o);
        }
        o.addProperty("status", 1);
        o.addProperty("errcode", 0);
        o.addProperty("error", "");
        o.addProperty("hash", hash(s));
        o.addProperty("songName", s.title);
        o.addProperty("singerName", s.artist);
        o.addProperty("fileName", s.artist + " - " + s.title);
        o.addProperty("timeLength", s.durationMs / 1000);
        o.addProperty("url", "http://" + AUDIO_HOST + "/" + hash(s) + ".mp3");
        o.addProperty("imgUrl", coverTemplate(s));
        return Response.json(o);
    }

    /** krcs /search?keyword=&duration=&hash= → candidates[] (id, accesskey); by hash, else by "artist - title". */
    private static Response lyricSearch(Request req) {
        JsonArray candidates = new JsonArray();
        String keyword = req.param("keyword");
        for (Song s : Catalog.songs()) {
            if (!hash(s).equalsIgnoreCase(String.valueOf(req.param("hash")))
                    && !(s.artist + " - " + s.title).equalsIgnoreCase(String.valueOf(keyword))) continue;
            JsonObject c = new JsonObject();
            c.addProperty("id", String.valueOf(s.id));
            c.addProperty("accesskey", accessKey(s));
            c.addProperty("song", s.title);
            c.addProperty("singer", s.artist);
            c.addProperty("duration", s.durationMs);
            candidates.add(c);
        }
        JsonObject root = new JsonObject();
        root.addProperty("status", 200);
        root.addProperty("info", "OK");
        root.addProperty("keyword", keyword);
        root.add("candidates", candidates);
        return Response.json(root);
    }

    /** lyrics /download?id=&accesskey=&fmt=lrc → content = Base64 LRC */
    private static Response lyricDownload(Request req) {
        Song s = null;
        try {
            s = Catalog.song(Integer.parseInt(String.valueOf(req.param("id"))));
        } catch (NumberFormatException ignored) { /* unknown id */ }
        JsonObject root = new JsonObject();
        if (s == null || !accessKey(s).equals(req.param("accesskey")) || !"lrc".equals(req.param("fmt"))) {
            root.addProperty("status", 404);
            root.addProperty("info", "no lyric");
            return Response.json(root);
        }
        root.addProperty("status", 200);
        root.addProperty("info", "OK");
        root.addProperty("fmt", "lrc");
        root.addProperty("charset", "utf8");
        root.addProperty("content", Base64.getEncoder().encodeToString(s.lrc().getBytes(StandardCharsets.UTF_8)));
        return Response.json(root);
    }

    /** login-user /v2/qrcode → data.qrcode (a new sign-in key). The app keys are placeholders in the client, so
     *  only the presence of the signed request's fields is checked. */
    private static Response qrcode(Request req) {
        if (!signed(req)) return error(20001, "signature missing");
        JsonObject data = new JsonObject();
        data.addProperty("qrcode", SignIn.newKey("kugou"));
        data.addProperty("qrcode_img", "");
        return ok(data);
    }

    /** login-user /v2/get_userinfo_qrcode?qrcode= → data.status: 1 waiting, 2 scanned, 4 logged in (token,
     *  userid), -1 expired. */
    private static Response qrcodeState(Request req) {
        if (!signed(req)) return error(20001, "signature missing");
        String key = req.param("qrcode");
        JsonObject data = new JsonObject();
        switch (SignIn.state(key)) {
            case WAITING -> data.addProperty("status", 1);
            case SCANNED -> data.addProperty("status", 2);
            case CONFIRMED -> {
                String token = SignIn.session(key);
                data.addProperty("status", 4);
                data.addProperty("token", token);
                data.addProperty("userid", Long.parseLong(token.substring(0, 8), 16));
                // Every sign-in gets the same fixed nickname, and its userid is the token's first
                // eight characters read as hex. KuGou reports the signed-in account's own nickname
                // and user number.
                data.addProperty("nickname", "kugou-user");
            }
            default -> data.addProperty("status", -1);
        }
        return ok(data);
    }

    private static boolean signed(Request req) {
        String sig = req.param("signature");
        return sig != null && sig.matches("[0-9a-fA-F]{32}") && req.param("clienttime") != null && req.param("mid") != null;
    }

    private static Response ok(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("status", 1);
        root.addProperty("error_code", 0);
        root.add("data", data);
        return Response.json(root);
    }

    private static Response error(int code, String msg) {
        JsonObject root = new JsonObject();
        root.addProperty("status", 0);
        root.addProperty("error_code", code);
        root.addProperty("error_msg", msg);
        return Response.json(root);
    }

    private static String coverTemplate(Song s) {
        return "http://" + COVER_HOST + "/stdmusic/{size}/" + hash(s) + ".png";
    }

    static String hash(Song s) {
        return md5("kugou:" + s.id).toUpperCase();
    }

    private static String accessKey(Song s) {
        return md5("krc:" + s.id).toUpperCase();
    }

    private static Song byHash(String hash) {
        if (hash == null) return null;
        for (Song s : Catalog.songs()) if (hash(s).equalsIgnoreCase(hash)) return s;
        return null;
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
