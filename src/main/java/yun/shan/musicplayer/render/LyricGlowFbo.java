package yun.shan.musicplayer.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

import yun.shan.musicplayer.font.TrueTypeFont;

/**
 * Offscreen white glow for the highlighted lyric line. Glyphs are
 * registered through a single queue, so one blur pass per frame covers the
 * whole line.
 *
 * <ol>
 *   <li>{@link #queue(TrueTypeFont, String, float, float, float)} — records
 *       a glyph string; nothing is drawn yet.</li>
 *   <li>{@link #flush(float)} — draws every queued string white into the
 *       offscreen FBO, blurs it, and adds the result into the main target
 *       additively. Clears the queue.</li>
 * </ol>
 */
@Environment(EnvType.CLIENT)
public final class LyricGlowFbo {

    private LyricGlowFbo() {}

    private static final ShaderUtil blit = new ShaderUtil("blit.frag");
    private static final ShaderUtil blur = new ShaderUtil("lyricBlur.frag");

    private static class_276 glow;   // glyphs render here (full)
    private static class_276 half;   // 1/2 res — first downsample
    private static class_276 q1;     // 1/4 res — ping (and final composite source)
    private static class_276 q2;     // 1/4 res — pong (blur bounce)

    private static int lastW = -1, lastH = -1;
    private static final int COMPOSITE_PASSES = 2;

    @Environment(EnvType.CLIENT)
    private record Glyph(TrueTypeFont font, String text, float x, float y, float alpha) {}

    private static final List<Glyph> QUEUE = new ArrayList<>();

    /** Queue a white copy of a glyph for the glow pass. Silently no-ops for
     *  empty strings / below-threshold alpha so callers can blindly pass any
     *  per-line animation value. */
    public static void queue(TrueTypeFont font, String text, float x, float y, float alpha) {
        if (text == null || text.isEmpty() || alpha <= 0.004f) return;
        // Cap alpha at 1.
        QUEUE.add(new Glyph(font, text, x, y, Math.min(1f, alpha)));
    }

    private static void ensure(int w, int h) {
        if (w == lastW && h == lastH && glow != null) return;
        if (glow != null) glow.method_1238();
        if (half != null) half.method_1238();
        if (q1 != null) q1.method_1238();
        if (q2 != null) q2.method_1238();
        glow = mk(w, h);
        // Half- and quarter-resolution targets, at least 1px each way.
        half = mk(Math.max(1, w / 2), Math.max(1, h / 2));
        q1 = mk(Math.max(1, w / 4), Math.max(1, h / 4));
        q2 = mk(Math.max(1, w / 4), Math.max(1, h / 4));
        lastW = w; lastH = h;
    }

    private static class_276 mk(int w, int h) {
        class_276 f = new class_6367(w, h, false, class_310.field_1703);
        f.method_1232(GL11.GL_LINEAR);
        f.method_1236(0f, 0f, 0f, 0f);
        return f;
    }

    /**
     * Compose the queue into main via:
     *   1. draw white glyphs into {@code glow}
     *   2. downsample through {@code half} into {@code q1} (1/4)
     *   3. one horizontal and one vertical blur pass q1 → q2 → q1 at {@code strength}
     *   4. additively composite q1 onto main {@link #COMPOSITE_PASSES} times
     */
    public static void flush(float strength) {
        if (QUEUE.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        ensure(main.field_1482, main.field_1481);

        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean stencilWas = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        // Keep the stencil test from clipping the glyphs.
        GL11.glDisable(GL11.GL_STENCIL_TEST);

        glow.method_1230(class_310.field_1703);
        glow.method_1235(true);

        for (Glyph g : QUEUE) {
            int a = Math.round(255f * g.alpha);
            g.font.drawString(g.text, g.x, g.y, (a << 24) | 0xFFFFFF);
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        copyPass(half, glow.method_30277());          // full -> 1/2
        copyPass(q1, half.method_30277());            // 1/2 -> 1/4
        blurPass(q2, q1.method_30277(), 1f, 0f, strength);  // h bounce
        blurPass(q1, q2.method_30277(), 0f, 1f, strength);  // v bounce -> q1

        // Composite q1 (the blurred glow, currently 1/4 res) onto main.
        main.method_1235(true);
        if (scissorWas) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        if (stencilWas) GL11.glEnable(GL11.GL_STENCIL_TEST);
        else GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.enableBlend();
        // ONE + ONE — pure additive.
        RenderSystem.blendFunc(
                GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ONE);

        // Stack additive composites of q1 for stronger bloom.
        for (int i = 0; i < COMPOSITE_PASSES; i++) {
            blit.initIdentity();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(q1.method_30277());
            blit.setUniformi("inTexture", 0);
            ShaderUtil.drawFullscreenQuad();
            blit.unload();
        }
        GlStateManager._bindTexture(0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        QUEUE.clear();
    }

    private static void copyPass(class_276 dst, int srcTex) {
        dst.method_1230(class_310.field_1703);
        dst.method_1235(true);
        blit.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(srcTex);
        blit.setUniformi("inTexture", 0);
        ShaderUtil.drawFullscreenQuad();
        blit.unload();
    }

    private static void blurPass(class_276 dst, int srcTex, float dirX, float dirY, float strength) {
        dst.method_1230(class_310.field_1703);
        dst.method_1235(true);
        blur.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(srcTex);
        blur.setUniformi("inTexture", 0);
        blur.setUniformf("texelSize", 1f / dst.field_1482, 1f / dst.field_1481);
        blur.setUniformf("dir", dirX, dirY);
        blur.setUniformf("scale", strength);
        ShaderUtil.drawFullscreenQuad();
        blur.unload();
    }

}
