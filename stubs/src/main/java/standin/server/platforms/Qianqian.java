// Stand-in for the music platforms' servers: Qianqian (千千音乐, music.91q.com) — song search, tracklist list
// and info, track links, song info with the lyric, covers and audio, all answered from the shared catalog.
package standin.server.platforms;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.Song;

/**
 * Qianqian's hosts. A catalog song's TSID is "T1003" and its id in seven digits; a tracklist's id is made from
 * the catalog id. Requests are signed with the client's app id and secret, which are placeholders in the
 * client, so only the presence of appid, timestamp and a 32-hex-digit sign is checked.
 */
public final class Qianqian implements Platform {
    /**
     * Serves cover PNGs and TSID-named MP3s on its image and audio hosts, then accepts only /v1/
     * paths on music.91q.com. Those paths must carry an appid, a timestamp of up to 12 digits and
     * a 32-hex-digit sign, or they get errno 22005. Tracklist ids are catalog ids plus LIST_BASE,
     * and the image route subtracts it again. TSIDs are formatted and parsed by tsid and byTsid as
     * "T1003" plus a seven-digit id. Responses share one envelope with errno 22000 on success.
     */
    private static final String IMG = "img01.dmhmusic.com", AUDIO = "audio04.dmhmusic.com";
    private static final int LIST_BASE = 300000;

    @Override
    public String[] hosts() {
        return new String[]{"music.91q.com", IMG, AUDIO};
    }

    @Override
    public Response handle(Request req) {
        if (req.host.equals(IMG) && req.path.matches("/(song|list)/\\d+\\.png")) {
            int id = number(req.path);
            if (req.path.startsWith("/song/")) {
                Song s = Catalog.song(id);
                return s == null ? null : Response.bytes(s.cover(), "image/png");
            }
            CatalogPlaylist p = Catalog.playlist(id - LIST_BASE);
            return p == null ? null : Response.bytes(p.cover(), "image/png");
        }
        if (req.host.equals(AUDIO) && req.path.matches("/audio/T1003\\d{7}\\.mp3")) {
            Song s = byTsid(req.path.substring(7, req.path.length() - 4));
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        if (!req.host.equals("music.91q.com") || !req.path.startsWith("/v1/")) return null;
        String sign = req.param("sign");
        if (req.param("appid") == null || req.param("timestamp") == null || !req.param("timestamp").matches("\\d{1,12}")
                || sign == null || !sign.matches("[0-9a-fA-F]{32}")) return error(22005, "签名错误");
        return switch (req.path) {
            case "/v1/search" -> search(req);
            case "/v1/tracklist/list" -> tracklists(req);
            case "/v1/tracklist/info" -> tracklist(req);
            case "/v1/song/tracklink" -> trackLink(req);
            case "/v1/song/info" -> songInfo(req);
            default -> null;
        };
    }

    /** search?word=&type=1&pageNo=&pageSize= → data.typeTrack[] */
    private static Response search(Request req) {
        List<Song> found = "1".equals(req.param("type")) ? Catalog.search(req.param("word")) : List.of();
        int page = Math.max(1, req.intParam("pageNo", 1)), size = Math.max(1, req.intParam("pageSize", 20));
        JsonArray tracks = new JsonArray();
        for (Song s : Catalog.page(found, (page - 1L) * size, size)) tracks.add(track(s));
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("typeTrack", tracks);
        return ok(data);
    }

    /** tracklist/list?pageNo=&pageSize= → data.list[] */
    private static Response tracklists(Request req) {
        List<CatalogPlaylist> all = Catalog.playlists();
        int page = Math.max(1, req.intParam("pageNo", 1)), size = Math.max(1, req.intParam("pageSize", 20));
        JsonArray list = new JsonArray();
        for (CatalogPlaylist p : Catalog.page(all, (page - 1L) * size, size)) list.add(tracklistHead(p));
        JsonObject data = new JsonObject();
        data.addProperty("total", all.size());
        data.add("list", list);
        return ok(data);
    }

    /** tracklist/info?id= → data (the list's fields and its trackList[]) */
    private static Response tracklist(Request req) {
        CatalogPlaylist p = Catalog.playlist(req.intParam("id", 0) - LIST_BASE);
        if (p == null) return error(22001, "歌单不存在");
        JsonObject data = tracklistHead(p);
        JsonArray tracks = new JsonArray();
        for (Song s : p.songs) tracks.add(track(s));
        data.add("trackList", tracks);
        return ok(data);
    }

    /** song/tracklink?TSID=&rate= → data.path; every rate is served as the catalog's 128k MP3. */
    private static Response trackLink(Request req) {
        Song s = byTsid(req.param("TSID"));
        if (s == null || req.param("rate") == null) return error(22001, "歌曲不存在");
        JsonObject data = new JsonObject();
        data.addProperty("TSID", tsid(s));
        data.addProperty("rate", 128);
        data.addProperty("format", "mp3");
        data.addProperty("duration", s.durationMs / 1000);
        data.addProperty("path", "https://" + AUDIO + "/audio/" + tsid(s) + ".mp3");
        return ok(data);
    }

    /** song/info?TSID= → data[] of one song with its lyric (LRC text). */
    private static Response songInfo(Request req) {
        Song s = byTsid(req.param("TSID"));
        if (s == null) return error(22001, "歌曲不存在");
        JsonObject info = track(s);
        info.addProperty("lyric", s.lrc());
        JsonArray data = new JsonArray();
        data.add(info);
        return ok(data);
    }

    private static JsonObject track(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("TSID", tsid(s));
        o.addProperty("title", s.title);
        JsonArray artists = new JsonArray();
        for (String name : s.artist.split(" & ")) {
            JsonObject a = new JsonObject();
            a.addProperty("name", name);
            a.addProperty("artistType", 38);
            artists.add(a);
        }
        o.add("artist", artists);
        o.addProperty("albumTitle", s.album);
        o.addProperty("pic", "https://" + IMG + "/song/" + s.id + ".png");
        o.addProperty("duration", s.durationMs / 1000);
        o.addProperty("isVip", 0);
        return o;
    }

    private static JsonObject tracklistHead(CatalogPlaylist p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", LIST_BASE + p.id);
        o.addProperty("title", p.name);
        o.addProperty("pic", "https://" + IMG + "/list/" + (LIST_BASE + p.id) + ".png");
        o.addProperty("trackCount", p.songs.size());
        return o;
    }

    private static String tsid(Song s) {
        return String.format("T1003%07d", s.id);
    }

    private static Song byTsid(String tsid) {
        return tsid != null && tsid.matches("T1003\\d{7}") ? Catalog.song(Integer.parseInt(tsid.substring(5))) : null;
    }

    private static Response ok(JsonElement data) {
        JsonObject root = new JsonObject();
        root.addProperty("errno", 22000);
        root.addProperty("errmsg", "成功");
        root.add("data", data);
        return Response.json(root);
    }

    private static Response error(int errno, String msg) {
        JsonObject root = new JsonObject();
        root.addProperty("errno", errno);
        root.addProperty("errmsg", msg);
        return Response.json(root);
    }

    private static int number(String path) {
        return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
    }
}
