/*
 * Computes the zzc request signature for QQ Music's musics.fcg from the SHA-1 digest of a JSON
 * body; getSign depends only on its argument, so the same body always gives the same sign.
 */
package yun.shan.musicplayer.thirdparty.http.qq;

import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

import yun.shan.musicplayer.thirdparty.util.HashUtil;

/** QQ 音乐网页端接口的请求加密。 */
public class QQMusicApiEncrypt {

    /**
     * musics.fcg 的 "zzc" 签名：对请求体求 SHA-1（大写十六进制），
     * 取固定位置的字符作头尾，中间是前 20 字节与固定表异或后的 Base64（去掉 / + =），整体小写并加前缀 zzc。
     */
    public static class ZzcSign {
        /** 头部取位；40 超出 40 位摘要的范围，按网页端的做法跳过。 */
        private static final int[] HEAD = {23, 14, 6, 36, 16, 40, 7, 19};
        private static final int[] TAIL = {16, 1, 32, 12, 19, 27, 8, 5};
        private static final int[] SCRAMBLE = {89, 39, 179, 150, 218, 82, 58, 252, 177, 52,
                186, 123, 120, 64, 242, 133, 143, 161, 121, 179};

        public static String getSign(String jsonBody) {
            byte[] digest = HashUtil.digest("SHA-1", jsonBody);
            String hex = HexFormat.of().withUpperCase().formatHex(digest);
            byte[] mid = new byte[SCRAMBLE.length];
            for (int i = 0; i < mid.length; i++) mid[i] = (byte) (digest[i] ^ SCRAMBLE[i]);
            // The 20 digest bytes encode to 28 Base64 characters ending in one '='; dropping it
            // and any '/' or '+' leaves at most 27.
            String b64 = Base64.getEncoder().encodeToString(mid).replaceAll("[/+=]", "");
            // HEAD yields 7 hex characters and TAIL 8, so the sign is at most 3 + 7 + 27 + 8 = 45
            // characters long.
            return ("zzc" + pick(hex, HEAD) + b64 + pick(hex, TAIL)).toLowerCase(Locale.ROOT);
        }

        private static String pick(String hex, int[] positions) {
            StringBuilder sb = new StringBuilder();
            // Positions at or past the end of the 40-character hex string are skipped instead of
            // throwing.
            for (int p : positions) if (p < hex.length()) sb.append(hex.charAt(p));
            return sb.toString();
        }
    }
}
