/*
 * Checks that MusicSettings.save writes a properties file under the directory from
 * class_310.method_1551().field_1697, and that MusicSettings.load reads it back, clamping
 * out-of-range numbers and parsing colour strings. save must run first, because the test then
 * edits that same file by hand between loads. The finally block deletes the file and restores the
 * static fields, so later tests start from the defaults it writes back.
 */
package yun.shan.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;

class MusicSettingsTest {

    @Test
    void savesUnderTheRunDirectoryAndLoadsBackClampedWithParsedColours() throws Exception {
        File f = new File(class_310.method_1551().field_1697, "musicplayer/settings.properties");
        try {
            MusicSettings.blurRadius = 5;
            MusicSettings.save();
            assertTrue(f.isFile());
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) { p.load(in); }
            assertEquals("5", p.getProperty("blurRadius"));

            // These values are chosen to go out of range or use other colour forms, so that the
            // load below must correct or parse each one.
            p.setProperty("blurRadius", "99");
            p.setProperty("volume", "-3");
            p.setProperty("lyricsColor", "FF8800");
            p.setProperty("lyricsHighlightColor", "#F80");
            store(p, f);
            MusicSettings.load();
            // blurRadius 99 comes back as 8 and volume -3 as 0, so both are clamped to their
            // ranges. The short form "#F80" doubles each digit, F to FF, 8 to 88 and 0 to 00,
            // giving the same 0xFF8800 as "FF8800".
            assertEquals(8, MusicSettings.blurRadius);
            assertEquals(0f, MusicSettings.volume);
            assertEquals(0xFF8800, MusicSettings.lyricsColor);
            assertEquals(0xFF8800, MusicSettings.lyricsHighlightColor);

            // "GG" is not hex, so this colour cannot parse. The field keeps the 0xFF8800 loaded
            // before rather than falling back to the 0xFFFFFF default restored in finally.
            p.setProperty("lyricsColor", "#GG0000");
            store(p, f);
            MusicSettings.load();
            assertEquals(0xFF8800, MusicSettings.lyricsColor);
        } finally {
            f.delete();
            MusicSettings.blurRadius = 2;
            MusicSettings.volume = 1f;
            MusicSettings.lyricsColor = MusicSettings.lyricsHighlightColor = 0xFFFFFF;
        }
    }

    /**
     * Overwrites the settings file with the edited properties, so the next load sees them.
     */
    private static void store(Properties p, File f) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) { p.store(out, null); }
    }
}
