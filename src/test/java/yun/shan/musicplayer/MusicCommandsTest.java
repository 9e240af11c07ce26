/*
 * Drives the /melodify command tree through typed lines and checks both the chat reply and the
 * resulting state. Each test hands a public static method of Scenes to InGame.run, so it executes
 * inside the game's class loader after InGame.start has started the mod once per JVM. The scenes
 * share global state, namely the MusicSettings fields, the active provider and the saved settings
 * file, so a scene that changes the platform puts it back before moving on.
 */
package yun.shan.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import standin.server.Catalog;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

/** The /melodify tree as the game runs it: registered by the mod's entrypoint, typed lines through the client commands. */
class MusicCommandsTest {

    @Test
    void lyricsBranch() throws Throwable {
        InGame.run(Scenes.class, "lyrics");
    }

    @Test
    void platformBlurAndUiScaleBranches() throws Throwable {
        InGame.run(Scenes.class, "platformBlurUi");
    }

    @Test
    void debugEnvAndAmbientFollowTheWorld() throws Throwable {
        InGame.run(Scenes.class, "debugAmbient");
    }

    /**
     * Must stay public with public static methods, since InGame.run loads it by name in the game's
     * class loader and calls getMethod on it.
     */
    public static final class Scenes {
        public static void lyrics() throws Exception {
            InGame.start();
            // Coordinates are echoed with three decimals, so 0.5 reads back as 0.500.
            assertTrue(InGame.command("melodify lyrics pos 0.5 0.25").contains("x=0.500 y=0.250"));
            assertEquals(0.25f, MusicSettings.lyricsY);
            assertTrue(InGame.command("melodify lyrics pos").contains("x=0.500 y=0.250"));
            // A value outside the accepted range fails parsing, shown by the <--[HERE] marker, and
            // leaves the earlier x of 0.5 in place.
            assertTrue(InGame.command("melodify lyrics pos 1.5 0.2").contains("<--[HERE]"), "out of range");
            assertEquals(0.5f, MusicSettings.lyricsX);
            InGame.command("melodify lyrics reset");
            // reset restores the default x of 0.30.
            assertEquals(0.30f, MusicSettings.lyricsX);

            assertTrue(InGame.command("melodify lyrics lines 4").contains("已设为 4"));
            // An accepted change is written straight to the settings file, not only kept in
            // MusicSettings.
            assertTrue(InGame.savedSettings().contains("lyricsVisibleLines=4"));
            // 9 is rejected, so the count stays at the 4 set above.
            assertTrue(InGame.command("melodify lyrics lines 9").contains("<--[HERE]"));
            assertEquals(4, MusicSettings.lyricsVisibleLines);

            // A three-digit color expands by doubling each digit, so #F80 becomes #FF8800; a
            // six-digit value without '#' is accepted and shown in upper case.
            assertTrue(InGame.command("melodify lyrics color #F80").contains("#FF8800"));
            assertTrue(InGame.command("melodify lyrics highlight 00ff88").contains("#00FF88"));
            assertTrue(InGame.savedSettings().contains("lyricsHighlightColor="));
            assertTrue(InGame.command("melodify lyrics color nothex").contains("无效的十六进制颜色: nothex"));
            // Non-hex text and a two-digit value are refused with a message, and neither changes
            // the colors set before.
            assertTrue(InGame.command("melodify lyrics highlight 12").contains("无效的十六进制颜色"));
            assertEquals(0xFF8800, MusicSettings.lyricsColor);
            assertEquals(0x00FF88, MusicSettings.lyricsHighlightColor);
            // The branch name alone is an incomplete command.
            assertTrue(InGame.command("melodify lyrics").contains("<--[HERE]"), "incomplete");
        }

