// Stand-in for the music platforms' servers: KuWo (酷我) — song search, recommended playlists and their
// tracks, play URLs (convert_url_with_sign), the newlyric.lrc lyric in KuWo's own encoding, the m.kuwo.cn
// lyric list, covers and audio, all answered from the shared catalog.
package standin.server.platforms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.Song;

/** KuWo's hosts. A catalog song's rid is its catalog id ("MUSIC_1001"), a playlist's pid its catalog id. */
public final class Kuwo implements Platform {
    private static final String IMG = "img1.kuwo.cn", AUDIO = "er.sycdn.kuwo.cn";
    private static final byte[] LYRIC_KEY = "yeelion".getBytes(StandardCharsets.UTF_8);

    @Override
    public String[] hosts() {
        return new String[]{"www.kuwo.cn", "nplserver.kuwo.cn", "mobi.kuwo.cn", "newlyric.kuwo.cn", "m.kuwo.cn", IMG, AUDIO};
    }

    @Override
    public Response handle(Request req) throws Exception {
        switch (req.host + req.path) {
            case "www.kuwo.cn/search/searchMusicBykeyWord": return search(req);
            case "nplserver.kuwo.cn/pl.svc": return playlists(req);
            case "mobi.kuwo.cn/mobi.s": return playUrl(req);
            case "newlyric.kuwo.cn/newlyric.lrc": return newLyric(req);
            case "m.kuwo.cn/newh5/singles/songinfoandlrc": return lrcList(req);
            default: break;
        }
        // 封面 /star/albumcover/<size>/<rid>[_<size>].png、/star/userpl/<size>/<pid>[_<size>].png；音频 /resource/<rid>.mp3
        Matcher m = Pattern.compile("/star/(albumcover|userpl)/\\d+/(\\d+)(?:_\\d+)?\\.png").matcher(req.path);
        if (req.host.equals(IMG) && m.matches()) {
            int id = Integer.parseInt(m.group(2));
            if (m.group(1).equals("albumcover")) {
                Song s = Catalog.song(id);
                return s == null ? null : Response.bytes(s.cover(), "image/png");
            }
            CatalogPlaylist p = Catalog.playlist(id);
            return p == null ? null : Response.bytes(p.cover(), "image/png");
        }
        m = Pattern.compile("/resource/(\\d+)\\.mp3").matcher(req.path);
        if (req.host.equals(AUDIO) && m.matches()) {
            Song s = Catalog.song(Integer.parseInt(m.group(1)));
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        return null;
    }

    /** searchMusicBykeyWord?all=&pn=&rn= → abslist[] (KuWo writes this answer with single quotes). */
    private static Response search(Request req) {
        List<Song> found = Catalog.search(req.param("all"));
        int pn = req.intParam("pn", 0), rn = Math.max(1, req.intParam("rn", 30));
        JsonArray abs = new JsonArray();
        for (Song s : Catalog.page(found, (long) pn * rn, rn)) {
            JsonObject o = new JsonObject();
            o.addProperty("MUSICRID", "MUSIC_" + s.id);
            o.addProperty("SONGNAME", s.title);
            o.addProperty("ARTIST", s.artist);
            o.addProperty("ALBUM", s.album);
            o.addProperty("DURATION", String.valueOf(s.durationMs / 1000));
            o.addProperty("hts_MVPIC", "http://" + IMG + "/star/albumcover/500/" + s.id + ".png");
            abs.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("TOTAL", String.valueOf(found.size()));
        root.addProperty("PN", String.valueOf(pn));
        root.addProperty("RN", String.valueOf(rn));
        root.add("abslist", abs);
        return Response.text(root.toString().replace('"', '\''), "text/plain;charset=UTF-8");
    }

    /** pl.svc?op=getrecommendlist → plist.list[]; op=getlistinfo&pid= → musiclist[]. */
    private static Response playlists(Request req) {
        int pn = req.intParam("pn", 0), rn = Math.max(1, req.intParam("rn", 30));
        JsonObject root = new JsonObject();
        if ("getrecommendlist".equals(req.param("op"))) {
            List<CatalogPlaylist> all = Catalog.playlists();
            JsonArray list = new JsonArray();
            for (CatalogPlaylist p : Catalog.page(all, (long) pn * rn, rn)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(p.id));
                o.addProperty("name", p.name);
                o.addProperty("img", "http://" + IMG + "/star/userpl/150/" + p.id + "_150.png");
                o.addProperty("total", p.songs.size());
                list.add(o);
            }
            JsonObject plist = new JsonObject();
            plist.addProperty("total", all.size());
            plist.add("list", list);
            root.addProperty("result", "ok");
            root.add("plist", plist);
            return Response.json(root);
        }
        if ("getlistinfo".equals(req.param("op"))) {
            CatalogPlaylist p = Catalog.playlist(req.intParam("pid", 0));
            if (p == null) {
                root.addProperty("result", "error");
                root.addProperty("msg", "playlist not found");
                return Response.json(root);
            }
            JsonArray ml = new JsonArray();
            for (Song s : Catalog.page(p.songs, (long) pn * rn, rn)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(s.id));
                o.addProperty("name", s.title);
                o.addProperty("artist", s.artist);
                o.addProperty("album", s.album);
                o.addProperty("albumpic", "120/" + s.id + "_120.png");   // 相对地址，客户端补 img1 前缀
                o.addProperty("duration", String.valueOf(s.durationMs / 1000));
                ml.add(o);
            }
            root.addProperty("result", "ok");
            root.addProperty("id", String.valueOf(p.id));
            root.addProperty("title", p.name);
            root.addProperty("total", p.songs.size());
            root.add("musiclist", ml);
            return Response.json(root);
        }
        return null;
    }

