/*
 * Collects design constants for the music UI: font roles, corner radii, component sizes and
 * paddings, spacing, and animation tuning. Type maps each text role to a point size, doubles it by
 * FS and fetches a font of that size from the regular or emphasized family. Shape and Size pick a
 * corner or padding from a container height, and Size.touched widens small hit boxes. Motion
 * supplies spring presets plus the frame-rate independent easing step that pages call every frame
 * with their measured delta time.
 */
package yun.shan.musicplayer.music.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.SpringAnim;

@Environment(EnvType.CLIENT)
public final class M3 {

    /**
     * Scale applied to every font size, so bodyLarge at 16 requests a 32-size font.
     */
    private static final float FS = 2f;

    private M3() {}

    @Environment(EnvType.CLIENT)
    public static final class Type {
        private Type() {}

        private static TrueTypeFont base(float dp)  { return FontLoaders.gsf.get(dp * FS); }
        private static TrueTypeFont emph(float dp)  { return FontLoaders.gsfEmphasized.get(dp * FS); }

        public static TrueTypeFont displayLarge()   { return base(57); }
        public static TrueTypeFont displayMedium()  { return base(45); }
        public static TrueTypeFont displaySmall()   { return base(36); }
        public static TrueTypeFont headlineLarge()  { return base(32); }
        public static TrueTypeFont headlineMedium() { return base(28); }
        public static TrueTypeFont headlineSmall()  { return base(24); }
        public static TrueTypeFont titleLarge()     { return base(22); }
        public static TrueTypeFont titleMedium()    { return base(16); }
        public static TrueTypeFont titleSmall()     { return base(14); }
        public static TrueTypeFont bodyLarge()      { return base(16); }
        public static TrueTypeFont bodyMedium()     { return base(14); }
        public static TrueTypeFont bodySmall()      { return base(12); }
        public static TrueTypeFont labelLarge()     { return base(14); }
        public static TrueTypeFont labelMedium()    { return base(12); }
        public static TrueTypeFont labelSmall()     { return base(11); }

        public static TrueTypeFont displayLargeEmph()   { return emph(57); }
        public static TrueTypeFont displayMediumEmph()  { return emph(45); }
        public static TrueTypeFont displaySmallEmph()   { return emph(36); }
        public static TrueTypeFont headlineLargeEmph()  { return emph(32); }
        public static TrueTypeFont headlineMediumEmph() { return emph(28); }
        public static TrueTypeFont headlineSmallEmph()  { return emph(24); }
        public static TrueTypeFont titleLargeEmph()     { return emph(22); }
        public static TrueTypeFont titleMediumEmph()    { return emph(16); }
        public static TrueTypeFont titleSmallEmph()     { return emph(14); }
        public static TrueTypeFont bodyLargeEmph()      { return emph(16); }
        public static TrueTypeFont bodyMediumEmph()     { return emph(14); }
        public static TrueTypeFont bodySmallEmph()      { return emph(12); }
        public static TrueTypeFont labelLargeEmph()     { return emph(14); }
        public static TrueTypeFont labelMediumEmph()    { return emph(12); }
        public static TrueTypeFont labelSmallEmph()     { return emph(11); }

        /**
         * Line spacing is one and a half times the font height, e.g. a height of 20 gives 30.
         */
        public static float lineHeight(TrueTypeFont f) { return f.getHeight() * 1.5f; }
    }

    @Environment(EnvType.CLIENT)
    public static final class Shape {
        private Shape() {}

        public static final float NONE              = 0f;
        public static final float XS                = 4f;
        public static final float SMALL             = 8f;
        public static final float MEDIUM            = 12f;
        public static final float LARGE             = 16f;
        public static final float LARGE_INC         = 20f;
        public static final float XL                = 28f;
        public static final float XL_INC            = 32f;
        public static final float XXL               = 48f;

        public static final float POWER_ROUND    = 2.0f;
        public static final float POWER_SQUIRCLE = 2.2f;
        public static final float POWER_SQUARED  = 3.6f;

        /**
         * Half the height gives a pill: a 40-high bar gets 20-unit corners.
         */
        public static float full(float height) { return height / 2f; }

