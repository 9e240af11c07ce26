// Stand-in for the music platforms' servers: Soda Music (汽水音乐, api.qishui.com) — track search, playlist list
// and detail, track_v2 with its play info and word-timed lyric, covers and audio, all answered from the shared
// catalog.
package standin.server.platforms;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.Song;

/** Soda's hosts. Track and playlist ids are long numbers made from the catalog ids. */
public final class Soda implements Platform {
    private static final String API = "api.qishui.com", IMG = "p3-luna.douyinpic.com", AUDIO = "v3-luna.douyinvod.com";
    private static final long TRACK_BASE = 7300000000000000000L, LIST_BASE = 7100000000000000000L;
    private static final Pattern IMAGE = Pattern.compile("/img/tos-cn-v-2774c002/(song|list)-(\\d+)~.*");

    @Override
    public String[] hosts() {
        return new String[]{API, IMG, AUDIO};
    }

    @Override
    public Response handle(Request req) {
        Matcher m = IMAGE.matcher(req.path);
        if (req.host.equals(IMG) && m.matches()) {
            int id = Integer.parseInt(m.group(2));
            if (m.group(1).equals("song")) {
                Song s = Catalog.song(id);
                return s == null ? null : Response.bytes(s.cover(), "image/png");
            }
            CatalogPlaylist p = Catalog.playlist(id);
            return p == null ? null : Response.bytes(p.cover(), "image/png");
        }
        if (req.host.equals(AUDIO) && req.path.matches("/obj/luna/[1-8]\\d{18}\\.mp3")) {
            Song s = song(Long.parseLong(req.path.substring(10, req.path.length() - 4)));
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        if (!req.host.equals(API)) return null;
        if (!"386088".equals(req.param("aid"))) return error(4, "invalid aid");
        return switch (req.path) {
            case "/luna/pc/search/track" -> search(req);
            case "/luna/pc/playlist/list" -> playlists(req);
            case "/luna/pc/playlist/detail" -> playlistDetail(req);
            case "/luna/pc/track_v2" -> trackV2(req);
            default -> null;
        };
    }

    /** search/track?q=&cursor= → result_groups[0].data[].entity.track */
    private static Response search(Request req) {
        List<Song> found = Catalog.search(req.param("q"));
        int cursor = req.intParam("cursor", 0);
        JsonArray data = new JsonArray();
        for (Song s : Catalog.page(found, cursor, 20)) {
            JsonObject entity = new JsonObject();
            entity.add("track", track(s));
            JsonObject item = new JsonObject();
            item.add("entity", entity);
            data.add(item);
        }
        JsonObject group = new JsonObject();
        group.addProperty("id", "track");
        group.add("data", data);
        group.addProperty("has_more", found.size() > cursor + 20);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject root = ok();
        root.add("result_groups", groups);
        return Response.json(root);
    }

    /** playlist/list?cursor=&count= → playlist_list[] */
    private static Response playlists(Request req) {
        List<CatalogPlaylist> all = Catalog.playlists();
        int cursor = req.intParam("cursor", 0), count = Math.max(1, req.intParam("count", 20));
        JsonArray list = new JsonArray();
        for (CatalogPlaylist p : Catalog.page(all, cursor, count)) list.add(playlist(p));
        JsonObject root = ok();
        root.add("playlist_list", list);
        root.addProperty("next_cursor", Math.min(all.size(), cursor + count));
        root.addProperty("has_more", all.size() > cursor + count);
        return Response.json(root);
    }

    /** playlist/detail?playlist_id=&cursor=&cnt= → playlist and media_resources[] of type "track". */
    private static Response playlistDetail(Request req) {
        long id = req.longParam("playlist_id") - LIST_BASE;
        CatalogPlaylist p = id > 0 && id < Integer.MAX_VALUE ? Catalog.playlist((int) id) : null;
        if (p == null) return error(1000404, "playlist not found");
        int cursor = req.intParam("cursor", 0), cnt = Math.max(1, req.intParam("cnt", 20));
        JsonArray res = new JsonArray();
        for (Song s : Catalog.page(p.songs, cursor, cnt)) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("track", track(s));
            JsonObject entity = new JsonObject();
            entity.add("track_wrapper", wrapper);
            JsonObject o = new JsonObject();
            o.addProperty("type", "track");
            o.add("entity", entity);
            res.add(o);
        }
        JsonObject root = ok();
        root.add("playlist", playlist(p));
        root.add("media_resources", res);
        return Response.json(root);
    }

