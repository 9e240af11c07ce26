// Stand-in for the music platforms' servers: Migu (咪咕) — song search, the recommend floor, resource info
// and playlist contents, the listenSong.do redirect to the audio, lyrics, covers and audio, all answered
// from the shared catalog.
package standin.server.platforms;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.Song;

/** Migu's hosts. A catalog song's contentId (also its copyrightId) and a playlist's musicListId are made from the catalog id. */
public final class Migu implements Platform {
    /**
     * Routes each request by host plus path, answering search, the recommend floor, resource info,
     * playlist contents and lyrics as JSON built from Catalog, and serving cover PNGs and MP3
     * bytes on the image and audio hosts. Song and playlist ids in the JSON are the catalog ids
     * offset by CONTENT_BASE and LIST_BASE. The private song(long) and playlist(long) helpers undo
     * that offset and accept only results from 1 to Integer.MAX_VALUE - 1, so other ids give no
     * match. listenSong.do only checks the song, resourceType and tone, then redirects to the
     * audio host's MP3 path that the same handle method serves. Paths that match no route return
     * null.
     */
    private static final String IMG = "d.musicapp.migu.cn", AUDIO = "freetyst.nf.migu.cn";
    private static final long CONTENT_BASE = 600902000000000L, LIST_BASE = 179730000L;
    private static final String API = "/MIGUM2.0/v1.0/content/";

    @Override
    public String[] hosts() {
        return new String[]{"pd.musicapp.migu.cn", "app.c.nf.migu.cn", "app.pd.nf.migu.cn", "music.migu.cn", IMG, AUDIO};
    }

