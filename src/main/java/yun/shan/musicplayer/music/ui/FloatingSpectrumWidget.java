/*
 * Draws a live audio spectrum as 64 gradient bars along the bottom edge of the HUD whenever
 * spectrum display is enabled and no screen is open. Each frame it averages the 180 bins of
 * AudioPlayer.VISUALIZER_SMOOTH into 64 bars and divides them by a slowly decaying peak reference.
 * It then eases the stored bar heights toward the shaped targets using the time since the last
 * frame. Finally it draws one quad per visible bar, coloured from the current cover-derived
 * scheme. All state is static, so frames must come from a single render thread.
 */
package yun.shan.musicplayer.music.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_757;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.AudioPlayer;
import yun.shan.musicplayer.music.CoverColorExtractor;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.render.RenderUtil;

@Environment(EnvType.CLIENT)
public final class FloatingSpectrumWidget {

    /**
     * Number of bars drawn; the first BAR_COUNT slots of animatedBands are the visible ones.
     */
    private static final int BAR_COUNT = 64;
    private static final int MAX_HEIGHT_PX = 120;
    private static final float SENSITIVITY = 1.5f;

    /**
     * Rates in 1/second for the exponential easing, so rising bars (attack) move faster than
     * falling ones (release).
     */
    private static final float ATTACK_SPEED = 18f;
    private static final float RELEASE_SPEED = 12f;
    private static final float MAX_FRAME_SECONDS = 0.05f;

    /**
     * Per-call multiplier on peakRef, so the decay depends on frame rate. For example, after one
     * silent frame a reference of 100 becomes 98.8.
     */
    private static final float PEAK_DECAY = 0.988f;
    /**
     * Floor for the normaliser, so quiet input is never scaled up past value/6.
     */
    private static final float MIN_PEAK_REF = 6f;

    private static float peakRef = 0f;

    /**
     * Sized like the 180 source bins; slots from BAR_COUNT upward are only ever eased toward zero.
     */
    private static final float[] animatedBands = new float[180];
    /**
     * Zero means no frame has been timed yet; see frameSeconds.
     */
    private static long lastFrameNanos = 0L;

    private FloatingSpectrumWidget() {
    }

    public static void onHudRender() {
        if (!MusicSettings.showSpectrum) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) {
            // Only draw on the HUD while no screen is open.
            return;
        }

