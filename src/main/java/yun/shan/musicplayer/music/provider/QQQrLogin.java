/*
 * Runs a scan-to-log-in flow for a music service in one of two modes, WeChat or QQ, chosen when
 * the object is built. The constructor fetches the QR data right away: a WeChat uuid, or a QQ QR
 * image decoded to its URL plus a qrsig cookie. qrContent exposes that data. poll is then called
 * repeatedly and stores what the server sends back, either a WeChat auth code or a QQ redirect URL
 * with its cookies. finish turns that stored state into credentials. Both finish paths post a
 * login request to the musicu endpoints, normalize the resulting cookie map and pass one joined
 * Cookie string to the provider's setCookie. Network and parse failures are logged and leave
 * fields blank rather than throwing.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * All mutable fields belong to one login attempt, so a new instance is needed for each QR code.
 * The mode flag picks which group of fields poll and finish read.
 */
@Environment(EnvType.CLIENT)
final class QQQrLogin implements QrLogin {
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";
    private static final String WX_CONNECT = "https://open.weixin.qq.com/connect/qrconnect";
    private static final String WX_CHECK = "https://lp.open.weixin.qq.com/connect/l/qrconnect";
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WX_REDIR = "https://y.qq.com/portal/wx_redirect.html?login_type=2&surl=https://y.qq.com/";
    private static final String WX_HREF = "https://y.qq.com/mediastyle/music_v17/src/css/popup_wechat.css#wechat_redirect";
    private static final String QQ_SHOW = "https://ssl.ptlogin2.qq.com/ptqrshow";
    private static final String QQ_CHECK = "https://ssl.ptlogin2.qq.com/ptqrlogin";
    /**
     * Tried in this order by loginExchange. The second host is only contacted when the first fails
     * or returns no music key.
     */
    private static final String[] MUSICU_ENDPOINTS = {
            "https://u.y.qq.com/cgi-bin/musicu.fcg",
            "https://szu.y.qq.com/cgi-bin/musicu.fcg"
    };

    private final QQMusicProvider provider;
    private final boolean useWechat;
    /**
     * Redirects are never followed automatically, so each hop's Set-Cookie headers and Location
     * header stay visible to followRedirects and qqConnectAuthorize.
     */
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * These fields start as empty strings, not null, so the isBlank checks in qrContent, poll and
     * finish work even when init failed.
     */
    private String wxUuid = "";
    private String wxState = "";
    private String wxCode = "";
    /**
     * Set by initQQ. pollQQ sends it as a cookie and also hashes it into ptqrtoken; a blank value
     * makes every QQ poll return FAILED.
     */
    private String qrsig = "";

    QQQrLogin(QQMusicProvider provider) {
        this(provider, true);
    }

    /**
     * Network I/O happens inside the constructor. The fields declared further down (qqQrUrl,
     * qqPollCode, qqPollCookies) have initializers that Java runs before this constructor body, so
     * initQQ's assignment to qqQrUrl is not reset afterwards.
     */
    QQQrLogin(QQMusicProvider provider, boolean useWechat) {
        this.provider = provider;
        this.useWechat = useWechat;
        if (useWechat) {
            initWechat();
        } else {
            initQQ();
        }
    }

    @Override
    public String qrContent() {
        if (useWechat) {
            // Returns null instead of a URL when initWechat could not find a uuid, for example
            // when the connect page request failed.
            return wxUuid.isBlank() ? null : "https://open.weixin.qq.com/connect/confirm?uuid=" + wxUuid;
        }
        return qqQrUrl.isBlank() ? null : qqQrUrl;
    }

    @Override
    public int poll() {
        // Each mode maps its own server codes onto the same small result set (the QrLogin states).
        // Failures and unknown codes always come back as FAILED.
        return useWechat ? pollWechat() : pollQQ();
    }

    @Override
    public void finish() {
        // Relies on state captured by earlier poll calls, so calling it before a successful poll
        // saves nothing.
        if (useWechat) finishWechat(); else finishQQ();
    }

    // ── WeChat scan login ──────────────────────────────────────────────────────

