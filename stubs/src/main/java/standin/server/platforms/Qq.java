// Stand-in for QQ Music's servers (c.y.qq.com, u.y.qq.com / szu.y.qq.com musicu and signed musics, i.y.qq.com,
// the stream and cover hosts) and for the sign-ins behind its login: WeChat's qrconnect, QQ's ptlogin QR
// (ptqrshow / ptqrlogin / check_sig) and QQ Connect's oauth2.0 authorize.
package standin.server.platforms;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.SignIn;
import standin.server.Song;
import yun.shan.musicplayer.music.QrcDecryptor;
import yun.shan.musicplayer.thirdparty.http.qq.QQMusicApiEncrypt;

/**
 * QQ Music answered from the shared catalog. A catalog song is songid 100000000 + id, songmid "003Qs" + id; a
 * catalog playlist is diss 7000000000 + id; a user's liked folder (dir 201) is diss 8000000000 + uin. A user is
 * the owner of a music key ("Q_H_L_" / "W_X_" + a sign-in session); QR sign-ins of one tab are one phone user.
 */
public final class Qq implements Platform {
    static final String C = "c.y.qq.com", U = "u.y.qq.com", SZU = "szu.y.qq.com", I = "i.y.qq.com",
            STREAM = "ws.stream.qqmusic.qq.com", IMG = "y.gtimg.cn", WX = "open.weixin.qq.com",
            WX_LP = "lp.open.weixin.qq.com", PT = "ssl.ptlogin2.qq.com", PT_GRAPH = "ptlogin2.graph.qq.com",
            GRAPH = "graph.qq.com";
    private static final long SONG_BASE = 100_000_000L, DISS_BASE = 7_000_000_000L, LIKED_BASE = 8_000_000_000L;
    private static final int LIKED_DIR = 201;
    private static final Pattern MID = Pattern.compile("003Qs(\\d+)");
    private static final Pattern PIC = Pattern.compile("/music/photo_new/T00\\dR\\d+x\\d+M000(\\w+)\\.jpg");
    private static final Pattern STREAM_FILE = Pattern.compile("/(M500|M800)(003Qs\\d+)\\2\\.mp3");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SECRET = new byte[32];

    static { RANDOM.nextBytes(SECRET); }

    private static final Map<Long, Set<Integer>> LIKED = new ConcurrentHashMap<>();
    /** One-time codes and tickets of the login flows → sign-in session. */
    private static final Map<String, String> WX_CODES = new ConcurrentHashMap<>(), PTSIGX = new ConcurrentHashMap<>(),
            PSKEYS = new ConcurrentHashMap<>(), CONNECT_CODES = new ConcurrentHashMap<>();
    /** WeChat uuid → its code once issued; qrsig → sign-in key. */
    private static final Map<String, String> WX_ISSUED = new ConcurrentHashMap<>(), QRSIG = new ConcurrentHashMap<>();

    @Override public String[] hosts() {
        return new String[]{C, U, SZU, I, STREAM, IMG, WX, WX_LP, PT, PT_GRAPH, GRAPH};
    }

    @Override public Response handle(Request req) throws Exception {
        switch (req.host) {
            case C:
                if (req.path.equals("/soso/fcgi-bin/search_for_qq_cp")) return search(req);
                if (req.path.equals("/rsc/fcgi-bin/fcg_user_created_diss")) return userDiss(req);
                return null;
            case U:
            case SZU:
                if (req.path.equals("/cgi-bin/musicu.fcg")) return musicu(req, false);
                if (req.path.equals("/cgi-bin/musics.fcg")) return musicu(req, true);
                return null;
            case I:
                return req.path.equals("/qzone-music/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg") ? dissTracks(req) : null;
            case STREAM:
                return stream(req);
            case IMG:
                return image(req.path);
            case WX:
            case WX_LP:
                return wechat(req);
            default:
                return ptlogin(req);
        }
    }

    /* ============ search, playlists, images, audio ============ */