        render(mc);
    }

    public static void onScreenRender() {
        // Intentionally empty.
    }

    private static void render(class_310 mc) {
        float dt = frameSeconds();
        float[] targets = spectrumSnapshot();
        float maxValue = tickAnimation(targets, dt);

        // Nothing is drawn once every bar has decayed to near zero, so no GL state is touched
        // while idle.
        if (maxValue <= 0.002f) {
            return;
        }

        float screenW = mc.method_22683().method_4486();
        float screenH = mc.method_22683().method_4502();

        // Bars grow upward from the screen bottom, up to 120 px or 35% of the screen height,
        // whichever is smaller.
        float maxH = Math.min(MAX_HEIGHT_PX, screenH * 0.35f);
        float bottom = screenH;
        float gap = 1.5f;
        // Fills the width exactly. For example, at 480 px wide: (480 - 1.5*63)/64 ≈ 6.02 px per
        // bar.
        float barW = Math.max(1f, (screenW - gap * (BAR_COUNT - 1)) / BAR_COUNT);

        CoverColorExtractor.MonetScheme scheme = MusicPlayerGui.monetScheme;
        Color colA = scheme.secondary.get(80);
        Color colB = scheme.primary.get(80);

        for (int i = 0; i < BAR_COUNT; i++) {
            float value = animatedBands[i];
            if (value <= 0.001f) {
                continue;
            }

            // Runs 0 to 1 across the bars, so the leftmost bar takes the secondary colour and the
            // rightmost the primary.
            float t = i / (float) (BAR_COUNT - 1);
            Color col = lerpColor(colA, colB, t);

            float x = i * (barW + gap);
            float barH = Math.max(1f, value * maxH);
            float y = bottom - barH;

            // Alpha scales with height. For example, value 0.5 gives a top alpha of 100 and a
            // bottom alpha of round(78) = 78.
            int topColor = withAlpha(lighten(col.getRGB(), 0.22f), Math.round(200 * value));
            int botColor = withAlpha(darken(col.getRGB(), 0.38f), Math.round(200 * value * 0.78f));

            drawVertGradBar(x, y, barW, barH, topColor, botColor);
        }

        // drawVertGradBar disables depth testing for every bar, so it is turned back on once after
        // the loop.
        RenderSystem.enableDepthTest();
        RenderUtil.resetColor();
    }

    private static float tickAnimation(float[] targets, float dt) {
        float maxValue = 0f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float source = clamp01(targets[i]);
            // Ease-out curve followed by squaring to shape the bar height.
            float target = 1f - (float) Math.pow(1f - source, 1.5);
            target = (float) Math.pow(target, 2.0);
            float speed = target > animatedBands[i] ? ATTACK_SPEED : RELEASE_SPEED;
            animatedBands[i] = animateExp(animatedBands[i], target, speed, dt);
            maxValue = Math.max(maxValue, animatedBands[i]);
        }
        // Slots past BAR_COUNT are never drawn; they only decay toward zero here.
        for (int i = BAR_COUNT; i < animatedBands.length; i++) {
            animatedBands[i] = animateExp(animatedBands[i], 0f, RELEASE_SPEED, dt);
        }
        return maxValue;
    }

    private static float[] spectrumSnapshot() {
        float[] out = new float[BAR_COUNT];
        if (!MusicPlayerGui.INSTANCE.isPlaying()) {
            // When nothing is playing, all targets are zero and peakRef is left as it was, so the
            // bars ease down at RELEASE_SPEED.
            return out;
        }
        int src = 180;

        // Auto-normalize spectrum brightness
        float frameMax = 0f;
        for (int d = 0; d < BAR_COUNT; d++) {
            // Integer division splits the 180 bins over 64 bars. For example, bar 0 averages bins
            // 0 and 1, and bar 1 averages bins 2 to 4.
            int s0 = d * src / BAR_COUNT;
            int s1 = (d + 1) * src / BAR_COUNT;
            // Guarantees at least one bin per bar, which avoids dividing by zero if there were
            // fewer bins than bars.
            if (s1 <= s0) s1 = s0 + 1;
            float sum = 0f;
            for (int s = s0; s < s1; s++) sum += AudioPlayer.VISUALIZER_SMOOTH[s];
            out[d] = sum / (s1 - s0);
            frameMax = Math.max(frameMax, out[d]);
        }
        // The reference jumps straight up to a louder frame but falls back only slowly, so
        // brightness adapts without flicker.
        peakRef = Math.max(frameMax, peakRef * PEAK_DECAY);
        float norm = Math.max(peakRef, MIN_PEAK_REF);
        for (int d = 0; d < BAR_COUNT; d++) {
            out[d] = out[d] / norm;
        }
        return out;
    }

    private static float frameSeconds() {
        long now = System.nanoTime();
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            // The first call has no previous timestamp, so it assumes a 60 fps frame instead of a
            // huge gap.
            return 1f / 60f;
        }
        float dt = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        // The cap keeps the step bounded after a stall. At 0.05 s, an attack step covers at most 1
        // − e^(−0.9) ≈ 59% of the gap.
        return Math.min(dt, MAX_FRAME_SECONDS);
    }

    private static float animateExp(float current, float target, float speed, float dt) {
        // Frame-rate independent exponential approach. For example, at speed 18 and dt 1/60, about
        // 26% of the remaining distance is covered this frame.
        return target + (current - target) * (float) Math.exp(-speed * dt);
    }

    private static void drawVertGradBar(float x, float y, float w, float h, int topColor, int botColor) {
        float r = x + w;
        float b = y + h;
        // Unpacks the ARGB ints into 0–1 floats for the per-vertex colours.
        float tr = ((topColor >> 16) & 0xFF) / 255f;
        float tg = ((topColor >> 8) & 0xFF) / 255f;
        float tb = (topColor & 0xFF) / 255f;
        float ta = ((topColor >> 24) & 0xFF) / 255f;
        float br = ((botColor >> 16) & 0xFF) / 255f;
        float bg = ((botColor >> 8) & 0xFF) / 255f;
        float bb = (botColor & 0xFF) / 255f;
        float ba = ((botColor >> 24) & 0xFF) / 255f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_1349();
        // One quad with the top colour on the two upper corners and the bottom colour on the two
        // lower ones; the GPU interpolates the gradient between them.
        buf.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        buf.method_22912(x, y, 0).method_22915(tr, tg, tb, ta).method_1344();
        buf.method_22912(x, b, 0).method_22915(br, bg, bb, ba).method_1344();
        buf.method_22912(r, b, 0).method_22915(br, bg, bb, ba).method_1344();
        buf.method_22912(r, y, 0).method_22915(tr, tg, tb, ta).method_1344();
        // Each bar is submitted as its own draw.
        tess.method_1350();
    }

    private static Color lerpColor(Color a, Color b, float t) {
        t = clamp01(t);
        // Channels are truncated, and the result is always opaque; alpha is applied later with
        // withAlpha.
        return new Color(
                (int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    private static int lighten(int color, float amount) {
        return mixRgb(color, 0xFFFFFF, amount);
    }

    private static int darken(int color, float amount) {
        return mixRgb(color, 0x000000, amount);
    }

    private static int mixRgb(int a, int b, float t) {
        t = clamp01(t);
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int v = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // The result carries no alpha bits, so callers pass it through withAlpha.
        return (r << 16) | (g << 8) | v;
    }

    private static int withAlpha(int color, int alpha) {
        // Clamps alpha to 0–255 before shifting, so values over 255 cannot spill into other bits.
        return (Math.min(255, Math.max(0, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }
}
