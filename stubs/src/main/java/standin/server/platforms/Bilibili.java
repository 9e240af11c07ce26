// Stand-in for the music platforms' servers: Bilibili (哔哩哔哩) — the web QR login of passport.bilibili.com
// (through the shared SignIn stand-in), video and collection search, video view, play URLs (DASH or durl audio),
// UGC seasons, covers and audio, answered from the shared catalog: each catalog song is a one-part video and
// each catalog playlist a music collection.
package standin.server.platforms;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.SignIn;
import standin.server.Song;

/** Bilibili's hosts; each host has its own dispatcher below (add a host to {@link #hosts()} and a case to {@link #handle}). */
public final class Bilibili implements Platform {
    private static final String PASSPORT = "passport.bilibili.com", API = "api.bilibili.com", IMG = "i0.hdslb.com",
            AUDIO = "upos-sz-mirrorcos.bilivideo.com";
    /** A song's bvid is this prefix and its catalog id; its aid and cid, and a playlist's season id, are offsets. */
    private static final String BV_PREFIX = "BV1mK4y1";
    private static final long AID_BASE = 870000000L, CID_BASE = 1300000000L;
    private static final int SEASON_BASE = 4000000;
    /** Bilibili's DASH audio id of the 132K stream, the catalog's 128k MP3. */
    private static final int AUDIO_ID = 30232;
    private static final String STYLE = "音乐";

    @Override
    public String[] hosts() {
        return new String[]{PASSPORT, API, IMG, AUDIO};
    }

    @Override
    public Response handle(Request req) {
        return switch (req.host) {
            case PASSPORT -> passport(req);
            case API -> api(req);
            case IMG -> image(req);
            case AUDIO -> audio(req);
            default -> null;
        };
    }

    /* ============ passport: web QR login ============ */

    private static Response passport(Request req) {
        return switch (req.path) {
            case "/x/passport-login/web/qrcode/generate" -> qrGenerate();
            case "/x/passport-login/web/qrcode/poll" -> qrPoll(req);
            default -> null;
        };
    }

    /** generate → data.url (what the QR code shows) and data.qrcode_key (a new sign-in key). */
    private static Response qrGenerate() {
        String key = SignIn.newKey("bilibili");
        JsonObject data = new JsonObject();
        data.addProperty("url", "https://account.bilibili.com/h5/account-h5/auth/scan-web?navigation=false&qrcode_key="
                + key + "&from=main-fe-header");
        data.addProperty("qrcode_key", key);
        return envelope(data);
    }

    /** poll?qrcode_key= → data.code 86101 not scanned, 86090 scanned, 86038 expired, 0 logged in (cookies in
     *  Set-Cookie, SESSDATA being the session). */
    private static Response qrPoll(Request req) {
        String key = req.param("qrcode_key");
        JsonObject data = new JsonObject();
        data.addProperty("url", "");
        data.addProperty("refresh_token", "");
        data.addProperty("timestamp", System.currentTimeMillis());
        switch (SignIn.state(key)) {
            case WAITING -> status(data, 86101, "未扫码");
            case SCANNED -> status(data, 86090, "二维码已扫码未确认");
            case EXPIRED -> status(data, 86038, "二维码已失效");
            case CONFIRMED -> {
                String session = SignIn.session(key);
                String uid = String.valueOf(Long.parseLong(session.substring(0, 8), 16));
                String csrf = session.substring(session.length() - 32);
                status(data, 0, "");
                data.addProperty("url", "https://passport.biligame.com/x/passport-login/web/crossDomain?DedeUserID=" + uid
                        + "&SESSDATA=" + session + "&bili_jct=" + csrf);
                data.addProperty("refresh_token", session.substring(0, 32));
                String attrs = "; Path=/; Domain=bilibili.com; Max-Age=15551000";
                return envelope(data)
                        .header("Set-Cookie", "SESSDATA=" + session + attrs + "; HttpOnly; Secure")
                        .header("Set-Cookie", "bili_jct=" + csrf + attrs)
                        .header("Set-Cookie", "DedeUserID=" + uid + attrs);
            }
        }
        return envelope(data);
    }

    private static void status(JsonObject data, int code, String message) {
        data.addProperty("code", code);
        data.addProperty("message", message);
    }

    /** Bilibili's answer envelope: {code, message, ttl, data}. */
    private static Response envelope(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", "0");
        root.addProperty("ttl", 1);
        root.add("data", data);
        return Response.json(root);
    }

    /* ============ api: search, view, playurl, UGC season ============ */

    private static Response api(Request req) {
        return switch (req.path) {
            case "/x/web-interface/search/type" -> search(req);
            case "/x/web-interface/view" -> view(req);
            case "/x/player/playurl" -> playUrl(req);
            case "/x/space/ugc/season" -> season(req);
            default -> null;
        };
    }

