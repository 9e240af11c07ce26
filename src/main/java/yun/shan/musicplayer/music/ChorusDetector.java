/*
 * Estimates where a song's chorus starts by decoding the audio to 22.05 kHz mono, building a
 * 12-bin chromagram, comparing frames at every lag, removing non-horizontal structure and picking
 * the repeated segment that the most other repeats overlap. requestAsync starts at most one
 * background run per key, guarded by CACHE and INFLIGHT, and cached() reads the result in
 * milliseconds without blocking, with -1 meaning none found or failed. analyse chains the stages
 * in a fixed order: loadMono, chromaStft, both similarity matrices, denoise, localMaximaRows,
 * detectLines, countOverlappingLines, bestSegment. Several n-by-n float matrices are built, where
 * n is the number of chroma frames.
 */
package yun.shan.musicplayer.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Estimates where the chorus of a song starts: chromagram -&gt; time-lag
 * self-similarity matrix -&gt; denoise -&gt; the repeated line with the most
 * overlapping repetitions. The result is placed <b>a little before</b> that
 * line. Analysis is slow, so it runs asynchronously and is cached per key.
 */
@Environment(EnvType.CLIENT)
public final class ChorusDetector {

    private static final double SMOOTHING_SIZE_SEC = 2.5; // smoothing kernel length in seconds

    /**
     * Must be a power of two because fft is radix-2; at 22050 Hz each bin is about 1.35 Hz wide
     * (22050 / 16384).
     */
    private static final int N_FFT = 16384;

    /**
     * At 22050 Hz a hop of 4096 samples is about 0.186 s, giving roughly 5.38 chroma frames per
     * second; analyse later derives this rate as chromaSr.
     */
    private static final int HOP = 4096;

    private static final double LINE_THRESHOLD = 0.15; // initial line detection threshold

    private static final int MIN_LINES = 8; // stop lowering the threshold once this many lines
    /**
     * Upper bound on detection passes; the threshold drops by 5% per pass, so the last pass uses
     * about 0.15 * 0.95^7 ≈ 0.105.
     */
    private static final int NUM_ITERATIONS = 8;

    /**
     * Fraction of the clip length allowed as slack when comparing segment ends: 0.2 * 15 s = 3 s,
     * converted to frames in analyse.
     */
    private static final double OVERLAP_PERCENT_MARGIN = 0.2;

    private static final int TARGET_SR = 22050; // analysis sample rate

    private static final int CLIP_LENGTH_SEC = 15; // minimum length of a repeated line

    private ChorusDetector() {}

    // -----------------------------------------------------------------------
    // Async cache:  key -> chorus start in ms (-1 = none)
    // -----------------------------------------------------------------------
    private static final Map<String, Long> CACHE = new ConcurrentHashMap<>();

    /**
     * Keys whose analysis is currently running, so a second request for the same key does not
     * start a duplicate job.
     */
    private static final Set<String> INFLIGHT = ConcurrentHashMap.newKeySet();

