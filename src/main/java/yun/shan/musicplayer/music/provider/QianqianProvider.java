/*
 * Implements a read-only music provider for one web platform: search, recommended playlists,
 * playlist tracks, stream URLs, lyrics and cover images, each computed off the calling thread with
 * CompletableFuture.supplyAsync. Every API call takes the same path: build an ordered parameter
 * map, pass it to sign, which adds a timestamp and an MD5 sign, turn it into a query string with
 * buildQuery, then fetch and parse it with getJson. Network and parsing errors are mostly caught
 * and turned into empty lists, empty strings or null. The login and session methods do nothing,
 * and the cookie field is the only instance state the requests share.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.LyricsParser;
import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.thirdparty.util.HashUtil;
import yun.shan.musicplayer.thirdparty.util.JsonUtil;
import yun.shan.musicplayer.util.Log;

/** Qianqian Music platform. Read-only. */
@Environment(EnvType.CLIENT)
public final class QianqianProvider implements MusicProvider {

    public static final String ID = "qianqian";
    /**
     * Only these capabilities are reported by supports; user-specific features such as daily
     * recommendations and user playlists answer with empty results below.
     */
    private static final Set<Capability> CAPS = EnumSet.of(
            Capability.SEARCH, Capability.RECOMMEND_PLAYLISTS, Capability.PLAYLIST_CATEGORIES);

