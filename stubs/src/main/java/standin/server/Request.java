// Stand-in for the music platforms' servers: one HTTP request as the replacement server read it.
package standin.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request received by the replacement server. */
public final class Request {
    public final String method, host, path;
    public final boolean https;
    public final Map<String, String> query;
    public final Map<String, String> headers;
    public final byte[] body;
    private Map<String, String> form;

    public Request(String method, String host, String path, String rawQuery, boolean https,
                   Map<String, String> headers, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.https = https;
        this.query = Collections.unmodifiableMap(decode(rawQuery));
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body == null ? new byte[0] : body;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The decoded application/x-www-form-urlencoded body (empty for other bodies). */
    public Map<String, String> form() {
        if (form == null) {
            String ct = headers.getOrDefault("content-type", "");
            form = ct.toLowerCase().startsWith("application/x-www-form-urlencoded")
                    ? Collections.unmodifiableMap(decode(bodyText())) : Map.of();
        }
        return form;
    }

    /** A query parameter, else a form field; null if absent. */
    public String param(String name) {
        String v = query.get(name);
        return v != null ? v : form().get(name);
    }

    /** A whole-number parameter; def when absent or not a number. */
    public int intParam(String name, int def) {
        String v = param(name);
        return v != null && v.matches("\\d{1,9}") ? Integer.parseInt(v) : def;
    }

    /** A numeric id parameter; 0 when absent or not a number. */
    public long longParam(String name) {
        String v = param(name);
        return v != null && v.matches("\\d{1,18}|[1-8]\\d{18}") ? Long.parseLong(v) : 0;
    }

    /** A cookie from the Cookie header; null if absent. */
    public String cookie(String name) {
        String all = headers.get("cookie");
        if (all == null) return null;
        for (String part : all.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }

    /** "https://host" or "http://host". */
    public String origin() {
        return (https ? "https://" : "http://") + host;
    }

    /** Decodes a{@code k=v&k2=v2} string; the first value of a repeated name wins. */
    static Map<String, String> decode(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) { /* keep the raw text */ }
            out.putIfAbsent(k, v);
        }
        return out;
    }

    @Override public String toString() {
        return method + " " + origin() + path + (query.isEmpty() ? "" : "?" + query);
    }
}