    /** Songs ranked by how many words of the keyword their title, artist or album hold (none → left out). */
    static List<Song> find(String keyword) {
        List<Song> out = new ArrayList<>();
        if (keyword == null || keyword.isBlank()) return out;
        String[] words = keyword.toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}、，。·]+");
        List<int[]> scored = new ArrayList<>();
        List<Song> all = Catalog.songs();
        for (int i = 0; i < all.size(); i++) {
            Song s = all.get(i);
            String hay = (s.title + " " + s.artist + " " + s.album).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String w : words) if (!w.isEmpty() && hay.contains(w)) score++;
            if (score > 0) scored.add(new int[]{score, i});
        }
        scored.sort((a, b) -> b[0] - a[0]);
        for (int[] sc : scored) out.add(all.get(sc[1]));
        return out;
    }

    private static Response search(Request req) {
        List<Song> found = find(req.param("w"));
        int page = Math.max(1, req.intParam("p", 1)), n = Math.max(1, Math.min(50, req.intParam("n", 10)));
        JsonArray list = new JsonArray();
        found.stream().skip((long) (page - 1) * n).limit(n).forEach(s -> list.add(song(s)));
        JsonObject song = new JsonObject();
        song.addProperty("curnum", list.size());
        song.addProperty("curpage", page);
        song.addProperty("totalnum", found.size());
        song.add("list", list);
        JsonObject data = new JsonObject();
        data.addProperty("keyword", req.param("w"));
        data.add("song", song);
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.add("data", data);
        return Response.json(r);
    }

    /** A song as the legacy endpoints give it (interval in seconds). */
    private static JsonObject song(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("songid", SONG_BASE + s.id);
        o.addProperty("songmid", mid(s));
        o.addProperty("songname", s.title);
        o.addProperty("albumid", SONG_BASE + s.id);
        o.addProperty("albummid", "002Al" + s.id);
        o.addProperty("albumname", s.album);
        o.addProperty("interval", s.durationMs / 1000);
        o.add("singer", singers(s));
        return o;
    }

    private static JsonArray singers(Song s) {
        JsonArray ar = new JsonArray();
        for (String name : s.artist.split(" & ")) {
            JsonObject a = new JsonObject();
            a.addProperty("id", name.hashCode() & 0xffffff);
            a.addProperty("mid", "004Sg" + Integer.toHexString(name.hashCode()));
            a.addProperty("name", name);
            ar.add(a);
        }
        return ar;
    }

    private static String mid(Song s) {
        return "003Qs" + s.id;
    }

    private static Song byMid(String mid) {
        Matcher m = mid == null ? null : MID.matcher(mid);
        return m != null && m.matches() ? Catalog.song(Integer.parseInt(m.group(1))) : null;
    }

    private static Song bySongId(long songId) {
        long id = songId - SONG_BASE;
        return id > 0 && id < Integer.MAX_VALUE ? Catalog.song((int) id) : null;
    }

    private static String pic(String mid) {
        return "http://" + IMG + "/music/photo_new/T002R300x300M000" + mid + ".jpg";
    }

    private static Response image(String path) {
        Matcher m = PIC.matcher(path);
        if (!m.matches()) return null;
        String mid = m.group(1);
        try {
            int id = Integer.parseInt(mid.substring(5));
            if (mid.startsWith("002Al") && Catalog.song(id) != null) return Response.bytes(Catalog.song(id).cover(), "image/png");
            if (mid.startsWith("002Pl") && Catalog.playlist(id) != null)
                return Response.bytes(Catalog.playlist(id).cover(), "image/png");
            if (mid.startsWith("002Us")) {
                List<Song> all = Catalog.songs();
                return Response.bytes(all.get(id % all.size()).cover(), "image/png");
            }
        } catch (RuntimeException ignored) { /* not one of ours */ }
        return null;
    }

    /** The audio of a granted file: the vkey must be the one GetVkey made for this file, guid and uin. */
    private static Response stream(Request req) {
        Matcher m = STREAM_FILE.matcher(req.path);
        Song s = m.matches() ? byMid(m.group(2)) : null;
        if (s == null) return null;
        String file = req.path.substring(1);
        if (!vkey(file, req.param("guid"), req.param("uin")).equals(req.param("vkey"))) return Response.status(403, "vkey");
        return Response.bytes(s.mp3(), "audio/mpeg");
    }

    private static String vkey(String file, String guid, String uin) {
        return hmac(file + "|" + guid + "|" + uin).toUpperCase(Locale.ROOT);
    }

    /** The liked folder and the catalog playlists of the host user (the requester must be signed in). */
    private static Response userDiss(Request req) {
        if (uin(req, null) == 0) return codeOnly(1000, "请先登录");
        long host = req.longParam("hostuin");
        if (host <= 0) return codeOnly(-1, "参数错误");
        JsonArray list = new JsonArray();
        list.add(diss(LIKED_BASE + host, "我喜欢", liked(host).size(), likedCover(host), LIKED_DIR));
        // Every catalog playlist is listed for any host uin, whereas QQ Music lists only the
        // playlists that host created.
        for (CatalogPlaylist p : Catalog.playlists())
            list.add(diss(DISS_BASE + p.id, p.name, p.songs.size(), pic("002Pl" + p.id), 0));
        JsonArray page = new JsonArray();
        int sin = req.intParam("sin", 0), size = req.intParam("size", 10);
        for (int i = sin; i < Math.min(list.size(), sin + size); i++) page.add(list.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("hostuin", host);
        data.addProperty("totoal", list.size());
        data.add("disslist", page);
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.add("data", data);
        return Response.json(r);
    }

    private static JsonObject diss(long tid, String name, int count, String cover, int dirid) {
        JsonObject o = new JsonObject();
        o.addProperty("tid", tid);
        o.addProperty("diss_name", name);
        o.addProperty("diss_cover", cover);
        o.addProperty("song_cnt", count);
        o.addProperty("dirid", dirid);
        return o;
    }

    private static Response dissTracks(Request req) {
        long id = req.longParam("disstid");
        List<Song> songs = new ArrayList<>();
        String name;
        if (id > LIKED_BASE) {
            for (int sid : snapshot(liked(id - LIKED_BASE))) songs.add(Catalog.song(sid));
            name = "我喜欢";
        } else {
            CatalogPlaylist p = id > DISS_BASE && id - DISS_BASE < Integer.MAX_VALUE ? Catalog.playlist((int) (id - DISS_BASE)) : null;
            if (p == null) return codeOnly(-1, "歌单不存在");
            songs.addAll(p.songs);
            name = p.name;
        }
        JsonArray list = new JsonArray();
        songs.forEach(s -> list.add(song(s)));
        JsonObject cd = new JsonObject();
        cd.addProperty("disstid", String.valueOf(id));
        cd.addProperty("dissname", name);
        cd.addProperty("songnum", songs.size());
        cd.add("songlist", list);
        JsonArray cdlist = new JsonArray();
        cdlist.add(cd);
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.add("cdlist", cdlist);
        return Response.json(r);
    }

    /* ============ musicu.fcg / musics.fcg ============ */

    /** A batch of module calls: every key besides comm is one call, answered under the same key. */
    private static Response musicu(Request req, boolean signed) {
        String text = req.body.length > 0 ? req.bodyText() : req.query.getOrDefault("data", "");
        JsonObject body;
        try {
            body = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return codeOnly(500001, "bad request");
        }
        if (signed && !QQMusicApiEncrypt.ZzcSign.getSign(text).equals(req.param("sign"))) return codeOnly(2000, "sign error");
        JsonObject comm = body.has("comm") && body.get("comm").isJsonObject() ? body.getAsJsonObject("comm") : new JsonObject();
        long uin = uin(req, comm);
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("ts", System.currentTimeMillis());
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (e.getKey().equals("comm") || !e.getValue().isJsonObject()) continue;
            JsonObject call = e.getValue().getAsJsonObject();
            JsonObject param = call.has("param") && call.get("param").isJsonObject() ? call.getAsJsonObject("param") : new JsonObject();
            String method = str(call, "module") + "." + str(call, "method");
            JsonObject answer;
            try {
                answer = module(method, param, comm, uin, req, signed);
            } catch (RuntimeException ex) {
                answer = result(500001, null);
            }
            out.add(e.getKey(), answer);
        }
        return Response.json(out);
    }

    private static JsonObject module(String method, JsonObject param, JsonObject comm, long uin, Request req, boolean signed) {
        switch (method) {
            case "playlist.HotRecommendServer.get_hot_recommend": {
                JsonArray hot = new JsonArray();
                for (CatalogPlaylist p : Catalog.playlists()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("content_id", DISS_BASE + p.id);
                    o.addProperty("title", p.name);
                    o.addProperty("cover", pic("002Pl" + p.id));
                    o.addProperty("song_cnt", p.songs.size());
                    // The play count is a fixed value derived from the playlist id, not a real
                    // count of listens as QQ Music gives.
                    o.addProperty("listen_num", 10_000 + p.id);
                    hot.add(o);
                }
                JsonObject data = new JsonObject();
                data.add("v_hot", hot);
                return result(0, data);
            }
            case "music.vkey.GetVkey.UrlGetVkey":
                return vkeys(param, uin);
            case "music.musichallSong.PlayLyricInfo.GetPlayLyricInfo":
                return lyric(param);
            case "music.srfDissInfo.DissInfo.CgiGetDiss": {
                long host = param.has("enc_host_uin") ? decryptUin(str(param, "enc_host_uin")) : longOf(param, "hostuin");
                if (longOf(param, "dirid") != LIKED_DIR) return result(2000, null);
                if (uin == 0 || host != uin) return result(1000, null);
                List<Integer> ids = snapshot(liked(uin));
                int begin = (int) longOf(param, "song_begin"), num = param.has("song_num") ? (int) longOf(param, "song_num") : 30;
                JsonArray songs = new JsonArray();
                ids.stream().skip(Math.max(0, begin)).limit(Math.max(0, num)).forEach(id -> {
                    Song s = Catalog.song(id);
                    JsonObject o = new JsonObject();
                    o.addProperty("id", SONG_BASE + s.id);
                    o.addProperty("mid", mid(s));
                    o.addProperty("name", s.title);
                    o.addProperty("interval", s.durationMs / 1000);
                    o.add("singer", singers(s));
                    songs.add(o);
                });
                JsonObject dir = new JsonObject();
                dir.addProperty("dirid", LIKED_DIR);
                dir.addProperty("id", LIKED_BASE + uin);
                dir.addProperty("title", "我喜欢");
                JsonObject data = new JsonObject();
                data.add("dirinfo", dir);
                data.addProperty("total_song_num", ids.size());
                data.add("songlist", songs);
                return result(0, data);
            }
            case "music.musicasset.PlaylistDetailWrite.AddSonglist":
            case "music.musicasset.PlaylistDetailWrite.DelSonglist": {
                if (!signed) return result(2000, null);
                if (uin == 0) return result(1000, null);
                // Only the liked folder (dirid 201) accepts changes here, whereas QQ Music also
                // lets a signed-in user add songs to and remove songs from playlists they created.
                if (longOf(param, "dirId") != LIKED_DIR) return result(0, retCode(4, "无权限操作该歌单"));
                boolean add = method.endsWith("AddSonglist");
                int changed = 0;
                for (JsonElement el : param.has("v_songInfo") ? param.getAsJsonArray("v_songInfo") : new JsonArray()) {
                    Song s = bySongId(longOf(el.getAsJsonObject(), "songId"));
                    if (s == null) continue;
                    if (add) liked(uin).add(s.id); else liked(uin).remove(s.id);
                    changed++;
                }
                return result(0, retCode(changed > 0 ? 0 : 5, changed > 0 ? "" : "歌曲不存在"));
            }
            case "music.UserInfo.userInfoServer.GetLoginUserInfo": {
                if (uin == 0) return result(1000, null);
                JsonObject data = new JsonObject();
                data.addProperty("uin", uin);
                data.addProperty("nick", nick(uin));
                data.addProperty("headpic", avatar(uin));
                data.addProperty("encryptUin", encryptUin(uin));
                return result(0, data);
            }
            case "music.UnifiedHomepage.UnifiedHomepageSrv.GetHomepageHeader": {
                long host = decryptUin(str(param, "uin"));
                if (host <= 0) return result(1000, null);
                JsonObject base = new JsonObject();
                base.addProperty("Name", nick(host));
                base.addProperty("Avatar", avatar(host));
                base.addProperty("EncryptedUin", encryptUin(host));
                JsonObject info = new JsonObject();
                info.add("BaseInfo", base);
                JsonObject data = new JsonObject();
                data.add("Info", info);
                return result(0, data);
            }
            case "VipLogin.VipLoginInter.vip_login_base": {
                if (uin == 0) return result(1000, null);
                // 替身里扫码登录的用户都是绿钻（非豪华）会员，到期日为今天起 31 天
                JsonObject identity = new JsonObject();
                identity.addProperty("vip", 1);
                identity.addProperty("HugeVip", 0);
                identity.addProperty("yearflag", 0);
                JsonObject user = new JsonObject();
                user.addProperty("expire", (System.currentTimeMillis() / 86_400_000L + 31) * 86_400L);
                JsonObject data = new JsonObject();
                data.addProperty("svip", 0);
                data.add("identity", identity);
                data.add("userinfo", user);
                return result(0, data);
            }
            case "music.login.LoginServer.Login": {
                String session = WX_CODES.remove(str(param, "code"));
                return session == null ? result(1000, null) : result(0, credentials(session, "W_X_"));
            }
            case "QQConnectLogin.LoginServer.QQLogin": {
                String session = CONNECT_CODES.remove(str(param, "code"));
                String pskey = req.cookie("p_skey");
                if (session == null || pskey == null || longOf(comm, "g_tk") != gtk(pskey)) return result(1000, null);
                return result(0, credentials(session, "Q_H_L_"));
            }
            default:
                return result(2001, null);
        }
    }

    /** GetVkey: M500 (128k) for everyone, M800 (320k) only for a signed-in (VIP) user; the purl carries a vkey. */
    private static JsonObject vkeys(JsonObject param, long uin) {
        JsonArray mids = param.has("songmid") ? param.getAsJsonArray("songmid") : new JsonArray();
        JsonArray files = param.has("filename") ? param.getAsJsonArray("filename") : new JsonArray();
        String guid = str(param, "guid"), reqUin = param.has("uin") ? str(param, "uin") : "0";
        JsonArray infos = new JsonArray();
        for (int i = 0; i < mids.size(); i++) {
            String mid = mids.get(i).getAsString();
            String file = i < files.size() ? files.get(i).getAsString() : "M500" + mid + mid + ".mp3";
            Song s = byMid(mid);
            Matcher m = STREAM_FILE.matcher("/" + file);
            boolean granted = s != null && m.matches() && m.group(2).equals(mid) && (m.group(1).equals("M500") || uin != 0);
            JsonObject o = new JsonObject();
            o.addProperty("songmid", mid);
            o.addProperty("filename", file);
            String key = granted ? vkey(file, guid, reqUin) : "";
            o.addProperty("vkey", key);
            o.addProperty("purl", granted ? file + "?guid=" + guid + "&vkey=" + key + "&uin=" + reqUin + "&fromtag=66" : "");
            o.addProperty("result", granted ? 0 : 104003);
            infos.add(o);
        }
        JsonArray sip = new JsonArray();
        sip.add("http://" + STREAM + "/");
        JsonObject data = new JsonObject();
        data.add("midurlinfo", infos);
        data.add("sip", sip);
        return result(0, data);
    }

    /** GetPlayLyricInfo: the word-timed QRC (or LRC with qrc=0) and the translation, hex-encrypted when crypt=1. */
    private static JsonObject lyric(JsonObject param) {
        Song s = bySongId(longOf(param, "songID"));
        boolean crypt = longOf(param, "crypt") == 1;
        JsonObject data = new JsonObject();
        data.addProperty("songID", longOf(param, "songID"));
        data.addProperty("crypt", crypt ? 1 : 0);
        data.addProperty("qrc", longOf(param, "qrc") == 1 ? 1 : 0);
        String lyric = s == null ? "" : longOf(param, "qrc") == 1 ? qrc(s) : s.lrc();
        String trans = s == null || longOf(param, "trans") != 1 ? "" : s.translationLrc();
        data.addProperty("lyric", encode(lyric, crypt));
        data.addProperty("trans", encode(trans, crypt));
        data.addProperty("roma", "");   // the catalog has no romaji
        return result(0, data);
    }

    private static String encode(String text, boolean crypt) {
        if (text.isEmpty()) return "";
        return crypt ? QrcDecryptor.encryptHex(text)
                : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** QRC from the song's LRC: [start,dur] per line, each Han character or word timed over 90 % of the line. */
    static String qrc(Song s) {
        List<Song.Line> lines = s.lines();
        StringBuilder content = new StringBuilder("[ti:" + s.title + "]\n[ar:" + s.artist + "]\n[al:" + s.album + "]\n[offset:0]\n");
        for (int i = 0; i < lines.size(); i++) {
            long start = lines.get(i).startMs(), end = i + 1 < lines.size() ? lines.get(i + 1).startMs() : s.durationMs;
            String text = lines.get(i).text();
            if (text.isEmpty() || end <= start) continue;
            content.append('[').append(start).append(',').append(end - start).append(']');
            Matcher w = Pattern.compile("\\p{IsHan}\\s*|[^\\s\\p{IsHan}]+\\s*").matcher(text);
            List<String> words = new ArrayList<>();
            int chars = 0;
            while (w.find()) {
                words.add(w.group());
                chars += w.group().strip().length();
            }
            double perChar = (end - start) * 0.9 / Math.max(1, chars);
            long at = start;
            for (String word : words) {
                long dur = Math.round(perChar * word.strip().length());
                content.append(word).append('(').append(at).append(',').append(dur).append(')');
                at += dur;
            }
            content.append('\n');
        }
        String escaped = content.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<QrcInfos>\n<QrcHeadInfo SaveTime=\"" + System.currentTimeMillis() / 1000
                + "\" Version=\"100\"/>\n<LyricInfo LyricCount=\"1\">\n<Lyric_1 LyricType=\"1\" LyricContent=\"" + escaped
                + "\"/>\n</LyricInfo>\n</QrcInfos>";
    }

    /* ============ users ============ */

    /**
     * The uin of the request's music key (cookie musickey / qm_keyst / qqmusic_key, else comm.authst); 0 when it is
     * not a live session or the cookie names another uin.
     */
    private static long uin(Request req, JsonObject comm) {
        String key = null;
        for (String name : new String[]{"musickey", "qm_keyst", "qqmusic_key"}) if (key == null) key = req.cookie(name);
        if (key == null && comm != null && comm.has("authst")) key = str(comm, "authst");
        String token = key == null ? null : key.replaceFirst("^(Q_H_L_|W_X_)", "");
        if (!SignIn.validSession(token)) return 0;
        long uin = uinOf(SignIn.user(token));
        for (String name : new String[]{"musicid", "uin", "wxuin"}) {
            String v = req.cookie(name);
            if (v != null) return v.replaceFirst("^[oO]0*", "").equals(String.valueOf(uin)) ? uin : 0;
        }
        return uin;
    }

    private static long uinOf(String user) {
        return 10_000_000L + (user.hashCode() & 0x3ffffff);
    }

    /** What a login module gives for a session: the music key, uin and the rest the client keeps as cookies. */
    private static JsonObject credentials(String session, String keyPrefix) {
        long uin = uinOf(SignIn.user(session));
        JsonObject d = new JsonObject();
        d.addProperty("musicid", uin);
        d.addProperty("musickey", keyPrefix + session);
        d.addProperty("encryptUin", encryptUin(uin));
        d.addProperty("openid", hmac("openid|" + uin).substring(0, 32).toUpperCase(Locale.ROOT));
        d.addProperty("refresh_key", hmac("refresh|" + session).substring(0, 32));
        d.addProperty("keyExpiresIn", 259200);
        return d;
    }

    /** The "encrypted" uin QQ Music shows in place of the number: reversible, so any request can name the user. */
    private static String encryptUin(long uin) {
        return "owCk" + Long.toString(uin ^ 0x2A5F3C1DL, 36);
    }

    private static long decryptUin(String euin) {
        try {
            return euin != null && euin.startsWith("owCk") ? Long.parseLong(euin.substring(4), 36) ^ 0x2A5F3C1DL : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String nick(long uin) {
        // The nickname is built from the uin's last four digits, whereas QQ Music returns the
        // nickname the account owner set.
        return "QQ音乐用户" + uin % 10_000;
    }

    private static String avatar(long uin) {
        // The avatar is a catalog song cover picked by the uin, whereas QQ Music returns the
        // account's own profile picture.
        return pic("002Us" + uin);
    }

    private static Set<Integer> liked(long uin) {
        return LIKED.computeIfAbsent(uin, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static List<Integer> snapshot(Set<Integer> ids) {
        synchronized (ids) { return new ArrayList<>(ids); }
    }

    private static String likedCover(long uin) {
        List<Integer> ids = snapshot(liked(uin));
        return ids.isEmpty() ? pic("002Pl" + Catalog.playlists().get(0).id) : pic("002Al" + ids.get(0));
    }

    /* ============ WeChat qrconnect ============ */

    private static Response wechat(Request req) throws Exception {
        if (req.host.equals(WX) && req.path.equals("/connect/qrconnect")) {
            if (req.param("appid") == null || req.param("redirect_uri") == null || !"code".equals(req.param("response_type"))
                    || !"snsapi_login".equals(req.param("scope")))
                return Response.text("<html><body><p>参数错误</p></body></html>", "text/html;charset=utf-8");
            String uuid = SignIn.newKey("qq-wechat");
            return Response.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>微信登录</title></head><body>"
                    + "<div class=\"main impowerBox\"><div class=\"title\">微信登录</div><img class=\"qrcode lightBorder\""
                    + " src=\"/connect/qrcode/" + uuid + "\"/><div class=\"info\">使用微信扫一扫登录</div></div>"
                    + "<script>var fordevtool=\"https://long.open.weixin.qq.com/connect/l/qrconnect?uuid=" + uuid + "\";"
                    + "</script></body></html>", "text/html;charset=utf-8");
        }
        if (req.host.equals(WX) && req.path.startsWith("/connect/qrcode/")) {
            String uuid = req.path.substring("/connect/qrcode/".length());
            return Response.bytes(qrPng("https://" + WX + "/connect/confirm?uuid=" + uuid, 6), "image/png");
        }
        if (req.host.equals(WX_LP) && req.path.equals("/connect/l/qrconnect")) {
            String uuid = req.param("uuid");
            String code = "";
            int err = switch (SignIn.state(uuid)) {
                case WAITING -> 408;
                case SCANNED -> 404;
                case CONFIRMED -> 405;
                default -> 402;
            };
            if (err == 405) {
                code = WX_ISSUED.computeIfAbsent(uuid, u -> {
                    String c = token(16);
                    WX_CODES.put(c, SignIn.session(u));
                    return c;
                });
            }
            return Response.text("window.wx_errcode=" + err + ";window.wx_code='" + code + "';", "application/javascript");
        }
        return null;
    }

    /* ============ QQ ptlogin QR, check_sig and QQ Connect ============ */

    private static Response ptlogin(Request req) throws Exception {
        if (req.host.equals(PT) && req.path.equals("/ptqrshow")) {
            String key = SignIn.newKey("qq");
            String qrsig = token(24);
            QRSIG.put(qrsig, key);
            int scale = Math.max(2, Math.min(10, req.intParam("s", 3)));
            return Response.bytes(qrPng("https://txz.qq.com/p?k=" + key + "&f=" + req.param("appid"), scale), "image/png")
                    .header("Set-Cookie", "qrsig=" + qrsig + "; Path=/; Domain=ptlogin2.qq.com; Secure; SameSite=None");
        }
        if (req.host.equals(PT) && req.path.equals("/ptqrlogin")) {
            String qrsig = req.cookie("qrsig");
            if (qrsig == null || !String.valueOf(hash33(qrsig)).equals(req.param("ptqrtoken")))
                return callback("400", "", "二维码验证失败，请刷新二维码。");
            String key = QRSIG.get(qrsig);
            switch (SignIn.state(key)) {
                case WAITING: return callback("66", "", "二维码未失效。");
                case SCANNED: return callback("67", "", "二维码认证中。");
                case CONFIRMED: break;
                default: return callback("65", "", "二维码已失效。");
            }
            String session = SignIn.session(key);
            long uin = uinOf(SignIn.user(session));
            String sig = token(24);
            PTSIGX.put(sig, session);
            String u1 = req.param("u1") == null ? "https://" + GRAPH + "/oauth2.0/login_jump" : req.param("u1");
            String redirect = "https://" + PT_GRAPH + "/check_sig?uin=" + uin + "&pttype=1&service=ptqrlogin&nodirect=0&ptsigx="
                    + sig + "&s_url=" + java.net.URLEncoder.encode(u1, StandardCharsets.UTF_8) + "&f_url=&ptlang=2052&ptredirect=100"
                    + "&aid=" + req.param("aid") + "&daid=383&j_later=0&low_login_hour=0&regmaster=0&pt_login_type=3";
            return callback("0", redirect, "登录成功！", nick(uin))
                    .header("Set-Cookie", "uin=o0" + uin + "; Path=/; Domain=qq.com")
                    .header("Set-Cookie", "skey=@" + hmac("skey|" + session).substring(0, 9) + "; Path=/; Domain=qq.com")
                    .header("Set-Cookie", "superuin=o0" + uin + "; Path=/; Domain=ptlogin2.qq.com; HttpOnly");
        }
        if (req.host.equals(PT_GRAPH) && req.path.equals("/check_sig")) {
            String session = PTSIGX.remove(String.valueOf(req.param("ptsigx")));
            if (session == null || req.longParam("uin") != uinOf(SignIn.user(session))) return Response.status(403, "ptsigx");
            String pskey = token(22);
            PSKEYS.put(pskey, session);
            long uin = uinOf(SignIn.user(session));
            String next = req.param("s_url") == null || req.param("s_url").isBlank() ? "https://" + GRAPH + "/" : req.param("s_url");
            return Response.redirect(next)
                    .header("Set-Cookie", "p_skey=" + pskey + "; Path=/; Domain=graph.qq.com; HttpOnly")
                    .header("Set-Cookie", "p_uin=o0" + uin + "; Path=/; Domain=graph.qq.com")
                    .header("Set-Cookie", "pt4_token=" + token(16) + "; Path=/; Domain=graph.qq.com");
        }
        if (req.host.equals(GRAPH) && req.path.equals("/oauth2.0/login_jump"))
            return Response.text("<html><body><script>window.close&&window.close();</script></body></html>", "text/html;charset=utf-8");
        if (req.host.equals(GRAPH) && req.path.equals("/oauth2.0/authorize")) {
            String pskey = req.cookie("p_skey"), redirect = req.param("redirect_uri");
            String session = pskey == null ? null : PSKEYS.get(pskey);
            if (session == null || !SignIn.validSession(session)) return Response.status(403, "未登录");
            if (redirect == null || !"code".equals(req.param("response_type")) || req.param("client_id") == null
                    || !String.valueOf(gtk(pskey)).equals(req.param("g_tk"))) return Response.status(400, "参数错误");
            String code = token(16).toUpperCase(Locale.ROOT);
            CONNECT_CODES.put(code, session);
            return Response.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
                    + java.net.URLEncoder.encode(String.valueOf(req.param("state")), StandardCharsets.UTF_8));
        }
        return null;
    }

    /** ptlogin's script answer: ptuiCB(code, '0', redirect url, '0', message, nickname). */
    private static Response callback(String code, String url, String msg) {
        return callback(code, url, msg, "");
    }

    private static Response callback(String code, String url, String msg, String nick) {
        return Response.text("ptuiCB('" + code + "','0','" + url + "','0','" + msg + "', '" + nick + "')",
                "application/javascript;charset=utf-8");
    }

    private static byte[] qrPng(String content, int scale) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 2));
        BufferedImage img = new BufferedImage(m.getWidth() * scale, m.getHeight() * scale, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, m.get(x / scale, y / scale) ? 0 : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /* ============ helpers ============ */

    static int hash33(String s) {
        int h = 0;
        for (char c : s.toCharArray()) h += (h << 5) + c;
        return h & 0x7fffffff;
    }

    static int gtk(String s) {
        int h = 5381;
        for (char c : s.toCharArray()) h += (h << 5) + c;
        return h & 0x7fffffff;
    }

    private static JsonObject result(int code, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject retCode(int code, String msg) {
        JsonObject d = new JsonObject();
        d.addProperty("retCode", code);
        d.addProperty("msg", msg);
        return d;
    }

    private static Response codeOnly(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return Response.json(r);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static long longOf(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
