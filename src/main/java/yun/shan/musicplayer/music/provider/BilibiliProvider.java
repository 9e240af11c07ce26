/*
 * Supplies songs, playlists, audio links, lyrics and cover images from Bilibili video data. Each
 * asynchronous method runs its blocking HTTP work on the default async pool and turns any failure
 * into an empty list, an empty string or null. The search and playlist paths both build SongInfo
 * entries whose platform id joins a bvid and a page cid with a pipe. songUrl later splits that id
 * to ask the play-url endpoint for an audio stream. Every JSON request goes through getJson, which
 * sends the shared cookie field, so loading a session or completing a QR login first changes what
 * the server returns.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonArray;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.thirdparty.util.JsonUtil;
import yun.shan.musicplayer.util.Log;

/**
 * 哔哩哔哩（bilibili）音乐来源。
 *
 * <p>数据链路：搜索视频 → view 接口取 bvid+cid → playurl 取音频 url；
 * 多 P 视频逐 P 列出；合集 → space/ugc/season。
 * 每首以 {@code "bvid|cid"} 为 platformId，歌词来自 TTML。
 */
@Environment(EnvType.CLIENT)
public final class BilibiliProvider implements MusicProvider {

    /**
     * Stored in every SongInfo and Playlist built here, and also used as the base name of the
     * cookie file.
     */
    public static final String ID = "bilibili";

    /**
     * supports reports true only for these capabilities; dailyRecommend, userPlaylists and
     * recentPlayed return empty results regardless.
     */
    private static final Set<Capability> CAPS =
            EnumSet.of(Capability.SEARCH, Capability.RECOMMEND_PLAYLISTS, Capability.QR_LOGIN);

    /**
     * Browser-like User-Agent sent with every JSON request from getJson; cover downloads send only
     * the Referer.
     */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36 Edg/121.0.0.0";
    private static final String REFERER = "https://www.bilibili.com/";

    /**
     * Cookie header value shared by all requests; it starts empty, is filled by loadSession or
     * setCookie, and is cleared by logout.
     */
    private String cookie = "";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "哔哩哔哩"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    // ===== 搜索 =====

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // A failed request, a missing data or result node, or any exception yields an empty list
        // rather than an exceptional future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Only the first results page, with at most 20 videos, is requested, so a search
                // never returns more than 20 songs.
                String url = "https://api.bilibili.com/x/web-interface/search/type"
                        + "?search_type=video&keyword=" + enc(keyword) + "&page=1&page_size=20";
                var resp = getJson(url);
                if (resp == null) return List.of();
                var data = resp.getAsJsonObject("data");
                if (data == null || !data.has("result")) return List.of();
                var results = data.getAsJsonArray("result");

