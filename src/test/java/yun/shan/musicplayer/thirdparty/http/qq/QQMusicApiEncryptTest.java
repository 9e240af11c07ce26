/*
 * Checks ZzcSign.getSign against a fixed expected signature for one exact JSON body. Any change to
 * the body string, including spacing or key order, changes what it is compared against.
 */
package yun.shan.musicplayer.thirdparty.http.qq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QQMusicApiEncryptTest {

    @Test
    void zzcSignOfTheExactBody() {
        // 期望值由独立的公开 zzc 实现算出
        assertEquals("zzca658bc8hutlyt5e5zcfnivxmm9ufxf3gb4fd8f08",
                QQMusicApiEncrypt.ZzcSign.getSign("{\"comm\":{\"ct\":24},\"req\":{\"module\":\"x\"}}"));
    }
}
