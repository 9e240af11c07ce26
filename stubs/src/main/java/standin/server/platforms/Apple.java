// Stand-in for the music platforms' servers: Apple Music — the web player page and script that carry the
// developer token, the amp-api catalog (song search, song lookup with TTML lyrics), artwork and audio previews,
// answered from the shared catalog.
package standin.server.platforms;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.server.Catalog;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.Song;

/**
 * Apple Music's hosts. The web player's legacy script holds a developer token (a JWT signed here with a key made
 * per run) that amp-api demands as {@code Authorization: Bearer}. A catalog song's Apple id is 1500000000 + its id.
 */
public final class Apple implements Platform {
    /**
     * Hosts are matched exactly in handle; this stub answers only these four hostnames, while
     * Apple serves artwork and previews from several numbered mirrors.
     */
    private static final String WEB = "music.apple.com", AMP = "amp-api.music.apple.com",
            ART = "is1-ssl.mzstatic.com", PREVIEW = "audio-ssl.itunes.apple.com";
    private static final long ID_BASE = 1_500_000_000L;
    private static final Pattern SONG = Pattern.compile("/v1/catalog/[a-z]{2}/songs/(\\d+)");

    private static final byte[] SIGN_KEY = new byte[32];
    private static final String TOKEN;

    static {
        new SecureRandom().nextBytes(SIGN_KEY);
        long now = System.currentTimeMillis() / 1000;
        // Apple's MusicKit developer tokens are ES256 JWTs signed with a private key issued by
        // Apple. This stub signs an HS256 token with a random HMAC key made per run, so only
        // tokens from this process pass authorized(), and every restart makes old tokens fail with
        // 401.
        String header = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String payload = b64url("{\"iss\":\"standin-apple\",\"iat\":" + now + ",\"exp\":" + (now + 180L * 86400)
                + ",\"root_https_origin\":[\"apple.com\"]}");
        TOKEN = header + "." + payload + "." + sign(header + "." + payload);
    }

    @Override
    public String[] hosts() {
        return new String[]{WEB, AMP, ART, PREVIEW};
    }

