// Stand-in for the music platforms' servers: one HTTP answer of the replacement server.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;

/** One answer: status, content type, extra headers and body. */
public final class Response {
    public final int status;
    public final String contentType;
    public final byte[] body;
    /** Whether a Range request may be answered with part of {@link #body}. */
    public final boolean ranged;
    public final List<String[]> headers = new ArrayList<>();

    private Response(int status, String contentType, byte[] body, boolean ranged) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
        this.ranged = ranged;
    }

    public static Response json(JsonElement json) {
        return json(json.toString());
    }

    public static Response json(String jsonText) {
        return text(jsonText, "application/json;charset=UTF-8");
    }

    public static Response text(String text, String contentType) {
        return new Response(200, contentType, text.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Binary content; Range requests get a 206 with the asked part. */
    public static Response bytes(byte[] body, String contentType) {
        return new Response(200, contentType, body, true);
    }

    public static Response redirect(String location) {
        return new Response(302, "text/plain;charset=UTF-8", new byte[0], false).header("Location", location);
    }

    public static Response status(int code, String text) {
        return new Response(code, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Adds a header (may repeat, e.g. Set-Cookie). */
    public Response header(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }
}
