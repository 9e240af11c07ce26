/*
 * Adapts Jamendo's website JSON endpoints to MusicProvider, supporting search and recommended
 * playlists, and also listing a playlist's tracks. Every API call goes through apiGetArray, which
 * adds browser-style headers plus a per-request x-jam-call value from makeXJamCall, and accepts
 * the body only when it is a JSON array. parseJamendoTrack converts each track object into a
 * SongInfo whose second constructor argument is the chosen audio URL; songUrl later returns
 * platformExtra without making any request. Failures become empty lists, "" or null rather than
 * failed futures. Nothing is cached, and each request builds a new HttpClient.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.Log;

/** Jamendo music provider. */
@Environment(EnvType.CLIENT)
public final class JamendoProvider implements MusicProvider {

    public static final String ID = "jamendo";

    /**
     * supports() reports only these two capabilities. playlistTracks still works, although no
     * capability names it.
     */
    private static final Set<Capability> CAPS =
            EnumSet.of(Capability.SEARCH, Capability.RECOMMEND_PLAYLISTS);

    /**
     * REFERER, VERSION and UA are sent with every apiGetArray call. VERSION goes out unchanged as
     * the x-jam-version header.
     */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36";
    private static final String REFERER = "https://www.jamendo.com/search?q=musicdl";
    private static final String VERSION = "4gvfvv";
    private static final String BASE = "https://www.jamendo.com";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "Jamendo"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The number of search results is fixed at 20 here, whatever the caller needs.
                String url = BASE + "/api/search?query=" + enc(keyword) + "&type=track&limit=20&identities=www";
                // The bare path is passed separately because makeXJamCall hashes the path without
                // its query string.
                JsonArray results = apiGetArray(url, "/api/search");
                if (results == null) return List.of();
                List<SongInfo> out = new ArrayList<>();
                for (var el : results) {
                    SongInfo s = parseJamendoTrack(el.getAsJsonObject());
                    // parseJamendoTrack returns null for tracks with no id or with malformed
                    // fields, and those are dropped.
                    if (s != null) out.add(s);
                }
                return out;
            } catch (Exception e) {
                Log.d("Jamendo search failed: " + e);
                return List.of();
            }
        });
    }

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // limit is put into the query as given, with no range check.
                String url = BASE + "/api/playlists?limit=" + limit;
                JsonArray results = apiGetArray(url, "/api/playlists");
                if (results == null) return List.of();
                List<Playlist> out = new ArrayList<>();
                for (var el : results) {
                    // The try is per entry, so one malformed playlist is skipped without
                    // discarding the rest.
                    try {
                        JsonObject o = el.getAsJsonObject();
                        // A missing id gives "" and the entry is skipped. An id of 0 becomes "0"
                        // and is kept, and a non-numeric id throws into the per-entry catch.
                        String id = o.has("id") ? String.valueOf(o.get("id").getAsInt()) : "";
                        if (id.isBlank()) continue;
                        String name = o.has("name") ? o.get("name").getAsString() : "";
                        String cover = o.has("image") ? o.get("image").getAsString() : "";
                        // The track count is set to 0 because this response is not read for it.
                        out.add(new Playlist(id, ID, name, 0, cover));
                    } catch (Exception e) { /* skip */ }
                }
                return out;
            } catch (Exception e) {
                Log.d("Jamendo recommendedPlaylists failed: " + e);
                return List.of();
            }
        });
    }

    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed() { return CompletableFuture.completedFuture(List.of()); }

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = BASE + "/api/playlists/tracks?id=" + enc(p.apiId());
                JsonArray tracks = apiGetArray(url, "/api/playlists/tracks");
                if (tracks == null) return List.of();
                List<SongInfo> out = new ArrayList<>();
                // The playlist endpoint supplies only track ids, so each track is fetched with its
                // own sequential /api/tracks request. A playlist of N tracks costs up to N+1
                // requests.
                for (var el : tracks) {
                    JsonObject o = el.getAsJsonObject();
                    int trackId = o.has("id") ? o.get("id").getAsInt() : 0;
                    // Entries with a missing or zero id are skipped without a request and do not
                    // count toward limit.
                    if (trackId == 0) continue;
                    try {
                        String trackUrl = BASE + "/api/tracks?id=" + trackId;
                        JsonArray tr = apiGetArray(trackUrl, "/api/tracks");
                        if (tr != null && !tr.isEmpty()) {
                            SongInfo s = parseJamendoTrack(tr.get(0).getAsJsonObject());
                            if (s != null) out.add(s);
                        }
                    } catch (Exception ignored) {}
                    // The check runs after an item is handled, so at least one track can be
                    // returned even when limit is 0 or negative. With limit 5, the loop stops once
                    // the fifth track has been added.
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) {
                Log.d("Jamendo playlistTracks failed: " + e);
                return List.of();
            }
        });
    }

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // The audio URL was chosen at parse time. A blank value, meaning no download or stream
            // URL was found, gives "".
            if (s.platformExtra != null && !s.platformExtra.isBlank()) {
                return s.platformExtra;
            }
            return "";
        });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // Lyrics come only from ttml
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            return ttml;
        });
    }

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank cover URL completes immediately with null. A non-200 status or an
        // exception also gives null.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl)).header("User-Agent", UA).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    @Override public boolean isLoggedIn() { return false; }
    @Override public void loadSession() { /* no session needed */ }
    @Override public void saveSession() { /* no session needed */ }
    @Override public QrLogin beginQrLogin() { return null; }

    // ---- Jamendo helpers ----

    private JsonArray apiGetArray(String url, String path) {
        try {
            var req = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA)
                    .header("Referer", REFERER)
                    .header("x-jam-call", makeXJamCall(path))
                    .header("x-jam-version", VERSION)
                    .header("x-requested-with", "XMLHttpRequest")
                    .build();
            var r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            // Error statuses, and bodies that parse as something other than an array, such as a
            // JSON object, both return null, which every caller treats as no results.
            if (r.statusCode() != 200) return null;
            JsonElement parsed = JsonParser.parseString(r.body());
            return parsed.isJsonArray() ? parsed.getAsJsonArray() : null;
        } catch (Exception e) {
            Log.d("Jamendo GET failed [" + url + "]: " + e);
            return null;
        }
    }

    private SongInfo parseJamendoTrack(JsonObject o) {
        try {
            int rawId = o.has("id") ? o.get("id").getAsInt() : 0;
            if (rawId == 0) return null;
            String id = String.valueOf(rawId);
            String name = o.has("name") ? o.get("name").getAsString() : "";
            String artist = "";
            String album = "";
            // An empty artist object leaves the artist blank. An artist that is not a JSON object
            // throws, and the whole track becomes null.
            if (o.has("artist") && !o.getAsJsonObject("artist").entrySet().isEmpty()) {
                artist = o.getAsJsonObject("artist").has("name") ? o.getAsJsonObject("artist").get("name").getAsString() : "";
            }
            if (o.has("album") && !o.getAsJsonObject("album").entrySet().isEmpty()) {
                album = o.getAsJsonObject("album").has("name") ? o.getAsJsonObject("album").get("name").getAsString() : "";
            }
            String cover = "";
            // Only cover.big.size300 is used. If any level is missing, the cover stays blank.
            if (o.has("cover") && o.getAsJsonObject("cover").has("big")) {
                cover = o.getAsJsonObject("cover").getAsJsonObject("big").has("size300")
                        ? o.getAsJsonObject("cover").getAsJsonObject("big").get("size300").getAsString() : "";
            }
            // Jamendo gives duration in seconds and SongInfo receives milliseconds; for example,
            // 215 becomes 215000.
            long dur = o.has("duration") ? o.get("duration").getAsLong() * 1000 : 0L;
            // First non-blank of flac, mp33, mp32, mp3, ogg from download, then from stream
            String downloadUrl = "";
            // Download URLs are preferred. The stream URLs are checked only when no download
            // format is non-blank.
            if (o.has("download")) {
                JsonObject dl = o.getAsJsonObject("download");
                // The first non-blank format in the order flac, mp33, mp32, mp3, ogg wins.
                for (String k : new String[]{"flac", "mp33", "mp32", "mp3", "ogg"}) {
                    if (dl.has(k) && !dl.get(k).getAsString().isBlank()) {
                        downloadUrl = dl.get(k).getAsString();
                        break;
                    }
                }
            }
            if (downloadUrl.isBlank() && o.has("stream")) {
                JsonObject st = o.getAsJsonObject("stream");
                for (String k : new String[]{"flac", "mp33", "mp32", "mp3", "ogg"}) {
                    if (st.has(k) && !st.get(k).getAsString().isBlank()) {
                        downloadUrl = st.get(k).getAsString();
                        break;
                    }
                }
            }
            // downloadUrl may be "", and in that case songUrl later returns "".
            return new SongInfo(id, downloadUrl, ID, name, artist, album, cover, dur);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the x-jam-call header value from a fresh Math.random() value r. The SHA-1 of path
     * concatenated with r is written as "$" + hex + "*" + r + "~". For example, path "/api/search"
     * with r = 0.5 hashes the string "/api/search0.5". The value differs on every call.
     */
    private static String makeXJamCall(String path) {
        try {
            double r = Math.random();
            String data = path + r;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte is formatted as two lowercase hex digits, giving 40 characters for the
            // 20-byte SHA-1 digest.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return "$" + sb + "*" + r + "~";
        } catch (Exception e) {
            // "$~" is used only if SHA-1 is unavailable or hashing fails.
            return "$~";
        }
    }

    /**
     * Uses UTF-8 form encoding for query values, so spaces become '+'.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