                List<SongInfo> out = new ArrayList<>();
                // Each hit costs one extra view request, made one after another, so a full page
                // means up to 21 requests in sequence.
                for (var el : results) {
                    var o = el.getAsJsonObject();
                    String bvid = o.has("bvid") ? o.get("bvid").getAsString() : "";
                    if (bvid.isBlank()) continue;
                    // cleanTitle strips the highlight tags the search result wraps around matches;
                    // for example, "<em class="keyword">lofi</em> mix" becomes "lofi mix".
                    String title = cleanTitle(o.has("title") ? o.get("title").getAsString() : "");
                    String author = o.has("author") ? o.get("author").getAsString() : "";
                    String pic = normCover(o.has("pic") ? o.get("pic").getAsString() : "");

                    // 仅取每个视频的第一个分 P
                    var detail = fetchView(bvid);
                    // A video whose view lookup fails or reports a nonzero code is skipped instead
                    // of failing the whole search.
                    if (detail == null) continue;
                    var pages = detail.getAsJsonArray("pages");
                    if (pages == null || pages.isEmpty()) continue;
                    var page = pages.get(0).getAsJsonObject();
                    long cid = page.get("cid").getAsLong();
                    int dur = page.has("duration") ? page.get("duration").getAsInt() : 0;
                    // A blank or absent part falls back to the search title, so single-part videos
                    // keep the video title.
                    String pageTitle = page.has("part") && !page.get("part").getAsString().isBlank()
                            ? page.get("part").getAsString() : title;

                    // songUrl splits this id on the pipe and requires exactly two pieces, e.g.
                    // "BV1ab|4567".
                    String songId = bvid + "|" + cid;
                    // The duration arrives in seconds and is stored in milliseconds, so 215
                    // becomes 215000.
                    out.add(new SongInfo(songId, null, ID, pageTitle, author, bvid, pic, dur * 1000L));
                }
                return out;
            } catch (Exception e) {
                Log.d("Bilibili search failed: " + e);
                return List.of();
            }
        });
    }

    // ===== 推荐 / 个人 =====

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        // These recommendations are not personal: they come from a bangumi-type search for a fixed
        // keyword, and limit serves both as the page size and as a cap on the output.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // 以“音乐”为关键词搜索番剧/合集，作为推荐歌单
                String url = "https://api.bilibili.com/x/web-interface/search/type"
                        + "?search_type=media_bangumi&keyword=" + enc("音乐") + "&page=1&page_size=" + limit;
                var resp = getJson(url);
                if (resp == null) return List.of();
                var data = resp.has("data") ? resp.getAsJsonObject("data") : null;
                if (data == null || !data.has("result")) return List.of();
                var results = data.getAsJsonArray("result");
                List<Playlist> out = new ArrayList<>();
                for (var el : results) {
                    var o = el.getAsJsonObject();
                    String sid = o.has("season_id") ? o.get("season_id").getAsString() : "";
                    String name = o.has("title") ? cleanTitle(o.get("title").getAsString()) : "";
                    // Entries that lack a season id or a title are dropped.
                    if (sid.isBlank() || name.isBlank()) continue;
                    String cover = normCover(o.has("cover") ? o.get("cover").getAsString() : "");
                    int count = o.has("ep_size") ? o.get("ep_size").getAsInt() : 0;
                    // The "season:" prefix is what makes playlistTracks route this playlist to
                    // fetchSeasonSongs.
                    out.add(new Playlist("season:" + sid, ID, name, count, cover));
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) {
                Log.d("Bilibili recommendedPlaylists failed: " + e);
                return List.of();
            }
        });
    }

    /**
     * These three feeds complete immediately with empty lists and never touch the network.
     */
    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed() { return CompletableFuture.completedFuture(List.of()); }

    // ===== 视频合集 / 歌单曲目 =====

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        // Routing is by api id: a "season:" prefix means a collection, and anything else is
        // treated as a bvid whose parts become the tracks.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String apiId = p.apiId();
                // season: 前缀 → 合集
                if (apiId.startsWith("season:")) {
                    // For example, "season:12345" yields "12345".
                    String seasonId = apiId.substring("season:".length());
                    return fetchSeasonSongs(seasonId, limit);
                }
                // 否则为 bvid → view 接口（多 P）
                var view = fetchView(apiId);
                if (view == null) return List.of();

                var pages = view.getAsJsonArray("pages");
                if (pages == null || pages.isEmpty()) return List.of();
                String title = view.has("title") ? view.get("title").getAsString() : "";
                // The author comes from owner.name; if the owner object has no name, the call
                // throws and the catch returns an empty list.
                String author = view.has("owner") ? view.getAsJsonObject("owner").get("name").getAsString() : "";
                String cover = normCover(view.has("pic") ? view.get("pic").getAsString() : "");

                List<SongInfo> out = new ArrayList<>();
                for (var el : pages) {
                    var page = el.getAsJsonObject();
                    long cid = page.get("cid").getAsLong();
                    int dur = page.has("duration") ? page.get("duration").getAsInt() : 0;
                    String part = page.has("part") ? page.get("part").getAsString() : "";
                    // Multi-part names become "video title - part", e.g. "Concert - Encore"; a
                    // blank part keeps only the video title.
                    String name = part.isBlank() ? title : title + " - " + part;
                    // Uses the same bvid|cid id shape as search, so songUrl works for tracks from
                    // either path.
                    out.add(new SongInfo(apiId + "|" + cid, null, ID, name, author, apiId, cover, dur * 1000L));
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) {
                Log.d("Bilibili playlistTracks failed: " + e);
                return List.of();
            }
        });
    }

    // ===== 取链 =====

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A null platformId is treated as empty, which splits to a single piece and
                // returns "".
                String[] parts = (s.platformId != null ? s.platformId : "").split("\\|");
                if (parts.length != 2) return "";
                String bvid = parts[0];
                String cid = parts[1];
                // An empty string, not an exception, signals that no audio link was found.
                return fetchAudioUrl(bvid, cid);
            } catch (Exception e) {
                Log.d("Bilibili songUrl failed: " + e);
                return "";
            }
        });
    }

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        // Exceptions thrown by TtmlLyrics.fetch are not caught here and pass to the returned
        // future.
        return CompletableFuture.supplyAsync(() -> {
            // 通过 TTML 取歌词，无结果时返回空
            var ttml = TtmlLyrics.fetch(s);
            if (!ttml.isEmpty()) return ttml;
            return List.of();
        });
    }

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank cover URL completes immediately with null and makes no request.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Sends the Referer but no cookie or User-Agent; a non-200 status or any exception
                // gives null.
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl))
                                .header("Referer", REFERER).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    // ===== Session / Cookie =====

    @Override public boolean isLoggedIn() { return cookie != null && cookie.length() > 32; }

    /**
     * Trims surrounding whitespace from the file contents; read errors leave the current cookie
     * unchanged.
     */
    @Override public void loadSession() {
        var f = cookieFile();
        if (f.exists()) {
            try { cookie = Files.readString(f.toPath()).trim(); } catch (Exception ignored) {}
        }
    }

    /**
     * Creates the parent directory first so the first save after a login can write the file; write
     * failures are ignored.
     */
    @Override public void saveSession() {
        try {
            var f = cookieFile();
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), cookie);
        } catch (Exception ignored) {}
    }

    /**
     * Clears the in-memory cookie before deleting the file, so later requests go out without it
     * even if the deletion fails.
     */
    @Override public void logout() {
        cookie = "";
        try { cookieFile().delete(); } catch (Exception ignored) {}
    }

    /** 供扫码登录设置 cookie */
    void setCookie(String c) { this.cookie = c; }

    /**
     * Each call makes a fresh login object bound to this provider, which receives the cookie
     * through setCookie.
     */
    @Override public QrLogin beginQrLogin() { return new BilibiliQrLogin(this); }

    // ===== HTTP helpers =====

    private JsonObject getJson(String url) {
        try {
            // The Cookie header is always sent, even while it is still empty before any login.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA)
                    .header("Referer", REFERER)
                    .header("Cookie", cookie)
                    .build();
            HttpResponse<String> r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            // Only a 200 status is parsed; other statuses and any send or parse failure return
            // null, which callers treat as no data.
            return r.statusCode() == 200 ? JsonUtil.from(r.body()) : null;
        } catch (Exception e) {
            Log.d("Bilibili GET failed: " + e);
            return null;
        }
    }

    /** 视频详情：返回 data 节点，含 pages[].cid / duration / part */
    private JsonObject fetchView(String bvid) {
        try {
            String url = "https://api.bilibili.com/x/web-interface/view?bvid=" + bvid;
            var resp = getJson(url);
            // Errors inside a 200 body show up as a nonzero code, so that is checked as well; a
            // body without a code throws and is caught here, returning null.
            if (resp == null || resp.get("code").getAsInt() != 0) return null;
            return resp.getAsJsonObject("data");
        } catch (Exception e) { return null; }
    }

    /** 取音频流 url：fnval=80（dash）→ 回退 durl */
    private String fetchAudioUrl(String bvid, String cid) {
        try {
            String url = "https://api.bilibili.com/x/player/playurl?fnval=80&qn=127"
                    + "&bvid=" + bvid + "&cid=" + cid;
            var resp = getJson(url);
            if (resp == null) return "";
            var data = resp.getAsJsonObject("data");
            if (data == null) return "";

            // dash 优先（flac 优先，其次 id 最大的 audio）
            if (data.has("dash")) {
                var dash = data.getAsJsonObject("dash");
                // flac can be present but hold JSON null, so isJsonNull is checked before reading
                // it.
                if (dash.has("flac") && !dash.get("flac").isJsonNull()) {
                    var flac = dash.getAsJsonObject("flac");
                    if (flac.has("audio") && !flac.get("audio").isJsonNull()) {
                        var audio = flac.getAsJsonObject("audio");
                        if (audio.has("baseUrl") && !audio.get("baseUrl").getAsString().isBlank())
                            return audio.get("baseUrl").getAsString();
                    }
                }
                if (dash.has("audio")) {
                    var audios = dash.getAsJsonArray("audio");
                    String best = "";
                    // Starting at -1 lets the first entry with a usable baseUrl win even when its
                    // id is 0; for example, ids 10, 30 and 20 pick 30.
                    int bestId = -1;
                    for (var el : audios) {
                        var a = el.getAsJsonObject();
                        int aid = a.has("id") ? a.get("id").getAsInt() : 0;
                        // A missing id counts as 0, and ties keep the earlier entry because the
                        // test is strictly greater.
                        if (aid > bestId && a.has("baseUrl") && !a.get("baseUrl").getAsString().isBlank()) {
                            bestId = aid;
                            best = a.get("baseUrl").getAsString();
                        }
                    }
                    if (!best.isBlank()) return best;
                }
            }

            // 回退 durl
            if (data.has("durl")) {
                var durl = data.getAsJsonArray("durl");
                if (!durl.isEmpty()) {
                    // Only the first durl segment's url is returned.
                    return durl.get(0).getAsJsonObject().get("url").getAsString();
                }
            }
        } catch (Exception e) { Log.d("Bilibili fetchAudioUrl failed: " + e); }
        // Reached when nothing matched or when an exception was logged.
        return "";
    }

    /** 合集 ID → 曲目（逐页拉取，直至 limit 或末页） */
    private List<SongInfo> fetchSeasonSongs(String seasonId, int limit) {
        // Collects songs across pages; whatever was gathered before an exception is still
        // returned.
        List<SongInfo> out = new ArrayList<>();
        try {
            int page = 1;
            // Fetches pages of 30 in order until limit is reached, a page fails or comes back
            // empty, the reported total is met, or a short page marks the end. For example, limit
            // 50 with 70 archives: page 1 adds 30, and page 2 returns from inside the loop at 50.
            while (out.size() < limit) {
                String url = "https://api.bilibili.com/x/space/ugc/season?season_id=" + seasonId
                        + "&page_num=" + page + "&page_size=30";
                var resp = getJson(url);
                if (resp == null || resp.get("code").getAsInt() != 0) break;
                var data = resp.getAsJsonObject("data");
                var archives = data.getAsJsonArray("archives");
                if (archives == null || archives.isEmpty()) break;

                // The season title and cover are reread on every page and serve as fallbacks for
                // archives that lack their own; the title is also passed where search passes the
                // bvid.
                String seasonTitle = data.has("season") ? data.getAsJsonObject("season").get("title").getAsString() : "";
                String seasonCover = data.has("season") ? normCover(data.getAsJsonObject("season").get("cover").getAsString()) : "";

                for (var el : archives) {
                    var arc = el.getAsJsonObject();
                    String bvid = arc.has("bvid") ? arc.get("bvid").getAsString() : "";
                    long cid = arc.has("cid") ? arc.get("cid").getAsLong() : 0;
                    // An archive without a bvid or a nonzero cid cannot form a playable id, so it
                    // is skipped.
                    if (bvid.isBlank() || cid == 0) continue;
                    String title = arc.has("title") ? arc.get("title").getAsString() : seasonTitle;
                    String cover = normCover(arc.has("cover") ? arc.get("cover").getAsString() : seasonCover);
                    int dur = arc.has("duration") ? arc.get("duration").getAsInt() : 0;
                    // The author is left empty for collection tracks.
                    out.add(new SongInfo(bvid + "|" + cid, null, ID, title, "", seasonTitle, cover, dur * 1000L));
                    if (out.size() >= limit) return out;
                }

                int total = data.has("page") ? data.getAsJsonObject("page").get("total").getAsInt() : 0;
                // For example, with a total of 45, page 1 gives 30 and page 2 gives 15, which is
                // both at the total and a short page, so the loop stops. When skipped archives
                // keep out below the total, the short-page test still ends the loop.
                if (out.size() >= total || archives.size() < 30) break;
                page++;
            }
        } catch (Exception e) { Log.d("Bilibili fetchSeasonSongs failed: " + e); }
        return out;
    }

    // ===== pure helpers =====

    private static String cleanTitle(String s) {
        // Null becomes empty; only the exact keyword em tag and its closing tag are removed, and
        // other markup is kept.
        return s == null ? "" : s.replace("<em class=\"keyword\">", "").replace("</em>", "");
    }

    private static String normCover(String s) {
        if (s == null || s.isBlank()) return "";
        return s.startsWith("//") ? "https:" + s : s;
    }

    /**
     * Encodes the value as a UTF-8 form value, so spaces become plus signs.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Resolves under the directory held in field_1697 of the instance returned by
     * class_310.method_1551(); the musicplayer subfolder may not exist until saveSession creates
     * it.
     */
    private File cookieFile() {
        return new File(class_310.method_1551().field_1697,
                "musicplayer/" + ID + ".cookie");
    }
}
