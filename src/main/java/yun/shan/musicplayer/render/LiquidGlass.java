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
import org.lwjgl.opengl.GL30;

/**
 * "Liquid glass" capsule renderer.
 *
 * <p>{@link #capture()} copies the main framebuffer into a mipmapped
 * snapshot. {@link #capsule} then renders any number of refracted capsules
 * from that single snapshot; it sets no scissor/stencil.
 */
@Environment(EnvType.CLIENT)
public final class LiquidGlass {
    private LiquidGlass() {}

    private static final ShaderUtil blit = new ShaderUtil("blit.frag");
    private static final ShaderUtil glass = new ShaderUtil("liquidGlass.frag");

    private static class_276 snapshot;
    private static int lastW = -1, lastH = -1;

    private static void ensure(int w, int h) {
        if (w == lastW && h == lastH && snapshot != null) return;
        if (snapshot != null) snapshot.method_1238();
        snapshot = new class_6367(w, h, false, class_310.field_1703);
        snapshot.method_1232(GL11.GL_LINEAR);
        // Mipmapped minification so slope-driven lookups sample fuzzy rather
        // than aliased texels.
        GlStateManager._bindTexture(snapshot.method_30277());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GlStateManager._bindTexture(0);
        lastW = w;
        lastH = h;
    }

    /**
     * Copies the current main framebuffer into the mipmapped snapshot and
     * rebinds the main target afterwards.
     */
    public static void capture() {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        int w = main.field_1482, h = main.field_1481;
        ensure(w, h);

        boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean stencilWas = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        snapshot.method_1230(class_310.field_1703);
        snapshot.method_1235(true);
        blit.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(main.method_30277());
        blit.setUniformi("inTexture", 0);
        ShaderUtil.drawFullscreenQuad();
        blit.unload();

        // Blit wrote only the base level; build the mip chain.
        GlStateManager._bindTexture(snapshot.method_30277());
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GlStateManager._bindTexture(0);

        // Restore the main FB for whatever runs next.
        main.method_1235(true);
        if (scissorWas) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        if (stencilWas) GL11.glEnable(GL11.GL_STENCIL_TEST);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Draws one refracted liquid-glass capsule with the pointer far off-screen
     * and no hover or press.
     */
    public static void capsule(float x, float y, float w, float h, float alpha) {
        capsule(x, y, w, h, alpha, -100000F, -100000F, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Draws one refracted liquid-glass capsule; {@code hover} and {@code press}
     * strengthen the refraction and highlight.
     */
    public static void capsule(float x, float y, float w, float h, float alpha, float mx, float my, float mouseAmt,
            float hover, float press) {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        float dpr = (float) mc.method_22683().method_4495();
        float fbW = main.field_1482, fbH = main.field_1481;

        // Capsule center and half extents in framebuffer pixels.
        float cx = (x + w / 2f) * dpr, cy = (y + h / 2f) * dpr;
        float hx = w / 2f * dpr, hy = h / 2f * dpr;

        // dpr-scaled refraction and highlight, raised by hover and press.
        float refrac = (14f + 6f * hover + 10f * press) * dpr;
        float hlAmt = 1.5f + 0.9f * hover + 0.5f * press;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        glass.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(snapshot.method_30277());
        glass.setUniformi("uTex", 0);
        glass.setUniformf("uRes", fbW, fbH);
        glass.setUniformf("uTexSize", fbW, fbH);
        glass.setUniformf("uBlob", cx, cy, hx, hy);
        glass.setUniformf("uHeight", 18f * dpr);
        glass.setUniformf("uRefract", refrac);
        glass.setUniformf("uHlAmt", hlAmt);
        glass.setUniformf("uAb", 0.12f);
        glass.setUniformf("uDpr", dpr);
        glass.setUniformf("uTint", 0.5f);
        glass.setUniformf("uAlpha", alpha);
        glass.setUniformf("uMouse", mx * dpr, my * dpr);
        glass.setUniformf("uMouseAmt", mouseAmt);
        ShaderUtil.drawFullscreenQuad();
        glass.unload();

        GlStateManager._bindTexture(0);
        RenderSystem.enableDepthTest();
    }
}
