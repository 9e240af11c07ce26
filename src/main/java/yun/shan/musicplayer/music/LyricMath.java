package yun.shan.musicplayer.music;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.TrueTypeFont;

/**
 * Stateless math + layout helpers for lyric rendering: color/alpha, easing curves,
 * the emphasis scale envelope, and TTF word wrapping. Pure functions, no client state,
 * no rendering.
 */
@Environment(EnvType.CLIENT)
public final class LyricMath {

    private LyricMath() {
    }

    /**
     * Apply a 0-1 opacity to a color, returning the ARGB int (alpha packed in the high byte).
     */
    public static int applyAlpha(Color c, float alpha) {
        int a = (int) (255.0f * Math.max(0.0f, Math.min(1.0f, alpha)));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a).getRGB();
    }

    public static float clamp01(float x) {
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }

    /**
     * Linear blend between two opaque colors.
     */
    public static Color lerpColor(Color a, Color b, float t) {
        t = clamp01(t);
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /**
     * Ease-in-out "back" overshoot (for the emphasis enter). CSS
     * cubic-bezier can't overshoot, so this curve is used instead.
     */
    public static float easeInOutBack(float t) {
        t = clamp01(t);
        final float c1 = 1.70158f, c2 = c1 * 1.525f;
        if (t < 0.5f) {
            return (float) (Math.pow(2 * t, 2) * ((c2 + 1) * 2 * t - c2) / 2);
        }
        return (float) ((Math.pow(2 * t - 2, 2) * ((c2 + 1) * (t * 2 - 2) + c2) + 2) / 2);
    }

    /**
     * Emphasis envelope: deselected until posMs reaches lineStart, then:
     * first `fadeInMs` ramp deselected -> `full` with easeInOutBack,
     * then (if set `breathe`) hold full but slowly inhale/exhale by breatheDepth across the
     * rest of the line by the song-anchored clock, then a linear `fadeOutMs` fall back to
     * deselected. Each change uses its own duration.
     */
    public static float emphasisScale(long posMs, long lineStart, long lineEnd,
                                      float full, float deselected, long fadeInMs, long fadeOutMs, boolean breathe) {
        if (posMs < lineStart) return deselected;
        float depth = MusicSettings.lyricsBreatheDepth;
        float ramp = Math.max(1f, MusicSettings.lyricsBreatheRampMs);
        long fadeIn = lineStart + fadeInMs;
        if (posMs < lineEnd) {
            if (posMs < fadeIn) {
                float k = easeInOutBack(Math.min(1f, (float) (posMs - lineStart) / fadeInMs));
                return deselected + (full - deselected) * k;
            }
            if (!breathe) return full;
            float b = breathePhase(lineEnd - posMs);
            // Ramp the breathe in from `full` so it connects to the fade-in endpoint instead of
            // snapping.
            float env = clamp01((posMs - fadeIn) / ramp);
            return full - full * depth * (1f - b) * env;
        }
        float fall = Math.min(1f, (float) (posMs - lineEnd) / fadeOutMs);
        float from = full;
        if (lineEnd < fadeIn) {
            // The line ended mid fade-in: fall from the partial value it reached.
            from = deselected + (full - deselected) * easeInOutBack((float) (lineEnd - lineStart) / fadeInMs);
        } else if (breathe) {
            // Start the fall from the breathe endpoint (not `full`).
            float endEnv = clamp01((lineEnd - fadeIn) / ramp);
            from = full - full * depth * endEnv;
        }
        return from + (deselected - from) * fall;
    }

    /**
     * Sine phase for the breathe across `msToEnd`, using one cosine period per cycle.
     * Tied to distance from the line end (not wall time), so it phases against the line
     * rather than free-running.
     */
    private static float breathePhase(long msToEnd) {
        double cycle = Math.max(1, MusicSettings.lyricsBreatheCycleMs);
        double theta = 2 * Math.PI * (msToEnd / cycle);
        return (float) ((1 - Math.cos(theta)) / 2);
    }

    /**
     * Truncate `text` with a trailing ellipsis so its rendered TTF width fits
     * `maxW`. Returns it unchanged if it already fits.
     */
    public static String trimToW(String text, int maxW, TrueTypeFont f) {
        if (f.getStringWidth(text) <= maxW) return text;
        String s = text;
        while (s.length() > 1 && f.getStringWidth(s + "…") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /**
     * Soft word-wrap `text` to at most `maxWpx` rendered TTF width by appending characters
     * and, on overflow, moving back to the last space. Returns the visual rows in order.
     * Measures in TTF glyph pixels via `getCharWidth`.
     */
    public static String[] wrapText(String text, TrueTypeFont f, float maxWpx) {
        if (text == null || text.isEmpty()) return new String[0];
        if (f.getStringWidthF(text) <= maxWpx) return new String[]{text}; // fits on one row
        List<String> rows = new ArrayList<String>();
        int n = text.length(), start = 0, lastSpace = -1;
        float w = 0;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            float cw = f.getCharWidth(c);
            if (w + cw > maxWpx && i > start) {
                // Row full: break after the last space (CJK has none -> break before i).
                int brk = lastSpace > start ? lastSpace : i;
                rows.add(text.substring(start, brk));
                start = lastSpace > start ? brk + 1 : brk;
                lastSpace = -1;
                w = 0;
                for (int k = start; k <= i; k++) { // re-measure the carried-over tail
                    char ck = text.charAt(k);
                    w += f.getCharWidth(ck);
                    if (ck == ' ') lastSpace = k;
                }
                continue;
            }
            w += cw;
            if (c == ' ') lastSpace = i;
        }
        if (start < n) rows.add(text.substring(start));
        return rows.toArray(new String[0]);
    }


    // -------- CSS cubic-bezier --------
    // Solve B(x)=t (Newton) then sample the y-bezier — the actual CSS curve.

    /**
     * CSS "ease-out" (cubic-bezier(0, 0, 0.58, 1)).
     */
    public static float easeOutCssBezier(float x) {
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        double x1 = 0.0, x2 = 0.58, y1 = 0.0, y2 = 1.0;
        double s = x;
        for (int it = 0; it < 8; it++) {
            double bx = bezier1d(s, x1, x2);
            double d = bezierDeriv1d(s, x1, x2);
            if (Math.abs(d) < 1e-6) break;
            s -= (bx - x) / d;
            s = Math.max(0.0, Math.min(1.0, s));
        }
        return (float) bezier1d(s, y1, y2);
    }

    /**
     * One axis of a cubic bezier with endpoints 0 and 1 and control points c1, c2.
     */
    public static double bezier1d(double s, double c1, double c2) {
        double u = 1.0 - s;
        return 3.0 * u * u * s * c1 + 3.0 * u * s * s * c2 + s * s * s;
    }

    /**
     * CSS cubic-bezier(x1, y1, x2, y2) evaluated at progress p.
     */
    public static float cssBezier(float p, double x1, double y1, double x2, double y2) {
        if (p <= 0f) return 0f;
        if (p >= 1f) return 1f;
        double s = p;
        for (int it = 0; it < 8; it++) {
            double bx = bezier1d(s, x1, x2);
            double d = bezierDeriv1d(s, x1, x2);
            if (Math.abs(d) < 1e-6) break;
            s -= (bx - p) / d;
            s = Math.max(0.0, Math.min(1.0, s));
        }
        return (float) bezier1d(s, y1, y2);
    }

    /**
     * CSS easing y for the emphasis envelope. The in half uses
     * cubic-bezier(0.2, 0.4, 0.58, 1); the out half is mirrored and uses
     * cubic-bezier(0.3, 0, 0.58, 1).
     */
    public static float empEasing(float x) {
        if (x < 0.5f) {
            return cssBezier(clamp01(x / 0.5f), 0.2, 0.4, 0.58, 1.0);
        }
        return 1 - cssBezier(clamp01((x - 0.5f) / 0.5f), 0.30, 0.0, 0.58, 1.0);
    }

    /**
     * Derivative of bezier1d with respect to s.
     */
    public static double bezierDeriv1d(double s, double c1, double c2) {
        double u = 1.0 - s;
        return 3.0 * u * u * c1 + 6.0 * u * s * (c2 - c1) + 3.0 * s * s * (1.0 - c2);
    }
}