    /** track_v2?track_id=&media_type=track → track (with audio_info.play_info_list) and lyric.content. */
    private static Response trackV2(Request req) {
        Song s = "track".equals(req.param("media_type")) ? song(req.longParam("track_id")) : null;
        if (s == null) return error(1000404, "track not found");
        JsonObject info = new JsonObject();
        info.addProperty("main_play_url", "https://" + AUDIO + "/obj/luna/" + (TRACK_BASE + s.id) + ".mp3");
        info.addProperty("size", s.mp3().length);
        info.addProperty("bitrate", 128000);
        info.addProperty("format", "mp3");
        info.addProperty("quality", "medium");
        JsonArray infos = new JsonArray();
        infos.add(info);
        JsonObject audio = new JsonObject();
        audio.add("play_info_list", infos);
        JsonObject track = track(s);
        track.add("audio_info", audio);
        JsonObject lyric = new JsonObject();
        lyric.addProperty("type", "krc");
        lyric.addProperty("content", wordTimed(s));
        JsonObject root = ok();
        root.add("track", track);
        root.add("lyric", lyric);
        return Response.json(root);
    }

    /** The song's LRC as Soda's lines "[startMs,durMs]" with a "&lt;offsetMs,durMs,0&gt;" tag before each word. */
    private static String wordTimed(Song s) {
        List<Song.Line> lines = s.lines();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            long start = lines.get(i).startMs(), end = i + 1 < lines.size() ? lines.get(i + 1).startMs() : s.durationMs;
            long dur = Math.max(1, end - start);
            out.append('[').append(start).append(',').append(dur).append(']');
            String[] words = lines.get(i).text().split("(?<= )");
            long offset = 0, each = dur / Math.max(1, words.length);
            for (String w : words) {
                out.append('<').append(offset).append(',').append(each).append(",0>").append(w);
                offset += each;
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static JsonObject track(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(TRACK_BASE + s.id));
        o.addProperty("name", s.title);
        o.addProperty("duration", s.durationMs);
        JsonArray artists = new JsonArray();
        for (String name : s.artist.split(" & ")) {
            JsonObject a = new JsonObject();
            a.addProperty("name", name);
            artists.add(a);
        }
        o.add("artists", artists);
        JsonObject album = new JsonObject();
        album.addProperty("name", s.album);
        album.add("url_cover", cover("song-" + s.id));
        o.add("album", album);
        return o;
    }

    private static JsonObject playlist(CatalogPlaylist p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(LIST_BASE + p.id));
        o.addProperty("title", p.name);
        o.addProperty("count_tracks", p.songs.size());
        o.add("url_cover", cover("list-" + p.id));
        return o;
    }

    /** An image as the client builds it: urls[0] + uri + a size suffix. */
    private static JsonObject cover(String name) {
        JsonObject uc = new JsonObject();
        JsonArray urls = new JsonArray();
        urls.add("https://" + IMG + "/img/");
        uc.add("urls", urls);
        uc.addProperty("uri", "tos-cn-v-2774c002/" + name);
        return uc;
    }

    private static Song song(long trackId) {
        long id = trackId - TRACK_BASE;
        return id > 0 && id < Integer.MAX_VALUE ? Catalog.song((int) id) : null;
    }

    private static JsonObject ok() {
        JsonObject root = new JsonObject();
        root.addProperty("status_code", 0);
        root.addProperty("status_info", "");
        return root;
    }

    private static Response error(int code, String msg) {
        JsonObject root = new JsonObject();
        root.addProperty("status_code", code);
        root.addProperty("status_info", msg);
        return Response.json(root);
    }
}
