/*
 * Implements the QR login interface as a browser-based authorization-code flow for QQ Music: no QR
 * code is shown, and the first poll opens the authorization page in the system browser. The caller
 * must pass the code the user copies back through setCode, after which poll returns SUCCESS. finish then
 * exchanges the code, trying two endpoints in turn, for login values gathered from Set-Cookie
 * headers and the response JSON. When a music key is among those values, all of them are joined
 * into a cookie header and handed to the provider. Progress and failures are reported only on
 * standard output.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * QQ 音乐浏览器登录（OAuth code 模式）
 * 打开授权页，用户授权后提供 code，
 * 再用此 code 向 musicu.fcg 换取 musickey。
 */
@Environment(EnvType.CLIENT)
public final class BrowserQrLogin implements QrLogin {

    /**
     * Receives the joined cookie string only when finish succeeds.
     */
    private final QQMusicProvider provider;
    /**
     * Written by setCode, possibly from another thread, and read by poll and finish; the atomic
     * reference makes the latest code visible to both.
     */
    private final AtomicReference<String> userCode = new AtomicReference<>(null);
    /**
     * Keeps the browser from being opened again on later polls once the first waiting poll has
     * opened it.
     */
    private volatile boolean browserOpened = false;
    /**
     * The deadline is fixed at construction, two minutes later, and is only checked while no code
     * has been set.
     */
    private volatile long expireTime = System.currentTimeMillis() + 120_000; // 2 min

    private static final String REDIRECT_URI = "https://listen1.github.io/listen1/callback.html";
    private static final String CLIENT_ID = "YOUR_QQ_CONNECT_APP_ID";
    private static final String SCOPE = "get_user_info,get_app_friends";
    private static final String AUTH_URL = "https://graph.qq.com/oauth2.0/authorize";

    public BrowserQrLogin(QQMusicProvider provider) {
        this.provider = provider;
    }

    /**
     * Null tells the caller there is no QR image to render.
     */
    @Override
    public String qrContent() { return null; } // OAuth 模式不显示二维码

    @Override
    public int poll() {
        // Returns SUCCESS when a non-blank code is present, EXPIRED after the deadline, and otherwise
        // WAITING; a code set after the deadline still yields SUCCESS because it is checked first.
        if (userCode.get() != null && !userCode.get().isBlank()) return SUCCESS; // 用户已输入 code
        if (System.currentTimeMillis() > expireTime) return EXPIRED; // 超时

        if (!browserOpened) {
            browserOpened = true;
            openBrowser();
        }
        return WAITING; // 等待用户操作
    }

    /**
     * Meant to follow poll returning SUCCESS; without a code it only prints a message and leaves the
     * provider's cookie unchanged.
     */
    @Override
    public void finish() {
        String code = userCode.get();
        if (code == null || code.isBlank()) {
            System.out.println("[BrowserLogin] 未获取到授权码，登录失败");
            return;
        }
        System.out.println("[BrowserLogin] 使用授权码登录");

        // The payload wraps fixed comm fields and a single req call that carries the code; the
        // field values are sent exactly as given.
        JsonObject payload = new JsonObject();
        JsonObject comm = new JsonObject();
        comm.addProperty("g_tk", 5381);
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

        // The cookie argument is empty because no session exists yet during the exchange.
        Map<String, String> creds = doLoginExchange(
                payload.toString(),
                "https://y.qq.com/portal/wx_redirect.html?login_type=1&surl=https://y.qq.com/",
                "");

        // An empty map means neither endpoint produced a usable key.
        if (creds.isEmpty()) {
            System.out.println("[BrowserLogin] 换取 musickey 失败");
            return;
        }
        System.out.println("[BrowserLogin] musickey 获取成功");

        // Every collected value goes into the header, not just the key; for example, musicid=1 and
        // musickey=abc become "musicid=1; musickey=abc" in map order.
        String cookieHeader = joinCookies(creds);
        if (!cookieHeader.isBlank()) {
            provider.setCookie(cookieHeader);
            System.out.println("[BrowserLogin] ✅ 登录成功");
        } else {
            System.out.println("[BrowserLogin] ❌ Cookie 为空，登录失败");
        }
    }