    @Override
    public Response handle(Request req) {
        switch (req.host + req.path) {
            case "pd.musicapp.migu.cn" + API + "search_all.do": return search(req);
            case "app.c.nf.migu.cn" + API + "recommendfloor.do": return floor(req);
            case "app.c.nf.migu.cn" + API + "resourceinfo.do": return resourceInfo(req);
            case "app.c.nf.migu.cn" + API + "sub/contentdet.do": return contentDet(req);
            case "app.pd.nf.migu.cn" + API + "sub/listenSong.do": return listen(req);
            case "music.migu.cn/v3/api/music/audioPlayer/getLyric": return lyric(req);
            default: break;
        }
        // 封面 /prod/file-service/{song,list}/<id>.png，音频 /public/product/<contentId>.mp3
        if (req.host.equals(IMG) && req.path.matches("/prod/file-service/song/\\d+\\.png")) {
            Song s = song(number(req.path));
            return s == null ? null : Response.bytes(s.cover(), "image/png");
        }
        if (req.host.equals(IMG) && req.path.matches("/prod/file-service/list/\\d+\\.png")) {
            CatalogPlaylist p = playlist(number(req.path));
            return p == null ? null : Response.bytes(p.cover(), "image/png");
        }
        if (req.host.equals(AUDIO) && req.path.matches("/public/product/\\d+\\.mp3")) {
            Song s = song(number(req.path));
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        return null;
    }

    /** search_all.do?text=&pageNo=&pageSize=&searchSwitch= → songResultData.result[] (songs only when the switch asks for them). */
    private static Response search(Request req) {
        String sw = String.valueOf(req.param("searchSwitch"));
        List<Song> found = sw.contains("\"song\":1") ? Catalog.search(req.param("text")) : List.of();
        int page = Math.max(1, req.intParam("pageNo", 1)), size = Math.max(1, req.intParam("pageSize", 20));
        JsonArray result = new JsonArray();
        for (Song s : Catalog.page(found, (page - 1L) * size, size)) result.add(song(s));
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", String.valueOf(found.size()));
        data.add("result", result);
        JsonObject root = ok();
        root.add("songResultData", data);
        return Response.json(root);
    }

    /** recommendfloor.do?resource=columnlists&pageSize= → columnlistContent[] */
    private static Response floor(Request req) {
        if (!"columnlists".equals(req.param("resource"))) return error("000001", "不支持的资源");
        int size = Math.max(1, req.intParam("pageSize", 10));
        JsonArray lists = new JsonArray();
        Catalog.playlists().stream().limit(size).forEach(p -> lists.add(list(p)));
        JsonObject root = ok();
        root.add("columnlistContent", lists);
        return Response.json(root);
    }

    /** resourceinfo.do?resourceType=&resourceId= → resource[] with the playlist's resourceType (2021). */
    private static Response resourceInfo(Request req) {
        CatalogPlaylist p = playlist(req.longParam("resourceId"));
        if (p == null) return error("000002", "资源不存在");
        JsonObject r = list(p);
        r.addProperty("resourceType", "2021");
        JsonArray res = new JsonArray();
        res.add(r);
        JsonObject root = ok();
        root.add("resource", res);
        return Response.json(root);
    }

    /** sub/contentdet.do?resourceType=2021&resourceId=&pageSize=&pageNo= → resource[] of songs. */
    private static Response contentDet(Request req) {
        CatalogPlaylist p = "2021".equals(req.param("resourceType")) ? playlist(req.longParam("resourceId")) : null;
        if (p == null) return error("000002", "资源不存在");
        int page = Math.max(1, req.intParam("pageNo", 1)), size = Math.max(1, req.intParam("pageSize", 50));
        JsonArray res = new JsonArray();
        for (Song s : Catalog.page(p.songs, (page - 1L) * size, size)) res.add(song(s));
        JsonObject root = ok();
        root.addProperty("totalCount", p.songs.size());
        root.add("resource", res);
        return Response.json(root);
    }

    /** sub/listenSong.do?contentId=&resourceType=2&toneFlag= → 302 to the audio (every tone is the catalog's MP3). */
    private static Response listen(Request req) {
        Song s = song(req.longParam("contentId"));
        String tone = String.valueOf(req.param("toneFlag"));
        if (s == null || !"2".equals(req.param("resourceType")) || !tone.matches("PQ|HQ|SQ")) return error("000002", "资源不存在");
        return Response.redirect("http://" + AUDIO + "/public/product/" + contentId(s) + ".mp3");
    }

    /** getLyric?copyrightId= → lyric (LRC text). */
    private static Response lyric(Request req) {
        Song s = song(req.longParam("copyrightId"));
        JsonObject root = new JsonObject();
        root.addProperty("returnCode", s == null ? "000002" : "000000");
        root.addProperty("msg", s == null ? "歌词不存在" : "成功");
        if (s != null) root.addProperty("lyric", s.lrc());
        return Response.json(root);
    }

    private static JsonObject song(Song s) {
        JsonObject o = new JsonObject();
        String id = String.valueOf(contentId(s));
        o.addProperty("contentId", id);
        o.addProperty("copyrightId", id);
        o.addProperty("name", s.title);
        o.addProperty("duration", s.durationMs / 1000);
        JsonArray singers = new JsonArray();
        for (String name : s.artist.split(" & ")) {
            JsonObject a = new JsonObject();
            a.addProperty("id", String.valueOf(name.hashCode() & 0xffffff));
            a.addProperty("name", name);
            singers.add(a);
        }
        o.add("singers", singers);
        JsonArray albums = new JsonArray();
        JsonObject al = new JsonObject();
        al.addProperty("id", String.valueOf(s.album.hashCode() & 0xffffff));
        al.addProperty("name", s.album);
        albums.add(al);
        o.add("albums", albums);
        JsonArray imgs = new JsonArray();
        for (String type : new String[]{"01", "02", "03"}) {
            JsonObject img = new JsonObject();
            img.addProperty("imgSizeType", type);
            img.addProperty("img", "https://" + IMG + "/prod/file-service/song/" + id + ".png");
            imgs.add(img);
        }
        o.add("imgItems", imgs);
        JsonArray rates = new JsonArray();
        for (String ft : new String[]{"PQ", "HQ"}) {
            JsonObject r = new JsonObject();
            r.addProperty("formatType", ft);
            r.addProperty("resourceType", "2");
            r.addProperty("format", "020007");
            rates.add(r);
        }
        o.add("rateFormats", rates);
        return o;
    }

    private static JsonObject list(CatalogPlaylist p) {
        JsonObject o = new JsonObject();
        o.addProperty("musicListId", String.valueOf(LIST_BASE + p.id));
        o.addProperty("title", p.name);
        o.addProperty("musicNum", p.songs.size());
        o.addProperty("originalImgUrl", "https://" + IMG + "/prod/file-service/list/" + (LIST_BASE + p.id) + ".png");
        return o;
    }

    private static long contentId(Song s) { return CONTENT_BASE + s.id; }

    private static Song song(long contentId) {
        long id = contentId - CONTENT_BASE;
        return id > 0 && id < Integer.MAX_VALUE ? Catalog.song((int) id) : null;
    }

    private static CatalogPlaylist playlist(long listId) {
        long id = listId - LIST_BASE;
        return id > 0 && id < Integer.MAX_VALUE ? Catalog.playlist((int) id) : null;
    }

    private static JsonObject ok() {
        JsonObject root = new JsonObject();
        root.addProperty("code", "000000");
        root.addProperty("info", "成功");
        return root;
    }

    private static Response error(String code, String info) {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("info", info);
        return Response.json(root);
    }

    private static long number(String path) {
        return Long.parseLong(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
    }
}
