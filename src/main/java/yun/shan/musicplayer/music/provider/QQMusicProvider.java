/*
 * Provides the QQ Music backend behind the MusicProvider interface: each public operation builds a
 * request, sends it through one shared HttpClient and turns the Gson tree into SongInfo, Playlist
 * or LyricsLine values, returning empty results or null instead of throwing. The volatile cookie
 * string is the only session state. musicUin, musicKey, hasRealMusicKey and vkeyUin re-parse it on
 * every call, and buildMusicu folds their results into the comm block of every musicu body. Login
 * arrives through setCookie or loadSession, and each of them starts refreshLiked. That background
 * reload fills the likedMids set, which isLiked reads and toggleLike updates after a successful
 * signed write. Most network calls run inside CompletableFuture.supplyAsync, while getVipInfo and
 * fetchImage block the caller.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.LyricsParser;
import yun.shan.musicplayer.music.QrcDecryptor;
import yun.shan.musicplayer.music.TtmlLyrics;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.thirdparty.config.CookieFile;
import yun.shan.musicplayer.thirdparty.http.qq.QQMusicApiEncrypt;

/**
 * QQ Music — search, playlists, song URLs, lyrics, likes and QR login (the QR login is
 * handled by {@link QQQrLogin}).
 *
 * <p>Account, playlist, song-URL and lyric calls go through the POST channel
 * {@code u.y.qq.com/cgi-bin/musicu.fcg} using batched module calls; search and playlist
 * tracks use legacy GET endpoints.
 *
 * <p>Song URLs ({@code music.vkey.GetVkey}) are requested with {@link #vkeyUin()}, which is
 * the logged-in user's uin when a real musickey is present and {@code "0"} otherwise.
 */
@Environment(EnvType.CLIENT)
public final class QQMusicProvider implements MusicProvider {

    /**
     * Provider id written into every SongInfo and Playlist built here and used as the CookieFile
     * name; canLike compares a song's source against it.
     */
    public static final String ID = "qq";

    /**
     * supports answers only from this fixed set and never looks at login state, so USER_PLAYLISTS
     * is reported even when userPlaylists would return an empty list for a logged-out session.
     */
    private static final Set<Capability> CAPS = EnumSet.of(
        Capability.SEARCH, Capability.RECOMMEND_PLAYLISTS, Capability.USER_PLAYLISTS,
        Capability.QR_LOGIN,  Capability.PLAYLIST_CATEGORIES
    );

    /** Mobile UA — used for the legacy search endpoint. */
    private static final String UA_MOBILE =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 "
            + "(KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
    /** PC UA — used for the musicu / account / playlist endpoints. */
    private static final String UA_PC =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/134.0.0.0 Safari/537.36";

    /** Referer for the legacy search endpoint. */
    private static final String REF_SEARCH = "http://m.y.qq.com";
    /** Referer for the song URL (vkey) request. */
    private static final String REF_DL = "http://y.qq.com";
    /** Referer for lyrics (musicu.fcg). */
    private static final String REF_LYRIC = "https://y.qq.com/portal/player.html";
    /** Referer for account / playlist (musicu.fcg). */
    private static final String REF_BASE = "https://y.qq.com/";

    /** Unified POST channel — recommendations, song URLs, lyrics, account, liked list. */
    private static final String MUSICU = "https://u.y.qq.com/cgi-bin/musicu.fcg";
    /**
     * Signed channel ({@code musics.fcg}); the liked-folder writes
     * ({@code AddSonglist} / {@code DelSonglist}) are POSTed here with a {@code sign}.
     */
    private static final String MUSICS = "https://u.y.qq.com/cgi-bin/musics.fcg";

    /** Raw captured cookie header. Empty until login. */
    private volatile String cookie = "";

    /**
     * Persists the cookie between runs: setCookie writes it, loadSession reads it back and logout
     * overwrites it with an empty value.
     */
    private final CookieFile cookieFile;

    /**
     * One client is shared by every request; with Redirect.NORMAL it follows redirects except
     * those going from https to http.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Only the cookie file is bound here; the cookie field stays empty until loadSession or
     * setCookie runs.
     */
    public QQMusicProvider() {
        this.cookieFile = new CookieFile(ID);
    }

    @Override public String id() { return ID; }

