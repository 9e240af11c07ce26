/*
 * Runs Bilibili's web QR login. The constructor asks the passport service for a QR code (its URL
 * and qrcode_key); poll asks for that key's state and maps Bilibili's codes to the QrLogin states;
 * a confirmed poll carries the login cookies (SESSDATA, bili_jct, DedeUserID…) in Set-Cookie
 * headers, which are joined into one Cookie header value. finish hands that value to the
 * BilibiliProvider and saves it.
 */
package yun.shan.musicplayer.music.provider;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.thirdparty.util.JsonUtil;
import yun.shan.musicplayer.util.Log;

@Environment(EnvType.CLIENT)
final class BilibiliQrLogin implements QrLogin {
    private static final String PASSPORT = "https://passport.bilibili.com/x/passport-login/web/qrcode/";
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36";

    private final BilibiliProvider provider;
    /** 二维码内容与 key；申请失败时均为 null，poll 返回 FAILED。 */
    private final String url, key;
    /** 登录成功后拼好的 cookie；之前为空，finish 不做事。 */
    private volatile String cookie = "";

    BilibiliQrLogin(BilibiliProvider provider) {
        this.provider = provider;
        String u = null, k = null;
        try {
            HttpResponse<String> r = get(PASSPORT + "generate");
            JsonObject data = r.statusCode() == 200 ? JsonUtil.from(r.body()).getAsJsonObject("data") : null;
            if (data != null) {
                u = data.get("url").getAsString();
                k = data.get("qrcode_key").getAsString();
            }
        } catch (Exception e) {
            Log.d("Bilibili QR init failed: " + e);
        }
        this.url = u;
        this.key = k;
    }

    @Override public String qrContent() { return url; }

    @Override
    public int poll() {
        if (key == null) return FAILED;
        try {
            HttpResponse<String> r = get(PASSPORT + "poll?qrcode_key=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
            if (r.statusCode() != 200) return FAILED;
            int code = JsonUtil.from(r.body()).getAsJsonObject("data").get("code").getAsInt();
            return switch (code) {
                case 86101 -> WAITING;
                case 86090 -> SCANNED;
                case 86038 -> EXPIRED;
                case 0 -> {
                    // 只取每个 Set-Cookie 的 name=value 部分
                    List<String> parts = new ArrayList<>();
                    for (String h : r.headers().allValues("set-cookie")) parts.add(h.split(";", 2)[0].trim());
                    cookie = String.join("; ", parts);
                    yield cookie.isBlank() ? FAILED : SUCCESS;
                }
                default -> FAILED;
            };
        } catch (Exception e) {
            Log.d("Bilibili QR poll failed: " + e);
            return FAILED;
        }
    }

    @Override
    public void finish() {
        if (!cookie.isBlank()) {
            provider.setCookie(cookie);
            provider.saveSession();
        }
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", UA)
                        .header("Referer", "https://www.bilibili.com/")
                        .build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