    /** mobi.s?type=convert_url_with_sign&br=&rid= → data.url; every quality is served as the catalog's 128k MP3. */
    private static Response playUrl(Request req) {
        if (!"convert_url_with_sign".equals(req.param("type"))) return null;
        Song s = Catalog.song(req.intParam("rid", 0));
        JsonObject root = new JsonObject();
        if (s == null || req.param("br") == null) {
            root.addProperty("code", 404);
            root.addProperty("msg", "resource not found");
            return Response.json(root);
        }
        JsonObject data = new JsonObject();
        data.addProperty("rid", s.id);
        data.addProperty("bitrate", 128);
        data.addProperty("format", "mp3");
        data.addProperty("duration", s.durationMs / 1000);
        data.addProperty("url", "http://" + AUDIO + "/resource/" + s.id + ".mp3");
        root.addProperty("code", 200);
        root.addProperty("msg", "success");
        root.add("data", data);
        return Response.json(root);
    }

    /**
     * newlyric.lrc?&lt;Base64 of the "yeelion"-XORed query&gt; → a header block, a blank CRLF line, then zlib data:
     * with lrcx=1 the data is Base64 of the "yeelion"-XORed GB18030 LRC, else the GB18030 LRC itself.
     */
    private static Response newLyric(Request req) throws Exception {
        String b64 = String.join("", req.query.keySet()) + String.join("", req.query.values());
        b64 = b64.replace(' ', '+').replace("=", "");   // 查询串解码时 '+' 成了空格、填充的 '=' 成了分隔符
        while (b64.length() % 4 != 0) b64 += "=";
        Map<String, String> params;
        try {
            params = parseQuery(new String(xor(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return Response.status(400, "bad request");
        }
        String rid = params.getOrDefault("rid", "");
        Song s = rid.matches("MUSIC_\\d{1,9}") ? Catalog.song(Integer.parseInt(rid.substring(6))) : null;
        if (s == null) return Response.status(404, "no lyric");
        boolean lrcx = "1".equals(params.get("lrcx"));
        byte[] lrc = s.lrc().getBytes(Charset.forName("GB18030"));
        byte[] payload = lrcx ? Base64.getEncoder().encode(xor(lrc)) : lrc;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("tp=content\r\nlrcx=" + (lrcx ? 1 : 0) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(payload);
        }
        return Response.bytes(out.toByteArray(), "application/octet-stream");
    }

    /** songinfoandlrc?musicId= → data.lrclist[] of {time (seconds as text), lineLyric}. */
    private static Response lrcList(Request req) {
        Song s = Catalog.song(req.intParam("musicId", 0));
        JsonObject root = new JsonObject();
        if (s == null) {
            root.addProperty("status", 404);
            root.addProperty("msg", "song not found");
            return Response.json(root);
        }
        JsonArray list = new JsonArray();
        for (Song.Line line : s.lines()) {
            JsonObject o = new JsonObject();
            o.addProperty("time", String.format("%.2f", line.startMs() / 1000.0));
            o.addProperty("lineLyric", line.text());
            list.add(o);
        }
        JsonObject info = new JsonObject();
        info.addProperty("songName", s.title);
        info.addProperty("artist", s.artist);
        info.addProperty("album", s.album);
        JsonObject data = new JsonObject();
        data.add("lrclist", list);
        data.add("songinfo", info);
        root.addProperty("status", 200);
        root.addProperty("msg", "成功");
        root.add("data", data);
        return Response.json(root);
    }

    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ LYRIC_KEY[i % LYRIC_KEY.length]);
        return out;
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }
}
