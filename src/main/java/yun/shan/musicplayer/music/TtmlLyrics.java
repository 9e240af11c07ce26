/*
 * Looks up time-synced lyrics for a song from two online sources in turn and returns them as
 * parsed lines, or an empty list. fetch tries the Apple Music catalog first. ensureAppleToken
 * lazily scrapes a bearer token into the shared volatile appleToken, and appleGet sends every
 * catalog request with it and clears it on a 401 so a later call scrapes again. The TTML of the
 * first search hit goes to LyricsParser.parseTtml. If that yields nothing or throws, fetchQQQrc
 * searches QQ Music, posts for the lyric of the first hit, decrypts it with QrcDecryptor, parses
 * it and attaches any translation by start time.
 */
package yun.shan.musicplayer.music;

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
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.Log;

/**
 * TTML 歌词获取器。
 * <p>
 * 直接拿 Apple Music 的 TTML 原文给 {@link LyricsParser#parseTtml}。
 * <p>
 * Apple: 从网页前端脚本中取出 Bearer token，再用 amp-api 搜索并读取歌词。
 * QQ: 搜索拿到 songid 后请求加密 QRC 歌词并解密。
 */
@Environment(EnvType.CLIENT)
public final class TtmlLyrics {

    private TtmlLyrics() {}

    // ── 常量 ────────────────────────────────────────────────────────────

    private static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";

    /** Apple Music amp-api host */
    private static final String AMP = "https://amp-api.music.apple.com";

    /** Apple Music web home */
    private static final String HOME = "https://music.apple.com";

    /** Storefront */
    private static final String SF = "cn";

    // ── 网络 ────────────────────────────────────────────────────────────

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** 当前 Apple Bearer token（懒获取） */
    private static volatile String appleToken = "";

    // ── 入口 ────────────────────────────────────────────────────────────

    /**
     * 获取歌词：Apple ttml → QQ qrc。
     */
    public static List<LyricsLine> fetch(SongInfo song) {
        // A missing or blank title makes both searches pointless, so the call returns an empty
        // list before any network traffic.
        if (song == null || song.name == null || song.name.isBlank()) return List.of();

        // 1. Apple ttml
        try {
            // An empty result, not only an exception, falls through to the QQ source.
            List<LyricsLine> ttml = fetchAppleTtml(song);
            if (!ttml.isEmpty()) return ttml;
        } catch (Exception e) {
            // Failures are only logged at debug level, so callers always get a list and never an
            // exception.
            Log.d("TTML Apple fetch failed [" + song.name + "]: " + e);
        }

        // 2. QQ qrc
        try {
            List<LyricsLine> qrc = fetchQQQrc(song);
            if (!qrc.isEmpty()) return qrc;
        } catch (Exception e) {
            Log.d("TTML QQ fetch failed [" + song.name + "]: " + e);
        }

        return List.of();
    }

    // ── Apple ttml ──────────────────────────────────────────────────────

    private static List<LyricsLine> fetchAppleTtml(SongInfo song) throws Exception {
        ensureAppleToken();
        // ensureAppleToken leaves the field blank when either of its patterns finds nothing; no
        // catalog request is sent then.
        if (appleToken.isBlank()) return List.of();

        // The query is the title plus a space and the artist when one is present, e.g. name "Rain"
        // and artist "Blue" give "Rain Blue"; fetchQQQrc builds its query the same way.
        String q = song.name + (song.artist != null && !song.artist.isBlank()
                ? " " + song.artist : "");

        // Search
        String searchUrl = AMP + "/v1/catalog/" + SF + "/search?term="
                + enc(q) + "&types=songs&limit=5";
        // appleGet returns null for any non-200 status or send error, so null here covers both
        // network failure and a rejected token.
        JsonObject searchResp = appleGet(searchUrl);
        if (searchResp == null || !searchResp.has("results")) return List.of();

        JsonObject results = searchResp.getAsJsonObject("results");
        if (!results.has("songs")) return List.of();

        // Only the top hit of at most five (limit=5) is used; its title and artist are not
        // compared with the requested song.
        JsonArray songs = results.getAsJsonObject("songs").getAsJsonArray("data");
        if (songs.isEmpty()) return List.of();

        String songId = songs.get(0).getAsJsonObject().get("id").getAsString();

        // Get lyrics with ttml
        String lyricUrl = AMP + "/v1/catalog/" + SF + "/songs/" + enc(songId)
                + "?include=lyrics&extend=extendedAssetUrls";
        // The song is fetched again by id with include=lyrics so that its relationships object
        // carries the lyrics entries read below.
        JsonObject lyricResp = appleGet(lyricUrl);
        if (lyricResp == null || !lyricResp.has("data")) return List.of();

        JsonArray data = lyricResp.getAsJsonArray("data");
        if (data.isEmpty()) return List.of();

        JsonObject catalogSong = data.get(0).getAsJsonObject();
        if (!catalogSong.has("relationships")) return List.of();
        JsonObject rels = catalogSong.getAsJsonObject("relationships");
        if (!rels.has("lyrics")) return List.of();

        JsonArray lyricData = rels.getAsJsonObject("lyrics").getAsJsonArray("data");
        // Use the first entry that carries a non-blank ttml attribute
        for (JsonElement el : lyricData) {
            // Entries without attributes, or with a blank ttml, are skipped rather than failing
            // the whole lookup.
            JsonObject attr = el.getAsJsonObject().has("attributes")
                    ? el.getAsJsonObject().getAsJsonObject("attributes") : null;
            if (attr != null && attr.has("ttml")) {
                String ttml = attr.get("ttml").getAsString();
                if (!ttml.isBlank()) return LyricsParser.parseTtml(ttml);
            }
        }
        return List.of();
    }