    /** search/type?search_type=video|media_bangumi&keyword=&page=&page_size= → data.result[] with the keyword in em tags. */
    private static Response search(Request req) {
        String keyword = req.param("keyword"), type = String.valueOf(req.param("search_type"));
        int page = Math.max(1, req.intParam("page", 1)), size = Math.max(1, req.intParam("page_size", 20));
        JsonArray result = new JsonArray();
        int total;
        if (type.equals("video")) {
            List<Song> found = Catalog.search(keyword);
            total = found.size();
            for (Song s : Catalog.page(found, (page - 1L) * size, size)) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "video");
                o.addProperty("aid", AID_BASE + s.id);
                o.addProperty("bvid", bvid(s));
                o.addProperty("title", mark(s.title, keyword));
                o.addProperty("author", s.artist);
                o.addProperty("pic", "//" + IMG + "/bfs/archive/" + bvid(s) + ".png");
                o.addProperty("duration", s.durationMs / 60000 + ":" + String.format("%02d", s.durationMs / 1000 % 60));
                result.add(o);
            }
        } else if (type.equals("media_bangumi")) {
            // 每个目录歌单都是一个“音乐”风格的合集：按名称或风格匹配
            String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
            // On Bilibili, media_bangumi searches anime series. Here it returns catalog playlists
            // posing as UGC collections, so its season_id feeds /x/space/ugc/season instead of a
            // bangumi season.
            List<CatalogPlaylist> found = k.isEmpty() ? List.of() : Catalog.playlists().stream()
                    .filter(p -> p.name.toLowerCase(Locale.ROOT).contains(k) || STYLE.contains(k)).toList();
            total = found.size();
            for (CatalogPlaylist p : Catalog.page(found, (page - 1L) * size, size)) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "media_bangumi");
                o.addProperty("season_id", SEASON_BASE + p.id);
                o.addProperty("title", mark(p.name, keyword));
                o.addProperty("styles", STYLE);
                o.addProperty("cover", "//" + IMG + "/bfs/season/" + (SEASON_BASE + p.id) + ".png");
                o.addProperty("ep_size", p.songs.size());
                result.add(o);
            }
        } else {
            // Only video and media_bangumi are served here; any other search_type Bilibili
            // supports, such as bili_user or article, gets this -400 error.
            return error(-400, "请求错误");
        }
        JsonObject data = new JsonObject();
        data.addProperty("page", page);
        data.addProperty("pagesize", size);
        data.addProperty("numResults", total);
        data.addProperty("numPages", (total + size - 1) / size);
        data.add("result", result);
        return envelope(data);
    }

    /** view?bvid= → data with owner and pages[] (one part per song). */
    private static Response view(Request req) {
        Song s = byBvid(req.param("bvid"));
        if (s == null) return error(-404, "啥都木有");
        JsonObject data = new JsonObject();
        data.addProperty("bvid", bvid(s));
        data.addProperty("aid", AID_BASE + s.id);
        data.addProperty("videos", 1);
        data.addProperty("title", s.title);
        data.addProperty("pic", "https://" + IMG + "/bfs/archive/" + bvid(s) + ".png");
        data.addProperty("duration", s.durationMs / 1000);
        data.addProperty("cid", CID_BASE + s.id);
        JsonObject owner = new JsonObject();
        owner.addProperty("mid", s.artist.hashCode() & 0x7fffffff);
        owner.addProperty("name", s.artist);
        data.add("owner", owner);
        JsonObject part = new JsonObject();
        part.addProperty("cid", CID_BASE + s.id);
        part.addProperty("page", 1);
        part.addProperty("part", s.title);
        part.addProperty("duration", s.durationMs / 1000);
        JsonArray pages = new JsonArray();
        pages.add(part);
        data.add("pages", pages);
        return envelope(data);
    }

    /** playurl?bvid=&cid=&fnval= → data.dash.audio[] when fnval asks for DASH (bit 16), else data.durl[]; the audio is the catalog MP3. */
    private static Response playUrl(Request req) {
        Song s = byBvid(req.param("bvid"));
        if (s == null || !String.valueOf(CID_BASE + s.id).equals(req.param("cid"))) return error(-404, "啥都木有");
        long cid = CID_BASE + s.id;
        JsonObject data = new JsonObject();
        data.addProperty("from", "local");
        data.addProperty("result", "suee");
        data.addProperty("timelength", s.durationMs);
        // With the DASH bit set, this stub's audio stream is the catalog MP3, labelled audio/mpeg
        // with codec mp3. Bilibili's DASH audio comes as MP4 segments with AAC (mp4a) codecs.
        if ((req.intParam("fnval", 0) & 16) != 0) {
            String url = "https://" + AUDIO + "/upgcxcode/" + cid + "/" + cid + "-1-" + AUDIO_ID + ".mp3";
            JsonObject a = new JsonObject();
            a.addProperty("id", AUDIO_ID);
            a.addProperty("baseUrl", url);
            a.addProperty("base_url", url);
            a.add("backupUrl", new JsonArray());
            a.addProperty("bandwidth", 128000);
            a.addProperty("mimeType", "audio/mpeg");
            a.addProperty("codecs", "mp3");
            JsonArray audio = new JsonArray();
            audio.add(a);
            JsonObject dash = new JsonObject();
            dash.addProperty("duration", s.durationMs / 1000);
            dash.add("video", new JsonArray());
            dash.add("audio", audio);
            dash.add("flac", JsonNull.INSTANCE);
            data.add("dash", dash);
        } else {
            JsonObject d = new JsonObject();
            d.addProperty("order", 1);
            d.addProperty("length", s.durationMs);
            d.addProperty("size", s.mp3().length);
            // Bilibili's durl entries point at whole FLV or MP4 videos. Here the single entry is
            // the audio-only catalog MP3.
            d.addProperty("url", "https://" + AUDIO + "/upgcxcode/" + cid + "/" + cid + "-1-16.mp3");
            JsonArray durl = new JsonArray();
            durl.add(d);
            data.add("durl", durl);
        }
        return envelope(data);
    }

    /** ugc/season?season_id=&page_num=&page_size= → data.season, data.archives[] (bvid, cid, title, cover, duration), data.page. */
    private static Response season(Request req) {
        CatalogPlaylist p = Catalog.playlist(req.intParam("season_id", 0) - SEASON_BASE);
        if (p == null) return error(-404, "啥都木有");
        int page = Math.max(1, req.intParam("page_num", 1)), size = Math.max(1, req.intParam("page_size", 30));
        JsonArray archives = new JsonArray();
        for (Song s : Catalog.page(p.songs, (page - 1L) * size, size)) {
            JsonObject a = new JsonObject();
            a.addProperty("aid", AID_BASE + s.id);
            a.addProperty("bvid", bvid(s));
            a.addProperty("cid", CID_BASE + s.id);
            a.addProperty("title", s.title);
            a.addProperty("cover", "https://" + IMG + "/bfs/archive/" + bvid(s) + ".png");
            a.addProperty("duration", s.durationMs / 1000);
            archives.add(a);
        }
        JsonObject season = new JsonObject();
        season.addProperty("id", SEASON_BASE + p.id);
        season.addProperty("title", p.name);
        season.addProperty("cover", "https://" + IMG + "/bfs/season/" + (SEASON_BASE + p.id) + ".png");
        season.addProperty("ep_count", p.songs.size());
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("page_num", page);
        pageInfo.addProperty("page_size", size);
        pageInfo.addProperty("total", p.songs.size());
        JsonObject data = new JsonObject();
        data.add("season", season);
        data.add("archives", archives);
        data.add("page", pageInfo);
        return envelope(data);
    }

    /* ============ covers and audio ============ */

    private static final Pattern IMAGE = Pattern.compile("/bfs/(archive|season)/(\\w+)\\.png");
    private static final Pattern STREAM = Pattern.compile("/upgcxcode/(\\d{1,18})/\\1-1-\\d+\\.mp3");

    private static Response image(Request req) {
        Matcher m = IMAGE.matcher(req.path);
        if (!m.matches()) return null;
        if (m.group(1).equals("archive")) {
            Song s = byBvid(m.group(2));
            return s == null ? null : Response.bytes(s.cover(), "image/png");
        }
        CatalogPlaylist p = m.group(2).matches("\\d{1,9}") ? Catalog.playlist(Integer.parseInt(m.group(2)) - SEASON_BASE) : null;
        return p == null ? null : Response.bytes(p.cover(), "image/png");
    }

    private static Response audio(Request req) {
        Matcher m = STREAM.matcher(req.path);
        if (!m.matches()) return null;
        long id = Long.parseLong(m.group(1)) - CID_BASE;
        Song s = id > 0 && id < Integer.MAX_VALUE ? Catalog.song((int) id) : null;
        return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
    }

    /* ============ helpers ============ */

    private static String bvid(Song s) {
        // Real bvids are always twelve characters, BV1 followed by nine base58 characters derived
        // from the aid. Here the decimal catalog id is appended to a fixed prefix, so the length
        // varies with the id and the aid cannot be recovered from the bvid as on Bilibili.
        return BV_PREFIX + s.id;
    }

    private static Song byBvid(String bvid) {
        if (bvid == null || !bvid.startsWith(BV_PREFIX) || !bvid.substring(BV_PREFIX.length()).matches("\\d{1,9}")) return null;
        return Catalog.song(Integer.parseInt(bvid.substring(BV_PREFIX.length())));
    }

    /** The text with each case-insensitive occurrence of the keyword wrapped in the search highlight tag (5sing marks alike). */
    static String mark(String text, String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return text;
        StringBuilder out = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT);
        int from = 0;
        for (int at; (at = lower.indexOf(k, from)) >= 0; from = at + k.length()) {
            out.append(text, from, at).append("<em class=\"keyword\">").append(text, at, at + k.length()).append("</em>");
        }
        return out.append(text.substring(from)).toString();
    }

    private static Response error(int code, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("message", message);
        root.addProperty("ttl", 1);
        return Response.json(root);
    }
}
