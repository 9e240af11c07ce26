/*
 * Derives a five-palette color scheme from a cover image. A grid of pixels is converted sRGB → XYZ
 * → Lab → LCh, filtered, and voted into 30 hue buckets weighted by chroma and lightness. The
 * winning bucket's weighted mean hue and chroma seed the primary, secondary and tertiary palettes
 * and two low-chroma neutral TonalPalettes. A MonetScheme holds only hue/chroma pairs and maps
 * each semantic slot to a fixed tone, converting back to sRGB on every getter call. This is why
 * two schemes can be blended with lerp, and why dim can reuse the same conversions to darken a
 * single color.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 专辑封面调色板提取 —— 以 CIE LCh 近似 Material 3 的色调体系。
 *
 * <p>流程：
 * <ol>
 *   <li>封面下采样，RGB → LCh（明度 L / 彩度 C / 色相 H）</li>
 *   <li>按像素色相分桶加权投票，得到 Source Hue 与彩度</li>
 *   <li>以 Source Hue 构造 5 条 Tonal Palette（Primary / Secondary / Tertiary / Neutral / Neutral-Var）</li>
 *   <li>在各 Tone 上投影回 sRGB 输出最终色</li>
 * </ol>
 * </p>
 */
@Environment(EnvType.CLIENT)
public final class CoverColorExtractor {

    // D65 白点，Tone 以 XYZ Y 通道 * 100 为标尺
    private static final float D65_X = 95.047f;
    /**
     * xyzToLab divides by these and labToXyz multiplies by them, so XYZ is on the 0..100 scale
     * srgbToXyz produces; white (255,255,255) lands near Y=100 and therefore L=100.
     */
    private static final float D65_Y = 100.000f;
    private static final float D65_Z = 108.883f;

    private CoverColorExtractor() {}

    /** 中间色表示：CIE L* a* b* 转 CIE LCh 分量。 */
    @Environment(EnvType.CLIENT)
    public static final class Lch {
        public final float l;   // Tone 0..100
        /**
         * Never negative, being the length of the (a, b) vector computed in labToLch.
         */
        public final float c;  // Chroma
        /**
         * labToLch shifts atan2's -180..180 result into 0..360, so values built from real pixels
         * stay in that range.
         */
        public final float h;  // Hue 0..360
        public Lch(float l, float c, float h) { this.l = l; this.c = c; this.h = h; }
    }

    /** TonalPalette：固定一个 hue 与彩度，按 Tone（0..100）生成 sRGB 色。 */
    @Environment(EnvType.CLIENT)
    public static final class TonalPalette {
        public final float hue;
        public final float chroma;

        public TonalPalette(float hue, float chroma) { this.hue = hue; this.chroma = chroma; }

        public Color get(int tone) {
            // Tones outside 0..100 are clamped, so get(120) yields the same color as get(100).
            float l = clamp(tone, 0f, 100f);
            float c = chroma;
            // 色域收缩到 sRGB 色域内（简化实现：二分降 c 直到可表示）
            float lo = 0f, hi = c;
            for (int i = 0; i < 20; i++) {
                float mid = (lo + hi) / 2f;
                if (isInGamut(l, mid, hue)) lo = mid; else hi = mid;
            }
            // Hue is passed through unnormalized; lchToSrgb only feeds it to cos and sin, so 400°
            // gives the same color as 40°.
            return lchToSrgb(l, lo, hue);
        }
    }

    /** 完整调色板 —— Material 3 五色系 */
    @Environment(EnvType.CLIENT)
    public static final class MonetScheme {
        public final TonalPalette primary;       // 主色
        public final TonalPalette secondary;     // 次色（色相偏移 +30°）
        public final TonalPalette tertiary;      // 三色（色相偏移 +60°）
        public final TonalPalette neutral;      // 中性（表面/背景）
        public final TonalPalette neutralVariant; // 中性变体（描边/分隔）

