// Stand-in for the platforms' sign-in services (QR and SMS logins), shared by every platform of the replacement server.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * QR keys move WAITING → SCANNED → CONFIRMED only when their scan and confirm addresses are called
 * (what a phone would do); a key not confirmed within {@code standin.signin.ttlMs} (default 180 s) expires.
 * SMS codes are "sent" by printing them to the log; only that code logs in, once. The session tokens issued
 * (token → who) are kept in {@code <runDir>/standin-signin/sessions.properties}, read when the server starts, so a
 * token stays valid across restarts, as a real platform's does; keys and codes live in memory only.
 */
public final class SignIn {
    public enum State { WAITING, SCANNED, CONFIRMED, EXPIRED }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();   // token → platform

    private static final class Key {
        final String platform;
        final long expiresAt;
        State state = State.WAITING;
        String session;

        Key(String platform, long expiresAt) {
            this.platform = platform;
            this.expiresAt = expiresAt;
        }
    }

    private SignIn() {}

    /** Reads the sessions issued by earlier runs (the server calls this when it starts). */
    static void loadSessions() {
        File f = sessionFile();
        if (!f.isFile()) return;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(f.toPath())) {
            p.load(in);
        } catch (IOException e) {
            ReplacementServer.log("sign-in: cannot read " + f + ": " + e);
        }
        p.forEach((token, who) -> SESSIONS.put((String) token, (String) who));
    }

    private static synchronized void saveSessions() {
        File f = sessionFile();
        Properties p = new Properties();
        p.putAll(SESSIONS);
        f.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(f.toPath())) {
            p.store(out, "sign-in stand-in: session token = who");
        } catch (IOException e) {
            ReplacementServer.log("sign-in: cannot write " + f + ": " + e);
        }
    }

    private static File sessionFile() {
        return new File(ReplacementServer.runDir(), "standin-signin/sessions.properties");
    }

    /** A new waiting key; logs it with its scan and confirm addresses. */
    public static String newKey(String platform) {
        String key = random(16);
        long ttl = Long.getLong("standin.signin.ttlMs", 180_000L);
        KEYS.put(key, new Key(platform, System.currentTimeMillis() + ttl));
        String base = "http://localhost:" + ReplacementServer.currentPort() + "/signin/";
        ReplacementServer.log("sign-in " + platform + ": key " + key + " — scan: " + base + "scan?key=" + key
                + "  confirm: " + base + "confirm?key=" + key);
        return key;
    }

    /** The key's state; an unknown key is EXPIRED. */
    public static State state(String key) {
        Key k = key == null ? null : KEYS.get(key);
        if (k == null) return State.EXPIRED;
        synchronized (k) {
            if (k.state != State.CONFIRMED && System.currentTimeMillis() > k.expiresAt) k.state = State.EXPIRED;
            return k.state;
        }
    }

    /** What the phone does on scanning the code: WAITING → SCANNED. */
    public static boolean scan(String key) {
        Key k = key == null ? null : KEYS.get(key);
        if (k == null || state(key) != State.WAITING) return false;
        synchronized (k) { k.state = State.SCANNED; }
        ReplacementServer.log("sign-in " + k.platform + ": key " + key + " scanned");
        return true;
    }

    /** What the phone does on confirming: SCANNED → CONFIRMED, with a new session. */
    public static boolean confirm(String key) {
        Key k = key == null ? null : KEYS.get(key);
        if (k == null || state(key) != State.SCANNED) return false;
        synchronized (k) {
            k.state = State.CONFIRMED;
            k.session = newSession(k.platform);
        }
        ReplacementServer.log("sign-in " + k.platform + ": key " + key + " confirmed");
        return true;
    }

    /** Every key that has not expired, with "platform STATE" (for the status page). */
    public static Map<String, String> keys() {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        KEYS.forEach((key, k) -> {
            State s = state(key);
            if (s != State.EXPIRED) out.put(key, k.platform + " " + s);
        });
        return out;
    }

    /** The session token once CONFIRMED, else null. */
    public static String session(String key) {
        Key k = key == null ? null : KEYS.get(key);
        if (k == null || state(key) != State.CONFIRMED) return null;
        synchronized (k) { return k.session; }
    }

    public static boolean validSession(String token) {
        return token != null && SESSIONS.containsKey(token);
    }

    /** Who a session belongs to: the platform name for a QR login, "sms:<phone>" for an SMS login; null if invalid. */
    public static String user(String token) {
        return token == null ? null : SESSIONS.get(token);
    }

    /** "Sends" a 6-digit code to the phone by printing it to the log; returns it. */
    public static String sendSms(String phone) {
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        SMS.put(phone, code);
        ReplacementServer.log("sign-in SMS to " + phone + ": code " + code);
        return code;
    }

    /** The code last sent to the phone and not used yet (what the phone shows); null if none. */
    public static String smsCode(String phone) {
        return phone == null ? null : SMS.get(phone);
    }

    /** A session token when the code is the one sent to the phone (used up then), else null. */
    public static String loginSms(String phone, String code) {
        if (phone == null || code == null || !SMS.remove(phone, code.trim())) return null;
        ReplacementServer.log("sign-in SMS " + phone + ": logged in");
        return newSession("sms:" + phone);
    }

    private static String newSession(String who) {
        String token = random(24);
        SESSIONS.put(token, who);
        saveSessions();
        return token;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
