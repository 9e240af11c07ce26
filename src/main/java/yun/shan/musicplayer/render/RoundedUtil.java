/*
 * Draws rounded squircles, outlines, four-corner gradients, rounded images and a wavy progress bar
 * by binding a fragment shader and covering the shape with one quad, letting the shader decide per
 * pixel what to draw. Every draw runs in the same order: enable blending, init the shader (bind it
 * and upload the current matrices), set uniforms, draw the quad, unload. Shape positions and
 * lengths are converted from GUI units to framebuffer pixels with the same scale RenderUtil's
 * scissor uses. The five programs are built during static initialization, which issues GL calls,
 * so the class must first be used on a thread with a current GL context.
 */
package yun.shan.musicplayer.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL13;

import yun.shan.musicplayer.MusicSettings;

/**
 * A static facade over {@link ShaderUtil} that sets up common uniforms
 * (location, rect size, radius, color) for drawing rounded/squircle shapes
 * entirely in a fragment shader.
 */
@Environment(EnvType.CLIENT)
public final class RoundedUtil {

    private RoundedUtil() {}

    private static final ShaderUtil squircleShader = new ShaderUtil("squircle.frag");
    private static final ShaderUtil outlineShader = new ShaderUtil("squircleOutline.frag");
    private static final ShaderUtil wavyShader = new ShaderUtil("wavyProgress.frag");
    private static final ShaderUtil roundedTexShader = new ShaderUtil("roundRectTexture.frag");
    private static final ShaderUtil gradientShader = new ShaderUtil("roundedRectGradient.frag");

    static float pixelScale() {
        // Framebuffer pixels per GUI unit. Mirrors RenderUtil's scissorStart.
        class_1041 window = class_310.method_1551().method_22683();
        // Worked example: with followGuiScale on and a window scale of 3 this returns 3, so a
        // 10-unit radius becomes 30 pixels.
        return MusicSettings.followGuiScale ? (float) window.method_4495() : MusicSettings.fixedGuiScale;
    }

    /**
     * Shared by the rect-shaped shaders: location is the rect's bottom-left corner in framebuffer
     * pixels, rectSize its size and radius its corner radius, all scaled by s.
     */
    private static void setupUniforms(float x, float y, float w, float h, float radius, ShaderUtil sh) {
        class_1041 window = class_310.method_1551().method_22683();
        float s = pixelScale();
        // gl_FragCoord is in framebuffer pixels (y=0 at the bottom) - flip Y
        // against the framebuffer height, and scale GUI-space coordinates and
        // sizes up to match.
        int fbH = window.method_4506();
        // Worked example: x=10, y=20, w=100, h=30, s=2, fbH=720 gives location (20, 620) and
        // rectSize (200, 60); a radius of 8 becomes 16.
        sh.setUniformf("location", x * s, fbH - (h + y) * s);
        sh.setUniformf("rectSize", w * s, h * s);
        sh.setUniformf("radius", radius * s);
    }

    /** Draws a solid rounded squircle with the given {@code power}. */
    public static void drawRound(float x, float y, float w, float h, float radius, float power, Color color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // init must come before the uniform calls, since GL uniform calls apply to whichever
        // program is currently bound.
        squircleShader.init();
        setupUniforms(x, y, w, h, radius, squircleShader);
        squircleShader.setUniformf("power", power);
        squircleShader.setUniformf("color", color.getRed() / 255f, color.getGreen() / 255f,
                color.getBlue() / 255f, color.getAlpha() / 255f);
        // The quad is outset by 2 GUI units on each side of the element.
        ShaderUtil.drawQuads(x - 2, y - 2, w + 4, h + 4);
        // Unbinding right after the draw clears the stored active-program id again, so the next
        // game draw rebinds its own program.
        squircleShader.unload();
    }

    /** Draws a solid rounded squircle with the default squircle {@code power} of 2.2. */
    public static void drawRound(float x, float y, float w, float h, float radius, Color color) {
        drawRound(x, y, w, h, radius, 2.2f, color);
    }