    private static final String APPID = "YOUR_APP_ID";
    private static final String SECRET = "YOUR_APP_SECRET";
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36";
    private static final String REFERER = "https://music.91q.com/player";
    /**
     * Sent as the Cookie header on every getJson request; nothing in this class assigns it.
     */
    private String cookie = "";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "千千音乐"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Map<String, String> p = new LinkedHashMap<>();
                // Asks for page 1 with 10 results of type 1; appid must be in the map before sign
                // runs so that it is covered by the signature.
                p.put("word", keyword); p.put("type", "1"); p.put("pageNo", "1"); p.put("pageSize", "10");
                p.put("appid", APPID);
                sign(p);
                String url = "https://music.91q.com/v1/search?" + buildQuery(p);
                JsonObject resp = getJson(url);
                if (resp == null) return List.<SongInfo>of();
                JsonObject data = resp.has("data") ? resp.getAsJsonObject("data") : null;
                if (data == null || !data.has("typeTrack")) return List.<SongInfo>of();
                JsonArray tracks = data.getAsJsonArray("typeTrack");
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : tracks) {
                    JsonObject t = el.getAsJsonObject();
                    // Tracks with any nonzero isVip are skipped, as are tracks without a TSID,
                    // because the TSID is the platform id that songUrl and lyrics later send back.
                    if (t.has("isVip") && t.get("isVip").getAsInt() != 0) continue;
                    String tsid = t.has("TSID") ? t.get("TSID").getAsString() : "";
                    if (tsid.isBlank()) continue;
                    String name = t.has("title") ? t.get("title").getAsString() : "";
                    String artist = joinArtists(t.has("artist") ? t.getAsJsonArray("artist") : null);
                    String album = t.has("albumTitle") ? t.get("albumTitle").getAsString() : "";
                    String cover = t.has("pic") ? t.get("pic").getAsString() : "";
                    // The duration field is multiplied by 1000, so 215 becomes 215000; a missing
                    // field gives 0.
                    long dur = t.has("duration") ? t.get("duration").getAsLong() * 1000L : 0;
                    out.add(new SongInfo(tsid, null, ID, name, artist, album, cover, dur));
                }
                return out;
            } catch (Exception e) { Log.d("Qianqian search failed: " + e); return List.<SongInfo>of(); }
        });
    }

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Map<String, String> p = new LinkedHashMap<>();
                // pageSize asks the server for limit playlists, and the loop below also stops at
                // limit in case more come back.
                p.put("pageNo", "1"); p.put("pageSize", String.valueOf(limit)); p.put("appid", APPID);
                sign(p);
                String url = "https://music.91q.com/v1/tracklist/list?" + buildQuery(p);
                JsonObject resp = getJson(url);
                if (resp == null || !resp.has("data")) return List.<Playlist>of();
                JsonObject data = resp.getAsJsonObject("data");
                JsonArray lists = data.has("list") ? data.getAsJsonArray("list") : null;
                if (lists == null) return List.<Playlist>of();
                List<Playlist> out = new ArrayList<>();
                for (JsonElement el : lists) {
                    JsonObject item = el.getAsJsonObject();
                    // String.valueOf on a JsonElement gives its JSON text, so a string id arrives
                    // quoted; stripping the quotes makes "123" and 123 both become 123.
                    String id = item.has("id") ? String.valueOf(item.get("id")) : "";
                    id = id.replace("\"", "");
                    if (id.isBlank()) continue;
                    String name = item.has("title") ? item.get("title").getAsString() : "";
                    String cover = item.has("pic") ? item.get("pic").getAsString() : "";
                    int count = item.has("trackCount") ? item.get("trackCount").getAsInt() : 0;
                    out.add(new Playlist(id, ID, name, count, cover));
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) { Log.d("Qianqian recommendedPlaylists failed: " + e); return List.<Playlist>of(); }
        });
    }

    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed() { return CompletableFuture.completedFuture(List.of()); }

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Map<String, String> params = new LinkedHashMap<>();
                // Passes the playlist's apiId with type 0 and no page size, so limit is applied
                // only by the loop below.
                params.put("id", p.apiId()); params.put("appid", APPID); params.put("type", "0");
                sign(params);
                String url = "https://music.91q.com/v1/tracklist/info?" + buildQuery(params);
                JsonObject resp = getJson(url);
                if (resp == null || !resp.has("data")) return List.<SongInfo>of();
                JsonObject data = resp.getAsJsonObject("data");
                JsonArray trackList = data.has("trackList") ? data.getAsJsonArray("trackList") : null;
                if (trackList == null) return List.<SongInfo>of();
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : trackList) {
                    JsonObject t = el.getAsJsonObject();
                    if (t.has("isVip") && t.get("isVip").getAsInt() != 0) continue;
                    String tsid = t.has("TSID") ? t.get("TSID").getAsString() : "";
                    if (tsid.isBlank()) continue;
                    String name = t.has("title") ? t.get("title").getAsString() : "";
                    String artist = joinArtists(t.has("artist") ? t.getAsJsonArray("artist") : null);
                    String album = t.has("albumTitle") ? t.get("albumTitle").getAsString() : "";
                    // A track without its own pic falls back to the playlist's cover, then to an
                    // empty string.
                    String cover = t.has("pic") ? t.get("pic").getAsString() : (data.has("pic") ? data.get("pic").getAsString() : "");
                    long dur = t.has("duration") ? t.get("duration").getAsLong() * 1000L : 0;
                    out.add(new SongInfo(tsid, null, ID, name, artist, album, cover, dur));
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) { Log.d("Qianqian playlistTracks failed: " + e); return List.<SongInfo>of(); }
        });
    }

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            String tsid = s.platformId != null ? s.platformId : "";
            if (tsid.isBlank()) return "";
            // Bitrates are tried from highest to lowest, and the first response with a non-blank
            // path wins; an exception on one rate just moves on to the next, and if all four fail
            // the result is an empty string.
            for (String rate : new String[]{"3000", "320", "128", "64"}) {
                try {
                    Map<String, String> p = new LinkedHashMap<>();
                    p.put("TSID", tsid); p.put("appid", APPID); p.put("rate", rate);
                    sign(p);
                    String url = "https://music.91q.com/v1/song/tracklink?" + buildQuery(p);
                    JsonObject resp = getJson(url);
                    if (resp != null && resp.has("data")) {
                        JsonObject data = resp.getAsJsonObject("data");
                        String path = data.has("path") ? data.get("path").getAsString() : "";
                        if (!path.isBlank()) return path;
                    }
                } catch (Exception ignored) {}
            }
            return "";
        });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // TTML lyrics first
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            // Only an empty TtmlLyrics result reaches the API query; that fetch sits outside the
            // try below.
            if (!ttml.isEmpty()) return ttml;
            // API fallback
            try {
                String tsid = s.platformId != null ? s.platformId : "";
                if (tsid.isBlank()) return List.<LyricsLine>of();
                Map<String, String> p = new LinkedHashMap<>();
                p.put("TSID", tsid); p.put("appid", APPID); sign(p);
                String url = "https://music.91q.com/v1/song/info?" + buildQuery(p);
                JsonObject resp = getJson(url);
                if (resp != null && resp.has("data")) {
                    // Here data is read as an array and only its first element is used; if that
                    // element has no non-blank lyric field, the method returns an empty list.
                    JsonArray data = resp.getAsJsonArray("data");
                    if (data != null && !data.isEmpty()) {
                        JsonObject info = data.get(0).getAsJsonObject();
                        if (info.has("lyric") && !info.get("lyric").getAsString().isBlank())
                            return LyricsParser.parseLrc(info.get("lyric").getAsString());
                    }
                }
            } catch (Exception e) { Log.d("Qianqian lyrics failed: " + e); }
            return List.<LyricsLine>of();
        });
    }

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank URL completes at once with null and starts no request.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl)).header("Referer", REFERER).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // Any status other than 200 gives null, as does an exception, so callers must
                // treat null as no image; unlike getJson, this request sends only the Referer
                // header.
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    @Override public boolean isLoggedIn() { return false; }
    @Override public void loadSession() { }
    @Override public void saveSession() { }
    @Override public QrLogin beginQrLogin() { return null; }

    /**
     * Builds a new HttpClient for every call and sends the User-Agent, Referer and cookie headers.
     * It returns the parsed body only for status 200 and null on any other status or exception,
     * and every caller checks for null.
     */
    private JsonObject getJson(String url) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA).header("Referer", REFERER).header("Cookie", cookie).build();
            HttpResponse<String> r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            return r.statusCode() == 200 ? JsonUtil.from(r.body()) : null;
        } catch (Exception e) { Log.d("Qianqian GET failed: " + e); return null; }
    }

    /** Adds a timestamp and an MD5 signature over the sorted parameters plus the secret. */
    private static void sign(Map<String, String> params) {
        // The timestamp is in whole seconds and is added before sorting, so it is part of the
        // signed string.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        params.put("timestamp", ts);
        List<String> keys = new ArrayList<>(params.keySet());
        // Keys are sorted lexically so the signature does not depend on insertion order; for
        // example, {word=a, appid=x, timestamp=t} is signed as appid=x&timestamp=t&word=a followed
        // by the secret.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) sb.append('&');
            // Values go in raw here, while buildQuery URL-encodes them, so the hash covers the
            // plain values.
            sb.append(keys.get(i)).append('=').append(params.get(keys.get(i)));
        }
        sb.append(SECRET);
        // The sign entry is added after hashing, so it is not part of its own input; a second sign
        // call on the same map would hash the old sign too.
        params.put("sign", HashUtil.md5(sb.toString()));
    }

    /**
     * Follows the map's iteration order, which for the LinkedHashMaps used here is insertion order
     * with timestamp and sign last. Keys and values are encoded as UTF-8 form data, so a space
     * becomes a plus sign.
     */
    private static String buildQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (var e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** Joins artists of type 38, falling back to all named artists. */
    private static String joinArtists(JsonArray arr) {
        if (arr == null || arr.isEmpty()) return "";
        List<String> names = new ArrayList<>();
        for (JsonElement e : arr) {
            JsonObject a = e.getAsJsonObject();
            // An entry that lacks artistType or name is skipped in this first pass.
            if (a.has("name") && a.has("artistType") && a.get("artistType").getAsInt() == 38) names.add(a.get("name").getAsString());
        }
        // If no artist has type 38, every named artist is used instead, so the result is blank
        // only when no entry has a name.
        if (names.isEmpty()) for (JsonElement e : arr) {
            JsonObject a = e.getAsJsonObject();
            if (a.has("name")) names.add(a.get("name").getAsString());
        }
        // Names are joined with the ideographic comma, so artists A and B become A、B.
        return String.join("、", names);
    }
}