    @Override public String displayName() { return "QQ音乐"; }

    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    // ════════════════════════ Search (legacy soso) ════════════════════════

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // No executor is passed, so this runs on the default async pool; every failure inside
        // becomes an empty list, so callers can't tell a network error from zero hits.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Only the first page of 20 results is requested; enc form-encodes the keyword, so
                // a space becomes a plus sign.
                String url = "https://c.y.qq.com/soso/fcgi-bin/search_for_qq_cp?"
                    + "w=" + enc(keyword) + "&format=json&p=1&n=20";
                JsonObject resp = getJson(url, REF_SEARCH, UA_MOBILE);
                // getJson gives null for a non-200 status, a failed send or a body that isn't a
                // JSON object.
                if (resp == null) return List.<SongInfo>of();
                // A missing data, song or list member makes this chain throw, and the catch below
                // turns that into an empty list.
                JsonArray list = resp.getAsJsonObject("data").getAsJsonObject("song").getAsJsonArray("list");
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : list) {
                    SongInfo s = parseSong(el.getAsJsonObject());
                    if (s != null) out.add(s);
                }
                return out;
            } catch (Exception e) {
                System.out.println("QQ search failed: " + e);
                return List.<SongInfo>of();
            }
        });
    }

    /** Build a {@link SongInfo} from a legacy-search song object. */
    private SongInfo parseSong(JsonObject o) {
        // A missing songmid or songname, or a wrongly typed value, throws here and the song is
        // dropped by returning null, so one malformed entry doesn't sink the whole search.
        try {
            String mid = o.get("songmid").getAsString();
            String name = o.get("songname").getAsString();
            String album = o.has("albumname") ? o.get("albumname").getAsString() : "";
            String albMid = o.has("albummid") ? o.get("albummid").getAsString() : "";
            // interval is in seconds, so 245 becomes 245000 ms; a missing interval leaves the
            // duration at 0.
            long dur = o.has("interval") ? o.get("interval").getAsLong() * 1000L : 0L;
            long songId = o.has("songid") ? o.get("songid").getAsLong() : 0L;
            String artist = joinSingers(o.getAsJsonArray("singer"));
            // The cover URL is derived from the album mid alone, so albummid "X" gives a path
            // ending in "M000X.jpg"; without an album mid no URL is built.
            String cover = albMid.isBlank() ? ""
                : "https://y.gtimg.cn/music/photo_new/T002R300x300M000" + albMid + ".jpg";
            // The numeric songid travels as a decimal string next to the mid, and a missing songid
            // becomes "0".
            return new SongInfo(
                mid, String.valueOf(songId), ID, name, artist, album, cover, dur);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entries without a name are skipped; a non-object entry throws, and the callers' catch blocks
     * turn that into a dropped song.
     */
    private static String joinSingers(JsonArray arr) {
        if (arr == null) return "";
        List<String> names = new ArrayList<>();
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("name")) names.add(o.get("name").getAsString());
        }
        // Names are joined with the CJK enumeration comma, so singers A and B become "A、B"; an
        // empty or null array gives an empty result.
        return String.join("、", names);
    }

    // ═══════════════════════ Recommended playlists ═══════════════════════

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        // Sends one batched musicu call under the key "recomPlaylist", and the reply carries the
        // result under that same key.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The nested Map.of literals pass through mapToJson, so the Integer params stay
                // numeric in the JSON.
                JsonObject body = buildMusicu(Map.of("recomPlaylist", Map.of(
                    "method", "get_hot_recommend",
                    "module", "playlist.HotRecommendServer",
                    "param", Map.of("async", 1, "cmd", 2)
                )));
                JsonObject resp = postMusicu(body, REF_BASE);
                // A missing key means the module call is absent from the reply, which is handled
                // like a failed request.
                if (resp == null || !resp.has("recomPlaylist")) return List.<Playlist>of();
                JsonArray vhot = resp.getAsJsonObject("recomPlaylist")
                    .getAsJsonObject("data").getAsJsonArray("v_hot");
                List<Playlist> out = new ArrayList<>();
                for (JsonElement el : vhot) {
                    JsonObject o = el.getAsJsonObject();
                    // content_id is read as a long, so a non-numeric id throws and the whole
                    // result falls back to an empty list.
                    String pid = String.valueOf(o.get("content_id").getAsLong());
                    String nm = o.has("title") ? o.get("title").getAsString() : "";
                    // httpsUrl upgrades the cover URL from http to https.
                    String cov = httpsUrl(o.has("cover") ? o.get("cover").getAsString() : "");
                    int cnt = o.has("song_cnt") ? o.get("song_cnt").getAsInt() : 0;
                    out.add(new Playlist(pid, ID, nm, cnt, cov));
                    // The size check runs after the add, so the loop stops at exactly limit
                    // entries; a limit of 0 or less still yields one playlist.
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) {
                System.out.println("QQ recommendedPlaylists failed: " + e);
                return List.<Playlist>of();
            }
        });
    }

    /**
     * No request is made for this: it and recentPlayed return an already-completed empty list.
     */
    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() {
        return CompletableFuture.<List<SongInfo>>completedFuture(List.of());
    }

    @Override public CompletableFuture<List<SongInfo>> recentPlayed() {
        return CompletableFuture.<List<SongInfo>>completedFuture(List.of());
    }

    // ═══════════════════════════ User playlists ══════════════════════════

    @Override
    public CompletableFuture<List<Playlist>> userPlaylists(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // Without a cookie or a usable uin there is no account to list, so no request is sent.
            if (cookie.isBlank()) return List.<Playlist>of();
            String uin = musicUin();
            if (uin.equals("0")) return List.<Playlist>of();
            try {
                // The limit goes into the size parameter, so the server does the trimming and the
                // result is not cut again here.
                String url = "https://c.y.qq.com/rsc/fcgi-bin/fcg_user_created_diss?"
                    + "hostuin=" + enc(uin)
                    + "&sin=0&size=" + limit + "&format=json&inCharset=utf8&outCharset=utf-8";
                JsonObject resp = getJson(url, REF_BASE, UA_PC);
                // A response without a code member throws here and ends in the catch; any non-zero
                // code yields an empty list.
                if (resp == null || resp.get("code").getAsInt() != 0) return List.<Playlist>of();
                JsonArray list = resp.getAsJsonObject("data").getAsJsonArray("disslist");
                List<Playlist> out = new ArrayList<>();
                for (JsonElement el : list) {
                    JsonObject o = el.getAsJsonObject();
                    String pid = firstOf(o, "dissid", "tid");
                    String nm = firstOf(o, "diss_name", "title");
                    // firstOf tries the alternative field names in order; an entry lacking either
                    // an id or a name under all of them is skipped rather than failing the list.
                    if (pid.isBlank() || nm.isBlank()) continue;
                    String cov = httpsUrl(firstOf(o, "diss_cover", "cover"));
                    // intOf returns the first of the three count fields that reads as an int, or 0
                    // when none does.
                    int cnt = intOf(o, "song_cnt", "song_num", "songcount");
                    out.add(new Playlist(pid, ID, nm, cnt, cov));
                }
                return out;
            } catch (Exception e) {
                System.out.println("QQ userPlaylists failed: " + e);
                return List.<Playlist>of();
            }
        });
    }

    // ════════════════════════ Playlist tracks (legacy) ═══════════════════

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // apiId comes from the Playlist and is URL-encoded before it goes into disstid.
                String id = p.apiId();
                // This GET carries a constant g_tk rather than the gtk(musicKey()) value that
                // buildMusicu computes for musicu bodies.
                String url = "https://i.y.qq.com/qzone-music/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg?"
                    + "type=1&json=1&utf8=1&onlysong=0"
                    + "&disstid=" + enc(id)
                    + "&format=json&g_tk=5381&inCharset=utf8&outCharset=utf-8";
                JsonObject resp = getJson(url, REF_BASE, UA_PC);
                // When the body can't be parsed as a JSON object, the same URL is fetched a second
                // time, which costs a second request.
                if (resp == null) {
                    // The body may not be plain JSON; cut out the outermost {...} and parse that.
                    String raw = getRaw(url, REF_BASE, UA_PC);
                    if (raw != null) {
                        // For a body like cb({...}); the substring from the first '{' to the last
                        // '}' is parsed; if no such pair exists, resp stays null.
                        int i = raw.indexOf('{');
                        int j = raw.lastIndexOf('}');
                        if (i >= 0 && j > i) resp = JsonParser.parseString(raw.substring(i, j + 1)).getAsJsonObject();
                    }
                }
                // A cdlist that isn't an array throws into the catch; when it is an array, only
                // its first entry is read.
                if (resp == null || !resp.has("cdlist")) return List.<SongInfo>of();
                JsonArray cdlist = resp.getAsJsonArray("cdlist");
                if (cdlist.isEmpty()) return List.<SongInfo>of();
                JsonArray songlist = cdlist.get(0).getAsJsonObject().getAsJsonArray("songlist");
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : songlist) {
                    SongInfo s = parseLegacyPlaylistSong(el.getAsJsonObject());
                    if (s != null) out.add(s);
                    // The check follows the add, so a limit of 0 or less returns at most one song.
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) {
                System.out.println("QQ playlistTracks failed: " + e);
                return List.<SongInfo>of();
            }
        });
    }

    /** Build a {@link SongInfo} from a playlist song-info object (mid/title/album/singer/duration). */
    private SongInfo parseLegacyPlaylistSong(JsonObject o) {
        // Unlike parseSong, a missing songmid returns null directly instead of throwing, and every
        // other field has alternative names and a fallback.
        try {
            String mid = firstOf(o, "songmid", "mid");
            if (mid.isBlank()) return null;
            String name = firstOf(o, "songname", "name");
            String album = firstOf(o, "albumname", "album_name");
            String albMid = firstOf(o, "albummid", "album_mid");
            // interval is read as an int of seconds and widened before the multiply, so 300
            // becomes 300000 ms.
            long dur = (o.has("interval") ? o.get("interval").getAsInt() : 0) * 1000L;
            String artist = joinSingers(o.has("singer") ? o.getAsJsonArray("singer") : null);
            String cover = albMid.isBlank() ? ""
                : "https://y.gtimg.cn/music/photo_new/T002R300x300M000" + albMid + ".jpg";
            long songId = o.has("songid") ? o.get("songid").getAsLong() : 0L;
            return new SongInfo(mid, String.valueOf(songId), ID, name, artist, album, cover, dur);
        } catch (Exception e) {
            return null;
        }
    }

    // ═══════════════════════════ Song URL (vkey) ══════════════════════════

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // platformId holds the songmid; without it no vkey request is made, and "" signals
            // that there is no URL.
            String mid = s.platformId != null ? s.platformId : "";
            if (mid.isBlank()) return "";
            try {
                // A random ten-digit guid is sent with each request; nextLong's upper bound is
                // exclusive, so the value lies in 1000000000..9999999998.
                long guid = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L);
                // The prefixes are tried in array order, and the loop below returns the first
                // filename that came back with a non-blank purl, so M800 wins over M500 when both
                // are granted.
                String[] prefixes = {"M800", "M500"};
                String[] exts = {"mp3", "mp3"};

                List<String> filenames = new ArrayList<>();
                List<String> mids = new ArrayList<>();
                List<Integer> types = new ArrayList<>();
                for (int i = 0; i < prefixes.length; i++) {
                    // The mid appears twice in each name: mid "abc" gives "M800abcabc.mp3" and
                    // "M500abcabc.mp3". songmid and songtype get one entry per filename, so the
                    // three arrays stay index-aligned.
                    filenames.add(prefixes[i] + mid + mid + "." + exts[i]);
                    mids.add(mid);
                    types.add(0);
                }

                JsonObject param = new JsonObject();
                param.addProperty("guid", String.valueOf(guid));
                JsonArray ja = new JsonArray(); mids.forEach(ja::add);
                param.add("songmid", ja);
                JsonArray jt = new JsonArray(); types.forEach(jt::add);
                param.add("songtype", jt);
                // vkeyUin sends the real uin only when a musickey cookie exists, which matches the
                // comm.uin that buildMusicu adds.
                param.addProperty("uin", vkeyUin());
                param.addProperty("loginflag", 1);
                param.addProperty("platform", "20");
                JsonArray jf = new JsonArray(); filenames.forEach(jf::add);
                param.add("filename", jf);

                JsonObject body = buildMusicu(Map.of("req_1", Map.of(
                    "module", "music.vkey.GetVkey",
                    "method", "UrlGetVkey",
                    "param", param
                )));
                // A missing data or midurlinfo under req_1 throws, and the catch ends that with
                // "".
                JsonObject resp = postMusicu(body, REF_DL);
                if (resp == null || !resp.has("req_1")) return "";
                JsonObject data = resp.getAsJsonObject("req_1").getAsJsonObject("data");
                JsonArray infos = data.getAsJsonArray("midurlinfo");
                String host = "https://ws.stream.qqmusic.qq.com/";
                JsonArray sip = data.getAsJsonArray("sip");
                // The first sip entry replaces the default host and is forced to https. The
                // default ends in a slash because purl is appended to the host directly.
                if (sip != null && !sip.isEmpty()) host = httpsUrl(sip.get(0).getAsString());

                // Matching uses the exact filename, not the array position, so a reply that
                // reorders or omits entries still maps correctly.
                for (String fname : filenames) {
                    for (JsonElement el : infos) {
                        JsonObject info = el.getAsJsonObject();
                        String purl = info.has("purl") ? info.get("purl").getAsString() : "";
                        String fn = info.has("filename") ? info.get("filename").getAsString() : "";
                        if (fn.equals(fname) && !purl.isBlank()) return host + purl;
                    }
                }
                // "real" means a musickey cookie is present, "derived-from-ptlogin" means only
                // qm_keyst or qqmusic_key is present, and "absent" means neither is.
                System.out.println("QQ songUrl: no playable purl for " + mid
                    + " (uin=" + vkeyUin()
                    + ", musickey=" + (hasRealMusicKey() ? "real" : (musicKey().isBlank() ? "absent" : "derived-from-ptlogin"))
                    + ")");
                return "";
            } catch (Exception e) {
                System.out.println("QQ songUrl failed: " + e);
            }
            return "";
        });
    }

    // ══════════════════════════════ Lyrics ══════════════════════════════

    /**
     * TTML lyrics are tried first; otherwise QQ's encrypted QRC lyrics are fetched, with
     * the translation and romaji layers merged in as sidecars.
     *
     * @return lines, or an empty list if there is no lyric.
     */
    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            // A miss falls through to the QQ chain below.
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            if (!ttml.isEmpty()) return ttml;
            try {
                // The lyric request identifies the song by a numeric id; a value that fails to
                // parse leaves songId at 0 and the next source is tried.
                long songId = 0;
                if (s.platformExtra != null && !s.platformExtra.isBlank()) {
                    try { songId = Long.parseLong(s.platformExtra); } catch (NumberFormatException ignored) {}
                }
                // Fall back to platformId in case it is numeric.
                if (songId == 0 && s.platformId != null) {
                    try { songId = Long.parseLong(s.platformId); } catch (NumberFormatException ignored) {}
                }
                // With no numeric id from either field the chain stops with an empty list.
                if (songId == 0) return List.<LyricsLine>of();

                // Name, artist and album are sent as Base64 of their UTF-8 bytes; a null field is
                // encoded from an empty string instead.
                String nameB64 = b64(s.name != null ? s.name : "");
                String artistB64 = b64(s.artist != null ? s.artist : "");
                String albumB64 = b64(s.album != null ? s.album : "");
                // Milliseconds are truncated to whole seconds, so 245900 ms is sent as 245.
                int duration = (int) (s.durationMs / 1000L);

                JsonObject param = new JsonObject();
                param.addProperty("albumName", albumB64);
                param.addProperty("crypt", 1);
                param.addProperty("ct", 19);
                param.addProperty("cv", 2111);
                param.addProperty("interval", duration);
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

                // The body is built by hand rather than through buildMusicu, so it carries this
                // comm block, with loginUin "0" and no g_tk or authst; postMusicu still attaches
                // the session cookie.
                JsonObject commOverride = new JsonObject();
                commOverride.addProperty("ct", 11);
                commOverride.addProperty("cv", "1003006");
                commOverride.addProperty("v", "1003006");
                commOverride.addProperty("os_ver", "15");
                commOverride.addProperty("phonetype", "24122RKC7C");
                commOverride.addProperty("tmeAppID", "qqmusiclight");
                commOverride.addProperty("nettype", "NETWORK_WIFI");
                commOverride.addProperty("udid", "0");
                commOverride.addProperty("uid", "0");
                commOverride.addProperty("sid", "");
                commOverride.addProperty("loginUin", "0");
                commOverride.addProperty("platform", "yqq.json");
                commOverride.addProperty("needNewCode", 0);

                // The module call sits under the key "request", which is also the key read back
                // from the response.
                JsonObject reqBody = new JsonObject();
                reqBody.add("comm", commOverride);
                JsonObject req = new JsonObject();
                req.addProperty("method", "GetPlayLyricInfo");
                req.addProperty("module", "music.musichallSong.PlayLyricInfo");
                req.add("param", param);
                reqBody.add("request", req);

                JsonObject resp = postMusicu(reqBody, REF_LYRIC);
                if (resp == null || !resp.has("request")) return List.<LyricsLine>of();
                JsonObject data = resp.getAsJsonObject("request").getAsJsonObject("data");

                String origHex = data.has("lyric") ? data.get("lyric").getAsString() : "";
                String transHex = data.has("trans") ? data.get("trans").getAsString() : "";
                String romaHex = data.has("roma") ? data.get("roma").getAsString() : "";
                // Without the main layer there is nothing to attach translations to, so the result
                // is empty even when trans or roma came back.
                if (origHex.isBlank()) return List.<LyricsLine>of();

                // A decryption or parse failure here reaches the outer catch, and the whole result
                // becomes empty.
                String origQrc = QrcDecryptor.decryptHex(origHex);
                List<LyricsLine> lines = LyricsParser.parseQrc(origQrc);

                // Merge translation
                if (!transHex.isBlank()) {
                    try {
                        String transQrc = QrcDecryptor.decryptHex(transHex);
                        // Each sidecar has its own try, so a broken translation or romaji layer is
                        // dropped while the main lines survive; the two write different fields, so
                        // their order doesn't change the result.
                        attachSidecar(lines, LyricsParser.parseQrc(transQrc), true);
                    } catch (Exception ignored) {}
                }

                // Merge roma
                if (!romaHex.isBlank()) {
                    try {
                        String romaQrc = QrcDecryptor.decryptHex(romaHex);
                        attachSidecar(lines, LyricsParser.parseQrc(romaQrc), false);
                    } catch (Exception ignored) {}
                }

                // The returned list is the parsed main list, changed in place by attachSidecar.
                return lines;
            } catch (Exception e) {
                System.out.println("QQ lyrics failed: " + e);
                return List.<LyricsLine>of();
            }
        });
    }

    /** Attach translation (or romaji) sidecar lines to main lyrics via timestamp proximity. */
    private static void attachSidecar(List<LyricsLine> main, List<LyricsLine> side, boolean isTranslation) {
        // For each main line, a full scan of side finds the nearest start time, so the cost is the
        // size of main times the size of side.
        if (side.isEmpty() || main.isEmpty()) return;
        for (LyricsLine line : main) {
            long start = line.startMs();
            LyricsLine best = null;
            long bestDelta = Long.MAX_VALUE;
            for (LyricsLine t : side) {
                long d = Math.abs(t.startMs() - start);
                // Strict less-than keeps the earlier side line when two are equally near.
                if (d < bestDelta) { bestDelta = d; best = t; }
            }
            // Example: a main line at 10000 ms with side lines at 9500 and 11200 gets the 9500
            // text (delta 500); if the nearest were at 11200 (delta 1200), nothing would be
            // attached. One side line may be attached to several main lines.
            if (best != null && bestDelta <= 1000) {
                if (isTranslation) line.translation = best.text();
                else line.romaji = best.text();
            }
        }
    }

    /**
     * Gives null, not an exception, for a blank URL, a non-200 status or a failed send; a blank
     * URL completes at once without any request, and the session cookie is never sent here.
     */
    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        if (coverUrl == null || coverUrl.isBlank()) {
            return CompletableFuture.<byte[]>completedFuture(null);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(coverUrl))
                        .header("Referer", "https://y.qq.com").build(),
                    HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    // ══════════════════════════ Session ═════════════════════════════════

    @Override
    public boolean isLoggedIn() {
        // Logged in = the cookie carries a user uin AND a music key
        // (musickey, qm_keyst or qqmusic_key).
        return !musicUin().equals("0") && !musicKey().isBlank();
    }

    /**
     * A read failure is ignored and leaves whatever cookie was already held; only a logged-in
     * cookie starts the liked-set reload.
     */
    @Override
    public void loadSession() {
        try { cookie = cookieFile.readAsHeader(); } catch (Exception ignored) {}
        // refreshLiked returns at once and fills likedMids in the background, so isLiked may
        // answer false for a while after loading.
        if (isLoggedIn()) refreshLiked();
    }

    /**
     * Nothing to do here, because setCookie writes the cookie as soon as it is captured.
     */
    @Override
    public void saveSession() { /* the cookie is persisted in setCookie */ }

    /**
     * Clears the field, the stored file and the liked set, so isLoggedIn, canLike and isLiked all
     * turn false together.
     */
    @Override
    public void logout() {
        cookie = "";
        try { cookieFile.write(""); } catch (Exception ignored) {}
        synchronized (likedMids) { likedMids.clear(); }
    }

    /** Toggled when the user chose "Login with QQ Music". */
    private volatile boolean loginWithQQ = false;
    /**
     * The flag is read only when beginQrLogin creates a QQQrLogin, so it must be set before that
     * call to take effect.
     */
    public void setLoginWithQQ(boolean v) { loginWithQQ = v; }

    /**
     * Each call creates a new QQQrLogin that holds this provider; setCookie and getCookie are
     * package-private, so classes in this package such as QQQrLogin can reach them.
     */
    @Override
    public QrLogin beginQrLogin() {
        // The flag passed is the inverse of loginWithQQ.
        return new QQQrLogin(this, !loginWithQQ);
    }

    /** Stores the captured cookie and persists it. */
    void setCookie(String c) {
        // The field is assigned before the write and before isLoggedIn, so the login check and the
        // liked reload both see the new cookie.
        cookie = c;
        cookieFile.writeRaw(c); // persist the raw captured cookie
        // A captured cookie lacking a uin or a key is still stored, but it starts no liked reload.
        if (isLoggedIn()) refreshLiked();
    }

    /** Raw captured cookie. */
    String getCookie() { return cookie; }

    // ════════════════════════ Likes (favourites) ═════════════════════════

    /** Songmids of the user's liked tracks. */
    private final Set<String> likedMids =
        ConcurrentHashMap.newKeySet(); // songmid set for isLiked()

    /**
     * Only songs from this provider can be liked, and only with a cookie that has both a uin and a
     * key.
     */
    @Override public boolean canLike(SongInfo s) {
        return s != null && ID.equals(s.source) && isLoggedIn();
    }

    @Override public boolean isLiked(SongInfo s) {
        if (s == null || s.platformId == null) return false;
        // The set is concurrent, but reads and writes also lock on it, so a refreshLiked rebuild
        // (clear, then addAll) is never seen half done.
        synchronized (likedMids) { return likedMids.contains(s.platformId); }
    }

    @Override public CompletableFuture<Boolean> toggleLike(SongInfo s) {
        // The checks run cheapest first, and each failure completes at once with false, with no
        // network call.
        if (s == null || s.platformId == null || s.platformId.isBlank()) {
            return CompletableFuture.completedFuture(false);
        }
        // QQ favourite endpoints require the NUMERIC songId, not the alphanumeric songmid.
        final long songId = songIdOf(s);
        // songIdOf reads only platformExtra, unlike lyrics, which also tries platformId.
        if (songId == 0) {
            System.out.println("QQ toggleLike: no numeric songId (platformExtra=" + s.platformExtra
                + ", mid=" + s.platformId + ") — cannot favourite");
            return CompletableFuture.completedFuture(false);
        }
        if (!isLoggedIn()) {
            System.out.println("QQ toggleLike: not logged in (uin=" + musicUin()
                + ", musickey=" + (musicKey().isBlank() ? "absent" : "present") + ")");
            return CompletableFuture.completedFuture(false);
        }
        final boolean addLike;
        // The direction is fixed from the local set before sending: a song absent from likedMids
        // is added and a present one is removed.
        synchronized (likedMids) { addLike = !likedMids.contains(s.platformId); }
        final String mid = s.platformId;
        return CompletableFuture.supplyAsync(() -> {
            JsonObject songInfo = new JsonObject();
            songInfo.addProperty("songId", songId);
            songInfo.addProperty("songType", 0);
            JsonArray vSongInfo = new JsonArray();
            vSongInfo.add(songInfo);

            JsonObject param = new JsonObject();
            // The write targets the same folder id that refreshLiked reads under dirid, so a
            // successful toggle matches what the next reload returns.
            param.addProperty("dirId", LIKED_DIR_ID);
            param.addProperty("tid", 0);
            param.addProperty("bFmtUtf8", true);
            param.add("v_songInfo", vSongInfo);

            // Module music.musicasset.PlaylistDetailWrite, methods AddSonglist / DelSonglist,
            // built as a musicu-format body.
            JsonObject body = buildMusicu(Map.of("req_1", Map.of(
                "module", "music.musicasset.PlaylistDetailWrite",
                "method", addLike ? "AddSonglist" : "DelSonglist",
                "param", param
            )));
            // The comm block is inspected only for this log line; authst exists in it only when
            // hasRealMusicKey holds.
            JsonObject dbgComm = body.getAsJsonObject("comm");
            System.out.println("QQ toggleLike auth: hasRealMusicKey=" + hasRealMusicKey()
                + " uin=" + musicUin()
                + " authst=" + (dbgComm.has("authst") ? "present" : "ABSENT")
                + " cookieKeys=" + cookieKeys());
            // Write method → sent through the SIGNED musics channel.
            JsonObject resp = postMusicsSigned(body, REF_BASE);
            // A null response, or one without req_1, skips the set update and returns false.
            if (resp != null && resp.has("req_1")) {
                JsonObject req1 = resp.getAsJsonObject("req_1");
                // A missing code is read as -1, which never counts as success alone; a non-numeric
                // code or retCode throws inside the lambda and completes the future exceptionally
                // instead of with false.
                int code = req1.has("code") ? req1.get("code").getAsInt() : -1;
                // data.retCode: 0 = success; -1 = field absent.
                int retCode = -1;
                if (req1.has("data") && req1.get("data").isJsonObject()) {
                    JsonObject data = req1.getAsJsonObject("data");
                    if (data.has("retCode")) retCode = data.get("retCode").getAsInt();
                }
                // Worked cases: code 0 with retCode 0, or with no retCode, succeeds; code 0 with
                // retCode 5 fails; 80092 in either field succeeds whatever the other holds.
                boolean ok = (code == 0 && (retCode == 0 || retCode == -1))
                    || code == 80092 || retCode == 80092; // 80092 is also treated as success
                if (ok) {
                    // likedMids changes only after the server accepts the write, so a failed
                    // toggle leaves isLiked unchanged.
                    synchronized (likedMids) {
                        if (addLike) likedMids.add(mid); else likedMids.remove(mid);
                    }
                    System.out.println("QQ toggleLike ok mid=" + mid + " add=" + addLike
                        + " code=" + code + " retCode=" + retCode);
                } else {
                    System.out.println("QQ toggleLike failed mid=" + mid + " add=" + addLike
                        + " code=" + code + " retCode=" + retCode + " req1=" + req1);
                }
                return ok;
            }
            System.out.println("QQ toggleLike: null/empty response (mid=" + mid
                + " add=" + addLike + ", resp=" + resp + ")");
            return false;
        });
    }

    /** QQ's liked-songs folder id ({@code dirId} / {@code dirid}). */
    private static final int LIKED_DIR_ID = 201;

    /** Reload the liked set (call after login or when stale). */
    public void refreshLiked() {
        // The method returns before the reload runs and reports nothing back; failures are only
        // logged.
        CompletableFuture.runAsync(() -> {
            // Prefer the encrypted uin from the cookie (encryptUin / euin);
            // fall back to the parsed numeric uin if absent.
            String euin = firstCookieValue("encryptUin", "euin");
            // euin is read before the uin check, yet a cookie without a uin still ends the reload
            // even when it has an encrypted uin.
            String uin = musicUin();
            if (uin.equals("0")) return;
            try {
                JsonObject param = new JsonObject();
                param.addProperty("disstid", 0);
                param.addProperty("dirid", LIKED_DIR_ID);
                param.addProperty("tag", true);
                param.addProperty("song_begin", 0);
                // Only the first 1000 songs of the folder are requested, so likes beyond that
                // count are reported as not liked.
                param.addProperty("song_num", 1000);
                param.addProperty("userinfo", true);
                param.addProperty("orderlist", true);
                // When an encrypted uin exists it is sent alone; hostuin is used only without one.
                if (!euin.isBlank()) param.addProperty("enc_host_uin", euin);
                else param.addProperty("hostuin", uin);

                JsonObject body = buildMusicu(Map.of("req_1", Map.of(
                    "module", "music.srfDissInfo.DissInfo",
                    "method", "CgiGetDiss",
                    "param", param)));
                JsonObject resp = postMusicu(body, REF_BASE);
                if (resp == null || !resp.has("req_1")) return;
                JsonObject data = resp.getAsJsonObject("req_1").getAsJsonObject("data");
                if (data == null) return;

                JsonArray songs = null;
                if (data.has("songlist") && data.get("songlist").isJsonArray()) {
                    songs = data.getAsJsonArray("songlist");
                }
                // A reply without a songlist array returns early and leaves the previous set
                // untouched, whereas an empty array clears it.
                if (songs == null) return;

                Set<String> mids = new HashSet<>();
                for (JsonElement el : songs) {
                    JsonObject o = el.getAsJsonObject();
                    String mid = firstOf(o, "mid", "songmid");
                    if (!mid.isBlank()) mids.add(mid);
                }
                // The new set is built outside the lock and swapped in under it, so readers see
                // either the old set or the complete new one.
                synchronized (likedMids) { likedMids.clear(); likedMids.addAll(mids); }
                System.out.println("QQ refreshLiked: " + mids.size() + " liked tracks");
            } catch (Exception e) {
                System.out.println("QQ refreshLiked failed: " + e);
            }
        });
    }

    /** Extract the QQ numeric song id for favourite APIs, or 0 if unavailable. */
    private static long songIdOf(SongInfo s) {
        // Only platformExtra is consulted, with surrounding whitespace trimmed; a blank or
        // non-numeric value gives 0, which toggleLike treats as having no id.
        if (s.platformExtra != null && !s.platformExtra.isBlank()) {
            try { return Long.parseLong(s.platformExtra.trim()); } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    // ═══════════════════════════ HTTP helpers ═════════════════════════════

    JsonObject getJson(String url, String referer, String ua) {
        // Wraps getRaw and collapses both transport failures and bodies that aren't a JSON object
        // (an array, a primitive or malformed text) into null.
        String body = getRaw(url, referer, ua);
        if (body == null) return null;
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Plain GET with the session cookie; {@code null} unless the status is 200. */
    String getRaw(String url, String referer, String ua) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", ua)
                .header("Referer", referer);
            // The Cookie header is added only when a cookie is held, so GETs without a session go
            // out with no cookie.
            if (!cookie.isBlank()) b.header("Cookie", cookie);
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 gives null, so callers see an error page the same way as a
            // failed connection.
            return r.statusCode() == 200 ? r.body() : null;
        } catch (Exception e) {
            // The logged text includes the full URL with its query, such as the search keyword.
            System.out.println("QQ GET failed [" + url + "]: " + e);
            return null;
        }
    }

    /**
     * Posts to musicu.fcg with the PC user agent and the session cookie, and returns null for a
     * non-200 status, a transport failure or a reply that isn't a JSON object; each caller then
     * checks for its own module key before reading data.
     */
    private JsonObject postMusicu(JsonObject body, String referer) {
        try {
            String json = body.toString();
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(MUSICU))
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .header("Content-Type", "application/json")
                .header("User-Agent", UA_PC)
                .header("Referer", referer);
            if (!cookie.isBlank()) b.header("Cookie", cookie);
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return null;
            return JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (Exception e) {
            System.out.println("QQ POST musicu failed: " + e);
            return null;
        }
    }

    /**
     * Like {@link #postMusicu} but routed through the SIGNED {@code musics.fcg} channel:
     * the request body is POSTed as-is to
     * {@code https://u.y.qq.com/cgi-bin/musics.fcg?_=&sign=}, with the {@code sign}
     * computed from the exact JSON string by {@link QQMusicApiEncrypt.ZzcSign#getSign}.
     * Used for the liked-folder songlist changes.
     */
    private JsonObject postMusicsSigned(JsonObject body, String referer) {
        try {
            // The body is serialized once, and that exact string is both signed and sent;
            // serializing it again for the POST could give different text, and the sign would then
            // not match the body.
            String json = body.toString();
            String sign = QQMusicApiEncrypt.ZzcSign.getSign(json);
            // The _ parameter carries the current time in milliseconds, and the sign is
            // URL-encoded before it joins the query.
            String url = MUSICS + "?_=" + System.currentTimeMillis()
                + "&sign=" + enc(sign);
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .header("Content-Type", "application/json")
                .header("User-Agent", UA_PC)
                .header("Referer", referer);
            if (!cookie.isBlank()) b.header("Cookie", cookie);
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return null;
            return JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (Exception e) {
            System.out.println("QQ POST musics(signed) failed: " + e);
            return null;
        }
    }

    // ═══════════════════════ musicu.fcg body + g_tk ═════════════════════

    /** Build a musicu.fcg body: {@code { comm, ...entries }}. Entry values are maps or JsonElements. */
    private JsonObject buildMusicu(Map<String, Object> entries) {
        // comm always comes first, followed by one member per module call, so a caller can batch
        // several calls by passing several entries.
        JsonObject root = new JsonObject();
        JsonObject comm = new JsonObject();
        comm.addProperty("cv", 4747474);
        comm.addProperty("ct", 24);
        comm.addProperty("format", "json");
        comm.addProperty("inCharset", "utf-8");
        comm.addProperty("outCharset", "utf-8");
        comm.addProperty("notice", 0);
        comm.addProperty("platform", "yqq.json");
        comm.addProperty("needNewCode", 1);
        // comm.uin comes from vkeyUin, so the account uin is sent only with a musickey cookie and
        // is "0" otherwise.
        comm.addProperty("uin", vkeyUin());
        // g_tk is the hash of the music key.
        int gtk = gtk(musicKey());
        // The same gtk value is written under both g_tk names.
        comm.addProperty("g_tk", gtk);
        comm.addProperty("g_tk_new_20200303", gtk);
        // With a real musickey, pass it as the authst token.
        if (hasRealMusicKey()) {
            String key = musicKey();
            comm.addProperty("qq", musicUin());
            comm.addProperty("authst", key);
            comm.addProperty("tmeAppID", "qqmusic");
            // tmeLoginType is 1 for a key starting with "W_X" and 2 for any other key; qq, authst
            // and tmeAppID are set only in this branch, so a cookie with just qm_keyst or
            // qqmusic_key sends none of them.
            comm.addProperty("tmeLoginType", key.startsWith("W_X") ? 1 : 2);
        }
        root.add("comm", comm);
        // Values that are neither a JsonElement nor a Map are skipped without notice, and Map.of
        // gives no iteration order, so the module keys may follow comm in any order.
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JsonElement je) root.add(e.getKey(), je);
            else if (v instanceof Map<?, ?> m) root.add(e.getKey(), mapToJson(m));
        }
        return root;
    }

    /**
     * Converts Map.of literals recursively: nested maps become objects, Integer, Long and Boolean
     * stay typed, and anything else is written through toString, so a Double or a String becomes a
     * JSON string.
     */
    private JsonObject mapToJson(Map<?, ?> m) {
        JsonObject o = new JsonObject();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String k = e.getKey().toString();
            Object v = e.getValue();
            if (v instanceof JsonElement je) { o.add(k, je); }
            else if (v instanceof Map<?, ?> mm) { o.add(k, mapToJson(mm)); }
            else if (v instanceof Integer i) { o.addProperty(k, i); }
            else if (v instanceof Long l) { o.addProperty(k, l); }
            else if (v instanceof Boolean b) { o.addProperty(k, b); }
            else { o.addProperty(k, v.toString()); }
        }
        return o;
    }

    // ═════════════════════════ Cookie helpers ═══════════════════════════

    private String parseCookieValue(String key) {
        // The raw header is parsed on every call; for "a=1; b=x=y", a lookup of b returns "x=y"
        // because only the first '=' splits a part.
        for (String part : cookie.split(";")) {
            String[] kv = part.strip().split("=", 2);
            // Parts without an '=' are skipped, and when a name repeats, the first occurrence
            // wins.
            if (kv.length == 2 && kv[0].strip().equals(key)) return kv[1].strip();
        }
        return "";
    }

    /** First non-blank value among several candidate cookies (e.g. encryptUin / euin). */
    private String firstCookieValue(String... keys) {
        // Keys are tried in the order given, so the argument order sets the priority.
        for (String k : keys) {
            String v = parseCookieValue(k);
            if (!v.isBlank()) return v;
        }
        return "";
    }

    /** The set of cookie names present (diagnostic for "is this a logged-in cookie?"). */
    private TreeSet<String> cookieKeys() {
        // A TreeSet sorts the names, so the toggleLike log lists them in a stable order; only
        // names are collected, never values.
        TreeSet<String> keys = new TreeSet<>();
        for (String part : cookie.split(";")) {
            String[] kv = part.strip().split("=", 2);
            if (kv.length == 2 && !kv[0].strip().isBlank()) keys.add(kv[0].strip());
        }
        return keys;
    }

    /**
     * Every session check goes through this; a cookie with none of the three names yields "0",
     * which callers use as the logged-out marker.
     */
    private String musicUin() {
        // musicid first, then uin, then wxuin.
        String uin = firstCookieValue("musicid", "uin", "wxuin");
        if (uin.isBlank()) return "0";
        // Strip a leading "o" / "O" and any zeros after it.
        String digits = uin.replaceFirst("^[oO]0*", "");
        // Example: "o0012345" becomes "12345", while "o000" strips to nothing, so the raw "o000"
        // is returned; a plain "12345" passes through unchanged.
        return digits.isBlank() ? uin : digits;
    }

    /**
     * The login key from the first non-blank of the {@code musickey}, {@code qm_keyst}
     * and {@code qqmusic_key} cookies; {@code ""} when none is present.
     */
    private String musicKey() {
        // isLoggedIn, the g_tk hash and the authst token all use this one value.
        return firstCookieValue("musickey", "qm_keyst", "qqmusic_key");
    }

    /** True only when the {@code musickey} cookie itself is present. */
    private boolean hasRealMusicKey() {
        // Narrower than musicKey: a cookie holding only qm_keyst or qqmusic_key counts as logged
        // in but gives false here, so such a session sends uin "0" and no authst.
        return !parseCookieValue("musickey").isBlank();
    }

    /**
     * The uin sent as {@code comm.uin} and in the {@code music.vkey.GetVkey} request:
     * the user's uin from {@link #musicUin()} when a real musickey is present, otherwise
     * {@code "0"}.
     */
    private String vkeyUin() {
        return hasRealMusicKey() ? musicUin() : "0";
    }

    /** QQ {@code g_tk} = hash of the given key, with the {@code & 0x7fffffff} mask. */
    private static int gtk(String key) {
        // Example for key "ab": 5381 becomes 5381 + 172192 + 97 = 177670, then 177670 + 5685440 +
        // 98 = 5863208, which the mask leaves unchanged. Longer keys overflow int and wrap before
        // the mask clears the sign bit.
        int h = 5381;
        if (key != null) for (char c : key.toCharArray()) h += (h << 5) + c;
        return h & 0x7fffffff;
    }

    // ────────────────────────────── utilities ────────────────────────────

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Used for the name, artist and album fields of the lyric request, in standard Base64 with
     * padding.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Rewrite an {@code http://} URL to {@code https://}; {@code ""} for null. */
    private static String httpsUrl(String u) {
        if (u == null) return "";
        return u.startsWith("http://") ? "https" + u.substring(4) : u;
    }

    /**
     * A JSON null, object or array under a key makes getAsString throw, and the callers' catch
     * blocks absorb it; a blank value falls through to the next key.
     */
    private static String firstOf(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.get(k).getAsString().isBlank()) return o.get(k).getAsString();
        }
        return "";
    }

    private static int intOf(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k)) {
                // A value that can't be read as an int is skipped in favour of the next key:
                // {"song_cnt":"abc","song_num":12} gives 12.
                try { return o.get(k).getAsInt(); } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /**
     * Follows the same key-fallback rule as intOf, but for longs; it reads the VIP expiry.
     */
    private static long longOf(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k)) {
                try { return o.get(k).getAsLong(); } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /**
     * Search a JsonElement tree for a primitive value at any of the given keys
     * (case-insensitive): the object's own fields first, then its children.
     *
     * <p>Walking the whole tree avoids having to predict the exact response shape.
     */
    private static String deepFind(JsonElement el, String... keys) {
        // An object's own primitive fields are checked before any child, then the children are
        // searched depth-first in member order.
        if (el == null) return "";
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonPrimitive()) {
                    for (String k : keys) {
                        if (e.getKey().equalsIgnoreCase(k)) {
                            String s = v.getAsString();
                            // Reject zero-IDs and empty values so a later nested match wins
                            if (s != null && !s.isBlank() && !s.equals("0")) return s.strip();
                        }
                    }
                }
            }
            // Example: for {"a":{"nick":"x"},"nick":"0"}, a search for nick rejects the top-level
            // "0" and returns "x" from a.
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                String found = deepFind(e.getValue(), keys);
                if (!found.isBlank()) return found;
            }
        } else if (el.isJsonArray()) {
            // Array elements are searched in order, and the first non-blank hit wins.
            for (JsonElement e : el.getAsJsonArray()) {
                String found = deepFind(e, keys);
                if (!found.isBlank()) return found;
            }
        }
        return "";
    }

    // ────────────────────────── QQ VIP helpers ──────────────────────────

    /** Profile and VIP state of the logged-in user, as returned by {@link #getVipInfo()}. */
    @Environment(EnvType.CLIENT)
    public static class QQVipInfo {
        /**
         * All fields are final and set once, so an instance is an unchanging snapshot of one
         * getVipInfo call.
         */
        public final boolean isVip;
        public final int level;        // 0 = not vip, 1 = vip, 2 = svip / luxury
        public final boolean isYearVip;
        public final boolean isLuxury; // svip or HugeVip
        public final long expireTime;  // 0 if unknown
        public final String nick;      // QQ nick from the user profile
        public final String avatarUrl; // Avatar URL

        public QQVipInfo(boolean isVip, int level, boolean isYearVip,
                         boolean isLuxury, long expireTime,
                         String nick, String avatarUrl) {
            this.isVip = isVip;
            this.level = level;
            this.isYearVip = isYearVip;
            this.isLuxury = isLuxury;
            this.expireTime = expireTime;
            this.nick = nick;
            this.avatarUrl = avatarUrl;
        }
    }

    /**
     * Fetch the logged-in user's profile + VIP tier.
     *
     * <p>The profile comes from {@code GetLoginUserInfo} (nick + head pic), falling back to
     * {@code GetHomepageHeader} with the encrypted uin when no avatar was found; the VIP
     * flags and expiry come from {@code vip_login_base}.
     */
    public QQVipInfo getVipInfo() {
        // Runs on the calling thread and sends up to three POSTs one after another; without a
        // cookie or uin it returns an all-empty result without any request.
        if (cookie.isBlank()) return new QQVipInfo(false, 0, false, false, 0, "", "");
        String uin = musicUin();
        if (uin.equals("0")) return new QQVipInfo(false, 0, false, false, 0, "", "");

        String avatar = "";
        String nick = "";

        // 1. GetLoginUserInfo gives nick / head pic, and possibly the encrypted uin,
        //    so we walk the tree if present.
        String euin = firstCookieValue("encryptUin", "euin");
        try {
            JsonObject body = buildMusicu(Map.of("req_1", Map.of(
                "module", "music.UserInfo.userInfoServer",
                "method", "GetLoginUserInfo",
                "param", new JsonObject()
            )));
            JsonObject resp = postMusicu(body, REF_BASE);
            if (resp != null && resp.has("req_1")) {
                JsonObject data = resp.getAsJsonObject("req_1").getAsJsonObject("data");
                if (data != null) {
                    // Names are matched case-insensitively anywhere in the data tree, and the
                    // first non-blank value other than "0" is used, so a broad name such as "pic"
                    // or "name" takes whichever field is met first.
                    avatar = httpsUrl(deepFind(data, "headpic", "headurl", "avatar", "logo", "figureurl", "pic"));
                    nick = deepFind(data, "nick", "nickname", "name");
                    if (euin.isBlank()) {
                        euin = deepFind(data, "encryptUin", "encrypt_uin", "euin", "EncryptUin", "EncryptedUin");
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("QQ GetLoginUserInfo fetch failed: " + e);
        }

        // 2. GetHomepageHeader with the encrypted uin for the Avatar.
        if (avatar.isBlank() && !euin.isBlank()) {
            // This second request runs only when step 1 found no avatar and an encrypted uin is
            // known; it may also fill a blank nick.
            try {
                JsonObject param = new JsonObject();
                param.addProperty("uin", euin);
                param.addProperty("IsQueryTabDetail", 1);
                JsonObject body = buildMusicu(Map.of("req_1", Map.of(
                    "module", "music.UnifiedHomepage.UnifiedHomepageSrv",
                    "method", "GetHomepageHeader",
                    "param", param
                )));
                JsonObject resp = postMusicu(body, REF_BASE);
                if (resp != null && resp.has("req_1")) {
                    JsonObject data = resp.getAsJsonObject("req_1").getAsJsonObject("data");
                    if (data != null) {
                        avatar = httpsUrl(deepFind(data, "Avatar", "avatar", "headpic", "headurl"));
                        if (nick.isBlank()) {
                            nick = deepFind(data, "Name", "name", "nick");
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("QQ homepage header fetch failed: " + e);
            }
        }

        // 3. vip_login_base gives per-tier flags + expiration. Maps to:
        //    svip / identity.HugeVip / userinfo.expire.
        boolean isVip = false, isLuxury = false, isYear = false;
        int level = 0;
        long expire = 0;
        try {
            JsonObject body = buildMusicu(Map.of("req_1", Map.of(
                "module", "VipLogin.VipLoginInter",
                "method", "vip_login_base",
                "param", new JsonObject()
            )));
            JsonObject resp = postMusicu(body, REF_BASE);
            if (resp != null && resp.has("req_1")) {
                JsonObject data = resp.getAsJsonObject("req_1").getAsJsonObject("data");
                if (data != null) {
                    // Each step has its own catch, so a failure here still returns the nick and
                    // avatar found above, with every VIP flag false.
                    int svip = intOf(data, "svip");
                    int vip = 0, huge = 0, yearFlag = 0;
                    long end = 0;
                    if (data.has("identity") && data.get("identity").isJsonObject()) {
                        JsonObject id = data.getAsJsonObject("identity");
                        vip      = intOf(id, "vip");
                        huge     = intOf(id, "HugeVip", "huge_vip");
                        yearFlag = intOf(id, "yearflag", "HugeYearFlag");
                    }
                    if (data.has("userinfo") && data.get("userinfo").isJsonObject()) {
                        end = longOf(data.getAsJsonObject("userinfo"), "expire");
                    }
                    // Example: svip 0, vip 1 and HugeVip 0 give isLuxury false, isVip true and
                    // level 1; svip 1 alone gives level 2, since isLuxury implies isVip.
                    isLuxury = (svip == 1) || (huge == 1);
                    isVip = isLuxury || vip == 1;
                    isYear = yearFlag == 1;
                    level = isLuxury ? 2 : (isVip ? 1 : 0);
                    expire = end;
                }
            }
        } catch (Exception e) {
            System.out.println("QQ vip_login_base fetch failed: " + e);
        }

        // Only whether an avatar was found is logged, not its URL.
        System.out.println("QQ getVipInfo: vip=" + isVip + " luxury=" + isLuxury + " nick=" + nick
            + " avatar=" + (avatar.isBlank() ? "<blank>" : "ok"));
        return new QQVipInfo(isVip, level, isYear, isLuxury, expire, nick, avatar);
    }

    /** Fetch a raw image (used for the QQ avatar) — {@code null} on failure. */
    public byte[] fetchImage(String url) {
        // Blocking counterpart of coverBytes that also sends the PC user agent; it gives null for
        // a blank URL, a non-200 status or a failed send.
        if (url == null || url.isBlank()) return null;
        try {
            HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", UA_PC)
                .header("Referer", "https://y.qq.com")
                .build(),
                HttpResponse.BodyHandlers.ofByteArray());
            // Only status 200 yields bytes; any other status gives null, like a failed send.
            return r.statusCode() == 200 ? r.body() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
