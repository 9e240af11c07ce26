// Stand-in for the music platforms' servers: Bilibili (哔哩哔哩) — so far the web QR login of
// passport.bilibili.com, answered through the shared SignIn stand-in.
package standin.server.platforms;

import com.google.gson.JsonObject;

import standin.server.Platform;
import standin.server.Request;
import standin.server.Response;
import standin.server.SignIn;

/** Bilibili's hosts; each host has its own dispatcher below (add a host to {@link #hosts()} and a case to {@link #handle}). */
public final class Bilibili implements Platform {
    private static final String PASSPORT = "passport.bilibili.com";

    @Override
    public String[] hosts() {
        return new String[]{PASSPORT};
    }

    @Override
    public Response handle(Request req) {
        return switch (req.host) {
            case PASSPORT -> passport(req);
            default -> null;
        };
    }

    /* ============ passport: web QR login ============ */

    private static Response passport(Request req) {
        return switch (req.path) {
            case "/x/passport-login/web/qrcode/generate" -> qrGenerate();
            case "/x/passport-login/web/qrcode/poll" -> qrPoll(req);
            default -> null;
        };
    }

    /** generate → data.url (what the QR code shows) and data.qrcode_key (a new sign-in key). */
    private static Response qrGenerate() {
        String key = SignIn.newKey("bilibili");
        JsonObject data = new JsonObject();
        data.addProperty("url", "https://account.bilibili.com/h5/account-h5/auth/scan-web?navigation=false&qrcode_key="
                + key + "&from=main-fe-header");
        data.addProperty("qrcode_key", key);
        return envelope(data);
    }

    /** poll?qrcode_key= → data.code 86101 not scanned, 86090 scanned, 86038 expired, 0 logged in (cookies in
     *  Set-Cookie, SESSDATA being the session). */
    private static Response qrPoll(Request req) {
        String key = req.param("qrcode_key");
        JsonObject data = new JsonObject();
        data.addProperty("url", "");
        data.addProperty("refresh_token", "");
        data.addProperty("timestamp", System.currentTimeMillis());
        switch (SignIn.state(key)) {
            case WAITING -> status(data, 86101, "未扫码");
            case SCANNED -> status(data, 86090, "二维码已扫码未确认");
            case EXPIRED -> status(data, 86038, "二维码已失效");
            case CONFIRMED -> {
                String session = SignIn.session(key);
                String uid = String.valueOf(Long.parseLong(session.substring(0, 8), 16));
                String csrf = session.substring(session.length() - 32);
                status(data, 0, "");
                data.addProperty("url", "https://passport.biligame.com/x/passport-login/web/crossDomain?DedeUserID=" + uid
                        + "&SESSDATA=" + session + "&bili_jct=" + csrf);
                data.addProperty("refresh_token", session.substring(0, 32));
                String attrs = "; Path=/; Domain=bilibili.com; Max-Age=15551000";
                return envelope(data)
                        .header("Set-Cookie", "SESSDATA=" + session + attrs + "; HttpOnly; Secure")
                        .header("Set-Cookie", "bili_jct=" + csrf + attrs)
                        .header("Set-Cookie", "DedeUserID=" + uid + attrs);
            }
        }
        return envelope(data);
    }

    private static void status(JsonObject data, int code, String message) {
        data.addProperty("code", code);
        data.addProperty("message", message);
    }

    /** Bilibili's answer envelope: {code, message, ttl, data}. */
    private static Response envelope(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", "0");
        root.addProperty("ttl", 1);
        root.add("data", data);
        return Response.json(root);
    }
}
