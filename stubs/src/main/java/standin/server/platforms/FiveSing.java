// Stand-in for the music platforms' servers: 5sing (5sing.kugou.com) — song search, song URLs, lyrics and
// audio, all answered from the shared catalog.
package standin.server.platforms;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.server.Catalog;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.Song;

/** 5sing's hosts. Every catalog song is an original ("yc") whose songId is made from its catalog id. */
public final class FiveSing implements Platform {
    private static final String AUDIO = "data.5sing.kgimg.com";
    private static final int SONG_BASE = 3900000;

    @Override
    public String[] hosts() {
        return new String[]{"search.5sing.kugou.com", "mobileapi.5sing.kugou.com", AUDIO};
    }

    @Override
    public Response handle(Request req) {
        switch (req.host + req.path) {
            case "search.5sing.kugou.com/home/json": return search(req);
            case "mobileapi.5sing.kugou.com/song/getSongUrl": return songUrl(req);
            case "mobileapi.5sing.kugou.com/song/newget": return songDetail(req);
            default: break;
        }
        if (req.host.equals(AUDIO) && req.path.matches("/yc/\\d{7}\\.mp3")) {
            Song s = song(req.path.substring(4, 11), "yc");
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        return null;
    }

    /** home/json?keyword=&page= → list[] with the keyword marked by em tags in songName and singer. */
    private static Response search(Request req) {
        String keyword = req.param("keyword");
        List<Song> found = Catalog.search(keyword);
        int page = Math.max(1, req.intParam("page", 1)), size = 20;
        JsonArray list = new JsonArray();
        for (Song s : Catalog.page(found, (page - 1L) * size, size)) {
            JsonObject o = new JsonObject();
            o.addProperty("songId", SONG_BASE + s.id);
            o.addProperty("typeEname", "yc");
            o.addProperty("typeName", "原创");
            o.addProperty("songName", Bilibili.mark(s.title, keyword));
            o.addProperty("singer", Bilibili.mark(s.artist, keyword));
            list.add(o);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalCount", found.size());
        pageInfo.addProperty("totalPages", (found.size() + size - 1) / size);
        pageInfo.addProperty("cur", page);
        JsonObject root = new JsonObject();
        root.add("pageInfo", pageInfo);
        root.add("list", list);
        return Response.json(root);
    }

    /** song/getSongUrl?songid=&songtype= → data.{squrl,hqurl,lqurl}; the catalog's 128k MP3 is the lq one. */
    private static Response songUrl(Request req) {
        Song s = song(req.param("songid"), req.param("songtype"));
        if (s == null) return error();
        JsonObject data = new JsonObject();
        data.addProperty("squrl", "");
        data.addProperty("hqurl", "");
        data.addProperty("lqurl", "http://" + AUDIO + "/yc/" + (SONG_BASE + s.id) + ".mp3");
        data.addProperty("lqsize", s.mp3().length);
        return ok(data);
    }

    /** song/newget?songid=&songtype= → data with the song's facts and lrc. */
    private static Response songDetail(Request req) {
        Song s = song(req.param("songid"), req.param("songtype"));
        if (s == null) return error();
        JsonObject data = new JsonObject();
        data.addProperty("ID", SONG_BASE + s.id);
        data.addProperty("SN", s.title);
        data.addProperty("SK", "yc");
        data.addProperty("user", s.artist);
        data.addProperty("lrc", s.lrc());
        return ok(data);
    }

    /** The text with each case-insensitive occurrence of the keyword wrapped in 5sing's highlight tag. */
    private static Song song(String songId, String type) {
        // Only songtype yc resolves. 5sing also has fc (cover) and bz (accompaniment) songs, which
        // here give null and so the error body.
        if (songId == null || !songId.matches("\\d{7}") || !"yc".equals(type)) return null;
        return Catalog.song(Integer.parseInt(songId) - SONG_BASE);
    }

    private static Response ok(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 1000);
        root.addProperty("success", true);
        root.addProperty("message", "");
        root.add("data", data);
        return Response.json(root);
    }

    private static Response error() {
        JsonObject root = new JsonObject();
        root.addProperty("code", 1001);
        root.addProperty("success", false);
        root.addProperty("message", "歌曲不存在");
        return Response.json(root);
    }
}
