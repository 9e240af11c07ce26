/*
 * Implements MusicProvider for KuWo without any login. Search, recommended playlists and playlist
 * tracks each run one JSON request on the common pool and map the reply into SongInfo or Playlist
 * objects. songUrl tries bitrates until one yields a URL, and lyrics falls back through three
 * sources. All JSON requests go through getJson, which sends the shared cookie and parses the reply
 * leniently, while lyric and cover bytes use their own requests. Each public method
 * catches its failures and completes with an empty list, an empty string or null rather than
 * failing the future.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.zip.InflaterInputStream;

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
 * KuWo Music (酷我) provider; anonymous, no login.
 */
@Environment(EnvType.CLIENT)
public final class KuwoProvider implements MusicProvider {

    public static final String ID = "kuwo";

    /**
     * Capabilities reported through supports; login-only features are absent, matching the empty
     * results returned further down.
     */
    private static final Set<Capability> CAPS = EnumSet.of(
            Capability.SEARCH, Capability.RECOMMEND_PLAYLISTS, Capability.PLAYLIST_CATEGORIES);

    private static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36";
    /**
     * Repeating XOR key shared by the newlyric request encoder and the response decoder; being 7
     * bytes long, data byte i is combined with key byte i % 7.
     */
    private static final byte[] NEW_LYRIC_KEY = "yeelion".getBytes(StandardCharsets.UTF_8);

    /**
     * Sent as the Cookie header on every getJson request; nothing in this class assigns it, so the
     * header stays empty.
     */
    private String cookie = "";

    @Override public String id() { return ID; }
    @Override public String displayName() { return "酷我音乐"; }
    @Override public boolean supports(Capability c) { return CAPS.contains(c); }

    // ------------------------------------------------------------------ search

