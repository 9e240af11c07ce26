// Stand-in for the music platforms' servers: Jamendo (www.jamendo.com website API) — track search, playlists,
// playlist tracks, tracks, covers and audio streams, all answered from the shared catalog.
package standin.server.platforms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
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

/**
 * Jamendo's hosts. Track and playlist ids are made from the catalog ids. The website API answers only
 * requests whose x-jam-call header is "$" + SHA-1(path + r) + "*" + r + "~" and that carry x-jam-version.
 */
public final class Jamendo implements Platform {
    private static final String WWW = "www.jamendo.com", IMG = "usercontent.jamendo.com", AUDIO = "prod-1.storage.jamendo.com";
    private static final int TRACK_BASE = 1800000, LIST_BASE = 500000;
    private static final Pattern JAM_CALL = Pattern.compile("\\$([0-9a-f]{40})\\*(.+)~");

    @Override
    public String[] hosts() {
        return new String[]{WWW, IMG, AUDIO};
    }

    @Override
    public Response handle(Request req) throws Exception {
        if (req.host.equals(IMG) && req.path.equals("/")) {
            int id = req.intParam("id", 0);
            if ("track".equals(req.param("type"))) {
                Song s = Catalog.song(id - TRACK_BASE);
                return s == null ? null : Response.bytes(s.cover(), "image/png");
            }
            CatalogPlaylist p = "playlist".equals(req.param("type")) ? Catalog.playlist(id - LIST_BASE) : null;
            return p == null ? null : Response.bytes(p.cover(), "image/png");
        }
        if (req.host.equals(AUDIO) && req.path.equals("/") && "mp31".equals(req.param("format"))) {
            Song s = Catalog.song(req.intParam("trackid", 0) - TRACK_BASE);
            return s == null ? null : Response.bytes(s.mp3(), "audio/mpeg");
        }
        if (!req.host.equals(WWW) || !req.path.startsWith("/api/")) return null;
        if (!jamCallValid(req)) return Response.status(403, "{\"error\":\"invalid x-jam-call\"}");
        JsonArray out = new JsonArray();
        switch (req.path) {
            case "/api/search" -> {
                List<Song> found = "track".equals(req.param("type")) ? Catalog.search(req.param("query")) : List.of();
                found.stream().limit(limit(req)).forEach(s -> out.add(track(s)));
            }
            case "/api/playlists" -> Catalog.playlists().stream().limit(limit(req)).forEach(p -> {
                JsonObject o = new JsonObject();
                o.addProperty("id", LIST_BASE + p.id);
                o.addProperty("name", p.name);
                o.addProperty("image", "https://" + IMG + "/?type=playlist&id=" + (LIST_BASE + p.id) + "&width=300");
                out.add(o);
            });
            case "/api/playlists/tracks" -> {
                CatalogPlaylist p = Catalog.playlist(req.intParam("id", 0) - LIST_BASE);
                if (p == null) return Response.status(404, "{\"error\":\"playlist not found\"}");
                for (int i = 0; i < p.songs.size(); i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", TRACK_BASE + p.songs.get(i).id);
                    o.addProperty("position", i + 1);
                    out.add(o);
                }
            }
            case "/api/tracks" -> {
                Song s = Catalog.song(req.intParam("id", 0) - TRACK_BASE);
                if (s != null) out.add(track(s));
            }
            default -> { return null; }
        }
        return Response.json(out);
    }

    /** A track: cover.big.size300, and the stream in mp3 (downloads need a signed-in user, so none here). */
    private static JsonObject track(Song s) {
        int id = TRACK_BASE + s.id;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", s.title);
        o.addProperty("duration", s.durationMs / 1000);
        JsonObject artist = new JsonObject();
        // Artist and album ids here are the low 24 bits of the name's String hash, so equal names
        // share an id and different names can collide. The real service returns the ids it stores
        // for them.
        artist.addProperty("id", s.artist.hashCode() & 0xffffff);
        artist.addProperty("name", s.artist);
        o.add("artist", artist);
        JsonObject album = new JsonObject();
        album.addProperty("id", s.album.hashCode() & 0xffffff);
        album.addProperty("name", s.album);
        o.add("album", album);
        JsonObject big = new JsonObject();
        big.addProperty("size300", "https://" + IMG + "/?type=track&id=" + id + "&width=300");
        JsonObject cover = new JsonObject();
        cover.add("big", big);
        o.add("cover", cover);
        o.add("download", new JsonObject());
        JsonObject stream = new JsonObject();
        stream.addProperty("mp3", "https://" + AUDIO + "/?trackid=" + id + "&format=mp31");
        o.add("stream", stream);
        return o;
    }

    private static int limit(Request req) {
        int limit = req.intParam("limit", 0);
        return limit > 0 ? limit : 10;
    }

    private static boolean jamCallValid(Request req) throws Exception {
        Matcher m = JAM_CALL.matcher(req.headers.getOrDefault("x-jam-call", ""));
        if (!m.matches() || req.headers.get("x-jam-version") == null) return false;
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((req.path + m.group(2)).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash).equals(m.group(1));
    }
}