    /**
     * Draws a wavy progress bar: an active region between
     * {@code activeStart}/{@code activeEnd}, a track region between
     * {@code trackStart}/{@code trackEnd}, and a stop dot at {@code stopCx}.
     *
     * @param x     element x (GUI units)
     * @param cy    vertical center (GUI units)
     * @param w     element width (GUI units)
     * @param thickness line thickness (GUI units)
     * @param stopCx    stop dot center x (GUI units)
     * @param stopR     stop dot radius (GUI units)
     * @param amp   wave amplitude (GUI units)
     * @param waveK wave frequency (per GUI unit)
     * @param phase wave phase
     * @param activeColor  color of the active region
     * @param trackColor   color of the track region
     */
    public static void drawWavyProgress(float x, float cy, float w, float thickness,
                                         float activeStart, float activeEnd,
                                         float trackStart, float trackEnd,
                                         float stopCx, float stopR,
                                         float amp, float waveK, float phase,
                                         Color activeColor, Color trackColor) {
        // GUI positions and lengths are multiplied by this before upload; waveK is divided
        // instead, because a frequency per GUI unit shrinks per pixel when lengths grow by scale. The
        // phase is an angle and goes up unscaled.
        float scale = pixelScale();
        float halfThick = thickness / 2f;
        // The pad fits half the line, the wave's reach (abs, so a negative amp pads too) and 2
        // spare units: thickness 4 and amp 3 give pad 7, a quad 14 units tall centred on cy and
        // extending 7 units past each end.
        float pad = halfThick + Math.abs(amp) + 2;
        float qx = x - pad, qy = cy - pad, qw = w + pad * 2, qh = pad * 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        wavyShader.init();
        // Everything runs in the quad's own local framebuffer-pixel space.
        wavyShader.setUniformf("rectSize", qw * scale, qh * scale);
        wavyShader.setUniformf("halfThick", halfThick * scale);
        // The quad is symmetric about cy, so centerY is always pad times scale, e.g. 7 * 2 = 14.
        wavyShader.setUniformf("centerY", (cy - qy) * scale);
        wavyShader.setUniformf("amp", amp * scale);
        wavyShader.setUniformf("waveK", waveK / scale);
        wavyShader.setUniformf("phase", phase);
        // Region edges are absolute GUI x values made relative to qx; with x=50, pad 7 and scale
        // 2, an activeStart of 50 becomes 14.
        wavyShader.setUniformf("activeStart", (activeStart - qx) * scale);
        wavyShader.setUniformf("activeEnd", (activeEnd - qx) * scale);
        wavyShader.setUniformf("trackStart", (trackStart - qx) * scale);
        wavyShader.setUniformf("trackEnd", (trackEnd - qx) * scale);
        wavyShader.setUniformf("stopCx", (stopCx - qx) * scale);
        // Radii and thickness are lengths, not positions, so they are scaled without subtracting
        // qx.
        wavyShader.setUniformf("stopR", stopR * scale);
        wavyShader.setUniformf("activeColor", activeColor.getRed() / 255f, activeColor.getGreen() / 255f,
                activeColor.getBlue() / 255f, activeColor.getAlpha() / 255f);
        wavyShader.setUniformf("trackColor", trackColor.getRed() / 255f, trackColor.getGreen() / 255f,
                trackColor.getBlue() / 255f, trackColor.getAlpha() / 255f);
        // The quad is the padded box whose size matches rectSize, so the shader's local space
        // spans exactly the drawn area.
        ShaderUtil.drawQuads(qx, qy, qw, qh);
        wavyShader.unload();
    }

    /** Draws a rounded squircle outline (just the border ring). {@code power} defaults to 2.2. */
    public static void drawRoundOutline(float x, float y, float w, float h, float radius,
                                        float outlineWidth, Color color) {
        drawRoundOutline(x, y, w, h, radius, 2.2f, outlineWidth, color);
    }

    public static void drawRoundOutline(float x, float y, float w, float h, float radius,
                                        float power, float outlineWidth, Color color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        outlineShader.init();
        setupUniforms(x, y, w, h, radius, outlineShader);
        outlineShader.setUniformf("power", power);
        // outlineWidth is a length, so it takes the pixel scale like radius; a width of 1.5 at
        // scale 2 is 3 pixels.
        outlineShader.setUniformf("outlineWidth", outlineWidth * pixelScale());
        outlineShader.setUniformf("color", color.getRed() / 255f, color.getGreen() / 255f,
                color.getBlue() / 255f, color.getAlpha() / 255f);
        // Outset quad, as in drawRound above.
        ShaderUtil.drawQuads(x - 2, y - 2, w + 4, h + 4);
        outlineShader.unload();
    }

    /**
     * Draws {@code texId} clipped to a rounded rectangle using the
     * {@code roundRectTexture} shader, fully opaque.
     */
    public static void drawRoundImage(int texId, float x, float y, float w, float h, float radius) {
        drawRoundImage(texId, x, y, w, h, radius, 1f);
    }

    /**
     * {@link #drawRoundImage(int, float, float, float, float, float)} with a
     * whole-quad opacity, clamped to {@code 0..1}.
     */
    public static void drawRoundImage(int texId, float x, float y, float w, float h, float radius, float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The texture goes on unit 0, which the textureIn sampler reads.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(texId);
        roundedTexShader.init();
        setupUniforms(x, y, w, h, radius, roundedTexShader);
        roundedTexShader.setUniformi("textureIn", 0);
        // Worked example: an alpha of 1.4 becomes 1 and -0.2 becomes 0.
        roundedTexShader.setUniformf("alpha", Math.max(0f, Math.min(1f, alpha)));
        // Unlike the solid shapes this quad is not outset: it is exactly the rect, so its 0..1 UVs
        // span the rect itself.
        ShaderUtil.drawQuads(x, y, w, h);
        roundedTexShader.unload();
        // Runs after unload so texture unit 0 is left with no texture bound.
        GlStateManager._bindTexture(0);
    }

    /** Draws a bilinearly-interpolated 4-corner-colored rounded squircle. */
    public static void drawGradientRound(float x, float y, float w, float h, float radius,
                                         Color tl, Color bl, Color tr, Color br) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gradientShader.init();
        setupUniforms(x, y, w, h, radius, gradientShader);
        // Corners follow the parameter order tl, bl, tr, br, not clockwise; swapping the bl and tr
        // arguments mirrors the gradient across the top-left to bottom-right diagonal.
        gradientShader.setUniformf("colorTL", tl.getRed()/255f, tl.getGreen()/255f, tl.getBlue()/255f, tl.getAlpha()/255f);
        gradientShader.setUniformf("colorBL", bl.getRed()/255f, bl.getGreen()/255f, bl.getBlue()/255f, bl.getAlpha()/255f);
        gradientShader.setUniformf("colorTR", tr.getRed()/255f, tr.getGreen()/255f, tr.getBlue()/255f, tr.getAlpha()/255f);
        gradientShader.setUniformf("colorBR", br.getRed()/255f, br.getGreen()/255f, br.getBlue()/255f, br.getAlpha()/255f);
        // Unlike drawRound and drawRoundOutline, there is no power parameter; it is fixed at their
        // default of 2.2.
        gradientShader.setUniformf("power", 2.2f);
        // Outset quad, as in drawRound above.
        ShaderUtil.drawQuads(x - 2, y - 2, w + 4, h + 4);
        gradientShader.unload();
    }
}
