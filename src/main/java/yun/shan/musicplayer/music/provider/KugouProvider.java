/*
 * Supplies KuGou songs: search through the mobile search API, the play URL and cover through the
 * mobile song-info API, lyrics through TtmlLyrics first and KuGou's own lyric search and download
 * second. Each song's platformId is its file hash. The login is the QR flow of KugouQrLogin, whose
 * cookie is kept in <gameDir>/musicplayer/kugou.cookie and sent with every JSON request. Every
 * asynchronous method turns a failure into an empty list, an empty string or null.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import yun.shan.musicplayer.music.LyricsParser;
import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.thirdparty.util.JsonUtil;
import yun.shan.musicplayer.util.Log;

/**
 * 酷狗音乐。搜索 → hash；hash → 播放地址 / 封面；歌词先走 TTML，再走酷狗歌词接口。
 */
@Environment(EnvType.CLIENT)
public final class KugouProvider implements MusicProvider {

    /**
     * Platform key returned by id(), given to every SongInfo from search, and the base name of the
     * cookie file.
     */
    public static final String ID = "kugou";

    /**
     * SEARCH and QR_LOGIN only; supports() answers false for everything else.
     */
    private static final Set<Capability> CAPS = EnumSet.of(Capability.SEARCH, Capability.QR_LOGIN);

    /**
     * Sent by getJson and coverBytes alike.
     */
    private static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";

    /** 扫码登录得到的 cookie（含 token、userid）；空表示未登录。 */
    private String cookie = "";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "酷狗音乐"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    // ===== 搜索 =====

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // One request on the common pool: unlike the JOOX search, the answer already carries cover
        // and duration, so no per-song lookup follows.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Plain http endpoint; asks for page 1 with a page size of 20.
                String url = "http://mobilecdn.kugou.com/api/v3/search/song?format=json&showtype=1"
                        + "&keyword=" + enc(keyword) + "&page=1&pagesize=20";
                JsonObject resp = getJson(url);
                // Both data and data.info must exist, otherwise the result is an empty list.
                if (resp == null || !resp.has("data")) return List.of();
                JsonObject data = resp.getAsJsonObject("data");
                if (!data.has("info")) return List.of();
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : data.getAsJsonArray("info")) {
                    JsonObject o = el.getAsJsonObject();
                    String hash = str(o, "hash");
                    // The file hash becomes platformId; hits without one are skipped because
                    // songUrl and lyrics both look songs up by it.
                    if (hash.isBlank()) continue;
                    // 封面模板里的 {size} 换成 400
                    String cover = o.has("trans_param")
                            ? str(o.getAsJsonObject("trans_param"), "union_cover").replace("{size}", "400") : "";
                    // duration is scaled by 1000, e.g. 243 becomes 243000, and absent gives 0; the
                    // cover above is empty when trans_param is missing, and a union_cover of
                    // .../{size}/x.jpg becomes .../400/x.jpg.
                    long dur = o.has("duration") ? o.get("duration").getAsLong() * 1000L : 0L;
                    out.add(new SongInfo(hash, null, ID, str(o, "songname"), str(o, "singername"),
                            str(o, "album_name"), cover, dur));
                }
                return out;
            } catch (Exception e) {
                Log.d("KuGou search failed: " + e);
                return List.of();
            }
        });
    }

    @Override public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) { return CompletableFuture.completedFuture(List.of()); }

    // ===== 取链 =====

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A blank id is answered without a request.
                if (s.platformId == null || s.platformId.isBlank()) return "";
                JsonObject resp = getJson("https://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash="
                        + enc(s.platformId));
                // Only the url field is read; an answer without it gives an empty string, the same
                // result callers get on failure.
                return resp == null ? "" : str(resp, "url");
            } catch (Exception e) {
                Log.d("KuGou songUrl failed: " + e);
                return "";
            }
        });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // KuGou's own lyrics are fetched only when TTML finds nothing.
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            if (!ttml.isEmpty()) return ttml;
            // 回退：酷狗歌词搜索 → 下载 base64 LRC
            try {
                if (s.platformId == null || s.platformId.isBlank()) return List.of();
                // The lyric search is keyed by the text "artist - name", the stored duration in
                // milliseconds and the hash; artist A and name B give the keyword A - B, sent as
                // A+-+B.
                JsonObject found = getJson("http://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword="
                        + enc(s.artist + " - " + s.name) + "&duration=" + s.durationMs + "&hash=" + enc(s.platformId));
                // No candidates field, or an empty array, ends with an empty list before any
                // download request.
                if (found == null || !found.has("candidates") || found.getAsJsonArray("candidates").isEmpty()) return List.of();
                // Only the first candidate is used; its id and accesskey are both passed to the
                // download call.
                JsonObject c = found.getAsJsonArray("candidates").get(0).getAsJsonObject();
                JsonObject dl = getJson("http://lyrics.kugou.com/download?ver=1&client=pc&fmt=lrc&charset=utf8"
                        + "&id=" + enc(str(c, "id")) + "&accesskey=" + enc(str(c, "accesskey")));
                // The download answer carries the LRC as Base64 in content; a failed request or
                // missing field gives an empty list.
                String content = dl == null ? "" : str(dl, "content");
                if (content.isBlank()) return List.of();
                // The decoded bytes are read as UTF-8, matching charset=utf8 in the request.
                return LyricsParser.parseLrc(new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.d("KuGou lyrics failed: " + e);
                return List.of();
            }
        });
    }

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // As in the JOOX version: a blank URL gives null at once, and a non-200 status or an
        // exception gives null.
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

    // ===== Session / Cookie =====

    @Override public boolean isLoggedIn() { return cookie != null && cookie.contains("token="); }

    /**
     * Replaces the in-memory cookie with the trimmed file text; with no file, or on a read error,
     * the cookie keeps its current value.
     */
    @Override public void loadSession() {
        File f = cookieFile();
        if (f.exists()) {
            try { cookie = Files.readString(f.toPath()).trim(); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the cookie verbatim, creating the musicplayer directory first; write errors are
     * dropped, so the cookie then lives only in memory.
     */
    @Override public void saveSession() {
        try {
            File f = cookieFile();
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), cookie);
        } catch (Exception ignored) {}
    }

    /**
     * Clears memory before the file, so isLoggedIn is false even if the delete fails; a later
     * saveSession writes an empty file.
     */
    @Override public void logout() {
        cookie = "";
        try { cookieFile().delete(); } catch (Exception ignored) {}
    }

    /** 供扫码登录设置 cookie */
    void setCookie(String c) { this.cookie = c; }

    /**
     * Each call starts a new KugouQrLogin given this provider, from which the package-private
     * setCookie is reachable.
     */
    @Override public QrLogin beginQrLogin() { return new KugouQrLogin(this); }

    // ===== helpers =====

    private JsonObject getJson(String url) {
        // Sends the current cookie on every request, logged in or not, and parses the body as
        // plain JSON: nothing is stripped as in the JOOX helper, so a wrapped or non-object body
        // throws and becomes null.
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", UA)
                            .header("Cookie", cookie)
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            return r.statusCode() == 200 ? JsonUtil.from(r.body()) : null;
        } catch (Exception e) {
            Log.d("KuGou GET failed: " + e);
            return null;
        }
    }

    /**
     * Missing keys and JSON nulls become an empty string.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Resolves to musicplayer/kugou.cookie under class_310.method_1551().field_1697, the same path
     * CookieFile builds for the name kugou, though this class stores one raw line and reads the
     * whole file back trimmed.
     */
    private File cookieFile() {
        return new File(class_310.method_1551().field_1697, "musicplayer/" + ID + ".cookie");
    }
}