    @Override
    public CompletableFuture<List<SongInfo>> search(String keyword) {
        // Fetches only the first page of ten results (pn=0, rn=10) with the keyword URL-encoded; a
        // missing abslist or any parse error gives an empty list.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "http://www.kuwo.cn/search/searchMusicBykeyWord?vipver=1&client=kt&ft=music&cluster=0" +
                        "&strategy=2012&encoding=utf8&rformat=json&mobi=1&issubtitle=1&show_copyright_off=1&pn=0&rn=10&all=" + enc(keyword);
                JsonObject resp = getJson(url);
                if (resp == null) return List.of();
                JsonArray abs = resp.getAsJsonArray("abslist");
                if (abs == null) return List.of();
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : abs) {
                    JsonObject o = el.getAsJsonObject();
                    // Entries without a usable MUSICRID are dropped, since the rid becomes the
                    // platform id that songUrl and lyrics rely on.
                    if (!o.has("MUSICRID") || o.get("MUSICRID").getAsString().isBlank()) continue;
                    // Strips the prefix, so "MUSIC_12345" becomes "12345"; lyrics adds it back for
                    // the newlyric request.
                    String rid = o.get("MUSICRID").getAsString().replace("MUSIC_", "");
                    String name = o.has("SONGNAME") ? o.get("SONGNAME").getAsString() : "";
                    String artist = o.has("ARTIST") ? o.get("ARTIST").getAsString() : "";
                    String album = o.has("ALBUM") ? o.get("ALBUM").getAsString() : "";
                    long dur = 0;
                    if (o.has("DURATION")) {
                        // DURATION is whole seconds, so "245" becomes 245000 ms; a non-numeric
                        // value leaves 0 rather than dropping the song.
                        try { dur = Long.parseLong(o.get("DURATION").getAsString()) * 1000L; } catch (Exception ignored) {}
                    }
                    String cover = o.has("hts_MVPIC") ? o.get("hts_MVPIC").getAsString() : "";
                    out.add(new SongInfo(rid, null, ID, name, artist, album, cover, dur));
                }
                return out;
            } catch (Exception e) {
                Log.d("KuWo search failed: " + e);
                return List.of();
            }
        });
    }

    // ----------------------------------------------------- recommended playlists

    @Override
    public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        // limit goes straight into rn; entries lacking an id or a name are skipped, so the list
        // may be shorter than limit.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "http://nplserver.kuwo.cn/pl.svc?op=getrecommendlist&encode=utf8&type=featured" +
                        "&pn=0&rn=" + limit + "&identity=kuwo&pcmp4=1&vipver=1&newver=1";
                JsonObject resp = getJson(url);
                if (resp == null) return List.of();
                List<Playlist> out = new ArrayList<>();
                if (resp.has("plist")) {
                    JsonObject plist = resp.getAsJsonObject("plist");
                    JsonArray list = plist.has("list") ? plist.getAsJsonArray("list") : null;
                    if (list != null) {
                        for (JsonElement el : list) {
                            JsonObject o = el.getAsJsonObject();
                            String id = o.has("id") ? o.get("id").getAsString() : "";
                            String name = o.has("name") ? o.get("name").getAsString() : "";
                            if (id.isBlank() || name.isBlank()) continue;
                            String cover = normalizeImageUrl(o.has("img") ? o.get("img").getAsString() : "");
                            // getAsInt throws on a non-numeric total, which discards the whole
                            // list through the outer catch.
                            int count = o.has("total") ? o.get("total").getAsInt() : 0;
                            out.add(new Playlist(id, ID, name, count, cover));
                        }
                    }
                }
                return out;
            } catch (Exception e) {
                Log.d("KuWo recommendedPlaylists failed: " + e);
                return List.of();
            }
        });
    }

    // ----------------------------------------------------------- (login-only — not supported)

    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() { return CompletableFuture.completedFuture(List.of()); }
    /**
     * Login-only features complete immediately with empty lists and make no network call.
     */
    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) { return CompletableFuture.completedFuture(List.of()); }
    @Override public CompletableFuture<List<SongInfo>> recentPlayed() { return CompletableFuture.completedFuture(List.of()); }

    // --------------------------------------------------------------- tracks

    @Override
    public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = "http://nplserver.kuwo.cn/pl.svc?op=getlistinfo&pid=" + p.apiId() +
                        "&pn=0&rn=" + limit + "&encode=utf8&keyset=pl2012&identity=kuwo&pcmp4=1&vipver=1&newver=1";
                JsonObject resp = getJson(url);
                if (resp == null) return List.of();
                JsonArray ml = resp.has("musiclist") ? resp.getAsJsonArray("musiclist") : null;
                if (ml == null) return List.of();
                List<SongInfo> out = new ArrayList<>();
                for (JsonElement el : ml) {
                    JsonObject o = el.getAsJsonObject();
                    String rid = o.has("id") ? o.get("id").getAsString() : "";
                    if (rid.isBlank()) continue;
                    // Accepts both field spellings, preferring name over song_name and artist over
                    // artist_name.
                    String name = o.has("name") ? o.get("name").getAsString() : (o.has("song_name") ? o.get("song_name").getAsString() : "");
                    String artist = o.has("artist") ? o.get("artist").getAsString() : (o.has("artist_name") ? o.get("artist_name").getAsString() : "");
                    String album = o.has("album") ? o.get("album").getAsString() : "";
                    String cover = normalizeImageUrl(o.has("albumpic") ? o.get("albumpic").getAsString() : "");
                    long dur = 0;
                    if (o.has("duration")) {
                        try { dur = Long.parseLong(o.get("duration").getAsString()) * 1000L; } catch (Exception ignored) {}
                    }
                    out.add(new SongInfo(rid, null, ID, name, artist, album, cover, dur));
                    // Caps the result at limit even if the server returns more entries than
                    // requested.
                    if (out.size() >= limit) break;
                }
                return out;
            } catch (Exception e) {
                Log.d("KuWo playlistTracks failed: " + e);
                return List.of();
            }
        });
    }

    // ------------------------------------------------------ playback

    @Override
    public CompletableFuture<String> songUrl(SongInfo s) {
        return CompletableFuture.supplyAsync(() -> {
            String rid = s.platformId != null ? s.platformId : "";
            if (rid.isBlank()) return "";
            // A per-call user value from System.nanoTime, so each songUrl call sends a different
            // one.
            String randomId = "C_APK_guanwang_" + System.nanoTime();
            // Tries 128kmp3, then 320kmp3, then flac and returns the first non-blank data.url. A
            // missing data object, a blank url or an exception moves on to the next bitrate, and
            // an empty string means all three failed.
            for (String br : new String[]{"128kmp3", "320kmp3", "flac"}) {
                try {
                    String url = "https://mobi.kuwo.cn/mobi.s?f=web&source=kwplayercar_ar_6.0.0.9_B_jiakong_vh.apk" +
                            "&from=PC&type=convert_url_with_sign&br=" + br + "&rid=" + rid + "&user=" + randomId;
                    JsonObject resp = getJson(url);
                    if (resp == null || !resp.has("data")) continue;
                    JsonObject data = resp.getAsJsonObject("data");
                    if (!data.has("url") || data.get("url").getAsString().isBlank()) continue;
                    return data.get("url").getAsString();
                } catch (Exception e) {
                    // try next quality
                }
            }
            return "";
        });
    }

    // ------------------------------------------------------------------ lyrics

    @Override
    public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        // Returns the first non-empty result from TtmlLyrics, then the encoded newlyric endpoint,
        // then the m.kuwo.cn line list. The last two need a rid, and each catches its own errors
        // so the next source still runs.
        return CompletableFuture.supplyAsync(() -> {
            // 1. Ttml backend
            List<LyricsLine> ttml = TtmlLyrics.fetch(s);
            if (!ttml.isEmpty()) return ttml;

            String rid = s.platformId != null ? s.platformId : "";
            if (rid.isBlank()) return List.of();

            // 2. KuWo newlyric (fallback)
            try {
                // Built as plain text, XOR-ed with NEW_LYRIC_KEY and Base64-encoded to form the
                // whole query string.
                String params = "user=12345,web,web,web&requester=localhost&req=1&rid=MUSIC_" + rid + "&lrcx=1";
                byte[] encoded = xorKuwo(params.getBytes(StandardCharsets.UTF_8));
                String b64 = Base64.getEncoder().encodeToString(encoded);
                String url = "http://newlyric.kuwo.cn/newlyric.lrc?" + b64;
                byte[] body = getBytes(url);
                if (body != null) {
                    // lrcx=1 in the request is matched by isLyricx=true, which adds the Base64 and
                    // XOR layer when decoding.
                    String lrc = decodeKuwoNewLyric(body, true);
                    if (lrc != null && !lrc.isBlank()) {
                        List<LyricsLine> lines = LyricsParser.parseLrc(lrc);
                        if (!lines.isEmpty()) return lines;
                    }
                }
            } catch (Exception e) {
                Log.d("KuWo newlyric failed: " + e);
            }

            // 3. m.kuwo.cn LRC fallback
            try {
                String url = "http://m.kuwo.cn/newh5/singles/songinfoandlrc?musicId=" + rid + "&httpsStatus=1";
                JsonObject resp = getJson(url);
                if (resp != null && resp.has("data")) {
                    JsonArray lrclist = resp.getAsJsonObject("data").getAsJsonArray("lrclist");
                    if (lrclist != null && !lrclist.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (JsonElement el : lrclist) {
                            JsonObject o = el.getAsJsonObject();
                            // time is seconds as text; a missing or non-numeric value throws and
                            // abandons this whole fallback.
                            double secs = Double.parseDouble(o.get("time").getAsString());
                            // The (int) cast binds before the division, so 65.5 seconds gives m=1,
                            // sec=5 and ms=50; ms holds hundredths, matching the two-digit
                            // fraction written by the format.
                            int m = (int) secs / 60, sec = (int) secs % 60, ms = (int) ((secs - (int) secs) * 100);
                            sb.append(String.format("[%02d:%02d.%02d]%s\n", m, sec, ms, o.get("lineLyric").getAsString()));
                        }
                        // A non-empty lrclist returns here even if parsing yields no lines.
                        return LyricsParser.parseLrc(sb.toString());
                    }
                }
            } catch (Exception e) {
                Log.d("KuWo lrc fallback failed: " + e);
            }

            return List.of();
        });
    }

    // ------------------------------------------------------------------ covers

    @Override
    public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // Checked before going async, so a blank URL completes at once with null.
        if (coverUrl == null || coverUrl.isBlank()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Sends a KuWo Referer; non-200 replies and errors yield null rather than an
                // exception.
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(coverUrl))
                                .header("Referer", "https://www.kuwo.cn").build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        });
    }

    // --------------------------------------------------------------- session

    @Override public boolean isLoggedIn() { return false; }
    /**
     * No session exists, so these calls do nothing and beginQrLogin returns null instead of a
     * QrLogin.
     */
    @Override public void loadSession() { }
    @Override public void saveSession() { }
    @Override public QrLogin beginQrLogin() { return null; }

    // ================================= HTTP helpers =================================

    private JsonObject getJson(String url) {
        // Returns the parsed object only for HTTP 200, and null for other statuses, network errors
        // or parse exceptions, logging the URL on failure.
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA)
                    .header("Cookie", cookie)
                    .build();
            HttpResponse<String> r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return null;
            // Search answers are quoted with single quotes; the lenient parser reads those as they
            // are, so apostrophes inside double-quoted values stay intact.
            return JsonUtil.from(r.body());
        } catch (Exception e) {
            Log.d("KuWo GET failed [" + url + "]: " + e);
            return null;
        }
    }

    /**
     * Unlike getJson, sends no Cookie header and returns the raw bytes; null on a non-200 reply or
     * an error.
     */
    private byte[] getBytes(String url) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", UA).build();
            HttpResponse<byte[]> r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofByteArray());
            return r.statusCode() == 200 ? r.body() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * XOR with the repeating key is its own inverse, so the same method encodes requests and
     * decodes responses; the output always has the input's length.
     */
    private static byte[] xorKuwo(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ NEW_LYRIC_KEY[i % NEW_LYRIC_KEY.length]);
        return out;
    }

    /**
     * The reply is a header block ended by a blank CRLF line, then zlib data. With isLyricx the
     * inflated text is Base64 with its whitespace stripped, which is then XOR-decoded. Any failure
     * along the way returns null.
     */
    private static String decodeKuwoNewLyric(byte[] raw, boolean isLyricx) {
        try {
            // If the blank line starts at index 10, the compressed data begins at index 14.
            int headerEnd = indexOf(raw, new byte[]{0x0D, 0x0A, 0x0D, 0x0A});
            if (headerEnd < 0) return null;
            byte[] compressed = Arrays.copyOfRange(raw, headerEnd + 4, raw.length);
            byte[] plain = zlibDecompress(compressed);
            if (plain == null) return null;
            // Only the lyricx path gets the Base64 and XOR layer. The charset step falls back to
            // UTF-8 only when GB18030 is unsupported, because new String replaces invalid bytes
            // instead of throwing.
            byte[] decoded = isLyricx
                    ? xorKuwo(Base64.getDecoder().decode(new String(plain, StandardCharsets.UTF_8).replaceAll("\\s", "")))
                    : plain;
            // Decode as GB18030; fall back to UTF-8
            try { return new String(decoded, Charset.forName("GB18030")); }
            catch (Exception ignored) { return new String(decoded, StandardCharsets.UTF_8); }
        } catch (Exception e) { return null; }
    }

    /**
     * Inflates a zlib stream in 4 KB chunks; truncated or corrupt input returns null.
     */
    private static byte[] zlibDecompress(byte[] data) {
        try (InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = iis.read(buf)) != -1) baos.write(buf, 0, n);
            return baos.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Plain linear search returning the first match index; a needle longer than the haystack skips
     * the loop and returns -1.
     */
    private static int indexOf(byte[] haystack, byte[] needle) {
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            boolean found = true;
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) { found = false; break; }
            if (found) return i;
        }
        return -1;
    }

    private static String normalizeImageUrl(String url) {
        if (url == null || url.isBlank()) return "";
        if (url.startsWith("//")) url = "http:" + url;
        else if (!url.startsWith("http")) url = "http://img1.kuwo.cn/star/albumcover/" + url;
        return url.replace("_100.", "_500.").replace("_120.", "_500.").replace("_150.", "_500.");
    }

    /**
     * Form-style encoding, so spaces become "+".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
