/*
 * Wraps an anonymous web music API as a MusicProvider: searching tracks, listing recommended
 * playlists and their tracks, resolving a play URL, fetching lyrics and downloading cover images.
 * Every network method returns a CompletableFuture run on the common pool, builds a query URL,
 * fetches JSON through getJson and maps it into SongInfo or Playlist records. Failures never
 * surface as exceptions; they become an empty list, an empty string or null. The static helpers
 * joinSodaArtists, sodaBuildCover and parseSodaLyric shape the JSON fields shared by search,
 * playlist and lyric responses.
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
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.LyricsParser;
import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.thirdparty.util.JsonUtil;
import yun.shan.musicplayer.util.Log;

/** 汽水音乐 —— 免登录。API: api.qishui.com。搜索走 result_groups 二层嵌套结构。 */
@Environment(EnvType.CLIENT)
public final class SodaProvider implements MusicProvider {
    public static final String ID = "soda";

    /**
     * Only these two capabilities are reported by supports, even though playlist tracks, song URLs
     * and lyrics are also implemented below.
     */
    private static final Set<Capability> CAPS =
            EnumSet.of(Capability.SEARCH, Capability.RECOMMEND_PLAYLISTS);
    private static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";

    /**
     * Sent as the Cookie header on every getJson request; nothing in this class assigns it, so all
     * calls share the same value.
     */
    private String cookie = "";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "汽水音乐"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }
    /**
     * The provider keeps no session: it never reports a login, offers no QR flow (null), and
     * session load/save do nothing.
     */
    @Override public boolean isLoggedIn() { return false; }
    @Override public QrLogin beginQrLogin() { return null; }
    @Override public void loadSession() {}
    @Override public void saveSession() {}

    // ── Search ─────────────────────────────────────────────────────

    @Override
    public CompletableFuture<List<SongInfo>> search(String key) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "https://api.qishui.com/luna/pc/search/track?q=" + enc(key)
                        + "&cursor=0&search_method=input&aid=386088&device_platform=web&channel=pc_web";
                // A null response (non-200 status or network/parse error) is treated the same as
                // an empty result.
                JsonObject resp = getJson(url);
                if (resp == null || !resp.has("result_groups")) return List.of();
                JsonArray groups = resp.getAsJsonArray("result_groups");
                if (groups.isEmpty()) return List.of();
                // Only the first result group is read; tracks in any later groups are ignored.
                JsonArray items = groups.get(0).getAsJsonObject().getAsJsonArray("data");
                if (items == null) return List.of();
                List<SongInfo> out = new ArrayList<>();
                // Each item is parsed inside its own try, so a malformed entry (for example a
                // missing entity, track or id, which throws) is skipped without losing the rest.
                for (JsonElement el : items) {
                    try {
                        JsonObject track = el.getAsJsonObject()
                                .getAsJsonObject("entity").getAsJsonObject("track");
                        String id = track.get("id").getAsString();
                        if (id.isBlank()) continue;
                        String name = track.has("name") ? track.get("name").getAsString() : "";
                        String artist = joinSodaArtists(track.has("artists") ? track.getAsJsonArray("artists") : null);
                        String album = track.has("album") ? track.getAsJsonObject("album").get("name").getAsString() : "";
                        String cover = sodaBuildCover(track.has("album") ? track.getAsJsonObject("album") : null);
                        // Duration arrives in milliseconds and is truncated to whole seconds, then
                        // scaled back: 215432 becomes 215, stored as 215000L.
                        int dur = track.has("duration") ? track.get("duration").getAsInt() / 1000 : 0;
                        // The platform id is stored in the first argument and the second is left
                        // null; songUrl and lyrics read s.platformId, so how SongInfo maps these
                        // arguments decides whether those calls find a track id.
                        out.add(new SongInfo(id, null, ID, name, artist, album, cover, dur * 1000L));
                    } catch (Exception ignored) {}
                }
                return out;
            } catch (Exception e) {
                Log.d("Soda search failed: " + e);
                return List.of();
            }
        });
    }

    // ── Recommended playlists (免登录) ──────────────────────────────

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "https://api.qishui.com/luna/pc/playlist/list"
                        + "?cursor=0&count=" + limit
                        + "&aid=386088&device_platform=web&channel=pc_web";
                JsonObject resp = getJson(url);
                if (resp == null || !resp.has("playlist_list")) return List.of();
                JsonArray arr = resp.getAsJsonArray("playlist_list");
                List<Playlist> out = new ArrayList<>();
                for (JsonElement el : arr) {
                    try {
                        JsonObject o = el.getAsJsonObject();
                        String id = o.has("id") ? o.get("id").getAsString() : "";
                        if (id.isBlank()) continue;
                        // The display name falls back from title to public_title to an empty
                        // string.
                        String name = o.has("title") ? o.get("title").getAsString()
                                : (o.has("public_title") ? o.get("public_title").getAsString() : "");
                        // The playlist carries url_cover itself, as a track's album does.
                        String cover = sodaBuildCover(o);
                        int count = o.has("count_tracks") ? o.get("count_tracks").getAsInt() : 0;
                        out.add(new Playlist(id, ID, name, count, cover));
                        // The check runs after adding, so for any positive limit the list ends at
                        // exactly limit entries when enough are available.
                        if (out.size() >= limit) break;
                    } catch (Exception ignored) {}
                }
                return out;
            } catch (Exception e) {
                Log.d("Soda recommendedPlaylists failed: " + e);
                return List.of();
            }
        });
    }

    // ── Not supported ───────────────────────────────────────────────

    @Override
    public CompletableFuture<List<SongInfo>> dailyRecommend() {
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public CompletableFuture<List<Playlist>> userPlaylists(int limit) {
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public CompletableFuture<List<SongInfo>> recentPlayed() {
        return CompletableFuture.completedFuture(List.of());
    }

    // ── Playlist tracks (免登录) ────────────────────────────────────

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "https://api.qishui.com/luna/pc/playlist/detail"
                        + "?playlist_id=" + enc(p.apiId()) + "&cursor=0&cnt=" + limit
                        + "&aid=386088&device_platform=web&channel=pc_web";
                JsonObject resp = getJson(url);
                if (resp == null || !resp.has("media_resources")) return List.of();
                JsonArray resources = resp.getAsJsonArray("media_resources");
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : resources) {
                    try {
                        JsonObject o = el.getAsJsonObject();
                        String type = o.has("type") ? o.get("type").getAsString() : "";
                        // Resources of any other type are skipped and do not count towards limit.
                        if (!"track".equals(type)) continue;
                        // Playlist detail wraps each track one level deeper (track_wrapper) than
                        // search results do; the fields read from track are otherwise the same.
                        JsonObject track = o.getAsJsonObject("entity")
                                .getAsJsonObject("track_wrapper")
                                .getAsJsonObject("track");
                        String id = track.get("id").getAsString();
                        if (id.isBlank()) continue;
                        String name = track.has("name") ? track.get("name").getAsString() : "";
                        String artist = joinSodaArtists(track.has("artists") ? track.getAsJsonArray("artists") : null);
                        String album = track.has("album") ? track.getAsJsonObject("album").get("name").getAsString() : "";
                        String cover = sodaBuildCover(track.has("album") ? track.getAsJsonObject("album") : null);
                        int dur = track.has("duration") ? track.get("duration").getAsInt() / 1000 : 0;
                        out.add(new SongInfo(id, null, ID, name, artist, album, cover, dur * 1000L));
                        if (out.size() >= limit) break;
                    } catch (Exception ignored) {}
                }
                return out;
            } catch (Exception e) {
                Log.d("Soda playlistTracks failed: " + e);
                return List.of();
            }
        });
    }

    // ── Song URL (免登录, 取 size 最大的 play_info) ────────────────────

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String trackId = s.platformId != null ? s.platformId : "";
                if (trackId.isBlank()) return "";
                String url = "https://api.qishui.com/luna/pc/track_v2"
                        + "?track_id=" + enc(trackId) + "&media_type=track"
                        + "&aid=386088&device_platform=web&channel=pc_web";
                JsonObject resp = getJson(url);
                // A response without status_code throws here and is caught below, returning an
                // empty string like any other failure.
                if (resp == null || resp.get("status_code").getAsInt() != 0) return "";
                JsonObject track = null;
                // The track object may appear under either key; "track" is preferred when both
                // exist.
                if (resp.has("track")) {
                    track = resp.getAsJsonObject("track");
                } else if (resp.has("track_info")) {
                    track = resp.getAsJsonObject("track_info");
                }
                if (track == null) return "";
                if (!track.has("audio_info")) return "";
                JsonArray pil = track.getAsJsonObject("audio_info").getAsJsonArray("play_info_list");
                if (pil == null || pil.isEmpty()) return "";
                String bestUrl = "";
                long bestSize = 0;
                // Picks the largest-size entry: sizes 3000, 8000, 5000 select the 8000 one. Ties
                // keep the earliest, and entries with missing or zero size are never chosen.
                for (JsonElement el : pil) {
                    JsonObject pi = el.getAsJsonObject();
                    long size = pi.has("size") ? pi.get("size").getAsLong() : 0;
                    if (size > bestSize) {
                        bestSize = size;
                        // If the largest entry lacks main_play_url the result is empty, even when
                        // a smaller entry has one.
                        bestUrl = pi.has("main_play_url") ? pi.get("main_play_url").getAsString() : "";
                    }
                }
                if (bestUrl.isBlank()) return "";
                return bestUrl;
            } catch (Exception e) {
                Log.d("Soda songUrl failed: " + e);
                return "";
            }
        });
    }

    // ── Lyrics ──────────────────────────────────────────────────────

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // An external lyrics source is tried first; the track_v2 request below runs only when
            // it returns no lines.
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            if (!ttml.isEmpty()) return ttml;
            try {
                String trackId = s.platformId != null ? s.platformId : "";
                if (trackId.isBlank()) return List.of();
                String url = "https://api.qishui.com/luna/pc/track_v2"
                        + "?track_id=" + enc(trackId) + "&media_type=track"
                        + "&aid=386088&device_platform=web&channel=pc_web";
                // Same endpoint as songUrl but a separate request; unlike songUrl, status_code is
                // not checked here, only whether a lyric object exists.
                JsonObject resp = getJson(url);
                if (resp == null || !resp.has("lyric")) return List.of();
                String content = resp.getAsJsonObject("lyric").has("content")
                        ? resp.getAsJsonObject("lyric").get("content").getAsString() : "";
                if (content.isBlank()) return List.of();
                // Converted to LRC text first so the shared LRC parser can read it.
                String lrc = parseSodaLyric(content);
                return LyricsParser.parseLrc(lrc);
            } catch (Exception e) {
                Log.d("Soda lyrics failed: " + e);
                return List.of();
            }
        });
    }

    // ── Cover ───────────────────────────────────────────────────────

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank URL completes immediately with null and never starts a background task.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Cover downloads send only the User-Agent, not the cookie, and any non-200 status
                // or exception yields null.
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl))
                                .header("User-Agent", UA)
                                .build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private JsonObject getJson(String url) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA)
                    .header("Cookie", cookie)
                    .build();
            // A fresh HttpClient is built for every request; no client state is kept between
            // calls.
            HttpResponse<String> r = HttpClient.newHttpClient()
                    .send(req, HttpResponse.BodyHandlers.ofString());
            return r.statusCode() == 200 ? JsonUtil.from(r.body()) : null;
        } catch (Exception e) {
            Log.d("Soda GET failed: " + e);
            return null;
        }
    }

    /**
     * Joins artist names with " / ", skipping artists without a name: [{name:A},{name:B},{}] gives
     * "A / B". A non-object element throws, which the caller's per-item catch turns into skipping
     * the whole track.
     */
    private static String joinSodaArtists(JsonArray arr) {
        if (arr == null || arr.isEmpty()) return "";
        List<String> names = new ArrayList<>();
        for (JsonElement e : arr) {
            if (e.getAsJsonObject().has("name"))
                names.add(e.getAsJsonObject().get("name").getAsString());
        }
        return String.join(" / ", names);
    }

    /**
     * Builds a cover URL from url_cover: the first entry of urls, plus uri when that base does not
     * already contain it, plus a fixed size suffix when no '~' is present. A base "h/" with uri
     * "abc" becomes "h/abc~c5_375x375.jpg".
     */
    private static String sodaBuildCover(JsonObject obj) {
        if (obj == null || !obj.has("url_cover")) return "";
        JsonObject uc = obj.getAsJsonObject("url_cover");
        if (!uc.has("urls") || uc.getAsJsonArray("urls").isEmpty()) return "";
        String base = uc.getAsJsonArray("urls").get(0).getAsString();
        String uri = uc.has("uri") ? uc.get("uri").getAsString() : "";
        // The contains check stops the uri from being appended twice when urls already holds the
        // full path.
        if (!uri.isBlank() && !base.contains(uri)) base += uri;
        if (!base.contains("~")) base += "~c5_375x375.jpg";
        return base;
    }

    /** Converts "[startMs,durMs]text" lines with inline word tags to standard LRC. */
    private static String parseSodaLyric(String raw) {
        // Group 1 is the start in milliseconds, group 2 the duration (unused), group 3 the text
        // with inline word tags.
        Pattern lineRe = Pattern.compile("^\\[(\\d+),(\\d+)](.*)$");
        Pattern wordRe = Pattern.compile("<[^>]+>");
        StringBuilder sb = new StringBuilder();
        // Lines that do not match the bracketed start,duration form are dropped silently.
        for (String line : raw.split("\n")) {
            line = line.trim();
            if (line.isBlank()) continue;
            Matcher m = lineRe.matcher(line);
            if (m.matches()) {
                // A start too large for int makes parseInt throw, which the caller's catch turns
                // into an empty lyrics list.
                int start = Integer.parseInt(m.group(1));
                String text = wordRe.matcher(m.group(3)).replaceAll("");
                // Splits milliseconds into LRC fields: 83456 gives 1 minute, 23 seconds and (456 /
                // 10) = 45 hundredths, written as [01:23.45].
                int mins = start / 60000, secs = (start % 60000) / 1000, ms = (start % 1000) / 10;
                sb.append(String.format("[%02d:%02d.%02d]%s\n", mins, secs, ms, text));
            }
        }
        return sb.toString();
    }

    /**
     * Form-style UTF-8 encoding, so spaces become '+' and non-ASCII search terms become percent
     * escapes.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