    /**
     * Returns the parsed object only for status 200; any other status, a send exception, or a body
     * that is not a JSON object all become null.
     */
    public static JsonObject appleGet(String url) {
        try {
            HttpResponse<String> r = HTTP.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .header("Authorization", "Bearer " + appleToken)
                            .header("Origin", HOME)
                            .header("User-Agent", UA)
                            .timeout(Duration.ofSeconds(8)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Blanking the rejected token makes the next ensureAppleToken scrape a new one, though
            // the current lookup still ends empty.
            if (r.statusCode() == 401) {
                appleToken = "";
                return null;
            }
            return r.statusCode() == 200
                    ? JsonParser.parseString(r.body()).getAsJsonObject() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Scraping takes two blocking requests: the home page HTML is searched for the path of a
     * legacy index script, then that script is searched for the token. Send exceptions propagate
     * to the caller (fetch, AppleMusicProvider).
     */
    public static void ensureAppleToken() throws Exception {
        // The cached token is reused across lookups until appleGet clears it.
        if (!appleToken.isBlank()) return;
        HttpResponse<String> home = HTTP.send(
                HttpRequest.newBuilder(URI.create(HOME))
                        .header("User-Agent", UA).timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString());
        // group(1) drops the leading slash so the path can be rejoined to HOME with exactly one
        // slash.
        Matcher m = Pattern.compile("/(assets/index-legacy[~-][^\"/]+\\.js)").matcher(home.body());
        if (!m.find()) return;
        String jsUrl = HOME + "/" + m.group(1);
        HttpResponse<String> js = HTTP.send(
                HttpRequest.newBuilder(URI.create(jsUrl))
                        .header("User-Agent", UA).timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Takes the first value that follows = and an opening quote and starts with the literal
        // prefix in the pattern, up to the next quote; only a match overwrites the field.
        Matcher tm = Pattern.compile("(?:=[\"'])(eyJh[^\"']+)").matcher(js.body());
        if (tm.find()) appleToken = tm.group(1);
    }

    // ── QQ 解密歌词 ─────────────────────────────────────────────────────

    private static List<LyricsLine> fetchQQQrc(SongInfo song) throws Exception {
        // 1. 搜索拿 songid / songmid
        String q = song.name + (song.artist != null && !song.artist.isBlank()
                ? " " + song.artist : "");
        // Search over plain HTTP with a mobile User-Agent and Referer; only the first of up to
        // five results (n=5) is used.
        String url = "http://c.y.qq.com/soso/fcgi-bin/search_for_qq_cp?w=" + enc(q)
                + "&format=json&p=1&n=5";
        HttpResponse<String> r = HTTP.send(
                HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X)")
                        .header("Referer", "http://m.y.qq.com")
                        .timeout(Duration.ofSeconds(8)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) return List.of();

        JsonObject resp = JsonParser.parseString(r.body()).getAsJsonObject();
        // A missing data or song object makes this chain throw, which fetch catches and logs; a
        // missing list comes back null and is handled next.
        JsonArray list = resp.getAsJsonObject("data")
                .getAsJsonObject("song").getAsJsonArray("list");
        if (list == null || list.isEmpty()) return List.of();

        JsonObject top = list.get(0).getAsJsonObject();
        String mid = top.has("songmid") ? top.get("songmid").getAsString() : "";
        long songId = top.has("songid") ? top.get("songid").getAsLong() : 0;
        // Both ids must be present; only songId is sent in the lyric request, so mid acts purely
        // as a guard.
        if (mid.isBlank() || songId == 0) return List.of();

        // 2. 请求解密歌词
        String nameB64 = b64(song.name);
        // A null artist or album is replaced by an empty string before being UTF-8 Base64 encoded
        // like the title.
        String artistB64 = b64(song.artist != null ? song.artist : "");
        String albumB64 = b64(song.album != null ? song.album : "");

        JsonObject comm = new JsonObject();
        comm.addProperty("ct", 11);
        comm.addProperty("cv", "1003006");
        comm.addProperty("platform", "yqq.json");
        comm.addProperty("needNewCode", 0);

        JsonObject param = new JsonObject();
        param.addProperty("albumName", albumB64);
        param.addProperty("crypt", 1);
        param.addProperty("ct", 19);
        param.addProperty("cv", 2111);
        // Duration goes in whole seconds, truncated: 215900 ms gives 215.
        param.addProperty("interval", (int)(song.durationMs / 1000));
        param.addProperty("lrc_t", 0);
        param.addProperty("qrc", 1);
        param.addProperty("qrc_t", 0);
        param.addProperty("roma", 1);
        param.addProperty("roma_t", 0);
        param.addProperty("singerName", artistB64);
        param.addProperty("songID", songId);
        param.addProperty("songName", nameB64);
        param.addProperty("trans", 1);
        param.addProperty("trans_t", 0);
        param.addProperty("type", 0);

        // The POST body nests comm beside a request object that names the module and method and
        // holds param.
        JsonObject body = new JsonObject();
        body.add("comm", comm);
        JsonObject req = new JsonObject();
        req.addProperty("method", "GetPlayLyricInfo");
        req.addProperty("module", "music.musichallSong.PlayLyricInfo");
        req.add("param", param);
        body.add("request", req);

        HttpResponse<String> lr = HTTP.send(
                HttpRequest.newBuilder(URI.create("https://u.y.qq.com/cgi-bin/musicu.fcg"))
                        .POST(HttpRequest.BodyPublishers.ofString(
                                body.toString(), StandardCharsets.UTF_8))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", UA)
                        .header("Referer", "https://y.qq.com/portal/player.html")
                        .timeout(Duration.ofSeconds(8)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (lr.statusCode() != 200) return List.of();

        JsonObject lresp = JsonParser.parseString(lr.body()).getAsJsonObject();
        // The reply mirrors the request key, so lyric fields sit under request.data; a missing
        // object throws and is caught in fetch.
        JsonObject data = lresp.getAsJsonObject("request").getAsJsonObject("data");
        String origHex = data.has("lyric") ? data.get("lyric").getAsString() : "";
        String transHex = data.has("trans") ? data.get("trans").getAsString() : "";

        // Without an original lyric there is nothing to attach a translation to, so the result is
        // empty even if trans is present.
        if (origHex.isBlank()) return List.of();

        // A decryption or parse error here propagates to fetch, which logs it and returns an empty
        // list.
        String origQrc = QrcDecryptor.decryptHex(origHex);
        List<LyricsLine> lines = LyricsParser.parseQrc(origQrc);

        // 翻译
        if (!transHex.isBlank()) {
            // Translation errors are swallowed so they never discard the original lines already
            // parsed.
            try {
                String transQrc = QrcDecryptor.decryptHex(transHex);
                List<LyricsLine> trans = LyricsParser.parseQrc(transQrc);
                attachSidecar(lines, trans, true);
            } catch (Exception ignored) {}
        }

        return lines;
    }

    // ── 副歌词挂载（用于翻译 / 罗马音）──────────────────────────────────

    /**
     * 按起始时间差最近邻（不超过 1000ms）把 sidecar 的文本挂到 main 行上。
     *
     * @param main          主歌词行列表（被原地修改）
     * @param sidecar       翻译 / 罗马音歌词行列表
     * @param isTranslation true → 写入 translation，false → 写入 romaji
     */
    private static void attachSidecar(List<LyricsLine> main,
                                       List<LyricsLine> sidecar,
                                       boolean isTranslation) {
        // Each main line scans the whole sidecar list; ties keep the earlier sidecar line because
        // only a strictly smaller delta replaces best.
        if (sidecar.isEmpty() || main.isEmpty()) return;
        for (LyricsLine line : main) {
            long start = line.startMs();
            LyricsLine best = null;
            long bestDelta = Long.MAX_VALUE;
            for (LyricsLine t : sidecar) {
                long d = Math.abs(t.startMs() - start);
                if (d < bestDelta) { bestDelta = d; best = t; }
            }
            // Example: a main line at 12000 ms with sidecar lines at 11500 and 13200 ms takes
            // 11500 (delta 500 ≤ 1000); if the nearest were 1200 ms away, the line's field is left
            // unchanged.
            if (best != null && bestDelta <= 1000) {
                if (isTranslation) line.translation = best.text();
                else line.romaji = best.text();
            }
        }
    }

    // ── 工具 ────────────────────────────────────────────────────────────

    private static String enc(String s) {
        // Form encoding in UTF-8, so spaces become + in the query strings.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
