/*
 * Tests the TrueTypeFont instances handed out by FontLoaders.gsf. One test checks that measured
 * width grows with the text and with the size, and that asking for the same size twice returns the
 * same object. The other draws Latin and CJK strings into an offscreen target from GlTestContext,
 * then counts lit red-channel pixels inside and outside each string's measured box. The offscreen
 * target must exist before drawing, and the orthographic projection maps one unit to one pixel
 * with y growing downward, matching drawString's coordinates.
 */
package yun.shan.musicplayer.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import yun.shan.musicplayer.render.GlTestContext;

class TrueTypeFontTest {

    @Test
    void widthGrowsWithTheTextAndFontsAreCachedPerSize() {
        TrueTypeFont f = FontLoaders.gsf.get(28);
        assertSame(f, FontLoaders.gsf.get(28));
        assertTrue(f.getStringWidth("Hello world") > f.getStringWidth("Hello"));
        assertTrue(f.getStringWidthF("中文歌词") > f.getStringWidthF("中文"));
        assertTrue(FontLoaders.gsf.get(56).getStringWidthF("Hello") > f.getStringWidthF("Hello"));
    }

    @Test
    void drawnTextShowsInkOnlyWhereItWasDrawn() {
        int w = 256, h = 128;
        int tex = GlTestContext.offscreen(w, h);
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, w, h, 0, -1000, 1000));
        RenderSystem.applyModelViewMatrix();

        TrueTypeFont f = FontLoaders.gsf.get(32);
        f.drawString("Hello", 10, 10, 0xFFFFFFFF);
        f.drawString("中文", 10, 60, 0xFFFFFFFF);
        // drawString must leave the 2D texture binding as it found it, so GL state used by other
        // drawing is not disturbed.
        assertEquals(tex, GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D), "bound texture restored");

        int[] red = GlTestContext.red(w, h);
        float[][] boxes = {
                {10, 10, f.getStringWidthF("Hello"), f.getHeight()},
                {10, 60, f.getStringWidthF("中文"), f.getHeight()}};
        int[] inside = new int[2];
        int outside = 0;
        // Every pixel with any red is classed as inside one of the two boxes or as outside.
        for (int row = 0; row < h; row++) {
            for (int x = 0; x < w; x++) {
                if (red[row * w + x] == 0) continue;
                // The row index counts up from the bottom of the buffer, so it is flipped into the
                // top-down y of the projection; with h = 128, row 0 is y 127.
                int y = h - 1 - row;
                int hit = -1;
                for (int b = 0; b < 2; b++) {
                    float[] r = boxes[b];
                    // Each box is widened by 2 px across and 3 px down, so edge pixels just past
                    // the measured width or height still count as inside. A pixel in neither box
                    // counts as outside.
                    if (x >= r[0] - 2 && x <= r[0] + r[2] + 2 && y >= r[1] - 3 && y <= r[1] + r[3] + 3) hit = b;
                }
                if (hit >= 0) inside[hit]++;
                else outside++;
            }
        }
        assertTrue(inside[0] > 50, "Latin ink " + inside[0]);
        assertTrue(inside[1] > 50, "CJK ink " + inside[1] + " (needs a CJK font, e.g. fonts-wqy-microhei)");
        assertEquals(0, outside, "ink outside the drawn text");
        // Rebinds the default framebuffer so later GL code does not draw into this test's target.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