    /** Cached chorus start in ms, -1 if none was found, or null = not analysed yet. */
    public static Long cached(String key) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return key == null ? null : CACHE.get(key);
    }

    /** Kick off async analysis for a key (idempotent). */
    public static void requestAsync(String key, String streamUrl) {
        if (key == null || streamUrl == null || streamUrl.isBlank()) return;
        // CACHE is checked first so finished keys are skipped; INFLIGHT.add returns false when
        // another thread already started this key.
        if (CACHE.containsKey(key) || !INFLIGHT.add(key)) return;
        // Without an executor argument this runs on the common ForkJoinPool.
        CompletableFuture.runAsync(() -> {
            try {
                double startSec = analyse(streamUrl);
                // Seconds become rounded milliseconds, e.g. 42.3 s is stored as 42300.
                CACHE.put(key, startSec < 0 ? -1L : Math.round(startSec * 1000.0));
            } catch (Throwable t) {
                System.out.println("ChorusDetector failed for " + key + ": " + t);
                CACHE.put(key, -1L);
            } finally {
                // Removal comes after the CACHE put, so a concurrent requestAsync sees the result
                // before the key leaves INFLIGHT and does not restart it.
                INFLIGHT.remove(key);
            }
        });
    }

    /** Full pipeline: returns chorus start in seconds (>=0), or -1 if none found. */
    private static double analyse(String streamUrl) throws Exception {
        float[] mono = loadMono(streamUrl);
        // need at least 20 s of audio
        if (mono == null || mono.length < TARGET_SR * 20) return -1.0;

        double songLenSec = mono.length / (double) TARGET_SR;
        float[][] chroma = chromaStft(mono); // [12][frames]
        int numSamples = chroma[0].length;
        if (numSamples < 16) return -1.0;
        // Chroma frames per second of audio, about 5.38 with the hop above; every later length in
        // frames is seconds times this rate.
        double chromaSr = numSamples / songLenSec;

        // ---- similarity-lag matrix -----------------------------------
        float[][] tt = timeTimeSimilarity(chroma); // time-time
        float[][] tl = timeLagSimilarity(chroma); // delay (lag) x time
        // For example 2.5 * 5.38 = 13.45, which truncates to 13 frames; it is clamped to at least
        // 1 so the box filters never divide by zero.
        int smoothing = (int) (SMOOTHING_SIZE_SEC * chromaSr);
        if (smoothing < 1) smoothing = 1;
        tl = denoise(tl, tt, smoothing);

        // ---- line discovery + segmentation ---------------------------
        double clipLenSamples = CLIP_LENGTH_SEC * chromaSr;
        int[] rows = localMaximaRows(tl);
        List<Line> lines = detectLines(tl, rows, clipLenSamples);
        if (lines.isEmpty()) return -1.0;

        Map<Line, Integer> scores = countOverlappingLines(lines, OVERLAP_PERCENT_MARGIN * clipLenSamples, clipLenSamples);
        Line best = bestSegment(scores, lines);
        if (best == null) return -1.0;

        // Line.start is a time column in chroma frames, so dividing by chromaSr gives seconds.
        double startSec = best.start / chromaSr;
        // start slightly before the detected line
        startSec -= 1.25;
        return Math.max(0.0, startSec);
    }

    /** Decode the whole source to a 22.05 kHz mono float array. */
    private static float[] loadMono(String url) throws Exception {
        // The source is opened before the try, so the finally block only closes a source that
        // actually opened.
        PcmSource pcm = openSource(url);
        int srcSr = pcm.sampleRate();
        int ch = Math.max(1, pcm.channels());

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 20);
            byte[] buf = new byte[16384];
            int r;
            while ((r = pcm.read(buf, 0, buf.length)) > 0) bos.write(buf, 0, r);
            byte[] all = bos.toByteArray();
            // 16-bit little-endian samples, interleaved channels
            int frameBytes = ch * 2;
            // A trailing partial frame (fewer than ch * 2 bytes) is dropped by the integer
            // division.
            int frames = all.length / frameBytes;
            if (frames <= 0) return null;

            // downmix to mono floats at source sample rate
            float[] srcMono = new float[frames];
            for (int i = 0; i < frames; i++) {
                int base = i * frameBytes;
                int sum = 0;
                for (int c = 0; c < ch; c++) {
                    int idx = base + c * 2;
                    // The low byte is masked to unsigned and the high byte shifted; the short cast
                    // restores the sign of the 16-bit sample.
                    sum += (short) ((all[idx + 1] << 8) | (all[idx] & 0xff));
                }
                // Channels are averaged and then scaled to [-1, 1), e.g. stereo samples 16384 and
                // 0 give 8192 / 32768 = 0.25.
                srcMono[i] = sum / (float) ch / 32768f;
            }
            if (srcSr == TARGET_SR) return srcMono;
            return resampleLinear(srcMono, srcSr, TARGET_SR);
        } finally {
            pcm.close();
        }
    }

    /** Open a PCM source for a local file or a remote stream. */
    private static PcmSource openSource(String url) throws IOException {
        // A "file:" prefix is stripped literally and the rest is used as a path; only a ".mp3"
        // suffix (any case) selects Mp3PcmSource.
        if (url.startsWith("file:")) {
            String path = url.substring("file:".length());
            String lower = path.toLowerCase();
            return lower.endsWith(".mp3") ? Mp3PcmSource.fromFile(path) : new JavaxPcmSource(path);
        }
        // remote URL -> mp3 stream
        return Mp3PcmSource.fromUrl(url);
    }

    /**
     * Linear interpolation between neighbouring input samples; e.g. 44100 to 22050 gives step 2,
     * so out[i] = in[2i] and the output is half as long. An input whose output length would be 1
     * or less is returned unchanged.
     */
    private static float[] resampleLinear(float[] in, int srcSr, int dstSr) {
        int outLen = (int) Math.round(in.length * (double) dstSr / srcSr);
        if (outLen <= 1) return in;
        float[] out = new float[outLen];
        double step = srcSr / (double) dstSr;
        for (int i = 0; i < outLen; i++) {
            double pos = i * step;
            int i0 = (int) pos;
            // Clamped so the last output positions reuse the final input sample instead of reading
            // past the end.
            int i1 = Math.min(i0 + 1, in.length - 1);
            float frac = (float) (pos - i0);
            out[i] = in[i0] * (1 - frac) + in[i1] * frac;
        }
        return out;
    }

    // -----------------------------------------------------------------------
    // Chromagram (n_fft=16384, hop=4096):
    // STFT power -> chroma filterbank -> normalize each frame by its max
    // -----------------------------------------------------------------------
    private static float[][] chromaStft(float[] y) {
        int half = N_FFT / 2;                       // 8192 positive bins
        // Frames are centred on t * HOP for every t up to y.length / HOP, so the first and last
        // frames reach half a window past the signal edges.
        int frames = 1 + (y.length / HOP);
        float[][] chromafb = chromaFilterbank();    // [12][half+1]
        float[] window = hann(N_FFT);

        double[] re = new double[N_FFT];
        double[] im = new double[N_FFT];
        float[] power = new float[half + 1];

        float[][] chroma = new float[12][frames];

        for (int t = 0; t < frames; t++) {
            int center = t * HOP;
            // Each window spans center - 8192 to center + 8191; indices outside the signal come
            // from reflectSample.
            int start = center - half;              // frames are centred
            // frame (reflect-padded outside the signal)
            for (int n = 0; n < N_FFT; n++) {
                re[n] = reflectSample(y, start + n) * window[n];
                im[n] = 0.0;
            }
            fft(re, im);
            for (int k = 0; k <= half; k++) {
                // Only bins 0..half are kept, since for real input the upper half mirrors them.
                power[k] = (float) (re[k] * re[k] + im[k] * im[k]);
            }
            float max = 0f;
            for (int c = 0; c < 12; c++) {
                float[] fb = chromafb[c];
                double acc = 0;
                for (int k = 0; k <= half; k++) acc += fb[k] * power[k];
                float v = (float) acc;
                chroma[c][t] = v;
                // Each frame is divided by its largest chroma value so the strongest pitch class
                // becomes 1; a near-silent frame (max ≤ 1e-8) is left unscaled, which avoids
                // dividing by zero.
                if (Math.abs(v) > max) max = Math.abs(v);
            }
            if (max > 1e-8f) {
                for (int c = 0; c < 12; c++) chroma[c][t] /= max;
            }
        }
        return chroma;
    }

    /**
     * Mirrors the index with the edge sample repeated: for n = 4, index -1 maps to y[0], -2 to
     * y[1] and 4 to y[3].
     */
    private static float reflectSample(float[] y, int i) {
        int n = y.length;
        if (n == 0) return 0;
        if (i >= 0 && i < n) return y[i];
        // reflect padding
        int period = 2 * n;
        int m = ((i % period) + period) % period;
        return m < n ? y[m] : y[period - 1 - m];
    }

    /**
     * The n - 1 denominator makes the window symmetric, with w[0] and w[n-1] both 0.
     */
    private static float[] hann(int n) {
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            w[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)));
        }
        return w;
    }

    // -----------------------------------------------------------------------
    // Chroma filterbank: gaussian bumps per pitch class, weighted around
    // octave 5, rows rolled by 3. Returns [12][N_FFT/2 + 1].
    // -----------------------------------------------------------------------
    private static float[][] chromaFilterbank() {
        int nChroma = 12;
        int half = N_FFT / 2;            // 8192
        int cols = half + 1;
        double ctroct = 5.0;
        double octwidth = 2.0;

        // frqbins[i] = n_chroma * octaves above 27.5 Hz of fft bin i
        double[] frqbins = new double[N_FFT]; // full fft length for binwidth, use half+1 for fft part
        // Bin frequencies become semitone positions above 27.5 Hz (440 / 16), e.g. 440 Hz lies 4
        // octaves up and maps to 48.
        for (int k = 1; k < N_FFT; k++) {
            double freq = k * (double) TARGET_SR / N_FFT;
            frqbins[k] = nChroma * (Math.log(freq / (440.0 / 16.0)) / Math.log(2.0));
        }
        // The zero-frequency bin has no logarithm, so it is placed 1.5 octaves (18 units) below
        // bin 1.
        frqbins[0] = frqbins[1] - 1.5 * nChroma;

        double[] binwidth = new double[N_FFT];
        for (int k = 0; k < N_FFT - 1; k++) {
            // Widths are floored at 1 so the Gaussian bumps of closely spaced low bins are not
            // made arbitrarily narrow.
            binwidth[k] = Math.max(frqbins[k + 1] - frqbins[k], 1.0);
        }
        binwidth[N_FFT - 1] = 1.0;

        // Half of the 12 chroma steps, 6, used to wrap distances into [-6, 6).
        double n2 = Math.round(nChroma / 2.0);
        // weights[c, i]
        float[][] wts = new float[nChroma][cols];
        for (int k = 0; k < cols; k++) {
            double[] col = new double[nChroma];
            for (int c = 0; c < nChroma; c++) {
                double d = frqbins[k] - c;
                // Wraps the semitone distance onto the pitch circle, e.g. frqbins 47.2 against c =
                // 11: 36.2 + 6 + 120 = 162.2, mod 12 = 6.2, minus 6 = 0.2.
                d = mod(d + n2 + 10 * nChroma, nChroma) - n2;
                col[c] = Math.exp(-0.5 * Math.pow((2.0 * d) / binwidth[k], 2.0));
            }
            // each bin divided by its L2 norm over the chroma axis
            double norm = 0;
            for (double v : col) norm += v * v;
            norm = Math.sqrt(norm);
            if (norm < 1e-12) norm = 1.0;
            // Gaussian weighting centred 5 octaves above 27.5 Hz (880 Hz) with a 2-octave spread,
            // so very low and very high bins count less.
            double octScale = Math.exp(-0.5 * Math.pow(((frqbins[k] / nChroma) - ctroct) / octwidth, 2.0));
            for (int c = 0; c < nChroma; c++) {
                wts[c][k] = (float) ((col[c] / norm) * octScale);
            }
        }

        // out[w] = weights[(w + 3) mod n_chroma]  ->  shift rows up by 3
        float[][] rolled = new float[nChroma][cols];
        for (int c = 0; c < nChroma; c++) {
            // Index 0 of wts sits on 27.5 Hz, which is A, so row 0 of the result takes the bump 3
            // semitones higher, C; the row arrays are shared with wts, not copied.
            rolled[c] = wts[(c + 3) % nChroma];
        }
        return rolled;
    }

    /**
     * Unlike the % operator, this returns a remainder in [0, b) for negative a when b is positive.
     */
    private static double mod(double a, double b) {
        double m = a % b;
        return m < 0 ? m + b : m;
    }

    // -----------------------------------------------------------------------
    // FFT — iterative radix-2 in-place. size must be a power of two.
    // -----------------------------------------------------------------------
    private static void fft(double[] re, double[] im) {
        // Both arrays must have the same power-of-two length; the transform overwrites them with
        // the spectrum.
        int n = re.length;
        // bit-reversal
        for (int i = 1, j = 0; i < n; i++) {
            // Increments j as a bit-reversed counter by clearing its leading set bits and setting
            // the next clear one, so each index pair is swapped exactly once (when i < j).
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The negative angle gives the forward transform; each stage advances the twiddle
            // factor cr + i·ci by repeated multiplication instead of calling cos and sin per
            // butterfly.
            double ang = -2 * Math.PI / len;
            double wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * cr - im[b] * ci;
                    double xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                    double ncr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = ncr;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // time_time_similarity:  m[t1][t2] = 1 - euclidean(chroma[:,t1], chroma[:,t2]) / sqrt(12)
    // chroma is [12][T]
    // -----------------------------------------------------------------------
    private static float[][] timeTimeSimilarity(float[][] chroma) {
        // Chroma values are non-negative and at most 1 after per-frame normalisation, so the
        // distance is at most sqrt(12) and each entry falls in [0, 1]; cost is n² · 12.
        int n = chroma[0].length;
        float[][] m = new float[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double s = 0;
                for (int c = 0; c < 12; c++) {
                    double d = chroma[c][i] - chroma[c][j];
                    s += d * d;
                }
                m[i][j] = (float) (1.0 - Math.sqrt(s) / SQRT12);
            }
        }
        return m;
    }

    /**
     * Declared after its users but initialised during class initialisation, before any static
     * method runs.
     */
    private static final double SQRT12 = Math.sqrt(12.0);

    // -----------------------------------------------------------------------
    // Delay-x-time similarity:
    //   M[delay][t1] = 1 - euclidean(chroma[:,t1], chroma[:,t1 - delay]) / sqrt(12)
    // axes are [delay][time]; entries with delay > t1 stay 0.
    // -----------------------------------------------------------------------
    private static float[][] timeLagSimilarity(float[][] chroma) {
        // Row 0 compares each frame with itself and is all ones; cells with delay > t1 keep their
        // default 0.
        int n = chroma[0].length;
        float[][] m = new float[n][n];
        for (int t1 = 0; t1 < n; t1++) {
            for (int delay = 0; delay <= t1; delay++) {
                int t2 = t1 - delay;
                double s = 0;
                for (int c = 0; c < 12; c++) {
                    double d = chroma[c][t1] - chroma[c][t2];
                    s += d * d;
                }
                m[delay][t1] = (float) (1.0 - Math.sqrt(s) / SQRT12);
            }
        }
        return m;
    }

    // -----------------------------------------------------------------------
    // denoise: subtract non-horizontal structure, gaussian-smooth along time,
    // clamp negatives and clear the smallest lags
    // -----------------------------------------------------------------------
    private static float[][] denoise(float[][] m, float[][] ttS, int smoothingSize) {
        int n = m.length; // square

        // horizontal path filter via causal moving average (size = smoothing_size)
        float[][] hma = boxRows(m, smoothingSize); // [n][n + smoothing - 1]

        float[][] maxHorizontal = new float[n][n];
        for (int r = 0; r < n; r++)
            for (int c = 0; c < n; c++)
                maxHorizontal[r][c] = Math.max(hma[r][c], hma[r][c + smoothingSize - 1]);

        // Same one-sided averages along the lag axis: vma[row][col] uses the window ending at row
        // and vma[row + s - 1][col] the window starting at row.
        float[][] vma = boxCols(m, smoothingSize); // [n + s - 1][n]
        float[][] dma = boxRows(ttS, smoothingSize); // [n][n + s - 1]

        float[][] denoised = new float[n][n];
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                float down = vma[row][col];
                float up = vma[row + smoothingSize - 1][col];
                float ll = 0f, ur = 0f;
                // For cells below the diagonal ll and ur stay 0, so the minimum there is at most
                // 0.
                if (row < col) {
                    int tri = col - row; // delay
                    // Reads the row-averaged time-time matrix at row col - row for both window
                    // positions.
                    ll = dma[tri][col];
                    ur = dma[tri][col + smoothingSize - 1];
                }
                float a4Max = Math.max(Math.max(down, up), Math.max(ll, ur));
                float a4Min = Math.min(Math.min(up, down), Math.min(ll, ur));

                // horizontal dominates -> subtract the weakest other direction, else the strongest
                float suppression = maxHorizontal[row][col] > a4Max ? a4Min : a4Max;
                // Cells with time before lag are outside the filled triangle and are forced to 0.
                denoised[row][col] = col >= row ? m[row][col] - suppression : 0f;
            }
        }
        // gaussian along each row (time axis)
        denoised = gaussianRows(denoised, smoothingSize);
        // keep only positive values
        for (int r = 0; r < n; r++)
            for (int c = 0; c < n; c++)
                if (denoised[r][c] < 0) denoised[r][c] = 0;
        // ignore the smallest lags (r < 5)
        for (int r = 0; r < 5 && r < n; r++) Arrays.fill(denoised[r], 0f);

        return denoised;
    }

    /** causal moving average along each row: out[r][x] = mean(in[r][x-size+1..x]), width n + size - 1 */
    private static float[][] boxRows(float[][] m, int size) {
        int n = m.length;
        int w = n + size - 1;
        float[][] out = new float[n][w];
        float inv = 1f / size;
        for (int r = 0; r < n; r++) {
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int k = 0; k < size; k++) {
                    int src = x - k;
                    if (src < 0 || src >= n) continue;
                    sum += m[r][src];
                }
                out[r][x] = sum * inv;
            }
        }
        return out;
    }

    /**
     * Column counterpart of boxRows, with the same zero padding and fixed divisor.
     */
    private static float[][] boxCols(float[][] m, int size) {
        int n = m.length;
        int h = n + size - 1;
        float[][] out = new float[h][n];
        float inv = 1f / size;
        for (int c = 0; c < n; c++) {
            for (int x = 0; x < h; x++) {
                float sum = 0;
                for (int k = 0; k < size; k++) {
                    int src = x - k;
                    if (src < 0 || src >= n) continue;
                    sum += m[src][c];
                }
                out[x][c] = sum * inv;
            }
        }
        return out;
    }

    /** symmetric gaussian along each row, reflect boundary, truncate 4 sigma */
    private static float[][] gaussianRows(float[][] m, int sigma) {
        int n = m.length;
        // E.g. sigma 13 gives radius 52 and 105 taps, normalised to sum 1 so a constant row is
        // left unchanged.
        int radius = (int) (4.0 * sigma + 0.5);
        float[] kernel = new float[2 * radius + 1];
        double s2 = (double) sigma * sigma;
        double sum = 0;
        for (int i = -radius; i <= radius; i++) {
            double v = Math.exp(-0.5 * (i * i) / s2);
            kernel[i + radius] = (float) v;
            sum += v;
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] = (float) (kernel[i] / sum);

        int cols = n;
        float[][] out = new float[n][cols];
        for (int r = 0; r < n; r++) {
            float[] row = m[r];
            for (int c = 0; c < cols; c++) {
                float acc = 0;
                for (int t = -radius; t <= radius; t++) {
                    int idx = reflectIndex(c + t, cols);
                    acc += kernel[t + radius] * row[idx];
                }
                out[r][c] = acc;
            }
        }
        return out;
    }

    /**
     * Same edge-repeating reflection as reflectSample, returning an index instead of a sample.
     */
    private static int reflectIndex(int i, int n) {
        if (n == 1) return 0;
        int period = 2 * n;
        int m = ((i % period) + period) % period;
        return m < n ? m : period - 1 - m;
    }

    // -----------------------------------------------------------------------
    // Line discovery
    // -----------------------------------------------------------------------

    @Environment(EnvType.CLIENT)
    private static final class Line {
        /**
         * start and end are time columns in the lag matrix (end exclusive) and lag is the row;
         * without equals or hashCode, each instance is its own HashMap key.
         */
        final int start, end, lag;

        Line(int start, int end, int lag) {
            this.start = start;
            this.end = end;
            this.lag = lag;
        }
    }

    /** rows (lags) whose mean similarity is a local maximum */
    private static int[] localMaximaRows(float[][] tl) {
        // Row r has n - r filled cells (columns r to n - 1), so dividing by that gives a true
        // mean; the last row divides by 1, not 0.
        int n = tl.length;
        double[] norm = new double[n];
        for (int r = 0; r < n; r++) {
            double s = 0;
            for (int c = 0; c < n; c++) s += tl[r][c];
            norm[r] = s / (n - r);
        }
        ArrayList<Integer> maxima = new ArrayList<>();
        for (int r = 1; r < n - 1; r++) {
            // Strict comparisons skip plateaus, and rows 0 and n - 1 are never chosen.
            if (norm[r] > norm[r - 1] && norm[r] > norm[r + 1]) maxima.add(r);
        }
        int[] out = new int[maxima.size()];
        for (int i = 0; i < out.length; i++) out[i] = maxima.get(i);
        return out;
    }

    private static List<Line> detectLines(float[][] tl, int[] rows, double minLen) {
        double threshold = LINE_THRESHOLD;
        List<Line> segs = new ArrayList<>();
        // Lowers the threshold until at least MIN_LINES segments appear; if no pass reaches that,
        // the last pass's result is returned, which may be empty.
        for (int it = 0; it < NUM_ITERATIONS; it++) {
            segs = detectLinesHelper(tl, rows, threshold, minLen);
            if (segs.size() >= MIN_LINES) break;
            threshold *= 0.95;
        }
        return segs;
    }

    private static List<Line> detectLinesHelper(float[][] tl, int[] rows, double threshold, double minLen) {
        int n = tl.length;
        List<Line> segs = new ArrayList<>();
        for (int row : rows) {
            // A repeat must be at least one clip length after its earlier occurrence, so shorter
            // lags are skipped.
            if (row < minLen) continue;
            Integer segStart = null;
            // Scanning starts at col = row because cells before the diagonal are always 0.
            for (int col = row; col < n; col++) {
                if (tl[row][col] > threshold) {
                    if (segStart == null) segStart = col;
                } else {
                    // A run must be strictly longer than minLen frames; the first column below the
                    // threshold becomes the exclusive end.
                    if (segStart != null && (col - segStart) > minLen) {
                        segs.add(new Line(segStart, col, row));
                    }
                    segStart = null;
                }
            }
            // A repetition that lasts to the last frame closes at n.
            if (segStart != null && (n - segStart) > minLen) segs.add(new Line(segStart, n, row));
        }
        return segs;
    }

    /**
     * Scores each line by how many others repeat it. vert means b covers a's time span within
     * margin at another lag; diag compares the earlier occurrences, start - lag to end - lag. Both
     * require lags more than minLen apart, so a line never counts itself. E.g. a = (100, 200, lag
     * 300), margin 16, b = (90, 210, lag 150): 90 < 116 and 210 > 184, so vert holds.
     */
    private static Map<Line, Integer> countOverlappingLines(List<Line> lines, double margin, double minLen) {
        Map<Line, Integer> scores = new HashMap<>();
        for (Line l : lines) scores.put(l, 0);
        for (Line a : lines) {
            for (Line b : lines) {
                boolean vert = b.start < a.start + margin && b.end > a.end - margin
                        && Math.abs(b.lag - a.lag) > minLen;
                boolean diag = b.start - b.lag < a.start - a.lag + margin
                        && b.end - b.lag > a.end - a.lag - margin
                        && Math.abs(b.lag - a.lag) > minLen;
                if (vert || diag) scores.put(a, scores.get(a) + 1);
            }
        }
        return scores;
    }

    /**
     * Highest score wins, ties go to the longer span and remaining ties to the earlier line in the
     * list; with the MIN_VALUE start, null is returned only for an empty list.
     */
    private static Line bestSegment(Map<Line, Integer> scores, List<Line> lines) {
        Line best = null;
        int bestScore = Integer.MIN_VALUE;
        int bestLen = Integer.MIN_VALUE;
        for (Line l : lines) {
            int sc = scores.getOrDefault(l, 0);
            int len = l.end - l.start;
            if (sc > bestScore || (sc == bestScore && len > bestLen)) {
                bestScore = sc;
                bestLen = len;
                best = l;
            }
        }
        return best;
    }
}
