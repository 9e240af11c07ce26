/*
 * Sends the mod's messages to one SLF4J logger named musicplayer; d logs at debug level, so the
 * providers' failure messages appear only when debug output is enabled.
 */
package yun.shan.musicplayer.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 调试与错误日志。 */
public final class Log {
    private static final Logger LOGGER = LoggerFactory.getLogger("musicplayer");

    private Log() {}

    public static void d(String msg) {
        LOGGER.debug(msg);
    }

    public static void error(String msg, Throwable t) {
        LOGGER.error(msg, t);
    }
}
