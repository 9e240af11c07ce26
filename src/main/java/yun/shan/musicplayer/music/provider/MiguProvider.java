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
 * 咪咕音乐 provider。
 *
 * 协议：http(s)://app.c.nf.migu.cn/MIGUM2.0/...
 * 请求统一带 iPhone Safari 的 UA 和 music.migu.cn 的 Referer。
 *
 * platformId 编码：contentId|resourceType|formatType（播放时拼 URL 用）。
 */
@Environment(EnvType.CLIENT)
public final class MiguProvider implements MusicProvider {

    public static final String ID = "migu";

    /**
     * Only these three capabilities are reported by supports(); the methods behind the others
     * still exist but complete at once with empty lists or null.
     */
    private static final Set<Capability> CAPS = EnumSet.of(
            Capability.SEARCH,
            Capability.RECOMMEND_PLAYLISTS,
            Capability.PLAYLIST_CATEGORIES
    );

    /**
     * Sent as User-Agent by getJson and songUrl; coverBytes sends only the Referer.
     */
    private static final String UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) "
            + "AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
    private static final String REFERER = "http://music.migu.cn/";

    /** 固定的 userId，拼进试听 URL。 */
    private static final String MAGIC_UID = "15548614588710179085069";

    /**
     * Sent verbatim as the Cookie header by getJson and songUrl.
     */
    private String cookie = "";

    @Override public String id()          { return ID; }
    @Override public String displayName() { return "咪咕音乐"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    /* ================================================================== */
    /*  搜索                                                              */
    /* ================================================================== */

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // Only page 1 with 10 results is requested, so at most 10 songs come back.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The search switch enables only the song and bestShow categories (value 1) and
                // disables the rest; as raw JSON it must pass through enc before joining the
                // query.
                String sw = "{\"song\":1,\"album\":0,\"singer\":0,\"tagSong\":0,"
                          + "\"mvSong\":0,\"songlist\":0,\"bestShow\":1}";
                String url = "http://pd.musicapp.migu.cn/MIGUM2.0/v1.0/content/search_all.do"
                           + "?ua=Android_migu&version=5.0.1&text=" + enc(keyword)
                           + "&pageNo=1&pageSize=10&searchSwitch=" + enc(sw);
                JsonObject resp = getJson(url);
                // getJson gives null for a non-200 status or any send or parse error; both that
                // and a reply without songResultData produce an empty list rather than an
                // exception.
                if (resp == null || !resp.has("songResultData")) return List.of();
                // Gson's getAsJsonArray returns null when the key is absent, which the next line
                // checks; a value of the wrong type throws and lands in the catch.
                JsonArray result = resp.getAsJsonObject("songResultData").getAsJsonArray("result");
                if (result == null) return List.of();

                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : result) {
                    // Entries that parseMiguSong rejects come back as null and are skipped, so one
                    // bad entry does not empty the whole result.
                    SongInfo s = parseMiguSong(el.getAsJsonObject());
                    if (s != null) out.add(s);
                }
                return out;
            } catch (Exception e) {
                Log.d("Migu search failed: " + e);
                return List.of();
            }
        });
    }

    /* ================================================================== */
    /*  推荐                                                              */
    /* ================================================================== */

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        // limit is used twice, as pageSize in the request and as a cap in parseFloorPlaylists, so
        // limit 6 asks for 6 entries and keeps at most 6 valid ones.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "https://app.c.nf.migu.cn/MIGUM2.0/v1.0/content/recommendfloor.do"
                           + "?terminalType=1&resource=columnlists&resourceId=1&pageNo=1&pageSize=" + limit;
                JsonObject resp = getJson(url);
                if (resp == null) return List.of();
                List<Playlist> out = new ArrayList<>();
                // parseFloorPlaylists appends into out rather than returning a list, and whatever
                // it added before a parse error is kept.
                parseFloorPlaylists(resp, out, limit);
                return out;
            } catch (Exception e) {
                Log.d("Migu recommendedPlaylists failed: " + e);
                return List.of();
            }
        });
    }

    /**
     * These three complete immediately with empty lists and make no request, matching their
     * absence from CAPS.
     */
    @Override public CompletableFuture<List<SongInfo>> dailyRecommend()                  { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit)           { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed()                    { return CompletableFuture.completedFuture(List.of()); }

    /* ================================================================== */
    /*  播单                                                              */
    /* ================================================================== */

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // apiId() is the resource id sent to both requests below; the lookup and the track
                // fetch run one after the other on the same worker thread.
                String id = p.apiId();
                // 先拿 resourceType（不能假设一定是 2021）
                String url = "https://app.c.nf.migu.cn/MIGUM2.0/v1.0/content/resourceinfo.do"
                           + "?needSimple=00&resourceType=2021&resourceId=" + enc(id);
                JsonObject infoResp = getJson(url);
                // 2021 stays in use when the info request fails, returns no resource array, or its
                // first resource lacks resourceType.
                String resourceType = "2021";
                if (infoResp != null && infoResp.has("resource") && !infoResp.getAsJsonArray("resource").isEmpty()) {
                    JsonObject r = infoResp.getAsJsonArray("resource").get(0).getAsJsonObject();
                    resourceType = r.has("resourceType") ? r.get("resourceType").getAsString() : "2021";
                }

                // Only page 1 is fetched with pageSize set to limit, so tracks past limit are
                // never requested; parseMiguPlaylistSongs caps the list again.
                String songsUrl = "https://app.c.nf.migu.cn/MIGUM2.0/v1.0/content/sub/contentdet.do"
                                + "?needSimple=00&resourceType=" + resourceType
                                + "&resourceId=" + enc(id) + "&pageSize=" + limit + "&pageNo=1";
                JsonObject resp = getJson(songsUrl);
                if (resp == null) return List.of();
                return parseMiguPlaylistSongs(resp, limit);
            } catch (Exception e) {
                Log.d("Migu playlistTracks failed: " + e);
                return List.of();
            }
        });
    }

    /* ================================================================== */
    /*  URL 解析：synchronous 302 重定向拿最终 URL                          */
    /* ================================================================== */

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        // Turns the three-part platformId into a request for the listen endpoint and returns where
        // it redirects; the future yields an empty string when nothing usable can be built.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // split takes a regex, so the pipe is escaped; a null platformId becomes zero
                // parts.
                String[] parts = (s.platformId != null) ? s.platformId.split("\\|") : new String[0];
                // Exactly three parts are required: "123|2|PQ" gives contentId 123, resourceType 2
                // and formatType PQ, while "123|2" or a null id returns an empty string.
                if (parts.length != 3) return "";
                String contentId    = parts[0];
                String resourceType = parts[1];
                String formatType   = parts[2];

                // formatType travels as toneFlag, contentId and resourceType are encoded, and the
                // fixed MAGIC_UID fills userId.
                String url = "http://app.pd.nf.migu.cn/MIGUM2.0/v1.0/content/sub/listenSong.do"
                           + "?toneFlag=" + formatType + "&netType=00"
                           + "&userId=" + MAGIC_UID
                           + "&ua=Android_migu&version=5.1&copyrightId=0"
                           + "&contentId=" + enc(contentId)
                           + "&resourceType=" + enc(resourceType)
                           + "&channel=0";

                // Same three headers as getJson, so the listen request carries the UA, Referer and
                // Cookie values too.
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", UA)
                        .header("Referer", REFERER)
                        .header("Cookie", cookie)
                        .build();
                // 手动跟 302，让我们自己读 Location
                HttpClient noRedirectClient = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NEVER).build();
                // A fresh client is created on every call; the body is read as a string although
                // only the status and headers are used.
                HttpResponse<String> r = noRedirectClient.send(req, HttpResponse.BodyHandlers.ofString());

                // Any status other than 302, including 200 or another 3xx code, returns the listen
                // URL itself for the player to request.
                if (r.statusCode() != 302) return url;
                // HttpHeaders lookups ignore case, so "location" matches a Location header; a
                // missing header becomes an empty string.
                String loc = r.headers().firstValue("location").orElse("");
                // A blank Location falls back to the listen URL, so a 302 never yields an empty
                // result.
                return loc.isBlank() ? url : loc;
            } catch (Exception e) {
                // Exceptions give the same empty string as a malformed platformId, so callers see
                // both cases as one.
                Log.d("Migu songUrl failed: " + e);
                return "";
            }
        });
    }

    /* ================================================================== */
    /*  歌词：先 TtmlLyrics，再咪咕原生 lyric                              */
    /* ================================================================== */

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // A non-empty TTML result is returned as it stands and the Migu endpoint is never
            // contacted.
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            if (!ttml.isEmpty()) return ttml;
            try {
                String[] parts = (s.platformId != null) ? s.platformId.split("\\|") : new String[0];
                // Splitting a non-null string always yields at least one part, since even "" gives
                // one empty part, so only a null platformId ends here.
                if (parts.length < 1) return List.of();
                // The copyright id rides in platformExtra; songs without one fall back to the content id.
                String copyrightId = s.platformExtra != null && !s.platformExtra.isBlank() ? s.platformExtra : parts[0];
                String url = "http://music.migu.cn/v3/api/music/audioPlayer/getLyric?copyrightId=" + enc(copyrightId);
                JsonObject resp = getJson(url);
                if (resp == null) return List.of();
                // A reply without lyric, or with a blank one, falls through to the empty list at
                // the end; getAsString throws on a JSON null, which the catch absorbs.
                if (resp.has("lyric")) {
                    String lrc = resp.get("lyric").getAsString();
                    if (!lrc.isBlank()) return LyricsParser.parseLrc(lrc);
                }
            } catch (Exception e) {
                Log.d("Migu lyrics failed: " + e);
            }
            return List.of();
        });
    }

    /* ================================================================== */
    /*  封面字节：直接 GET（不缓存）                                       */
    /* ================================================================== */

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // A null or blank URL is answered synchronously with a completed null future, before any
        // task is scheduled.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Each fetch uses a new default client and sends only the Referer; non-200
                // statuses yield null.
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl))
                                .header("Referer", REFERER).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) {
                // Failures are swallowed without logging and also yield null, so callers cannot
                // tell an error from a missing cover.
                return null;
            }
        });
    }

    /* ================================================================== */
    /*  鉴权：咪咕不登录                                                   */
    /* ================================================================== */

    @Override public boolean isLoggedIn() { return false; }
    /**
     * The session hooks do nothing and the like methods keep the interface defaults, so liking is
     * never offered for Migu songs.
     */
    @Override public void loadSession()   {}
    @Override public void saveSession()   {}
    @Override public QrLogin beginQrLogin() { return null; }  // 咪咕不提供登录

    /* ================================================================== */
    /*  内部 HTTP 助手                                                   */
    /* ================================================================== */

    private JsonObject getJson(String url) {
        // Returns the parsed body only for status 200; since the default client does not follow
        // redirects, a 3xx reply also gives null, as does any exception while sending or parsing.
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA)
                    .header("Referer", REFERER)
                    .header("Cookie", cookie)
                    .build();
            HttpResponse<String> r = HttpClient.newHttpClient()
                    .send(req, HttpResponse.BodyHandlers.ofString());
            return r.statusCode() == 200 ? JsonUtil.from(r.body()) : null;
        } catch (Exception e) {
            Log.d("Migu GET failed: " + e);
            return null;
        }
    }

    /* ================================================================== */
    /*  内部 JSON 解析                                                   */
    /* ================================================================== */

    /** 从一个 song JSON 节点构造 SongInfo，platformId 编码 contentId|resourceType|formatType。 */
    private SongInfo parseMiguSong(JsonObject o) {
        // Returns null, which callers skip, when no id or name can be found or when any field has
        // an unexpected JSON type.
        try {
            String contentId = o.has("contentId") ? o.get("contentId").getAsString() : "";
            if (contentId.isBlank()) contentId = o.has("copyrightId") ? o.get("copyrightId").getAsString() : "";
            if (contentId.isBlank()) return null;

            // name is preferred over songName; a present but blank name does not fall back to
            // songName and drops the song.
            String name = o.has("name") ? o.get("name").getAsString()
                        : (o.has("songName") ? o.get("songName").getAsString() : "");
            if (name.isBlank()) return null;

            // 取第一个 SQ/HQ 格式，没有则用 PQ
            String resourceType = "2", formatType = "PQ";
            if (o.has("rateFormats")) {
                JsonArray fmts = o.getAsJsonArray("rateFormats");
                // The loop stops at the first SQ or HQ entry in array order, not the better one:
                // formats listed as PQ, HQ, SQ give HQ.
                for (JsonElement fe : fmts) {
                    JsonObject fmt = fe.getAsJsonObject();
                    String ft = fmt.has("formatType") ? fmt.get("formatType").getAsString() : "";
                    if ("SQ".equals(ft) || "HQ".equals(ft)) {
                        // A matching format without its own resourceType keeps the default "2".
                        resourceType = fmt.has("resourceType") ? fmt.get("resourceType").getAsString() : resourceType;
                        formatType   = ft;
                        break;
                    }
                }
            }
            // For contentId 123 with an HQ format of resourceType 2 this yields "123|2|HQ", the
            // exact shape songUrl splits and requires.
            String songId = contentId + "|" + resourceType + "|" + formatType;

            String artist = collectMiguArtists(o);
            String album  = "";
            if (o.has("albums") && !o.getAsJsonArray("albums").isEmpty()) {
                // Only the first album's name is used; an album entry without name throws and
                // drops the whole song through the catch.
                album = o.getAsJsonArray("albums").get(0).getAsJsonObject().get("name").getAsString();
            }
            String cover = pickMiguCover(o);
            // The duration field is scaled by 1000, so 245 becomes 245000; a missing field gives
            // 0.
            long dur = o.has("duration") ? o.get("duration").getAsLong() * 1000L : 0L;

            String copyrightId = o.has("copyrightId") ? o.get("copyrightId").getAsString() : "";
            return new SongInfo(songId, copyrightId, ID, name, artist, album, cover, dur);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the contentdet reply's resource array with the same per-song rules as search.
     */
    private List<SongInfo> parseMiguPlaylistSongs(JsonObject resp, int limit) {
        List<SongInfo> out = new ArrayList<>();
        try {
            JsonArray resources = resp.has("resource") ? resp.getAsJsonArray("resource") : null;
            if (resources == null) return out;
            for (JsonElement el : resources) {
                JsonObject o = el.getAsJsonObject();
                SongInfo s = parseMiguSong(o);
                if (s != null) out.add(s);
                // The cap is checked after each add, so with a positive limit the list never grows
                // past limit; songs that fail to parse do not count toward it.
                if (out.size() >= limit) break;
            }
        } catch (Exception e) {
            // On an error partway through, the songs parsed so far are still returned.
            Log.d("Migu parse playlist songs failed: " + e);
        }
        return out;
    }

    /** recommendfloor 返回的 columnlistContent[] → Playlist。 */
    private void parseFloorPlaylists(JsonObject resp, List<Playlist> out, int limit) {
        try {
            if (!resp.has("columnlistContent")) return;
            JsonArray contents = resp.getAsJsonArray("columnlistContent");
            for (JsonElement el : contents) {
                JsonObject o = el.getAsJsonObject();
                // musicListId is preferred over id; entries with neither, or with a blank title,
                // are skipped without counting toward limit.
                String id = o.has("musicListId") ? o.get("musicListId").getAsString()
                          : (o.has("id") ? o.get("id").getAsString() : "");
                if (id.isBlank()) continue;
                String name = o.has("title") ? o.get("title").getAsString() : "";
                if (name.isBlank()) continue;
                String cover = o.has("originalImgUrl") ? o.get("originalImgUrl").getAsString() : "";
                // A missing musicNum gives a track count of 0, and a missing originalImgUrl an
                // empty cover.
                int count = o.has("musicNum") ? o.get("musicNum").getAsInt() : 0;
                out.add(new Playlist(id, ID, name, count, cover));
                if (out.size() >= limit) break;
            }
        } catch (Exception e) {
            Log.d("Migu parseFloor failed: " + e);
        }
    }

    /**
     * Tries three sources in turn and uses the first that gives any name: the singers array, then
     * artists, then the pipe-separated singer string, joined with " / ".
     */
    private static String collectMiguArtists(JsonObject o) {
        List<String> names = new ArrayList<>();
        if (o.has("singers")) {
            for (JsonElement e : o.getAsJsonArray("singers"))
                if (e.getAsJsonObject().has("name")) names.add(e.getAsJsonObject().get("name").getAsString());
        }
        if (names.isEmpty() && o.has("artists")) {
            for (JsonElement e : o.getAsJsonArray("artists"))
                if (e.getAsJsonObject().has("name")) names.add(e.getAsJsonObject().get("name").getAsString());
        }
        if (names.isEmpty() && o.has("singer"))
            names.addAll(List.of(o.get("singer").getAsString().split("\\|")));
        return String.join(" / ", names);
    }

    private static String pickMiguCover(JsonObject o) {
        if (o.has("imgItems")) {
            // 偏好 imgSizeType 02 → 01 → 03
            for (String pref : new String[]{"02", "01", "03"}) {
                for (JsonElement e : o.getAsJsonArray("imgItems")) {
                    JsonObject img = e.getAsJsonObject();
                    String t = img.has("imgSizeType") ? img.get("imgSizeType").getAsString() : "";
                    if (pref.equals(t) && img.has("img")) return img.get("img").getAsString();
                }
            }
        }
        // Without imgItems, or when no preferred size type carries img, img1 is used, else an
        // empty string.
        return o.has("img1") ? o.get("img1").getAsString() : "";
    }

    private static String enc(String s) {
        // Form-encodes in UTF-8, so spaces become "+" and non-ASCII keywords become
        // percent-escaped bytes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
