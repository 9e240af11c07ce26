// Stand-in for the music platforms' servers: JOOX's web fcgi API (search, song info, lyric) and its cover and
// audio hosts, answered from the shared catalog.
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
import standin.server.Song;

/** JOOX's hosts. A catalog song's JOOX songid is the Base64 of an MD5 made from its id; names travel in Base64. */
public final class Joox implements Platform {
    private static final String API = "api-jooxtt.sanook.com", COVER_HOST = "imgcache.joox.com",
            AUDIO_HOST = "stream.music.joox.com";

    @Override
    public String[] hosts() {
        return new String[]{API, COVER_HOST, AUDIO_HOST};
    }

    @Override
    public Response handle(Request req) {
        switch (req.host + req.path) {
            case API + "/web-fcgi-bin/web_search": return search(req);
            case API + "/web-fcgi-bin/web_get_songinfo": return songInfo(req);
            case API + "/web-fcgi-bin/web_lyric": return lyric(req);
            default: break;
        }
        // 封面 /music/joox/photo/mid_album_300/<hex>.png，音频 /music/<hex>.mp3
        String file = req.path.substring(req.path.lastIndexOf('/') + 1);
        Song s = file.length() > 4 ? byHex(file.substring(0, file.length() - 4)) : null;
        if (s == null) return null;
        if (req.host.equals(COVER_HOST) && file.endsWith(".png")) return Response.bytes(s.cover(), "image/png");
        if (req.host.equals(AUDIO_HOST) && file.endsWith(".mp3")) return Response.bytes(s.mp3(), "audio/mpeg");
        return null;
    }

    /** web_search?search_input=&sin=&ein= (inclusive indexes) → itemlist[] of songid and Base64 info1..3. */
    private static Response search(Request req) {
        List<Song> found = Catalog.search(req.param("search_input"));
        int sin = Math.max(0, req.intParam("sin", 0)), ein = req.intParam("ein", 29);
        JsonArray items = new JsonArray();
        for (Song s : Catalog.page(found, sin, ein - sin + 1L)) {
            JsonObject o = new JsonObject();
            o.addProperty("songid", songId(s));
            o.addProperty("info1", b64(s.title));
            o.addProperty("info2", b64(s.artist));
            o.addProperty("info3", b64(s.album));
            items.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("sum", found.size());
        root.add("itemlist", items);
        return Response.json(root);
    }

    /** web_get_songinfo?songid= → MusicInfoCallback({...}) with names, length, album_url and the stream URLs. */
    private static Response songInfo(Request req) {
        Song s = bySongId(req.param("songid"));
        JsonObject o = new JsonObject();
        if (s == null) {
            o.addProperty("code", -1);
            o.addProperty("msg", "song not found");
        } else {
            String hex = hex(s);
            o.addProperty("code", 0);
            o.addProperty("encodeSongId", songId(s));
            o.addProperty("msong", s.title);
            o.addProperty("msinger", s.artist);
            o.addProperty("malbum", s.album);
            o.addProperty("minterval", s.durationMs / 1000);
            o.addProperty("album_url", "https://" + COVER_HOST + "/music/joox/photo/mid_album_300/" + hex + ".png");
            // 只有 128k 的 mp3；高码率地址留空
            o.addProperty("r320Url", "");
            o.addProperty("r192Url", "");
            o.addProperty("mp3Url", "https://" + AUDIO_HOST + "/music/" + hex + ".mp3");
        }
        return Response.text("MusicInfoCallback(" + o + ")", "application/javascript;charset=UTF-8");
    }

    /** web_lyric?musicid= → MusicJsonCallback({"lyric": Base64 LRC}) */
    private static Response lyric(Request req) {
        Song s = bySongId(req.param("musicid"));
        JsonObject o = new JsonObject();
        o.addProperty("retcode", s == null ? -1901 : 0);
        o.addProperty("code", s == null ? -1901 : 0);
        if (s != null) o.addProperty("lyric", b64(s.lrc()));
        return Response.text("MusicJsonCallback(" + o + ")", "application/javascript;charset=UTF-8");
    }

    private static byte[] digest(Song s) {
        try {
            return MessageDigest.getInstance("MD5").digest(("joox:" + s.id).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String songId(Song s) {
        return Base64.getEncoder().encodeToString(digest(s));
    }

    private static String hex(Song s) {
        return HexFormat.of().formatHex(digest(s));
    }

    private static Song bySongId(String id) {
        if (id == null) return null;
        for (Song s : Catalog.songs()) if (songId(s).equals(id)) return s;
        return null;
    }

    private static Song byHex(String hex) {
        for (Song s : Catalog.songs()) if (hex(s).equalsIgnoreCase(hex)) return s;
        return null;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