        private MonetScheme(TonalPalette primary, TonalPalette secondary, TonalPalette tertiary,
                             TonalPalette neutral, TonalPalette neutralVariant) {
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
            this.neutral = neutral;
            this.neutralVariant = neutralVariant;
        }

        /** 线性插值两个 scheme（色相沿最短弧插值） */
        public static MonetScheme lerp(MonetScheme a, MonetScheme b, float t) {
            // A null side returns the other scheme object itself rather than a blend, so
            // lerp(null, b, t) is b for every t, and two nulls give null.
            if (a == null) return b;
            if (b == null) return a;
            // Clamping t keeps the result between the two schemes; it never extrapolates past
            // either one.
            t = Math.max(0f, Math.min(1f, t));
            return new MonetScheme(
                    lerpPalette(a.primary, b.primary, t),
                    lerpPalette(a.secondary, b.secondary, t),
                    lerpPalette(a.tertiary, b.tertiary, t),
                    lerpPalette(a.neutral, b.neutral, t),
                    lerpPalette(a.neutralVariant, b.neutralVariant, t));
        }

        private static TonalPalette lerpPalette(TonalPalette a, TonalPalette b, float t) {
            float h = lerpHue(a.hue, b.hue, t);
            // Chroma blends linearly; only hue needs the wrap-aware path.
            float c = a.chroma + (b.chroma - a.chroma) * t;
            return new TonalPalette(h, c);
        }

        private static float lerpHue(float a, float b, float t) {
            // Maps the raw difference into -180..180 so the blend takes the short arc: a=350, b=10
            // gives -340, then (-340+540)%360=200, minus 180 is 20, so the hue passes through 0
            // rather than sweeping back across 180.
            float diff = ((b - a) % 360f + 540f) % 360f - 180f;
            float h = a + diff * t;
            // Java's % keeps the sign of the dividend, so adding 360 before the second % folds
            // negatives into 0..360; e.g. 350+20*0.5=360 becomes 0.
            return ((h % 360f) + 360f) % 360f;
        }

        // ---- 语义槽位 ----
        public Color getPrimary()          { return primary.get(40); }
        /**
         * Every slot is just a fixed tone of one palette and is recomputed by TonalPalette.get's
         * 20-step search on each call; nothing is cached.
         */
        public Color getOnPrimary()        { return primary.get(100); }
        public Color getPrimaryContainer() { return primary.get(90); }
        public Color getOnPrimaryContainer() { return primary.get(10); }

        public Color getSecondary()        { return secondary.get(40); }
        public Color getOnSecondary()      { return secondary.get(100); }
        public Color getTertiary()         { return tertiary.get(40); }
        public Color getOnTertiary()       { return tertiary.get(100); }

        public Color getSecondaryContainer()   { return secondary.get(90); }
        public Color getOnSecondaryContainer() { return secondary.get(10); }

        /**
         * Here the higher surface-container levels use lower tones (94, 92, 90), so Highest is the
         * darkest of the three.
         */
        public Color getSurfaceContainer()         { return neutral.get(94); }
        public Color getSurfaceContainerHigh()      { return neutral.get(92); }
        public Color getSurfaceContainerHighest()   { return neutral.get(90); }

        public Color getOutline()       { return neutralVariant.get(50); }
        public Color getOutlineVariant() { return neutralVariant.get(80); }

        /** 背景上的文字取 Tone 10，Surface 取 Tone 99。 */
        public Color getOnBackground() { return neutral.get(10); }
        public Color getSurface()      { return neutral.get(99); }

        // Material 3 标准 surface 色系
        public Color getOnSurface()           { return neutral.get(10); }
        public Color getSurfaceVariant()      { return neutralVariant.get(90); }
        public Color getOnSurfaceVariant()    { return neutralVariant.get(30); }
    }

