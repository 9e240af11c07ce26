/*
 * Runs a QR-code login against KuGou's login service. The constructor immediately requests a QR
 * key, qrContent turns that key into the URL to display, poll is called repeatedly to read the
 * scan state, and finish hands the captured cookie to the KugouProvider. Every request goes
 * through loginWebGet, which adds common client parameters, signs them with signSonginfo and sends
 * a fresh set of random device cookies from initDevice. The only state shared between calls is the
 * fixed key and the volatile cookie string set by a successful poll.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.thirdparty.util.HashUtil;
import yun.shan.musicplayer.thirdparty.util.JsonUtil;
import yun.shan.musicplayer.util.Log;

@Environment(EnvType.CLIENT)
final class KugouQrLogin implements QrLogin {
    private static final String APPID = "YOUR_KUGOU_APPID";
    private static final String SRC_APPID = "YOUR_KUGOU_SRCAPPID";
    private static final String LITE_VER = "11440";
    private static final String SIGN_KEY = "YOUR_KUGOU_SIGN_KEY";
    private static final String LITE_SIGN = "YOUR_KUGOU_LITE_SIGN_KEY";
    private static final String RSA_PUB = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDECi0Np2UR87scwrvTr72L6oO"
            + "01rBbbBPriSDFPxr3Z5syug0O24QyQO8bg27+0+4kBzTBTBOZ/WWU0WryL1JSXRTXLgFVxtzIY41Pe7lPOgsfTCn5kZcvKhYKJes"
            + "KnnJDNr5/abvTGf+rHG3YRwsCHcQ08/q6ifSioBszvb3QiwIDAQAB";

    /**
     * Owning provider; it receives the cookie and is asked to persist it only in finish.
     */
    private final KugouProvider provider;
    /**
     * QR key obtained once at construction; null when that request failed, after which qrContent
     * returns null and poll always returns FAILED.
     */
    private final String key;
    /**
     * Volatile because poll may run on a different thread than finish; stays blank until poll sees
     * status 4, so finish does nothing before then.
     */
    private volatile String cookie = "";

    KugouQrLogin(KugouProvider provider) {
        this.provider = provider;
        // Performs blocking network I/O during construction; no exception escapes, and a failure
        // just leaves key null.
        this.key = initQrKey();
    }

    /**
     * Requests a new QR code under a fresh device identity and returns the trimmed data.qrcode
     * field. It returns null on a non-200 reply, an unparseable body or a blank key, and also on
     * any exception, such as a missing data object.
     */
    private String initQrKey() {
        try {
            Map<String, String> cookies = initDevice();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("appid", APPID);
            params.put("type", "1");
            params.put("plat", "4");
            params.put("qrcode_txt", "https://h5.kugou.com/apps/loginQRCode/html/index.html?appid=" + APPID + "&");
            params.put("srcappid", SRC_APPID);
            String body = loginWebGet("https://login-user.kugou.com/v2/qrcode", params, cookies);
            if (body == null) return null;
            JsonObject root = JsonUtil.from(body);
            if (root == null) return null;
            String qrKey = root.getAsJsonObject("data").get("qrcode").getAsString().trim();
            return qrKey.isEmpty() ? null : qrKey;
        } catch (Exception e) {
            Log.d("KuGou QR init failed: " + e);
            return null;
        }
    }

    @Override
    public String qrContent() {
        // Also rejects a blank key, although initQrKey already maps an empty trimmed key to null.
        if (key == null || key.isBlank()) return null;
        return "https://h5.kugou.com/apps/loginQRCode/html/index.html?qrcode="
                + URLEncoder.encode(key, StandardCharsets.UTF_8);
    }

    @Override
    public int poll() {
        if (key == null) return FAILED;
        try {
            // Each poll builds new random device cookies rather than reusing those from initQrKey;
            // the token and userid from a successful reply are added to this same map, so the
            // saved cookie carries this poll's device values.
            Map<String, String> cookies = initDevice();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("plat", "4");
            params.put("appid", APPID);
            params.put("srcappid", SRC_APPID);
            params.put("qrcode", key);
            String body = loginWebGet("https://login-user.kugou.com/v2/get_userinfo_qrcode", params, cookies);
            if (body == null) return FAILED;
            JsonObject root = JsonUtil.from(body);
            if (root == null) return FAILED;
            JsonObject data = root.getAsJsonObject("data");
            int status = data.get("status").getAsInt();
            // Status 4 is the only path that builds the cookie, and it reports SUCCESS; every other
            // status leaves cookie untouched.
            if (status == 4) {
                String token = data.get("token").getAsString().trim();
                String userid = data.get("userid").getAsString().trim();
                cookies.put("token", token);
                cookies.put("userid", userid);
                cookie = joinCookies(cookies);
                return SUCCESS;
            }
            // Map KuGou QR status codes to QrLogin states
            return switch (status) {
                case 0, 1 -> WAITING;
                case 2, 3 -> SCANNED;
                case -1, 5, 6 -> EXPIRED;
                default -> FAILED;
            };
        } catch (Exception e) {
            Log.d("KuGou QR poll failed: " + e);
            return FAILED;
        }
    }

    @Override
    public void finish() {
        // Skipped while cookie is blank, so calling finish before a successful poll neither
        // overwrites nor saves the provider's session.
        if (!cookie.isBlank()) {
            provider.setCookie(cookie);
            provider.saveSession();
        }
    }

    // ----------------------------------------------------------- helpers

    private static Map<String, String> initDevice() {
        // Builds a throwaway device identity: a 16-byte random GUID as 32 lowercase hex digits, an
        // MID derived from it, and random MAC and DEV strings of 12 and 16 characters. No dfid
        // entry is added, so loginWebGet sends dfid as "-" for these maps.
        Map<String, String> c = new LinkedHashMap<>();
        byte[] guid = new byte[16];
        new Random().nextBytes(guid);
        String guidHex = HexFormat.of().formatHex(guid);
        c.put("KUGOU_API_GUID", guidHex);
        // MID is the MD5 of the GUID's hex text read as an unsigned 128-bit number and printed in
        // decimal, so it is never negative.
        c.put("KUGOU_API_MID", new BigInteger(1, md5bytes(guidHex.getBytes(StandardCharsets.UTF_8))).toString());
        c.put("KUGOU_API_MAC", randomStr(12));
        c.put("KUGOU_API_DEV", randomStr(16));
        return c;
    }

    /**
     * Puts fixed client fields first and extraParams after them, appends a signature over all of
     * them, and sends a GET with the device cookies. It returns the body only for HTTP 200, and
     * null for any other status or exception.
     */
    private static String loginWebGet(String url, Map<String, String> extraParams, Map<String, String> cookies) {
        try {
            long ts = System.currentTimeMillis() / 1000;
            Map<String, String> p = new LinkedHashMap<>();
            p.put("dfid", cookies.getOrDefault("dfid", "-"));
            p.put("mid", cookies.getOrDefault("KUGOU_API_MID", "-"));
            p.put("uuid", "-");
            p.put("appid", APPID);
            p.put("clientver", LITE_VER);
            p.put("clienttime", String.valueOf(ts));
            // putAll overwrites keys already present, such as appid, while keeping their original
            // position in the LinkedHashMap.
            p.putAll(extraParams);

            StringBuilder qs = new StringBuilder();
            for (var e : p.entrySet()) {
                if (!qs.isEmpty()) qs.append('&');
                qs.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            // The signature covers every parameter except itself and uses the raw values, while
            // the query string carries URL-encoded ones.
            String sig = signSonginfo(p);
            qs.append("&signature=").append(URLEncoder.encode(sig, StandardCharsets.UTF_8));

            HttpRequest req = HttpRequest.newBuilder(URI.create(url + "?" + qs))
                    .header("User-Agent", "Android15-1070-11083-46-0-DiscoveryDRADProtocol-wifi")
                    .header("Cookie", joinCookies(cookies)).build();
            HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 200 ? resp.body() : null;
        } catch (Exception e) {
            Log.d("KuGou login web GET failed: " + e);
            return null;
        }
    }

    /**
     * Sorts the key=value strings and hashes them wrapped in SIGN_KEY, so insertion order does not
     * matter; for {b=2, a=1} the hashed text is SIGN_KEY + "a=1b=2" + SIGN_KEY.
     */
    private static String signSonginfo(Map<String, String> params) {
        List<String> pairs = new ArrayList<>();
        for (var e : params.entrySet()) pairs.add(e.getKey() + "=" + e.getValue());
        Collections.sort(pairs);
        return HashUtil.md5(SIGN_KEY + String.join("", pairs) + SIGN_KEY);
    }

    /**
     * Formats a Cookie header with keys in sorted order and blank keys dropped, so {b=2, a=1}
     * becomes "a=1; b=2"; values are not escaped.
     */
    private static String joinCookies(Map<String, String> c) {
        List<String> parts = new ArrayList<>();
        for (var e : new TreeMap<>(c).entrySet()) {
            if (!e.getKey().isBlank()) parts.add(e.getKey() + "=" + e.getValue());
        }
        return String.join("; ", parts);
    }

    private static String randomStr(int len) {
        String chars = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random r = new Random();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * MD5 is an algorithm every Java platform must provide, so the wrapped exception is not
     * expected in practice.
     */
    private static byte[] md5bytes(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(data);
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