    @Override
    public Response handle(Request req) {
        switch (req.host) {
            case WEB:
                if (req.path.equals("/")) return Response.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>Apple Music</title><script type=\"module\" crossorigin src=\"/" + scriptPath()
                        + "\"></script></head><body><div id=\"app\"></div></body></html>", "text/html;charset=utf-8");
                if (req.path.equals("/" + scriptPath())) return Response.text("(function(){\"use strict\";const Ae="
                        + "\"https://amp-api.music.apple.com\",Xe=\"" + TOKEN + "\";window.MusicKitConfig={developerToken:Xe,"
                        + "ampHost:Ae};})();", "application/javascript;charset=utf-8");
                return null;
            case AMP:
                return amp(req);
            case ART:
            case PREVIEW:
                // /image/thumb/Music/standin/<appleId>/{w}x{h}bb.png，/itunes-assets/AudioPreview/standin/<appleId>.mp3
                String[] parts = req.path.split("/");
                if (parts.length < 2) return null;
                if (req.host.equals(ART) && req.path.startsWith("/image/thumb/Music/standin/")) {
                    Song a = byAppleId(parts[parts.length - 2]);
                    return a == null ? null : Response.bytes(a.cover(), "image/png");
                }
                if (req.host.equals(PREVIEW) && req.path.startsWith("/itunes-assets/AudioPreview/standin/")
                        && req.path.endsWith(".mp3")) {
                    String last = parts[parts.length - 1];
                    Song p = byAppleId(last.substring(0, last.length() - 4));
                    return p == null ? null : Response.bytes(p.mp3(), "audio/mpeg");
                }
                return null;
            default:
                return null;
        }
    }

    /** amp-api: search, and one song (with its TTML lyrics when {@code include=lyrics}); 401 without a valid token. */
    private static Response amp(Request req) {
        if (!authorized(req)) return Response.status(401, "");
        if (req.path.matches("/v1/catalog/[a-z]{2}/search")) return search(req);
        Matcher m = SONG.matcher(req.path);
        if (!m.matches()) return null;
        Song s = byAppleId(m.group(1));
        if (s == null) return Response.json("{\"errors\":[{\"status\":\"404\",\"title\":\"Resource Not Found\"}]}");
        JsonObject song = resource(s, req.path.substring(0, 14));
        String include = req.param("include");
        if (include != null && List.of(include.split(",")).contains("lyrics")) {
            JsonObject attrs = new JsonObject();
            attrs.addProperty("ttml", ttml(s));
            JsonObject lyric = new JsonObject();
            lyric.addProperty("id", String.valueOf(ID_BASE + s.id));
            lyric.addProperty("type", "lyrics");
            lyric.add("attributes", attrs);
            JsonObject lyrics = new JsonObject();
            lyrics.add("data", array(lyric));
            JsonObject rels = new JsonObject();
            rels.add("lyrics", lyrics);
            song.add("relationships", rels);
        }
        JsonObject root = new JsonObject();
        root.add("data", array(song));
        return Response.json(root);
    }

    private static JsonArray array(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** search?term=&types=songs&limit= : every word of the term must be in the song's title, artist or album. */
    private static Response search(Request req) {
        JsonObject results = new JsonObject();
        String term = req.param("term"), types = req.param("types");
        if (term != null && !term.isBlank() && types != null && List.of(types.split(",")).contains("songs")) {
            int limit = 5;
            try {
                limit = Math.min(25, Math.max(1, Integer.parseInt(req.param("limit"))));
            } catch (NumberFormatException ignored) { /* Apple's default */ }
            String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
            JsonArray data = new JsonArray();
            for (Song s : Catalog.songs()) {
                String hay = (s.title + " " + s.artist + " " + s.album).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) all &= hay.contains(w);
                if (all && data.size() < limit) data.add(resource(s, req.path.substring(0, 14)));
            }
            if (!data.isEmpty()) {
                JsonObject songs = new JsonObject();
                songs.addProperty("href", req.path + "?term=" + term + "&types=songs");
                songs.add("data", data);
                results.add("songs", songs);
            }
        }
        JsonObject root = new JsonObject();
        root.add("results", results);
        return Response.json(root);
    }

    /** A song resource as amp-api gives it; {@code catalog} is "/v1/catalog/xx". */
    private static JsonObject resource(Song s, String catalog) {
        String id = String.valueOf(ID_BASE + s.id);
        JsonObject a = new JsonObject();
        a.addProperty("name", s.title);
        a.addProperty("artistName", s.artist);
        a.addProperty("albumName", s.album);
        a.addProperty("durationInMillis", s.durationMs);
        JsonObject art = new JsonObject();
        art.addProperty("width", 300);
        art.addProperty("height", 300);
        // Every artwork is reported as 300 by 300 whatever image cover() returns, where Apple
        // reports each image's own size. The {w}x{h} part of the path is ignored when serving.
        art.addProperty("url", "https://" + ART + "/image/thumb/Music/standin/" + id + "/{w}x{h}bb.png");
        a.add("artwork", art);
        JsonObject preview = new JsonObject();
        preview.addProperty("url", "https://" + PREVIEW + "/itunes-assets/AudioPreview/standin/" + id + ".mp3");
        a.add("previews", array(preview));
        a.addProperty("url", "https://" + WEB + "/" + catalog.substring(12) + "/song/" + id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", "songs");
        o.addProperty("href", catalog + "/songs/" + id);
        o.add("attributes", a);
        return o;
    }

    /**
     * Word-timed TTML (itunes:timing="Word") from the song's LRC: each line a {@code <p>} running to the next
     * line, each Han character or other word a timed {@code <span>} spread over 90 % of the line, spaces between
     * spans; the translation LRC goes into the head's translations by line key.
     */
    static String ttml(Song s) {
        List<Song.Line> lines = s.lines(), translation = s.translationLines();
        StringBuilder body = new StringBuilder(), trans = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            long start = lines.get(i).startMs(), end = i + 1 < lines.size() ? lines.get(i + 1).startMs() : s.durationMs;
            String text = lines.get(i).text();
            if (end <= start || text.isBlank()) continue;
            String key = "L" + (i + 1);
            body.append("<p begin=\"").append(time(start)).append("\" end=\"").append(time(end))
                    .append("\" itunes:key=\"").append(key).append("\" ttm:agent=\"v1\">");
            List<String> words = new ArrayList<>();
            List<Boolean> spaceAfter = new ArrayList<>();
            Matcher w = Pattern.compile("\\p{IsHan}|[^\\s\\p{IsHan}]+").matcher(text);
            int chars = 0;
            while (w.find()) {
                words.add(w.group());
                spaceAfter.add(w.end() < text.length() && Character.isWhitespace(text.charAt(w.end())));
                chars += w.group().length();
            }
            double perChar = (end - start) * 0.9 / Math.max(1, chars);
            long at = start;
            for (int k = 0; k < words.size(); k++) {
                long to = Math.round(at + perChar * words.get(k).length());
                body.append("<span begin=\"").append(time(at)).append("\" end=\"").append(time(to)).append("\">")
                        .append(xml(words.get(k))).append("</span>");
                if (spaceAfter.get(k) && k + 1 < words.size()) body.append(' ');
                at = to;
            }
            body.append("</p>");
            for (Song.Line t : translation)
                if (t.startMs() == start) trans.append("<text for=\"").append(key).append("\">")
                        .append(xml(t.text())).append("</text>");
        }
        // xml:lang is fixed to zh for the lyrics and en for the translation, whatever the song.
        // Apple sets these per song.
        return "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:itunes=\"http://music.apple.com/lyric-ttml-internal\""
                + " xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\" itunes:timing=\"Word\" xml:lang=\"zh\"><head><metadata>"
                + "<ttm:agent type=\"person\" xml:id=\"v1\"/>"
                + (trans.isEmpty() ? "" : "<iTunesMetadata xmlns=\"http://music.apple.com/lyric-ttml-internal\"><translations>"
                        + "<translation type=\"subtitle\" xml:lang=\"en\">" + trans + "</translation></translations></iTunesMetadata>")
                + "</metadata></head><body dur=\"" + time(s.durationMs) + "\"><div begin=\"" + time(0) + "\" end=\""
                + time(s.durationMs) + "\">" + body + "</div></body></tt>";
    }

    /** m:ss.fff, as Apple writes it. */
    private static String time(long ms) {
        return String.format(Locale.ROOT, "%d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Song byAppleId(String id) {
        try {
            return Catalog.song(Math.toIntExact(Long.parseLong(id) - ID_BASE));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The Bearer token is one this server signed and it has not expired. */
    private static boolean authorized(Request req) {
        String auth = req.headers.get("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return false;
        String[] p = auth.substring(7).trim().split("\\.");
        if (p.length != 3 || !sign(p[0] + "." + p[1]).equals(p[2])) return false;
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String scriptPath() {
        return "assets/index-legacy-" + Integer.toHexString(TOKEN.hashCode()) + ".js";
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