    /**
     * 从封面提取 Material 3 调色板。
     * <p>
     * 按 Hue 分桶加权投票选取 Source Hue，避免 RGB 均值把封面染灰。
     * 像素权重采用「L*×C」感知权重，
     * Neutral/NeutralVariant 取原彩度 15% / 25%（上限 12 / 20），
     * 以免背景/描边吸走 Primary 的视觉冲击力。
     * </p>
     */
    public static MonetScheme extractScheme(BufferedImage img) {
        // A null image, no qualifying pixels, or a weak winning vote all end in fallbackScheme.
        if (img == null) return fallbackScheme();
        int w = img.getWidth(), h = img.getHeight();
        // Samples roughly a 48-per-short-side grid: a 1000×1000 cover gives step 20 and 50×50 =
        // 2500 samples; covers under 96 px on the short side give step 1 and every pixel.
        int step = Math.max(1, Math.min(w, h) / 48);
        List<Lch> pixels = new ArrayList<>();
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                // getRGB returns packed ARGB, and Color(int) builds an opaque color, so
                // transparent pixels vote by their RGB alone.
                int rgb = img.getRGB(x, y);
                Color c = new Color(rgb);
                Lch lch = srgbToLch(c);
                if (lch.l < 15f || lch.l > 95f) continue;  // 极端亮暗不参与
                if (lch.c < 5f) continue;                   // 近灰色不参与
                pixels.add(lch);
            }
        }
        // Reached when every sample was too dark, too bright or too grey, so a monochrome cover
        // gets the fallback palette.
        if (pixels.isEmpty()) return fallbackScheme();

        // 按 Hue 分 30 桶（每桶 12°），加权投票
        final int BUCKETS = 30;
        float[] hueSum = new float[BUCKETS];
        float[] chromaSum = new float[BUCKETS];
        float[] weight = new float[BUCKETS];
        for (Lch p : pixels) {
            // h from labToLch is already in 0..360, so these lines leave it unchanged.
            float hue = p.h % 360f;
            if (hue < 0f) hue += 360f;
            // 12° per bucket: hue 100° gives 100/360*30 = 8.33 → bucket 8 (96..108°); the final %
            // 30 keeps a float product that rounds up to 30 inside the array.
            int idx = (int) ((hue / 360f) * BUCKETS) % BUCKETS;
            // Example: L 60, C 50 gives weight 50*0.6 = 30, while L 60, C 10 gives only 6.
            float pixelWeight = p.c * (p.l / 100f);  // 中等亮度 + 高彩度优先
            // Hue and chroma are summed pre-multiplied by weight so that dividing by weight[idx]
            // later recovers the bucket's weighted means.
            hueSum[idx] += hue * pixelWeight;
            chromaSum[idx] += p.c * pixelWeight;
            weight[idx] += pixelWeight;
        }
        int bestIdx = 0;
        float maxW = 0f;
        for (int i = 0; i < BUCKETS; i++) {
            // 彩度加成：低彩度桶最多降权 20%
            float avgChroma = weight[i] > 0 ? chromaSum[i] / weight[i] : 0f;
            float bonus = Math.min(1f, avgChroma / 40f);
            float score = weight[i] * (0.8f + 0.2f * bonus);
            // Strict > keeps the lowest index on ties, and because maxW starts at 0, an empty
            // bucket can never be chosen.
            if (score > maxW) { maxW = score; bestIdx = i; }
        }
        // Besides rejecting a few faint votes, this guarantees weight[bestIdx] is positive before
        // the divisions below.
        if (maxW < 0.1f) return fallbackScheme();
        // Weighted mean within one 12° bucket: votes at 100° (weight 30) and 104° (weight 10) give
        // 101°.
        float avgHue = hueSum[bestIdx] / weight[bestIdx];
        float avgChroma = chromaSum[bestIdx] / weight[bestIdx];
        avgChroma = Math.max(20f, avgChroma);  // 不让 Primary 太灰

        TonalPalette primary = new TonalPalette(avgHue, avgChroma);
        // With avgChroma 40, secondary gets chroma 32 and tertiary 24; hues may exceed 360 here,
        // which lchToSrgb's trigonometry absorbs.
        TonalPalette secondary = new TonalPalette(avgHue + 30f, avgChroma * 0.8f);
        TonalPalette tertiary = new TonalPalette(avgHue + 60f, avgChroma * 0.6f);
        // 中性色取原彩度 15% / 25%（上限 12 / 20），
        // 让 Surface 容器也带上一点封面色调
        TonalPalette neutral = new TonalPalette(avgHue, Math.min(12f, avgChroma * 0.15f));
        // With avgChroma 40 these are 6 and 10; the caps of 12 and 20 only bite once avgChroma
        // reaches 80. The floor of 20 above means neutral never drops below 3.
        TonalPalette neutralVariant = new TonalPalette(avgHue, Math.min(20f, avgChroma * 0.25f));

        return new MonetScheme(primary, secondary, tertiary, neutral, neutralVariant);
    }

    /** 仅返回 Primary 色。 */
    public static Color extract(BufferedImage img) {
        // Builds the whole scheme and then takes primary at tone 40, so a null or colorless image
        // yields the fallback primary.
        return extractScheme(img).getPrimary();
    }

    /** dim：把颜色压暗到 Tone 20 并附加透明度。 */
    public static Color dim(Color c, float alphaNorm) {
        // 保留原色相，彩度降到 60%，取 Tone 20
        Lch lch = srgbToLch(c);
        // Hue stays, chroma drops to 60% of the input's measured chroma, and the color is
        // re-rendered at tone 20.
        TonalPalette darkPalette = new TonalPalette(lch.h, lch.c * 0.6f);
        int rgb = darkPalette.get(20).getRGB();
        // get() returns an opaque Color, so its channels are unpacked to rebuild the color with
        // the requested alpha.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // alphaNorm is clamped to 0..1 and truncated: 0.5 gives 127.
        int a = (int) (255f * clamp(alphaNorm, 0f, 1f));
        return new Color(r, g, b, a);
    }

    // ================= 色彩空间转换基础 =================

    private static Lch srgbToLch(Color c) {
        float[] xyz = srgbToXyz(c);
        float[] lab = xyzToLab(xyz);
        return labToLch(lab);
    }

    private static Color lchToSrgb(float l, float c, float h) {
        // Polar to Cartesian: a = C·cos h, b = C·sin h, the inverse of labToLch.
        float a = (float)(c * Math.cos(Math.toRadians(h)));
        float b = (float)(c * Math.sin(Math.toRadians(h)));
        float[] xyz = labToXyz(new float[]{l, a, b});
        return xyzToSrgb(xyz);
    }

    // ---- sRGB ↔ XYZ ----

    private static float[] srgbToXyz(Color c) {
        // Channels are scaled to 0..1, linearized, then multiplied by the linear-sRGB → XYZ
        // matrix; the ×100 matches the D65 constants.
        float r = linearize(c.getRed() / 255f);
        float g = linearize(c.getGreen() / 255f);
        float b = linearize(c.getBlue() / 255f);
        float x = 0.4124f * r + 0.3576f * g + 0.1805f * b;
        float y = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        float z = 0.0193f * r + 0.1192f * g + 0.9505f * b;
        return new float[]{x * 100f, y * 100f, z * 100f};
    }

    private static float[] xyzToLab(float[] xyz) {
        float x = xyz[0] / D65_X, y = xyz[1] / D65_Y, z = xyz[2] / D65_Z;
        float fx = f(x), fy = f(y), fz = f(z);
        // For white, y/D65_Y = 1 gives fy = 1 and L = 100; black gives f(0) = 16/116 and L = 0.
        float l = 116f * fy - 16f;
        float a = 500f * (fx - fy);
        float b = 200f * (fy - fz);
        return new float[]{l, a, b};
    }

    private static Lch labToLch(float[] lab) {
        float l = lab[0], a = lab[1], b = lab[2];
        float c = (float) Math.sqrt(a * a + b * b);
        // atan2 returns -180..180 degrees, so the next line shifts negatives up by 360.
        float h = (float) Math.toDegrees(Math.atan2(b, a));
        if (h < 0) h += 360f;
        return new Lch(l, c, h);
    }

    private static float[] labToXyz(float[] lab) {
        float l = lab[0], a = lab[1], b = lab[2];
        // Reverses xyzToLab step by step, recovering the f-values from L, a and b before invF
        // undoes the cube root.
        float fy = (l + 16f) / 116f;
        float fx = fy + a / 500f;
        float fz = fy - b / 200f;
        float x = D65_X * invF(fx);
        float y = D65_Y * invF(fy);
        float z = D65_Z * invF(fz);
        return new float[]{x, y, z};
    }

    private static Color xyzToSrgb(float[] xyz) {
        float x = xyz[0] / 100f, y = xyz[1] / 100f, z = xyz[2] / 100f;
        // Inverse of the matrix in srgbToXyz; colors outside sRGB come out as linear channels
        // below 0 or above 1.
        float r =  3.2406f * x - 1.5372f * y - 0.4986f * z;
        float g = -0.9689f * x + 1.8758f * y + 0.0415f * z;
        float b =  0.0557f * x - 0.2040f * y + 1.0570f * z;
        r = delinearize(r);
        g = delinearize(g);
        b = delinearize(b);
        // Casts truncate: 0.999×255 = 254.7 becomes 254. Negative or overlarge channels are
        // clamped here, so any input yields a Color.
        int ri = clamp255((int)(r * 255f));
        int gi = clamp255((int)(g * 255f));
        int bi = clamp255((int)(b * 255f));
        return new Color(ri, gi, bi);
    }

    private static float linearize(float v) {
        // Piecewise sRGB transfer: a linear segment below 0.04045, a 2.4 power curve above.
        return (v <= 0.04045f) ? (v / 12.92f) : (float) Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static float delinearize(float v) {
        // Inverse transfer; negative inputs take the linear branch, stay negative and are clamped
        // to 0 by the caller.
        return (v <= 0.0031308f) ? (12.92f * v) : (float)(1.055 * Math.pow(v, 1.0 / 2.4) - 0.055);
    }

    private static float f(float t) {
        // Cube root above the 0.008856 threshold, linear segment below it so very dark values keep
        // a finite slope.
        return t > 0.008856f ? (float) Math.pow(t, 1.0 / 3.0) : 7.787f * t + 16f / 116f;
    }

    private static float invF(float t) {
        float t3 = t * t * t;
        // Inverse of f: cubes t, or undoes the linear segment when the cube is at or below the
        // threshold.
        return t3 > 0.008856f ? t3 : (t - 16f / 116f) / 7.787f;
    }

    private static boolean isInGamut(float l, float c, float h) {
        // Representable when every linear sRGB channel lies in 0..1 (a hair of float slack), before
        // xyzToSrgb's clamping would hide the overflow.
        float a = (float)(c * Math.cos(Math.toRadians(h)));
        float b = (float)(c * Math.sin(Math.toRadians(h)));
        float[] xyz = labToXyz(new float[]{l, a, b});
        float x = xyz[0] / 100f, y = xyz[1] / 100f, z = xyz[2] / 100f;
        float[] rgb = {3.2406f * x - 1.5372f * y - 0.4986f * z,
                -0.9689f * x + 1.8758f * y + 0.0415f * z,
                0.0557f * x - 0.2040f * y + 1.0570f * z};
        for (float v : rgb) if (v < -1e-4f || v > 1.0001f) return false;
        return true;
    }

    private static int clamp255(int v) { return Math.max(0, Math.min(255, v)); }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Same structure as a derived scheme, with hues 30° apart (260, 290, 320) and low-chroma
     * neutrals on the primary hue.
     */
    private static MonetScheme fallbackScheme() {
        // 默认紫色调色板
        TonalPalette primary = new TonalPalette(260f, 45f);
        TonalPalette secondary = new TonalPalette(290f, 35f);
        TonalPalette tertiary = new TonalPalette(320f, 25f);
        TonalPalette neutral = new TonalPalette(260f, 8f);
        TonalPalette neutralVariant = new TonalPalette(260f, 15f);
        return new MonetScheme(primary, secondary, tertiary, neutral, neutralVariant);
    }
}
