/*
 * Writes and reads a cookie file named "dl-test". It checks that the file starts empty, that a
 * second instance reads what the first wrote with writeRaw, that write normalises spacing around
 * the pairs, and that writing an empty string clears the file. The file under musicplayer/ is
 * deleted in finally, so each run starts empty.
 */
package yun.shan.musicplayer.thirdparty.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;

class CookieFileTest {

    @Test
    void keepsTheLoginCookieBetweenRunsAndClearsOnLogout() throws Exception {
        CookieFile f = new CookieFile("dl-test");
        try {
            assertEquals("", f.readAsHeader());
            // The value abc=def contains '=', and writeRaw must keep it intact.
            f.writeRaw("uin=o123; qm_keyst=abc=def");
            assertEquals("uin=o123; qm_keyst=abc=def", new CookieFile("dl-test").readAsHeader());
            // write trims spaces around each pair and drops the empty entry after the last ';', so
            // " uin=o123 ;qm_keyst=k; " reads back as "uin=o123; qm_keyst=k".
            f.write(" uin=o123 ;qm_keyst=k; ");
            assertEquals("uin=o123; qm_keyst=k", f.readAsHeader());
            f.write("");
            assertEquals("", f.readAsHeader());
        } finally {
            new File(class_310.method_1551().field_1697, "musicplayer/dl-test.cookie").delete();
        }
    }
}
