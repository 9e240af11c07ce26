/*
 * Supplies JOOX songs through its web fcgi API: web_search gives song ids with Base64 names,
 * web_get_songinfo gives each song's stream URLs, album cover and length, web_lyric gives a Base64
 * LRC. The song-info and lyric answers are JSONP, so the JSON object is cut out of the callback
 * before parsing. Each song's platformId is the JOOX song id. No login; every asynchronous method
 * turns a failure into an empty list, an empty string or null.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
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
 * JOOX。搜索 → songid；web_get_songinfo 取播放地址与封面；歌词先走 TTML，再走 web_lyric。
 */
@Environment(EnvType.CLIENT)
public final class JooxProvider implements MusicProvider {

    /**
     * Platform key that id() returns and that search passes as the third SongInfo argument of
     * every song it builds.
     */
    public static final String ID = "joox";

    /**
     * Holds only SEARCH, so supports() answers false for QR_LOGIN and every other capability; the
     * list and session methods below answer with empty or null results to match.
     */
    private static final Set<Capability> CAPS = EnumSet.of(Capability.SEARCH);

    /**
     * Base of all three endpoints; callers of getJson append the endpoint name and its query
     * string.
     */
    private static final String API = "https://api-jooxtt.sanook.com/web-fcgi-bin/";
    private static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";
    /**
     * Only getJson sends this Referer; coverBytes sends the User-Agent alone.
     */
    private static final String REFERER = "https://www.joox.com/";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "JOOX"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // Runs on the common pool and makes its requests one after another: one web_search, then
        // one web_get_songinfo per hit, so n hits cost n + 1 round trips.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Region and language are fixed to hk and zh_TW here and in the other JOOX
                // queries; sin and ein are the same on every search.
                JsonObject resp = getJson(API + "web_search?country=hk&lang=zh_TW&type=0&sin=0&ein=9"
                        + "&search_input=" + enc(keyword));
                // A failed request or an answer without itemlist gives an empty list, never null.
                if (resp == null || !resp.has("itemlist")) return List.of();
                List<SongInfo> out = new ArrayList<>();
                // 搜索结果不含封面与时长，每首再查一次 web_get_songinfo
                for (JsonElement el : resp.getAsJsonArray("itemlist")) {
                    JsonObject o = el.getAsJsonObject();
                    String songId = str(o, "songid");
                    // Hits without a songid are dropped, so every SongInfo returned has a
                    // non-blank platformId that songUrl and lyrics can query.
                    if (songId.isBlank()) continue;
                    // A failed song-info lookup doesn't drop the hit: the song is still listed,
                    // with an empty cover and zero duration.
                    JsonObject info = songInfo(songId);
                    String cover = info != null ? str(info, "album_url") : "";
                    // minterval is scaled by 1000, so 215 becomes 215000; a missing field gives 0.
                    long dur = info != null && info.has("minterval") ? info.get("minterval").getAsLong() * 1000L : 0L;
                    // info1 to info3 are Base64; a missing field comes back from str as an empty
                    // string and decodes to one, but text that isn't Base64 throws and the catch
                    // returns an empty list for the whole search.
                    out.add(new SongInfo(songId, null, ID, decodeBase64(str(o, "info1")), decodeBase64(str(o, "info2")),
                            decodeBase64(str(o, "info3")), cover, dur));
                }
                return out;
            } catch (Exception e) {
                Log.d("JOOX search failed: " + e);
                return List.of();
            }
        });
    }

    /**
     * Playlists, recommendations and history complete at once with empty lists and start no
     * request.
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
                // Looks the song up again instead of reusing search data; a null or blank
                // platformId makes songInfo return null and the result empty.
                JsonObject info = songInfo(s.platformId);
                if (info == null) return "";
                // 320k 优先，其次 192k、普通 mp3
                for (String k : new String[]{"r320Url", "r192Url", "mp3Url"}) {
                    String u = str(info, k);
                    if (!u.isBlank()) return u;
                }
                return "";
            } catch (Exception e) {
                Log.d("JOOX songUrl failed: " + e);
                return "";
            }
        });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // TtmlLyrics is tried before any JOOX request, and a non-empty result from it is
            // returned as is.
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            if (!ttml.isEmpty()) return ttml;
            try {
                // Without a song id there is nothing to ask web_lyric for, so a TTML miss ends
                // here with an empty list.
                if (s.platformId == null || s.platformId.isBlank()) return List.of();
                JsonObject resp = getJson(API + "web_lyric?country=hk&lang=zh_TW&musicid=" + enc(s.platformId));
                // The lyric field holds LRC text as Base64; a missing field decodes to an empty
                // string and yields an empty list.
                String lrc = resp == null ? "" : decodeBase64(str(resp, "lyric"));
                return lrc.isBlank() ? List.of() : LyricsParser.parseLrc(lrc);
            } catch (Exception e) {
                Log.d("JOOX lyrics failed: " + e);
                return List.of();
            }
        });
    }

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank URL completes at once with null, without starting a task.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A new HttpClient is built per call, as in getJson; the body is kept only for
                // status 200, and any exception also gives null.
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl)).header("User-Agent", UA).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    /**
     * JOOX is used without an account: never logged in, nothing to load or save, and beginQrLogin
     * returns null.
     */
    @Override public boolean isLoggedIn() { return false; }
    @Override public void loadSession() { /* no session needed */ }
    @Override public void saveSession() { /* no session needed */ }
    @Override public QrLogin beginQrLogin() { return null; }

    // ---- helpers ----

    /** web_get_songinfo 的结果；失败为 null。 */
    private JsonObject songInfo(String songId) {
        // A missing id costs no request.
        if (songId == null || songId.isBlank()) return null;
        return getJson(API + "web_get_songinfo?country=hk&lang=zh_TW&songid=" + enc(songId));
    }

    /** GET 并解析 JSON；JSONP 回调包裹（如 MusicInfoCallback({...})）先剥掉。 */
    private JsonObject getJson(String url) {
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", UA)
                            .header("Referer", REFERER)
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is treated like a failed request.
            if (r.statusCode() != 200) return null;
            String body = r.body();
            // Cuts from the first '{' to the last '}', so MusicInfoCallback({"a":1}) yields
            // {"a":1} and plain JSON passes through unchanged; a body without such a brace pair
            // gives null.
            int a = body.indexOf('{'), b = body.lastIndexOf('}');
            // JsonUtil.from throws when the cut text isn't a JSON object, and the catch below
            // returns null.
            return a < 0 || b < a ? null : JsonUtil.from(body.substring(a, b + 1));
        } catch (Exception e) {
            Log.d("JOOX GET failed: " + e);
            return null;
        }
    }

    /**
     * Decodes with the basic Base64 alphabet and reads the bytes as UTF-8; an empty string gives
     * an empty string and malformed input throws IllegalArgumentException.
     */
    private static String decodeBase64(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /**
     * Missing keys and JSON nulls both become an empty string; a nested object makes getAsString
     * throw.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Form-encodes with UTF-8, so a space becomes '+' and CJK characters become percent-escaped
     * bytes.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
