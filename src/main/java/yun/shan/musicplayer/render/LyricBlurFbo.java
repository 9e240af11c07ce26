package yun.shan.musicplayer.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * FBO-based blur for the focused-lyric glyphs.
 *
 * <ol>
 *   <li>{@link #begin()} binds the {@link #sharp} target so the caller's
 *       glyphs render into it.</li>
 *   <li>{@link #blurAndComposite(float, float, float, float)} runs one
 *       horizontal and one vertical blur pass, then composites the sharp and
 *       blurred targets back into the main target with the lyric band
 *       parameters.</li>
 * </ol>
 */
@Environment(EnvType.CLIENT)
public final class LyricBlurFbo {

    private LyricBlurFbo() {}

    private static final ShaderUtil blur = new ShaderUtil("lyricBlur.frag");
    private static final ShaderUtil composite = new ShaderUtil("lyricBlurComposite.frag");

    private static class_276 sharp;     // glyphs render here
    private static class_276 scratch;   // horizontal blur result
    private static class_276 blurred;   // final blur result

    private static int lastW = -1, lastH = -1;
    private static boolean stencilWas;   // the caller's stencil test, saved by begin()

    private static void ensure(int w, int h) {
        if (w == lastW && h == lastH && sharp != null) return;
        if (sharp != null) sharp.method_1238();
        if (scratch != null) scratch.method_1238();
        if (blurred != null) blurred.method_1238();
        sharp = mk(w, h);
        scratch = mk(w, h);
        blurred = mk(w, h);
        lastW = w; lastH = h;
    }

    private static class_276 mk(int w, int h) {
        class_276 f = new class_6367(w, h, false, class_310.field_1703);
        f.method_1232(GL11.GL_LINEAR);
        // Clear to transparent so pixels without glyphs stay empty.
        f.method_1236(0f, 0f, 0f, 0f);
        return f;
    }

    /**
     * Clear {@link #sharp} and bind it as the render target for the glyphs.
     * Pair with {@link #blurAndComposite}.
     */
    public static void begin() {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        ensure(main.field_1482, main.field_1481);
        // Keep the stencil test from clipping the glyphs; blurAndComposite restores it.
        stencilWas = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        sharp.method_1230(class_310.field_1703);
        sharp.method_1235(true);
    }

    /**
     * Blur {@link #sharp}, then composite the result back into the main
     * render target.
     *
     * @param strength   blur scale
     * @param bandTop    virtual-GUI Y where the lyric band starts
     * @param bandBot    virtual-GUI Y where the lyric band ends
     * @param ramp       feather height in virtual GUI px
     */
    public static void blurAndComposite(float strength, float bandTop, float bandBot, float ramp) {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();

        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        // Horizontal: sharp → scratch
        blurPass(scratch, sharp.method_30277(), 1f, 0f, strength);
        // Vertical:   scratch → blurred
        blurPass(blurred, scratch.method_30277(), 0f, 1f, strength);

        // Restore main.
        main.method_1235(true);
        if (scissorWas) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        if (stencilWas) GL11.glEnable(GL11.GL_STENCIL_TEST);
        else GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.enableBlend();
        // Premultiplied-alpha over blending.
        RenderSystem.blendFunc(
                GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);

        // Composite pass: blurred on unit 1, sharp on unit 0.
        composite.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(blurred.method_30277());
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(sharp.method_30277());
        composite.setUniformi("sharpTex", 0);
        composite.setUniformi("blurTex", 1);
        composite.setUniformf("bandTop", bandTop);
        composite.setUniformf("bandBot", bandBot);
        composite.setUniformf("ramp", ramp);
        ShaderUtil.drawFullscreenQuad();
        composite.unload();

        // Unbind both slots.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /** One separable blur pass from @p srcTex into @p dst. The {@code dirX/Y}
     *  vector picks the axis (e.g. (1,0) for horizontal). */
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
