// Stand-in for the music platforms' servers: one platform's replacement (its hosts and its dispatcher).
package standin.server;

/** One platform's replacement: the exact host names it answers for, and its dispatcher. */
public interface Platform {
    /** Exact host names, e.g. {"c.y.qq.com", "u.y.qq.com"}. */
    String[] hosts();

    /** The answer to a request for one of {@link #hosts()}; null → 404. */
    Response handle(Request req) throws Exception;
}