    private void openBrowser() {
        try {
            // A fresh random state and ui value are generated on each call.
            String state = UUID.randomUUID().toString();
            String ui = UUID.randomUUID().toString().toUpperCase();
            String url = AUTH_URL
                    + "?response_type=code"
                    + "&client_id=" + CLIENT_ID
                    + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8)
                    + "&scope=" + URLEncoder.encode(SCOPE, StandardCharsets.UTF_8)
                    + "&state=" + state
                    + "&switch=&from_ptlogin=1&src=1&update_auth=1&openapi=1010_1030"
                    + "&g_tk=5381"
                    + "&auth_time=" + System.currentTimeMillis()
                    + "&ui=" + ui;

            // Without desktop or browse support, the URL is printed for manual use; browse errors are only
            // printed, and poll keeps returning WAITING until a code arrives or time runs out.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                System.out.println("[BrowserLogin] 浏览器已打开，请登录并授权");
                System.out.println("[BrowserLogin] 授权完成后，复制地址栏中 code= 后面的参数");
            } else {
                System.out.println("[BrowserLogin] 当前环境不支持 Desktop，请手动访问: " + url);
            }
        } catch (IOException e) {
            System.out.println("[BrowserLogin] 打开浏览器失败: " + e);
        }
    }

    /** 设置用户提供的授权码 */
    public void setCode(String code) { userCode.set(code); }

    // ===== loginExchange =====

    private Map<String, String> doLoginExchange(String payload, String referer, String cookieHeader) {
        // Tried in order; the second endpoint is used only when the first throws or returns no
        // music key.
        String[] endpoints = {
                "https://u.y.qq.com/cgi-bin/musicu.fcg",
                "https://szu.y.qq.com/cgi-bin/musicu.fcg"
        };
        // Redirects are not followed, so Set-Cookie headers on a redirect response itself are
        // still read.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        for (String ep : endpoints) {
            try {
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ep))
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .header("Referer", referer)
                        .header("Origin", "https://y.qq.com");
                if (!cookieHeader.isBlank()) b.header("Cookie", cookieHeader);

                HttpResponse<String> resp = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
                // Header cookies are collected first, so JSON values mapped to the same name
                // overwrite them.
                Map<String, String> out = parseCookieHeaders(resp);

                try {
                    JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
                    // Any failure in this JSON walk, such as a non-JSON body or a missing req or
                    // data node, is ignored and leaves just the header cookies.
                    JsonObject data = root.getAsJsonObject("req").getAsJsonObject("data");
                    putIfPresent(out, data, "musicid", "musicid");
                    putIfPresent(out, data, "musickey", "musickey");
                    // Both spellings map to one key, and when both are present the later one wins;
                    // the musicid and openid pairs work the same way.
                    putIfPresent(out, data, "musicKey", "musickey");
                    putIfPresent(out, data, "str_musicid", "musicid");
                    putIfPresent(out, data, "openid", "openid");
                    putIfPresent(out, data, "strOpenid", "openid");
                    putIfPresent(out, data, "unionid", "unionid");
                    putIfPresent(out, data, "refresh_key", "refresh_key");
                    putIfPresent(out, data, "refresh_token", "refresh_token");
                    putIfPresent(out, data, "encryptUin", "encryptUin");
                } catch (Exception ignored) {}

                // Accepts the response when a key came from either the body or a cookie under any
                // of the three names checked.
                if (hasMusicKey(out)) return out;
            } catch (Exception e) {
                System.out.println("[BrowserLogin] loginExchange 请求 " + ep + " 失败: " + e.getMessage());
            }
        }
        return new HashMap<>();
    }

    private boolean hasMusicKey(Map<String, String> m) {
        // A blank value counts as absent.
        for (String k : new String[]{"musickey", "qqmusic_key", "qm_keyst"})
            if (m.containsKey(k) && !m.get(k).isBlank()) return true;
        return false;
    }

    private Map<String, String> parseCookieHeaders(HttpResponse<?> resp) {
        Map<String, String> out = new HashMap<>();
        for (String raw : resp.headers().allValues("set-cookie")) {
            // Keeps only the name=value part before the first semicolon, so "uin=o123; Path=/"
            // gives uin mapped to o123. Entries with no name before '=' are dropped, and for
            // repeated names the last one wins.
            String pair = raw.split(";")[0].trim();
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return out;
    }

    private void putIfPresent(Map<String, String> map, JsonObject data, String src, String dst) {
        if (data.has(src)) {
            // Values are trimmed, and blank or "0" values are skipped, so they never overwrite an
            // entry already in the map.
            String v = data.get(src).getAsString().trim();
            if (!v.isBlank() && !v.equals("0")) map.put(dst, v);
        }
    }

    private String joinCookies(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            // The separator goes before every entry except the first; the order follows HashMap
            // iteration and is not fixed.
            if (!sb.isEmpty()) sb.append("; ");
            sb.append(e.getKey()).append("=").append(e.getValue());
        }
        return sb.toString();
    }
}
