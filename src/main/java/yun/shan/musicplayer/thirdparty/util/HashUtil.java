/*
 * Hashes a string's UTF-8 bytes with a named MessageDigest algorithm; md5 formats the result as
 * lowercase hex, while QQMusicApiEncrypt uses the raw bytes from digest.
 */
package yun.shan.musicplayer.thirdparty.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** 摘要小工具（接口签名用）。 */
public final class HashUtil {
    private HashUtil() {}

    /** 字符串 UTF-8 字节的 MD5，小写十六进制。 */
    public static String md5(String s) {
        return HexFormat.of().formatHex(digest("MD5", s));
    }

    /** 字符串 UTF-8 字节的摘要。 */
    public static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
