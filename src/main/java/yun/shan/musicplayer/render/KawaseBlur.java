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

/**
 * Multi-pass Kawase blur FBOs.
 *
 * <p>Blurs the main framebuffer and composites it back onto the screen only
 * where a mask texture allows. Targets are rebuilt whenever the
 * iteration count or viewport size changes.
 */
@Environment(EnvType.CLIENT)
public final class KawaseBlur {
    private KawaseBlur() {}

    private static final ShaderUtil kawaseDown = new ShaderUtil("kawaseDown.frag");
    private static final ShaderUtil kawaseUp = new ShaderUtil("kawaseUp.frag");
    private static final ShaderUtil blit = new ShaderUtil("blit.frag");

    /** Targets[0] is full screen size (the final blurred result); the rest are
     * the halved levels used by the down/up chain. */
    private static final List<class_276> pyramid = new ArrayList<>();

    private static int currentIterations = -1;
    private static int lastW = -1;
    private static int lastH = -1;

    private static void renderPass(class_276 dst, int srcTexture, ShaderUtil shader, float offset) {
        dst.method_1230(class_310.field_1703);
        dst.method_1235(true);
        shader.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(srcTexture);
        shader.setUniformi("inTexture", 0);
        shader.setUniformi("check", 0);
        shader.setUniformf("offset", offset, offset);
        shader.setUniformf("texelSize", 1f / dst.field_1482, 1f / dst.field_1481);
        ShaderUtil.drawFullscreenQuad();
        shader.unload();
    }

    private static void initTargets(int iterations, int w, int h) {
        for (class_276 t : pyramid) {
            t.method_1238();
        }
        pyramid.clear();

        class_276 full = new class_6367(w, h, false, class_310.field_1703);
        full.method_1232(GL11.GL_LINEAR);
        pyramid.add(full);

        for (int i = 1; i <= iterations; i++) {
            int lw = Math.max(1, (int)(w / Math.pow(2, i)));
            int lh = Math.max(1, (int)(h / Math.pow(2, i)));
            class_276 t = new class_6367(lw, lh, false, class_310.field_1703);
            t.method_1232(GL11.GL_LINEAR);
            pyramid.add(t);
        }
    }

    /**
     * Blurs the current main-target frame and draws it back over the main
     * target, masked by {@code maskTexture}.
     */
    public static void render(int maskTexture, int iterations, float offset) {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        int w = main.field_1482;
        int h = main.field_1481;
        iterations = Math.max(1, iterations);

        if (currentIterations != iterations || lastW != w || lastH != h) {
            initTargets(iterations, w, h);
            currentIterations = iterations;
            lastW = w;
            lastH = h;
        }

        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        // Downsample: main FB -> pyramid level 1, then 1..n-1
        renderPass(pyramid.get(1), main.method_30277(), kawaseDown, offset);
        for (int i = 1; i < iterations; i++) {
            renderPass(pyramid.get(i + 1), pyramid.get(i).method_30277(), kawaseDown, offset);
        }
        // Upsample: level n back up to level 1
        for (int i = iterations; i > 1; i--) {
            renderPass(pyramid.get(i - 1), pyramid.get(i).method_30277(), kawaseUp, offset);
        }
        // pyramid[0]: final upsample, masked by maskTexture on unit 4.
        class_276 out = pyramid.get(0);
        out.method_1230(class_310.field_1703);
        out.method_1235(true);
        kawaseUp.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(maskTexture);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(pyramid.get(1).method_30277());
        kawaseUp.setUniformi("inTexture", 0);
        kawaseUp.setUniformi("textureToCheck", 4);
        kawaseUp.setUniformi("check", 1);
        kawaseUp.setUniformf("offset", offset, offset);
        kawaseUp.setUniformf("texelSize", 1f / out.field_1482, 1f / out.field_1481);
        ShaderUtil.drawFullscreenQuad();
        kawaseUp.unload();

        // Composite the blurred result onto the main target (alpha-blended, so
        // anything drawn before still shows through).
        main.method_1235(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        blit.initIdentity();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(out.method_30277());
        blit.setUniformi("inTexture", 0);
        ShaderUtil.drawFullscreenQuad();
        blit.unload();

        // Unbind units 0 and 4, leaving unit 0 active.
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.enableDepthTest();
    }
}
