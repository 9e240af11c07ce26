/*
 * Adapts 5sing's search and mobile JSON endpoints to the MusicProvider contract, declaring only
 * search but still answering songUrl, lyrics and coverBytes for the songs it returns. Search
 * stores each song's platformId as songId + "|" + type, and songUrl and lyrics split that string
 * back apart, so all three must keep the same format. Every network method runs through
 * supplyAsync, builds a fresh HttpClient request carrying the shared UA header, and turns any
 * failure into an empty result ("", an empty list or null) instead of a failed future. No state is
 * kept between calls, and the session methods do nothing.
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

import yun.shan.musicplayer.music.LyricsParser;
import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.thirdparty.util.JsonUtil;
import yun.shan.musicplayer.util.Log;

/**
 * 5sing music provider. Provides:
 * <ul>
 *   <li>{@code search} — via the {@code search.5sing.kugou.com/home/json} endpoint</li>
 *   <li>{@code songUrl} — via the mobile API {@code getSongUrl} endpoint</li>
 *   <li>{@code lyrics} — via the {@code mobileapi.5sing.kugou.com/song/newget} endpoint
 *       (LRC text in {@code data.lrc})</li>
 * </ul>
 * Login, playlists and daily recommend are not supported. Capabilities outside
 * {@link Capability#SEARCH} return empty / not-supported.
 *
 * <p>5sing ids are encoded as {@code songId + "|" + typeEname}; all downstream APIs
 * ({@link #songUrl} and {@link #lyrics}) split that pair back.
 */
@Environment(EnvType.CLIENT)
public final class FiveSingProvider implements MusicProvider {

    public static final String ID = "fivesing";

    /**
     * Only SEARCH is declared, so supports() returns false for playlists, daily tracks, recent
     * plays and QR login, even though those methods still answer with empty futures.
     */
    private static final Set<Capability> CAPS = EnumSet.of(Capability.SEARCH);

    private static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";

    @Override public String id() { return ID; }

    @Override public String displayName() { return "5sing"; }

    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "http://search.5sing.kugou.com/home/json?keyword=" + enc(keyword)
                        + "&sort=1&page=1&filter=0&type=0";
                JsonObject resp = getJson(url);
                // A response without a "list" array is treated as no matches rather than as an
                // error.
                if (resp == null || !resp.has("list")) return List.of();
                JsonArray list = resp.getAsJsonArray("list");
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : list) {
                    JsonObject o = el.getAsJsonObject();
                    // An entry with a missing or zero songId is skipped, because it could not form
                    // a usable "id|type" pair for songUrl and lyrics.
                    long sid = o.has("songId") ? o.get("songId").getAsLong() : 0L;
                    if (sid == 0L) continue;
                    // When typeEname is absent, the type falls back to "yc". The same type is also
                    // passed on its own as the second SongInfo argument.
                    String type = o.has("typeEname") ? o.get("typeEname").getAsString() : "yc";
                    // For example, songId 123 with type "fc" becomes "123|fc", which songUrl and
                    // lyrics later split back into "123" and "fc".
                    String songId = sid + "|" + type;
                    // Search results mark matched text with em keyword tags, which cleanEmTags
                    // strips so that titles and artists display as plain text.
                    String name = cleanEmTags(o.has("songName") ? o.get("songName").getAsString() : "");
                    String artist = cleanEmTags(o.has("singer") ? o.get("singer").getAsString() : "");
                    // Album, cover and duration are left empty or 0, because the search entry is
                    // not read for them.
                    out.add(new SongInfo(songId, type, ID, name, artist, "", "", 0L));
                }
                return out;
            } catch (Exception e) {
                Log.d("5sing search failed: " + e);
                return List.of();
            }
        });
    }

    /**
     * Unsupported operations return already-completed empty lists, so callers can chain on them
     * without null checks.
     */
    @Override public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) { return CompletableFuture.completedFuture(List.of()); }

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // split takes a regex, so the pipe must be escaped. A null platformId, or an id
                // with no pipe, gives fewer than two parts and an empty URL.
                String[] parts = s.platformId != null ? s.platformId.split("\\|") : new String[0];
                if (parts.length < 2) return "";
                String songId = parts[0];
                String type = parts[1];
                String url = "http://mobileapi.5sing.kugou.com/song/getSongUrl?songid=" + enc(songId)
                        + "&songtype=" + enc(type);
                JsonObject resp = getJson(url);
                // Only code 1000 counts as success. If the "code" field is missing, the resulting
                // exception is caught below and also returns "".
                if (resp == null || resp.get("code").getAsInt() != 1000) return "";
                JsonObject data = resp.getAsJsonObject("data");
                // Prefer sq, then hq, then lq
                for (String k : new String[]{"squrl", "hqurl", "lqurl"}) {
                    // The first non-blank URL in the order squrl, hqurl, lqurl wins. If none is
                    // present the method returns "".
                    String u = data.has(k) ? data.get(k).getAsString() : "";
                    if (!u.isBlank()) return u;
                }
                return "";
            } catch (Exception e) {
                Log.d("5sing songUrl failed: " + e);
                return "";
            }
        });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // Preferred: ttml lyrics
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            // 5sing's own LRC is requested only when TtmlLyrics returns an empty list.
            if (!ttml.isEmpty()) return ttml;
            // Fallback: 5sing's own embedded LRC
            try {
                String[] parts = s.platformId != null ? s.platformId.split("\\|") : new String[0];
                if (parts.length < 2) return List.of();
                String songId = parts[0];
                String type = parts[1];
                String url = "http://mobileapi.5sing.kugou.com/song/newget?songid=" + enc(songId)
                        + "&songtype=" + enc(type);
                JsonObject resp = getJson(url);
                if (resp != null && resp.has("data")) {
                    JsonObject data = resp.getAsJsonObject("data");
                    // parseLrc is called only for non-blank LRC text. A blank or missing lrc falls
                    // through to the empty list.
                    if (data.has("lrc") && !data.get("lrc").getAsString().isBlank()) {
                        return LyricsParser.parseLrc(data.get("lrc").getAsString());
                    }
                }
            } catch (Exception e) {
                Log.d("5sing lyrics failed: " + e);
            }
            // Reached both when the response has no usable lyrics and after a caught exception.
            return List.of();
        });
    }

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank cover URL completes immediately with null, without any request.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl)).header("User-Agent", UA).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // A non-200 status and an exception both give null, so callers cannot tell the two
                // apart.
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    @Override public boolean isLoggedIn() { return false; }
    @Override public void loadSession() { /* no session needed */ }
    @Override public void saveSession() { /* no session needed */ }
    /**
     * Returns null, which matches supports(QR_LOGIN) being false.
     */
    @Override public QrLogin beginQrLogin() { return null; }

    // ---- HTTP helpers ----

    private JsonObject getJson(String url) {
        // Returns null on a non-200 status or on any exception, including a failure inside
        // JsonUtil.from. Every caller treats null as "no data".
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url)).header("User-Agent", UA).build(),
                    HttpResponse.BodyHandlers.ofString());
            return r.statusCode() == 200 ? JsonUtil.from(r.body()) : null;
        } catch (Exception e) { return null; }
    }

    private static String cleanEmTags(String s) {
        // A null input gives "" rather than throwing.
        return s == null ? "" : s.replace("<em class=\"keyword\">", "").replace("</em>", "").trim();
    }

    /**
     * Uses UTF-8 form encoding, so spaces become '+'.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
