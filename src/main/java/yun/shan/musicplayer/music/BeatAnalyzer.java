/*
 * Estimates tempo and the offset of the first beat in one static call over a whole sample array.
 * The steps are: build a rise envelope, pick an autocorrelation peak, refine it to a fractional
 * period, then search phases with a comb sum. The result is null when the input is short, flat or
 * has no periodic structure.
 */
package yun.shan.musicplayer.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 节拍网格估计：约 5 ms 一跳的能量起音包络 → 自相关找拍长（60~200 BPM，偏好 120 附近）
 * → 梳状求和找第一拍的相位。
 */
@Environment(EnvType.CLIENT)
final class BeatAnalyzer {
    private BeatAnalyzer() {}

    /** bpm：每分钟拍数；phaseMs：窗口起点到第一拍的毫秒数。 */
    @Environment(EnvType.CLIENT)
    record BeatGrid(float bpm, float phaseMs) {}

    private static final float HOP_MS = 5f;

    /** mono 为 [-1,1] 的单声道样本；找不到可信的节拍时返回 null。 */
    static BeatGrid analyze(float[] mono, int sampleRate) {
        // At 44100 Hz the hop is 221 samples, about 199.5 hops per second.
        int hop = Math.max(1, Math.round(sampleRate * HOP_MS / 1000f));
        int n = mono.length / hop;
        float fps = sampleRate / (float) hop;
        if (n < fps * 3) return null; // 不足 3 秒

        // 起音包络：相邻两跳对数能量之差的正部，再以 [1,2,3,2,1] 平滑，使拍长落在两跳之间时峰不被劈开
        float[] rise = new float[n], env = new float[n];
        double prev = 0;
        for (int i = 0; i < n; i++) {
            double e = 0;
            for (int k = i * hop; k < (i + 1) * hop; k++) e += mono[k] * mono[k];
            double le = Math.log10(1e-9 + e / hop);
            rise[i] = i == 0 ? 0f : (float) Math.max(0, le - prev);
            prev = le;
        }
        for (int i = 0; i < n; i++) {
            for (int k = -2; k <= 2; k++) if (i + k >= 0 && i + k < n) env[i] += rise[i + k] * (3 - Math.abs(k)) / 9f;
        }
        double mean = 0, top = 0;
        for (float v : rise) top = Math.max(top, v);
        if (top < 0.25) return null; // 最强的起音也不到 2.5 dB：静音或持续音
        for (float v : env) mean += v;
        mean /= n;
        double energy = 0;
        for (int i = 0; i < n; i++) {
            // Removing the mean keeps a constant level from dominating the autocorrelation;
            // `energy` is the zero-lag sum.
            env[i] -= (float) mean;
            energy += env[i] * env[i];
        }

        // At 200 hops per second the lags run from 60 (200 BPM) to 200 (60 BPM). One extra lag on
        // each side is computed for the peak test and interpolation.
        int minLag = (int) (fps * 60f / 200f), maxLag = (int) Math.ceil(fps * 60f / 60f);
        double[] ac = new double[maxLag + 2];
        for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
            double s = 0;
            for (int i = lag; i < n; i++) s += env[i] * env[i - lag];
            ac[lag] = s / (n - lag);
        }
        int best = -1;
        double bestScore = 0;
        for (int lag = minLag; lag <= maxLag; lag++) {
            if (ac[lag] < ac[lag - 1] || ac[lag] < ac[lag + 1]) continue;
            // A Gaussian weight in octaves around 120 BPM: lag 100 at 200 hops per second (120
            // BPM) keeps its full value, and 60 BPM is weighted by about 0.61.
            double oct = Math.log(fps * 60.0 / lag / 120.0) / Math.log(2);
            double score = ac[lag] * Math.exp(-0.5 * oct * oct);
            if (score > bestScore) { bestScore = score; best = lag; }
        }
        // 周期性太弱（不到零延迟相关的 10%）视为无节拍
        if (best < 0 || ac[best] < 0.1 * energy / n) return null;

        // 抛物线插值得到小数拍长
        double a = ac[best - 1], b = ac[best], c = ac[best + 1];
        double den = a - 2 * b + c;
        // Vertex of the parabola through the three values; for a local peak the offset stays
        // within half a lag.
        double period = best + (den != 0 ? 0.5 * (a - c) / den : 0);

        // 相位：沿拍长梳状求和，取和最大的起点
        int steps = (int) Math.ceil(period);
        int bestPhase = 0;
        double bestSum = Double.NEGATIVE_INFINITY;
        for (int ph = 0; ph < steps; ph++) {
            double s = 0;
            // Rounding may reach `n`, which is clamped to the last envelope index.
            for (double t = ph; t < n; t += period) s += env[(int) Math.round(t) < n ? (int) Math.round(t) : n - 1];
            if (s > bestSum) { bestSum = s; bestPhase = ph; }
        }
        // BPM comes from the fractional period and phase from the hop index: phase 40 at 200 hops
        // per second is 200 ms.
        return new BeatGrid((float) (fps * 60.0 / period), bestPhase * 1000f / fps);
    }
}
