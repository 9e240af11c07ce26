/*
 * Parses response text with Gson and requires a top-level object, which both providers' getJson
 * helpers rely on.
 */
package yun.shan.musicplayer.thirdparty.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** JSON 小工具。 */
public final class JsonUtil {
    private JsonUtil() {}

    /** 把响应体解析成 JsonObject；不是 JSON 对象时抛出异常。 */
    public static JsonObject from(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