        public static void platformBlurUi() throws Exception {
            InGame.start();
            assertTrue(InGame.command("melodify platform").contains("当前平台: "));
            String list = InGame.command("melodify platform list");
            // The active platform's row carries the ▸ marker, tying the list to ProviderRegistry.
            assertTrue(list.contains("  ▸ " + ProviderRegistry.active().id() + " — "), list);
            assertTrue(list.contains("kuwo — "), list);
            // The starting platform is remembered and restored below, so later scenes see it
            // again.
            String before = ProviderRegistry.active().id();
            assertTrue(InGame.command("melodify platform kuwo").contains("已切换到 "));
            assertEquals("kuwo", ProviderRegistry.active().id());
            assertTrue(InGame.savedSettings().contains("activePlatform=kuwo"));
            // An unknown id is reported and leaves kuwo active.
            assertTrue(InGame.command("melodify platform nosuch").contains("未知平台: nosuch"));
            assertEquals("kuwo", ProviderRegistry.active().id());
            InGame.command("melodify platform " + before);

            InGame.command("melodify blur off");
            assertEquals(false, MusicSettings.blur);
            InGame.command("melodify blur on");
            assertEquals(true, MusicSettings.blur);
            // Only on and off parse; any other word is a syntax error.
            assertTrue(InGame.command("melodify blur maybe").contains("<--[HERE]"));

            // The chosen scale is echoed with ×, while 5 is outside the accepted range; the scale
            // is then set back to 2 and following the game's scale is turned off and on.
            assertTrue(InGame.command("melodify ui scale fix 3").contains("3×"));
            assertEquals(3f, MusicSettings.fixedGuiScale);
            assertTrue(InGame.command("melodify ui scale fix 5").contains("<--[HERE]"));
            InGame.command("melodify ui scale fix 2");
            InGame.command("melodify ui scale off");
            assertEquals(false, MusicSettings.followGuiScale);
            InGame.command("melodify ui scale on");
            assertEquals(true, MusicSettings.followGuiScale);
        }

        public static void debugAmbient() throws Exception {
            class_310 mc = InGame.start();
            // Clearing world and player first checks the replies given before any world is
            // entered.
            mc.field_1687 = null;
            mc.field_1724 = null;
            assertTrue(InGame.command("melodify debug env").contains("尚未进入世界"));
            assertTrue(InGame.command("melodify ambient now").contains("尚未进入世界"));

            InGame.world("plains-day.txt");
            String plains = InGame.command("melodify debug env");
            InGame.world("nether-combat.txt");
            String nether = InGame.command("melodify debug env");
            assertTrue(plains.contains("推荐氛围: ") && nether.contains("推荐氛围: "), plains + nether);
            // The two world files must lead to different moods; mood compares the text from the
            // label to the end.
            assertNotEquals(mood(plains), mood(nether));

            assertTrue(InGame.command("melodify ambient on").contains("已开启"));
            assertTrue(InGame.savedSettings().contains("ambientAuto=true"));
            assertTrue(InGame.command("melodify ambient").contains("已开启"));
            // whichever keyword of the world's mood is searched, a catalog song plays
            MusicPlayerGui gui = MusicPlayerGui.INSTANCE;
            for (String world : new String[]{"plains-day.txt", "nether-combat.txt"}) {
                InGame.world(world);
                SongInfo before = gui.getCurrentSong();
                assertTrue(InGame.command("melodify ambient now").contains("已按当前环境立即选曲"));
                // Waits up to 600 frames, each with a 16 ms sleep and so at least 9.6 s in all,
                // until a song other than the previous one is playing.
                for (int i = 0; i < 600 && (gui.getCurrentSong() == before || !gui.isPlaying()); i++) InGame.frames(1);
                assertTrue(gui.isPlaying(), world);
                // Whatever keyword the mood picked, the playing song must be one of the Catalog
                // titles.
                assertTrue(Catalog.songs().stream().anyMatch(c -> c.title.equals(gui.getCurrentSong().name)), world);
            }
            assertTrue(InGame.command("melodify ambient off").contains("已关闭"));
            assertTrue(InGame.savedSettings().contains("ambientAuto=false"));
        }

        /**
         * Returns the debug text from the mood label on; the label must be present, which the
         * assertion above checks first.
         */
        private static String mood(String debugEnv) {
            return debugEnv.substring(debugEnv.indexOf("推荐氛围: "));
        }
    }
}
