/*
 * Supplies Apple Music songs from the amp-api catalog with the bearer token TtmlLyrics scrapes
 * from the web player (TtmlLyrics.ensureAppleToken / appleGet). Search keeps each song's catalog
 * id as platformId and its 30-second preview URL as platformExtra; songUrl returns that preview,
 * looking the song up again when it is missing. Lyrics are the catalog's TTML through TtmlLyrics.
 * No login; every asynchronous method turns a failure into an empty list, an empty string or null.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.Log;

/**
 * Apple Music（试听片段）。搜索与取链走 amp-api 目录，歌词走 TtmlLyrics 的 TTML。
 */
@Environment(EnvType.CLIENT)
public final class AppleMusicProvider implements MusicProvider {

    /**
     * Serves as both the provider id and the source in every SongInfo from toSong, so cache keys
     * read "apple:" plus the catalog id.
     */
    public static final String ID = "apple";

    /**
     * Only SEARCH is supported; the listing methods below return completed empty lists without any
     * request.
     */
    private static final Set<Capability> CAPS = EnumSet.of(Capability.SEARCH);

    /** amp-api 目录（cn 区），与 TtmlLyrics 相同 */
    private static final String CATALOG = "https://amp-api.music.apple.com/v1/catalog/cn/";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "Apple Music"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                TtmlLyrics.ensureAppleToken();
                // The keyword is form-encoded, so "love song" becomes "love+song". A null keyword
                // throws inside the try and yields an empty list.
                JsonObject resp = TtmlLyrics.appleGet(CATALOG + "search?types=songs&limit=20&term=" + enc(keyword));
                if (resp == null || !resp.has("results")) return List.of();
                JsonObject results = resp.getAsJsonObject("results");
                if (!results.has("songs")) return List.of();
                List<SongInfo> out = new ArrayList<>();
                // A missing data array, or a non-string field inside an item, throws and discards
                // the whole page rather than one song.
                for (JsonElement el : results.getAsJsonObject("songs").getAsJsonArray("data")) {
                    // Items without an id or attributes come back as null from toSong and are
                    // skipped.
                    SongInfo s = toSong(el.getAsJsonObject());
                    if (s != null) out.add(s);
                }
                return out;
            } catch (Exception e) {
                Log.d("Apple search failed: " + e);
                return List.of();
            }
        });
    }

    @Override public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) { return CompletableFuture.completedFuture(List.of()); }

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // The preview stored at search time is returned with no network call; the catalog
            // lookup runs only when it is blank.
            if (s.platformExtra != null && !s.platformExtra.isBlank()) return s.platformExtra;
            try {
                // A blank or missing id gives an empty string, not null, so callers see one
                // failure value.
                if (s.platformId == null || s.platformId.isBlank()) return "";
                TtmlLyrics.ensureAppleToken();
                JsonObject resp = TtmlLyrics.appleGet(CATALOG + "songs/" + enc(s.platformId));
                if (resp == null || !resp.has("data") || resp.getAsJsonArray("data").isEmpty()) return "";
                SongInfo found = toSong(resp.getAsJsonArray("data").get(0).getAsJsonObject());
                // toSong leaves platformExtra empty when a song has no previews, so that case also
                // ends as an empty string.
                return found != null && found.platformExtra != null ? found.platformExtra : "";
            } catch (Exception e) {
                Log.d("Apple songUrl failed: " + e);
                return "";
            }
        });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        // Whatever TtmlLyrics.fetch returns is passed through unchanged on the common pool.
        return CompletableFuture.supplyAsync(() -> TtmlLyrics.fetch(s));
    }

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank URL completes immediately with null, without a request.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // Any status other than 200, and any exception, gives null. The body is not
                // checked for being an image.
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    @Override public boolean isLoggedIn() { return false; }
    @Override public void loadSession() { /* no session needed */ }
    @Override public void saveSession() { /* no session needed */ }
    @Override public QrLogin beginQrLogin() { return null; }

    // ---- helpers ----

    /** 目录里的一首歌 → SongInfo（封面模板 {w}x{h} 取 300）；没有 id 时为 null。 */
    private static SongInfo toSong(JsonObject o) {
        // A missing or JSON-null id becomes an empty string through str, so the item is rejected.
        String id = str(o, "id");
        if (id.isBlank() || !o.has("attributes")) return null;
        JsonObject a = o.getAsJsonObject("attributes");
        String cover = a.has("artwork")
                ? str(a.getAsJsonObject("artwork"), "url").replace("{w}", "300").replace("{h}", "300") : "";
        String preview = "";
        JsonArray previews = a.has("previews") ? a.getAsJsonArray("previews") : null;
        // Only the first preview is kept; it becomes platformExtra, which songUrl reads back.
        if (previews != null && !previews.isEmpty()) preview = str(previews.get(0).getAsJsonObject(), "url");
        // When durationInMillis is absent, the duration is 0.
        long dur = a.has("durationInMillis") ? a.get("durationInMillis").getAsLong() : 0L;
        return new SongInfo(id, preview, ID, str(a, "name"), str(a, "artistName"), str(a, "albumName"), cover, dur);
    }

    private static String str(JsonObject o, String k) {
        // An absent or JSON-null key gives an empty string. An object or array value makes
        // getAsString throw, and the caller's catch handles it.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Form encoding in UTF-8 turns spaces into '+' and percent-encodes non-ASCII text.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