        /**
         * Steps the radius up with container height: 32 or less gives 4, up to 48 gives 8, up to
         * 56 gives 16, taller gives 20, so a 40-high container lands on 8.
         */
        public static float innerCorner(float containerHeight) {
            if (containerHeight <= 32) return XS;
            if (containerHeight <= 48) return SMALL;
            if (containerHeight <= 56) return LARGE;
            return LARGE_INC;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Size {
        private Size() {}

        public static final float XS  = 32f;
        public static final float S   = 40f;
        public static final float M   = 48f;
        public static final float L   = 56f;
        public static final float XL  = 64f;

        public static final float PAD_XS = 12f;
        public static final float PAD_S  = 16f;
        public static final float PAD_M  = 20f;
        public static final float PAD_L  = 24f;
        public static final float PAD_XL = 32f;

        public static final float MIN_TOUCH_TARGET = 48f;

        /**
         * Same stepping for padding: a 40-high container gets 16, a 56-high one 24, and anything
         * above 56 gets 32.
         */
        public static float padFor(float containerHeight) {
            if (containerHeight <= 32) return PAD_XS;
            if (containerHeight <= 40) return PAD_S;
            if (containerHeight <= 48) return PAD_M;
            if (containerHeight <= 56) return PAD_L;
            return PAD_XL;
        }

        /**
         * Grows a box that is narrower or shorter than 48 evenly on both sides until it spans 48;
         * a 24-wide button gains 12 on each side, while sides already 48 or more are unchanged.
         * Bounds are inclusive.
         */
        public static boolean touched(float x, float y, float w, float h, float mx, float my) {
            float gw = Math.max(0, MIN_TOUCH_TARGET - w) / 2f;
            float gh = Math.max(0, MIN_TOUCH_TARGET - h) / 2f;
            return mx >= x - gw && mx <= x + w + gw && my >= y - gh && my <= y + h + gh;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Space {
        private Space() {}

        public static final float XS  = 4f;
        public static final float S   = 8f;
        public static final float M   = 12f;
        public static final float L   = 16f;
        public static final float XL  = 24f;

        public static final float CONNECTED_GAP = 2f;
    }

    @Environment(EnvType.CLIENT)
    public static final class Motion {
        private Motion() {}

        /**
         * Returns ratio times 2*sqrt(stiffness), the critical damping for a spring of unit mass,
         * so a ratio of 1.00 is critical and below 1 lets motion overshoot; for 380 and 0.78 this
         * is about 30.4.
         */
        private static double damp(double stiffness, double ratio) {
            return 2.0 * ratio * Math.sqrt(stiffness);
        }

        public static final double SPATIAL_FAST_STIFF     = 380;
        public static final double SPATIAL_FAST_DAMP      = damp(SPATIAL_FAST_STIFF, 0.78);

        public static final double SPATIAL_DEFAULT_STIFF  = 220;
        public static final double SPATIAL_DEFAULT_DAMP   = damp(SPATIAL_DEFAULT_STIFF, 0.75);

        public static final double SPATIAL_SLOW_STIFF     = 120;
        public static final double SPATIAL_SLOW_DAMP      = damp(SPATIAL_SLOW_STIFF, 0.82);

        /**
         * The effects presets use ratio 1.00, exactly the critical value, e.g. 2*sqrt(320) ≈ 35.8.
         */
        public static final double EFFECTS_FAST_STIFF     = 520;
        public static final double EFFECTS_FAST_DAMP      = damp(EFFECTS_FAST_STIFF, 1.00);

        public static final double EFFECTS_DEFAULT_STIFF  = 320;
        public static final double EFFECTS_DEFAULT_DAMP   = damp(EFFECTS_DEFAULT_STIFF, 1.00);

        /**
         * Time constants in seconds for step: after tau seconds about 63% of the gap is closed.
         */
        public static final float TAU_EFFECTS = 0.055f;
        public static final float TAU_SPATIAL = 0.090f;

        /**
         * Each call returns a fresh SpringAnim, so callers never share spring state.
         */
        public static SpringAnim spatialFast()    { return new SpringAnim(SPATIAL_FAST_STIFF,    SPATIAL_FAST_DAMP); }
        public static SpringAnim spatialDefault() { return new SpringAnim(SPATIAL_DEFAULT_STIFF, SPATIAL_DEFAULT_DAMP); }
        public static SpringAnim spatialSlow()    { return new SpringAnim(SPATIAL_SLOW_STIFF,    SPATIAL_SLOW_DAMP); }
        public static SpringAnim effectsFast()    { return new SpringAnim(EFFECTS_FAST_STIFF,    EFFECTS_FAST_DAMP); }
        public static SpringAnim effectsDefault() { return new SpringAnim(EFFECTS_DEFAULT_STIFF, EFFECTS_DEFAULT_DAMP); }

        /**
         * Eases current toward target by the fraction 1 - exp(-dt/tau), which depends on elapsed
         * time rather than frame count. With dt 0.016 and tau 0.055, k ≈ 0.25, so 0 moves to about
         * 0.25; a long hitch is capped at 0.05, giving k ≈ 0.60 instead of a jump. Zero or
         * negative dt leaves the value unchanged, and once within 0.001 it snaps to target so it
         * settles exactly.
         */
        public static float step(float current, float target, float tau, double dt) {
            if (dt <= 0) return current;
            if (dt > 0.05) dt = 0.05;
            float k = (float) (1.0 - Math.exp(-dt / tau));
            float next = current + (target - current) * k;
            if (Math.abs(target - next) < 1e-3f) return target;
            return next;
        }
    }
}