    private void initWechat() {
        try {
            // The millisecond suffix makes the state differ per attempt. The value is only sent in
            // the request and is never read back.
            wxState = "qq-music-" + System.currentTimeMillis();
            String url = WX_CONNECT + "?appid=" + WX_APP_ID
                    + "&redirect_uri=" + URLEncoder.encode(WX_REDIR, StandardCharsets.UTF_8)
                    + "&response_type=code&scope=snsapi_login&state=" + wxState
                    + "&href=" + URLEncoder.encode(WX_HREF, StandardCharsets.UTF_8);
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA).header("Referer", "https://y.qq.com/").build(),
                    HttpResponse.BodyHandlers.ofString());
            // A page with none of the recognised uuid patterns leaves wxUuid blank, which makes
            // qrContent return null and pollWechat return FAILED.
            wxUuid = parseWxUuid(r.body());
        } catch (Exception e) {
            System.out.println("QQ WX init failed: " + e);
        }
    }

    private int pollWechat() {
        // Without a uuid there is nothing to check, so FAILED is returned without any request.
        if (wxUuid.isBlank()) return FAILED;
        try {
            String url = WX_CHECK + "?uuid=" + wxUuid + "&_=" + System.currentTimeMillis();
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA).header("Referer", WX_CONNECT).build(),
                    HttpResponse.BodyHandlers.ofString());
            String body = r.body();
            // The quotes around the number are optional, so both wx_errcode=405 and
            // wx_errcode='405' yield "405".
            String code = extract(body, "wx_errcode\\s*=\\s*'?(\\d+)'?");
            String wc = extract(body, "wx_code\\s*=\\s*[\"']([^\"']*)[\"']");
            // The code is only replaced when this response carries one, so a later poll without
            // wx_code does not erase a code captured earlier.
            if (!wc.isBlank()) wxCode = wc;
            // A blank or unrecognised errcode falls to the default of FAILED.
            return switch (code) {
                case "405" -> SUCCESS;
                case "402" -> EXPIRED;
                case "404" -> SCANNED;
                case "408" -> WAITING;
                default -> FAILED;
            };
        } catch (Exception e) {
            System.out.println("QQ WX poll failed: " + e);
            return FAILED;
        }
    }

    private void finishWechat() {
        // No code means no poll has reported one yet, so there is nothing to exchange and the
        // provider is left untouched.
        if (wxCode.isBlank()) return;
        JsonObject payload = new JsonObject();
        JsonObject comm = new JsonObject();
        comm.addProperty("tmeAppID", "qqmusic");
        comm.addProperty("tmeLoginType", "1");
        // 5381 equals gtk("") because the loop in gtk never runs for an empty string. That is the
        // g_tk for this path, which has no p_skey.
        comm.addProperty("g_tk", 5381);
        comm.addProperty("platform", "yqq");
        comm.addProperty("ct", 24);
        comm.addProperty("cv", 0);
        payload.add("comm", comm);
        JsonObject req = new JsonObject();
        req.addProperty("module", "music.login.LoginServer");
        req.addProperty("method", "Login");
        JsonObject param = new JsonObject();
        param.addProperty("strAppid", WX_APP_ID);
        param.addProperty("code", wxCode);
        req.add("param", param);
        payload.add("req", req);

        // The third argument is sent as the Cookie header, so the literal login_type=2 goes out as
        // a cookie with the request.
        Map<String, String> creds = loginExchange(payload.toString(), WX_REDIR, "login_type=2");
        if (creds.isEmpty()) {
            System.out.println("QQ WX finish: no credentials returned");
            return;
        }
        normalizeQQCookies(creds);
        // normalizeQQCookies has already copied the key into qqmusic_key and qm_keyst and set uin,
        // so the joined string carries every alias.
        provider.setCookie(joinCookies(creds));
    }

    // ── Login credential exchange ──────────────────────────────────────────────

    /** POST a login request and extract credentials (cookies first, then the JSON data body). */
    private Map<String, String> loginExchange(String payload, String referer, String cookieHeader) {
        // Each endpoint is tried independently. An exception on one is logged and the loop moves
        // on to the next.
        for (String ep : MUSICU_ENDPOINTS) {
            try {
                var b = HttpRequest.newBuilder(URI.create(ep))
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("User-Agent", UA).header("Referer", referer)
                        .header("Origin", "https://y.qq.com");
                if (!cookieHeader.isBlank()) b.header("Cookie", cookieHeader);
                HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());

                // Response cookies are collected first. Values from the JSON data below are put
                // afterwards and overwrite a cookie with the same name.
                Map<String, String> out = parseCookieHeaders(r);
                try {
                    // The login exchange replies with the credentials under req.data.
                    JsonObject root = JsonParser.parseString(r.body()).getAsJsonObject();
                    JsonObject req = root.getAsJsonObject("req");
                    // A missing code counts as -1. A nonzero code is only logged, and data is
                    // still read in case it carries keys.
                    int apiCode = req.has("code") ? req.get("code").getAsInt() : -1;
                    if (apiCode != 0) {
                        System.out.println("QQ login exchange " + ep + " api code="
                                + apiCode + " msg=" + (req.has("msg") ? req.get("msg").getAsString() : ""));
                    }
                    // If req or data is absent, this or an earlier call throws, and the inner
                    // catch logs it. The cookies already in out are kept and still checked by
                    // hasMusicKey.
                    JsonObject data = req.getAsJsonObject("data");
                    // Several source names map to the same output key, and later lines win. For
                    // example, when both musickey and musicKey are present, musicKey's value ends
                    // up under musickey.
                    putIfPresent(out, data, "musicid", "musicid");
                    putIfPresent(out, data, "musickey", "musickey");
                    putIfPresent(out, data, "musicKey", "musickey");
                    putIfPresent(out, data, "str_musicid", "musicid");
                    putIfPresent(out, data, "openid", "openid");
                    putIfPresent(out, data, "strOpenid", "openid");
                    putIfPresent(out, data, "unionid", "unionid");
                    putIfPresent(out, data, "refresh_key", "refresh_key");
                    putIfPresent(out, data, "refresh_token", "refresh_token");
                    putIfPresent(out, data, "encryptUin", "encryptUin");
                } catch (Exception e) {
                    System.out.println("QQ login exchange: body had no req.data ("
                            + ep + ")");
                }

                // Success means a non-blank music key under any of its three names. A response
                // that only set other cookies counts as failure.
                if (hasMusicKey(out)) return out;
            } catch (Exception e) {
                System.out.println("QQ login exchange " + ep + " failed: " + e);
            }
        }
        // When no endpoint yields a key, any cookies collected are dropped. Map.of() is immutable,
        // and callers check isEmpty before normalizing.
        return Map.of();
    }

    private static boolean hasMusicKey(Map<String, String> c) {
        // The same key can appear under any of these three names, depending on whether it came
        // from JSON data or from normalization.
        for (String k : new String[]{"musickey", "qqmusic_key", "qm_keyst"}) {
            if (c.containsKey(k) && !c.get(k).isBlank()) return true;
        }
        return false;
    }

    // ── QQ scan login ──────────────────────────────────────────────────────────

    private void initQQ() {
        try {
            // The t parameter is the current time in seconds as a double, so it keeps a fractional
            // part.
            String url = QQ_SHOW + "?appid=YOUR_PTLOGIN_APP_ID&e=2&l=M&s=3&d=72&v=4&t=" + System.currentTimeMillis() / 1000.0
                    + "&daid=383&pt_3rd_aid=YOUR_QQCONNECT_APP_ID";
            HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA).header("Referer", "https://y.qq.com/").build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // The value runs from just after qrsig= up to the next semicolon, or to the end of the
            // header when there is none. For example, qrsig=ab12; Path=/ gives ab12. A response
            // without that cookie leaves qrsig blank.
            qrsig = r.headers().allValues("set-cookie").stream()
                    .filter(c -> c.contains("qrsig="))
                    .map(c -> {
                        int i = c.indexOf("qrsig=") + 6;
                        int j = c.indexOf(";", i);
                        return j > i ? c.substring(i, j) : c.substring(i);
                    })
                    .findFirst().orElse("");
            // Decode the returned QR PNG to its URL; the payload is only in the image.
            qqQrUrl = decodeQrPng(r.body());
        } catch (Exception e) {
            System.out.println("QQ QR init failed: " + e);
        }
    }

    /**
     * Declared here, after initQQ, but its initializer still runs before the constructor body.
     */
    private String qqQrUrl = "";

    /** Decode the ptqrshow PNG to its QR payload URL. */
    private static String decodeQrPng(byte[] pngBytes) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(pngBytes));
            // ImageIO.read returns null for bytes it cannot read as an image, for example an HTML
            // error page.
            if (img == null) return "";
            int w = img.getWidth(), h = img.getHeight();
            // Packed ARGB pixels in row-major order. Pixel (x, y) is at index y * w + x.
            int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
            LuminanceSource src = new LuminanceSource(w, h) {
                @Override public byte[] getRow(int y, byte[] row) {
                    // Reuses the caller's buffer when it is long enough. Otherwise a new one is
                    // allocated, as the ZXing contract allows.
                    if (row == null || row.length < w) row = new byte[w];
                    for (int x = 0; x < w; x++) {
                        int p = rgb[y * w + x];
                        // Luminance is the plain average of R, G and B, ignoring alpha. Pixel
                        // 0xFF336699 gives (51 + 102 + 153) / 3 = 102, stored as the low 8 bits.
                        row[x] = (byte) (((p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff)) / 3);
                    }
                    return row;
                }
                @Override public byte[] getMatrix() {
                    // Builds the whole w*h luminance plane by copying each row into its slot at
                    // offset y * w, using one scratch row.
                    byte[] m = new byte[w * h]; byte[] tmp = new byte[w];
                    for (int y = 0; y < h; y++) { getRow(y, tmp); System.arraycopy(tmp, 0, m, y * w, w); }
                    return m;
                }
            };
            // HybridBinarizer turns luminance into black and white. decode throws when no QR code
            // is found, and the catch turns that into "".
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            return new QRCodeReader().decode(bmp).getText();
        } catch (Exception e) {
            System.out.println("QQ QR decode failed: " + e);
            return "";
        }
    }

    private int pollQQ() {
        // Without qrsig the server cannot match this client to its QR code, so FAILED is returned
        // without any request.
        if (qrsig.isBlank()) return FAILED;
        try {
            long ms = System.currentTimeMillis();
            // ptqrtoken is hash33 of qrsig. For qrsig "ab": h = 97, then 97 + (97 << 5) + 98 =
            // 3299.
            final String ptqrtoken = String.valueOf(hash33(qrsig));
            String url = QQ_CHECK
                    + "?u1=https://graph.qq.com/oauth2.0/login_jump&ptqrtoken=" + ptqrtoken
                    + "&ptredirect=100&h=1&t=1&g=1&from_ui=1&ptlang=2052&action=0-0-" + ms
                    + "&js_ver=21072115&js_type=1&login_sig=&pt_uistyle=40"
                    + "&aid=YOUR_PTLOGIN_APP_ID&daid=383&pt_3rd_aid=YOUR_QQCONNECT_APP_ID&has_onekey=1&pttype=1&service=ptqrlogin&nodirect=0";
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", UA).header("Referer", "https://xui.ptlogin2.qq.com/")
                    .header("Cookie", "qrsig=" + qrsig).build(),
                    HttpResponse.BodyHandlers.ofString());
            String body = r.body();
            // Every single-quoted token is captured in order. A body like
            // cb('66','0','','0','text') gives parts[0] = "66" and parts[2] = "".
            String[] parts = extractCallbackArgs(body);
            // Code, redirect URL and cookies are overwritten on every poll, so finishQQ uses the
            // values from the latest poll only.
            qqPollCode = parts.length > 0 ? parts[0] : "";
            qqRedirectUrl = parts.length > 2 ? parts[2] : "";
            qqPollCookies = parseCookieHeaders(r);
            // Only "0" carries a redirect URL for finishQQ, and it maps to SUCCESS, the same result
            // as WeChat's 405.
            return switch (qqPollCode) {
                case "65" -> EXPIRED;
                case "66" -> WAITING;
                case "67" -> SCANNED;
                case "0" -> SUCCESS;
                default -> FAILED;
            };
        } catch (Exception e) {
            System.out.println("QQ poll failed: " + e);
            return FAILED;
        }
    }

    /**
     * These fields are written by pollQQ and read by finishQQ. This shared state requires poll to
     * run before finish.
     */
    private String qqPollCode = "", qqRedirectUrl = "";
    private Map<String, String> qqPollCookies = new HashMap<>();

    private void finishQQ() {
        // Without a redirect URL from a poll that returned "0", there are no login cookies to
        // collect.
        if (qqRedirectUrl.isBlank()) {
            System.out.println("QQ finish: no redirect url from poll");
            return;
        }
        // A copy is made so the redirect walk and the authorize step add to a fresh map and leave
        // qqPollCookies as the last poll left it.
        Map<String, String> authCookies = new HashMap<>(qqPollCookies);
        followRedirects(qqRedirectUrl, authCookies);

        // p_skey is expected to have been set somewhere along the redirect chain. Without it the
        // authorize step is skipped and only the fallback below runs.
        String pskey = authCookies.getOrDefault("p_skey", "");

        // Preferred: complete the QQConnect OAuth authorization to obtain a login code,
        // and exchange it for the full credentials including musickey/musicid.
        try {
            // The same p_skey feeds g_tk twice: once in the authorize form and once in the
            // exchange payload.
            String code = pskey.isBlank() ? "" : qqConnectAuthorize(pskey, authCookies);
            if (!code.isBlank()) {
                Map<String, String> creds = loginExchange(
                        buildQQConnectPayload(code, gtk(pskey)),
                        "https://y.qq.com/", joinCookies(authCookies));
                if (!creds.isEmpty()) {
                    normalizeQQCookies(creds);
                    System.out.println("QQ finish: QQConnect login ok, keys="
                            + new TreeSet<>(creds.keySet())
                            + (creds.containsKey("qqmusic_key") ? ", qqmusic_key=present" : ", qqmusic_key=absent"));
                    provider.setCookie(joinCookies(creds));
                    return;
                }
                System.out.println("QQ finish: QQConnect exchange returned no musickey, falling back");
            }
        } catch (Exception e) {
            System.out.println("QQ finish: authorize flow failed (" + e + "), falling back");
        }

        // Fallback: save the ptlogin ticket jar. Without musickey/musicid, VIP tracks won't resolve.
        if (authCookies.isEmpty()) {
            System.out.println("QQ finish: no cookies to save (p_skey="
                    + (pskey.isBlank() ? "absent" : "present") + ")");
            return;
        }
        // The fallback derives qqmusic_key and qm_keyst from p_skey or skey when no music key
        // exists, so the saved jar still has those names.
        normalizeQQCookies(authCookies);
        System.out.println("QQ finish: saving ptlogin tickets only (VIP tracks will not resolve), keys="
                + new TreeSet<>(authCookies.keySet())
                + (authCookies.containsKey("qqmusic_key") ? ", qqmusic_key=present" : ", qqmusic_key=absent"));
        provider.setCookie(joinCookies(authCookies));
    }

    /**
     * Complete QQConnect's OAuth authorization to obtain a login code, sending the
     * ptlogin cookie jar and the g_tk derived from p_skey. New non-blank cookies from
     * the response are merged into {@code cookies}. Returns "" if no code was minted.
     */
    private String qqConnectAuthorize(String pskey, Map<String, String> cookies) {
        try {
            // auth_time is the current time rounded down to a whole second but kept in
            // milliseconds. For example, ...123456 becomes ...123000. The ui value is a fresh
            // random UUID on each call.
            String form = "response_type=code&client_id=YOUR_QQCONNECT_APP_ID&redirect_uri="
                    + URLEncoder.encode("https://y.qq.com/portal/wx_redirect.html?login_type=1&surl=https://y.qq.com/", StandardCharsets.UTF_8)
                    + "&scope=" + URLEncoder.encode("get_user_info,get_app_friends", StandardCharsets.UTF_8)
                    + "&state=state&switch=&from_ptlogin=1&src=1&update_auth=1&openapi=1010_1030"
                    + "&g_tk=" + gtk(pskey)
                    + "&auth_time=" + (System.currentTimeMillis() / 1000L * 1000L)   // second-rounded
                    + "&ui=" + UUID.randomUUID();
            HttpResponse<String> auth = http.send(HttpRequest.newBuilder(URI.create("https://graph.qq.com/oauth2.0/authorize"))
                    .header("User-Agent", UA).header("Referer", "https://graph.qq.com/")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Cookie", joinCookies(cookies))
                    .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Blank values are skipped so a cookie deletion in this response cannot wipe a ticket
            // collected on the redirect chain.
            for (var e : parseCookieHeaders(auth).entrySet()) {
                if (!e.getValue().isBlank()) cookies.put(e.getKey(), e.getValue());
            }
            // The HTTP client does not follow redirects, so the code can only be found in this
            // response's Location header.
            String loc = auth.headers().firstValue("location").orElse("");
            // The code is taken up to the next ampersand. A Location ending in
            // ?code=ABC&state=state yields ABC.
            Matcher m = Pattern.compile("[?&]code=([^&]+)").matcher(loc);
            if (m.find()) return m.group(1);
            // No code in the redirect: callers fall back to the ptlogin cookies only.
            System.out.println("QQ authorize: no code (status=" + auth.statusCode()
                    + ", p_skey=" + (pskey.isBlank() ? "absent" : "present")
                    + ", location=" + loc + ")");
        } catch (Exception e) {
            System.out.println("QQ authorize failed: " + e);
        }
        return "";
    }

    /** QQConnectLogin.QQLogin payload for a parsed auth code. */
    private static String buildQQConnectPayload(String code, int gtk) {
        JsonObject payload = new JsonObject();
        JsonObject comm = new JsonObject();
        // Unlike the WeChat payload, g_tk here is derived from the real p_skey.
        comm.addProperty("g_tk", gtk);
        comm.addProperty("platform", "yqq");
        comm.addProperty("ct", 24);
        comm.addProperty("cv", 0);
        payload.add("comm", comm);
        JsonObject req = new JsonObject();
        req.addProperty("module", "QQConnectLogin.LoginServer");
        req.addProperty("method", "QQLogin");
        JsonObject param = new JsonObject();
        param.addProperty("code", code);
        req.add("param", param);
        payload.add("req", req);
        return payload.toString();
    }

    /** g_tk from the p_skey (hash33 seeded with 5381). */
    private static int gtk(String s) {
        // Same recurrence as hash33 but seeded with 5381. For "a": 5381 + (5381 << 5) + 97 = 5381
        // + 172192 + 97 = 177670. Int overflow wraps silently during the loop.
        int hash = 5381;
        for (int i = 0; i < s.length(); i++) {
            hash += (hash << 5) + s.charAt(i);
        }
        // Clearing the sign bit keeps the result non-negative even after overflow.
        return hash & 0x7fffffff;
    }

    /** Follow up to 8 redirect hops from the login URL, merging every non-blank cookie. */
    private void followRedirects(String start, Map<String, String> cookies) {
        String url = start, referer = "https://y.qq.com/";
        try {
            // Each request sends the cookies gathered so far, so later hops see tickets set by
            // earlier ones. At most 8 requests are made.
            for (int i = 0; i < 8 && !url.isBlank(); i++) {
                HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", UA).header("Referer", referer)
                        .header("Cookie", joinCookies(cookies)).build(),
                        HttpResponse.BodyHandlers.ofString());
                Map<String, String> hopCookies = parseCookieHeaders(r);
                // Blank values (cookie deletions) never overwrite what is already held.
                for (var e : hopCookies.entrySet()) {
                    if (e.getValue().isBlank()) {
                        continue;
                    }
                    cookies.put(e.getKey(), e.getValue());
                }
                String loc = r.headers().firstValue("location").orElse("").strip();
                // The walk ends on any non-3xx status or a missing Location. The cookies from that
                // last response have already been merged.
                if (loc.isBlank() || r.statusCode() < 300 || r.statusCode() >= 400) break;
                if (!loc.startsWith("http")) loc = URI.create(url).resolve(loc).toString();
                referer = url;
                url = loc;
            }
        } catch (Exception e) {
            System.out.println("QQ redirect chain failed: " + e);
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static String parseWxUuid(String html) {
        // The patterns are tried in order and the first non-blank capture wins, so a page matching
        // several patterns gives the first pattern's uuid.
        for (String pat : new String[]{
                "connect/l/qrconnect\\?uuid=([A-Za-z0-9_-]+)",
                "window\\.QRLogin\\.uuid\\s*=\\s*\"([^\"]+)\"",
                "/connect/qrcode/([A-Za-z0-9_-]+)"
        }) {
            String u = extract(html, pat);
            if (!u.isBlank()) return u;
        }
        return "";
    }

    /** Return the first capture group of `regex` in `text`, stripped, else "". */
    private static String extract(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).strip() : "";
    }

    private static String[] extractCallbackArgs(String body) {
        // Quoted tokens are collected by position, not by parsing a call, so an argument that
        // contains an apostrophe shifts every later index.
        var m = Pattern.compile("'([^']*)'").matcher(body);
        List<String> args = new ArrayList<>();
        while (m.find()) args.add(m.group(1));
        return args.toArray(new String[0]);
    }

    private static Map<String, String> parseCookieHeaders(HttpResponse<?> r) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String raw : r.headers().allValues("set-cookie")) {
            // Only the name=value part before the first semicolon is kept. Attributes such as Path
            // and Expires are dropped.
            String pair = raw.split(";")[0].strip();
            int eq = pair.indexOf('=');
            // Skips entries with no '=' or with an empty name. For example, =x or flag are
            // skipped.
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).strip();
            String val = pair.substring(eq + 1).strip();
            // Never let a blank Set-Cookie clobber a credential we already hold; keep
            // blanks only for keys not seen before (e.g. a no-value flag cookie).
            if (val.isBlank() && out.containsKey(key) && !out.get(key).isBlank()) {
                continue;
            }
            // A later non-blank value for the same name replaces an earlier one, and LinkedHashMap
            // keeps the first-seen order.
            out.put(key, val);
        }
        return out;
    }

    private static void normalizeQQCookies(Map<String, String> c) {
        // The uin comes from the first non-blank name in this priority order. With only p_uin =
        // o0123 present, uin becomes 123.
        String uin = firstNonBlank(c, "musicid", "wxuin", "ptui_loginuin", "luin", "pt2gguin", "superuin", "p_uin", "uin");
        if (!uin.isBlank()) c.put("uin", stripUinPrefix(uin));
        // One value is copied to both qqmusic_key and qm_keyst. The source entry stays as it is,
        // so musickey remains in the map alongside them.
        String key = firstNonBlank(c, "musickey", "qm_keyst", "qqmusic_key", "p_skey", "skey");
        if (!key.isBlank()) {
            c.put("qqmusic_key", key);
            c.put("qm_keyst", key);
        }
    }

    private static String firstNonBlank(Map<String, String> c, String... keys) {
        for (String k : keys) {
            String v = c.get(k);
            // Values are stripped before they are returned. Null and blank are treated the same
            // and skipped.
            if (v != null && !v.isBlank()) return v.strip();
        }
        return "";
    }

    private static String stripUinPrefix(String uin) {
        // A leading o or O and the zeros after it are removed: o0012345 gives 12345. If nothing is
        // left, as with o000, the original string is returned.
        String digits = uin.replaceFirst("^[oO]0*", "");
        return digits.isBlank() ? uin : digits;
    }

    private static void putIfPresent(Map<String, String> out, JsonObject src, String srcKey, String dstKey) {
        // Missing keys and non-primitive values such as objects or arrays are ignored instead of
        // throwing.
        if (!src.has(srcKey)) return;
        JsonElement el = src.get(srcKey);
        if (!el.isJsonPrimitive()) return;
        String v = el.getAsString().strip();
        // "0" is treated like an absent value, so a zero id or key never overwrites a real one.
        if (!v.isBlank() && !v.equals("0")) out.put(dstKey, v);
    }

    private static String joinCookies(Map<String, String> c) {
        // Sorting makes the output deterministic. {b=2, a=1} always becomes a=1; b=2 no matter how
        // the map was filled.
        List<String> keys = new ArrayList<>(c.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            // An entry with a blank name would produce a bare =value fragment, so it is left out.
            if (k.isBlank()) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(k).append('=').append(c.get(k));
        }
        return sb.toString();
    }

    private static int hash33(String s) {
        int h = 0;
        // Seeded with 0, unlike gtk. Each step computes h * 33 + c in wrapping int arithmetic
        // before the sign bit is cleared.
        for (char c : s.toCharArray()) h += (h << 5) + c;
        return h & 0x7fffffff;
    }
}
