/*
 * Starts the game through InGame, opens the player screen and lets frames render. It then reads
 * the main framebuffer back and finds the rail's indicator by its colour. A click two destinations
 * below the indicator's centre must move that centre down by the same distance, taken as 2 × 48
 * GUI units, within 3 units. indicator returns the pixel count and centroid, and the centroid is
 * converted from framebuffer pixels to GUI units with the window's scale factor.
 */
package yun.shan.musicplayer.music.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.ByteBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import standin.game.Game;
import yun.shan.musicplayer.InGame;
import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.MusicPlayerGui;

/** The player screen's rail in the stand-in game: its indicator is drawn, and a click on the third destination moves it there. */
class NavRailTest {

    @Test
    void railDrawsAndAClickMovesTheIndicatorToThatDestination() throws Throwable {
        // The scene is invoked by class and method name so that it runs inside the game's class
        // loader.
        InGame.run(Scene.class, "run");
    }

    /** Runs in the game's class loader, where the mod's mixins are applied. */
    public static final class Scene {
        public static void run() throws InterruptedException {
            MusicSettings.welcomeSeen = true;
            class_310 mc = InGame.start();
            mc.method_1507(MusicPlayerGui.INSTANCE);
            // Renders 40 frames so the screen and its indicator are drawn before the pixels are
            // read.
            InGame.frames(40);
            float[] before = indicator(mc);
            assertTrue(before[0] > 0, "indicator drawn");
            // The centre is in GUI units and each destination is 48 units apart, so +2×48 targets
            // the third destination; press and release are sent as a pair.
            Game.click(before[1], before[2] + 2 * 48, 0);
            Game.release(before[1], before[2] + 2 * 48, 0);
            // 60 more frames let the indicator's movement finish before it is measured again.
            InGame.frames(60);
            assertEquals(2 * 48, indicator(mc)[2] - before[2], 3, "indicator moved two destinations down");
            mc.method_1507(null);
        }

        /** Pixel count and centre (GUI units) of the indicator's colour in the left fifth of the screen. */
        private static float[] indicator(class_310 mc) {
            class_276 main = mc.method_1522();
            // Framebuffer size in pixels, not GUI units.
            int w = main.field_1482, h = main.field_1481;
            ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
            // Binds the main framebuffer for reading so that glReadPixels reads the game's
            // picture.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            Color c = MusicWidgets.navIndicator();
            float n = 0, sx = 0, sy = 0;
            for (int row = 0; row < h; row++) {
                // Only the left fifth of each row is scanned, where the rail is drawn.
                for (int x = 0; x < w / 5; x++) {
                    int i = (row * w + x) * 4;
                    // A pixel counts when the sum of its red, green and blue differences from the
                    // indicator colour is at most 6, and alpha is ignored: off by 2 per channel
                    // passes, off by 7 in one channel fails.
                    if (Math.abs((px.get(i) & 0xFF) - c.getRed()) + Math.abs((px.get(i + 1) & 0xFF) - c.getGreen())
                            + Math.abs((px.get(i + 2) & 0xFF) - c.getBlue()) > 6) continue;
                    n++;
                    sx += x;
                    // GL rows count from the bottom, so the row is flipped to give a top-down y.
                    sy += h - 1 - row;
                }
            }
            double s = mc.method_22683().method_4495();
            // Divides the pixel centroid by the scale factor, so y = 300 px at scale 2 becomes 150
            // GUI units. With n = 0 both values are NaN, which is why the test first asserts n >
            // 0.
            return new float[] {n, (float) (sx / n / s), (float) (sy / n / s)};
        }
    }
}
