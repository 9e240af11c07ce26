/*
 * One instance plays one track at a time. `start` stops the current Track, creates a new one that
 * captures the pending transition fields, and runs it on a new daemon thread. The public controls
 * only flip volatile flags or set the seek value on the current Track; its thread polls these once
 * per 1024-frame block. The thread decodes through Pcm at the tempo rate, applies fades and master
 * volume, and can mix a gliding tail of the previous source. It writes 16-bit stereo to the line
 * and reports position. When this player is the feeder, the thread also runs `analyse` to update
 * the static visualizer values.
 */
package yun.shan.musicplayer.music;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.util.Log;

/**
 * 一台播放“碟机”：在自己的线程上经 {@link PcmSource} 解码，变速（线性插值重采样）、
 * 淡入淡出、音量后以立体声 16 位写入 javax.sound 的 SourceDataLine。
 * 混音器 {@link AudioMixer} 持有两台，交叉淡入与“频率过渡”靠两台同时发声完成。
 */
@Environment(EnvType.CLIENT)
public final class AudioPlayer {

    /** 低频起音强度 0..1，供歌词律动与背景脉动读取。 */
    public static volatile float BEAT = 0f;
    /** 平滑后的幅度谱：256 个线性频段（0 ~ 采样率/4），未归一化。 */
    public static final float[] VISUALIZER_SMOOTH = new float[256];

    /**
     * Frames per line write and per spectrum; `analyse` needs a power of two.
     */
    private static final int BLOCK = 1024;
    /** 最后一次 setFeedsStatics(true) 的碟机，只有它写 BEAT / VISUALIZER_SMOOTH。 */
    private static volatile AudioPlayer feeder;
    /**
     * Slow running mean of bass magnitude, updated only inside `analyse`.
     */
    private static float bassSlow;

    /** 当前载入的地址；stop() 后为 null。 */
    volatile String source;
    /**
     * Transition parameters read by the next `start`, which then nulls the source, so one
     * transition applies to one start only.
     */
    volatile String pendingTransportSrcA;
    volatile float pendingTransportMs;
    volatile long pendingTransportSrcASeekMs;

    private volatile LongConsumer onProgress;
    private volatile Runnable onEnd;
    private volatile float masterVolume = 1f;
    private volatile Track track;

    /** 本地 "file:路径" 按扩展名选解码器；远程地址按 MP3 流解码。 */
    static PcmSource openPcm(String url) throws IOException {
        // A "file:" URL ending in .mp3 (any case) goes to `Mp3PcmSource.fromFile`, any other
        // extension to `JavaxPcmSource`, and a URL without "file:" to `fromUrl`.
        if (url.startsWith("file:")) {
            String path = url.substring("file:".length());
            return path.toLowerCase(Locale.ROOT).endsWith(".mp3") ? Mp3PcmSource.fromFile(path) : new JavaxPcmSource(path);
        }
        return Mp3PcmSource.fromUrl(url);
    }

    public void setOnProgress(LongConsumer cb) { this.onProgress = cb; }
    public void setOnEnd(Runnable cb) { this.onEnd = cb; }

    public void setFeedsStatics(boolean feeds) {
        // Clearing only when this instance is still the feeder keeps an older player from
        // unseating a newer one.
        if (feeds) feeder = this;
        else if (feeder == this) feeder = null;
    }

    public void play(String url) { start(url, 0f, 1f, 0L, false); }

    public void playFadeIn(String url, float fadeMs) { start(url, fadeMs, 1f, 0L, false); }

    public void playFadeIn(String url, float fadeMs, float tempo, long startMs) {
        start(url, fadeMs, tempo, startMs, false);
    }

    /** 预先打开并定位到 startMs，静候 {@link #releaseArmed()} 再开始淡入；过渡副本从暂存位置加上静候的时长开始（上一首一直在播）。 */
    public void armFadeIn(String url, float fadeMs, float tempo, long startMs) {
        start(url, fadeMs, tempo, startMs, true);
    }

    public void releaseArmed() {
        Track t = track;
        if (t != null && t.armed) {
            // Takes over feeding only if some player is already feeding.
            if (feeder != null) feeder = this;
            // The armed wait is recorded so the run loop can skip the transition copy forward by
            // it, since the previous track kept playing during the wait.
            t.armedMs = System.currentTimeMillis() - t.armedAt;
            t.armed = false;
        }
    }

    /** 在 fadeMs 内淡出后停下；不触发结束回调。 */
    public void fadeOutToIdle(float fadeMs) {
        Track t = track;
        // Clamped to at least 1 ms because the run loop starts a fade-out only when `fadeOutMs` >
        // 0.
        if (t != null) t.fadeOutMs = Math.max(1f, fadeMs);
    }

    /** 立即停止；不触发结束回调。 */
    public void stop() {
        Track t = track;
        // `track` is cleared first, so the thread's `track == this` check fails and it does not
        // call `onEnd`.
        track = null;
        source = null;
        if (t != null) t.stopped = true;
    }

    public void pause() {
        Track t = track;
        if (t != null) t.paused = true;
    }

    public void resume() {
        Track t = track;
        if (t != null) t.paused = false;
    }

    public void seek(long ms) {
        Track t = track;
        if (t == null) return;
        // `posMs` is updated at once so `getPositionMs` reflects the seek before the thread
        // consumes `seekMs`.
        t.posMs = Math.max(0, ms);
        t.seekMs.set(Math.max(0, ms));
    }

    public void dispose() {
        stop();
        setFeedsStatics(false);
    }

    public boolean isPlaying() {
        Track t = track;
        return t != null && !t.stopped && !t.paused && !t.armed && !t.finished;
    }

    public long getPositionMs() {
        Track t = track;
        return t == null ? 0 : t.posMs;
    }

    public long getDurationMs() {
        Track t = track;
        return t == null ? 0 : Math.max(0, t.durMs);
    }

    public float getMasterVolume() { return masterVolume; }

    public void setMasterVolume(float v) { masterVolume = Math.max(0f, Math.min(1f, v)); }

    private void start(String url, float fadeMs, float tempo, long startMs, boolean armed) {
        // The previous Track is only flagged; its thread exits at its next loop check and closes
        // its own line and sources.
        stop();
        source = url;
        Track t = new Track(url, fadeMs, tempo, startMs, pendingTransportSrcA, pendingTransportMs,
                pendingTransportSrcASeekMs);
        pendingTransportSrcA = null;
        t.armed = armed;
        track = t;
        Thread th = new Thread(t, "melodify-audio");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Returns -1 for an unknown length or source type; `getDurationMs` reports that as 0.
     */
    static long durationOf(PcmSource s) {
        if (s instanceof Mp3PcmSource m) return m.durationMs();
        if (s instanceof JavaxPcmSource j) return j.durationMs();
        return -1;
    }

    @Environment(EnvType.CLIENT)
    private final class Track implements Runnable {
        final String url, transSrc;
        final float fadeInMs, tempo, transMs;
        /**
         * `armedAt` is set at construction, so `releaseArmed` measures the wait from `start`.
         */
        final long startMs, transSeekMs, armedAt = System.currentTimeMillis();
        final AtomicLong seekMs = new AtomicLong(-1);
        volatile boolean armed, stopped, paused, finished;
        volatile float fadeOutMs;
        volatile long posMs, durMs = -1, armedMs;

        Track(String url, float fadeInMs, float tempo, long startMs, String transSrc, float transMs, long transSeekMs) {
            this.url = url;
            this.fadeInMs = fadeInMs;
            // A tempo of zero or below is treated as 1.
            this.tempo = tempo > 0 ? tempo : 1f;
            this.startMs = startMs;
            this.transSrc = transSrc;
            this.transMs = transMs;
            this.transSeekMs = transSeekMs;
            this.posMs = Math.max(0, startMs);
        }

        @Override
        public void run() {
            PcmSource src = null, srcA = null;
            SourceDataLine line = null;
            try {
                src = openPcm(url);
                durMs = durationOf(src);
                Pcm b = new Pcm(src);
                if (startMs > 0) b.seek(startMs);
                int sr = b.sr;
                // 频率过渡：同时渲染上一首的一段，音高从原样滑向新歌（按过零率估计的比值），音量渐隐
                Pcm a = null;
                double ratioA = 0, glide = 1;
                // Transition length in output frames: 3000 ms at 44100 Hz gives 132300.
                long transFrames = (long) (transMs * sr / 1000f);
                if (transSrc != null && transFrames > 0) {
                    try {
                        srcA = openPcm(transSrc);
                        a = new Pcm(srcA);
                        a.seek(transSeekMs);
                        // `ratioA` lets the previous source play at its own speed at this output
                        // rate. `glide` is the speed factor the previous source moves toward by
                        // the end of the transition.
                        ratioA = a.sr / (double) sr;
                        glide = pitchRatio(a.zcr(), b.zcr());
                    } catch (IOException e) {
                        Log.error("过渡音源打开失败: " + transSrc, e);
                        a = null;
                    }
                }
                AudioFormat fmt = new AudioFormat(sr, 16, 2, true, false);
                line = AudioSystem.getSourceDataLine(fmt);
                // The buffer is sr/5×4 bytes, i.e. 200 ms of 4-byte stereo frames: 35280 bytes at
                // 44100 Hz.
                line.open(fmt, sr / 5 * 4);

                byte[] out = new byte[BLOCK * 4];
                float[] lr = new float[2], mono = new float[BLOCK];
                long made = 0, fadeOutStart = -1, fadeOutLen = 1, lastReport = 0;
                long fadeInFrames = (long) (fadeInMs * sr / 1000f);
                boolean ended = false;
                while (!stopped) {
                    // `getAndSet` consumes a seek request once. A seek drops the transition tail
                    // and flushes audio still queued in the line.
                    long seek = seekMs.getAndSet(-1);
                    if (seek >= 0) {
                        b.seek(seek);
                        a = null;
                        line.flush();
                    }
                    // While armed or paused the line is stopped, not flushed, and the flags are
                    // polled every 10 ms.
                    if (armed || paused) {
                        if (line.isRunning()) line.stop();
                        if (paused && feeder == AudioPlayer.this) BEAT = 0f;
                        Thread.sleep(10);
                        continue;
                    }
                    // Applies only before the first frame is made, shifting the previous-track
                    // copy by the armed wait.
                    if (armedMs > 0 && made == 0 && a != null) a.seek(transSeekMs + armedMs);
                    if (!line.isRunning()) line.start();
                    // The fade-out start is latched once at the current frame; later calls to
                    // `fadeOutToIdle` do not change its length.
                    if (fadeOutMs > 0 && fadeOutStart < 0) {
                        fadeOutStart = made;
                        fadeOutLen = Math.max(1, (long) (fadeOutMs * sr / 1000f));
                    }
                    float vol = masterVolume;
                    int n = 0;
                    for (; n < BLOCK; n++, made++) {
                        if (!b.next(tempo, lr)) { ended = true; break; }
                        float g = vol;
                        // Linear fade-in: with `fadeInFrames` 4410, frame 2205 gets half gain. The
                        // fade-out factor below multiplies on top of this.
                        if (made < fadeInFrames) g *= made / (float) fadeInFrames;
                        if (fadeOutStart >= 0) g *= Math.max(0f, 1f - (made - fadeOutStart) / (float) fadeOutLen);
                        float l = lr[0] * g, r = lr[1] * g;
                        // `k` runs 0→1 over `transFrames`. The read rate moves from `ratioA` to
                        // `ratioA`×`glide`, and the gain from `vol` to 0; with `glide` 1.1,
                        // halfway reads 1.05×`ratioA` frames per output frame. This tail is not
                        // shaped by the fade-in or fade-out.
                        if (a != null && made < transFrames) {
                            float k = made / (float) transFrames;
                            if (a.next(ratioA * (1 + (glide - 1) * k), lr)) {
                                l += lr[0] * vol * (1 - k);
                                r += lr[1] * vol * (1 - k);
                            } else {
                                a = null;
                            }
                        }
                        mono[n] = (l + r) * 0.5f;
                        put(out, n * 4, l);
                        put(out, n * 4 + 2, r);
                    }
                    line.write(out, 0, n * 4);
                    // Analysed only on full blocks, so the FFT always gets BLOCK samples.
                    if (feeder == AudioPlayer.this && n == BLOCK) analyse(mono, sr);
                    // Frames still queued in the line have not been heard yet. Each output frame
                    // consumes `tempo` source frames, so the heard position is decoded time minus
                    // the queued time. Example: 10000 ms decoded, 8820 frames queued at 44100 Hz
                    // and tempo 1 gives 9800.
                    long queued = (line.getBufferSize() - line.available()) / 4;
                    posMs = Math.max(0, (long) (b.trackMs() - queued * tempo * 1000.0 / sr));
                    long now = System.currentTimeMillis();
                    LongConsumer cb = onProgress;
                    // Progress is reported at most every 250 ms, but at once after a seek.
                    if (cb != null && (now - lastReport >= 250 || seek >= 0)) {
                        lastReport = now;
                        cb.accept(posMs);
                    }
                    // A finished fade-out exits without draining; a natural end drains so the tail
                    // is heard.
                    if (fadeOutStart >= 0 && made - fadeOutStart >= fadeOutLen) break;
                    if (ended) {
                        line.drain();
                        break;
                    }
                }
                finished = true;
                // `onEnd` runs on this audio thread, only for a natural end of the still-current
                // Track.
                if (ended && !stopped && track == this) {
                    Runnable r = onEnd;
                    if (r != null) r.run();
                }
            } catch (Throwable e) {
                finished = true;
                Log.error("播放失败: " + url, e);
            } finally {
                // Statics are zeroed only if this player feeds and no newer Track has replaced
                // this one.
                if (feeder == AudioPlayer.this && (track == this || track == null)) {
                    BEAT = 0f;
                    Arrays.fill(VISUALIZER_SMOOTH, 0f);
                }
                if (line != null) line.close();
                if (src != null) src.close();
                if (srcA != null) srcA.close();
            }
        }
    }

    private static void put(byte[] out, int at, float v) {
        // The value is clamped, scaled and written little-endian: 1.0 becomes 32767 and -1.0
        // becomes -32767.
        int s = Math.round(Math.max(-1f, Math.min(1f, v)) * 32767f);
        out[at] = (byte) s;
        out[at + 1] = (byte) (s >> 8);
    }

    /** 新歌与上一首的过零率之比，折进同一八度后限制在 0.8~1.25。 */
    private static double pitchRatio(float zcrA, float zcrB) {
        // The ratio is folded by octaves into [0.707, 1.414] and then clamped. Example: zcrA 0.03
        // and zcrB 0.1 give 3.33, then 1.67, then 0.83.
        if (zcrA <= 0 || zcrB <= 0) return 1;
        double r = zcrB / zcrA;
        while (r < 0.707) r *= 2;
        while (r > 1.414) r /= 2;
        return Math.max(0.8, Math.min(1.25, r));
    }

    /** 一块单声道样本 → 汉宁窗 FFT → 平滑频谱与低频起音强度。 */
    private static void analyse(float[] mono, int sr) {
        int n = mono.length;
        float[] re = new float[n], im = new float[n];
        // A Hann window tapers the block edges before the transform.
        for (int i = 0; i < n; i++) re[i] = mono[i] * (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)));
        // In-place bit-reversal reordering; this relies on `n` being a power of two. `im` starts
        // at zero because the input is real.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) { float t = re[i]; re[i] = re[j]; re[j] = t; }
        }
        // Iterative radix-2 butterflies, doubling the span from 2 up to `n`.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    float cr = (float) Math.cos(ang * k), ci = (float) Math.sin(ang * k);
                    int p = i + k, q = p + len / 2;
                    float xr = re[q] * cr - im[q] * ci, xi = re[q] * ci + im[q] * cr;
                    re[q] = re[p] - xr; im[q] = im[p] - xi;
                    re[p] += xr; im[p] += xi;
                }
            }
        }
        float bass = 0;
        // Bins 1..`bassTop` cover about 200 Hz, skipping DC bin 0. At 44100 Hz and n=1024 the bins
        // are about 43 Hz apart, giving `bassTop` 5.
        int bassTop = Math.max(2, Math.round(200f * n / sr));
        for (int k = 0; k < VISUALIZER_SMOOTH.length; k++) {
            float mag = (float) Math.sqrt(re[k] * re[k] + im[k] * im[k]);
            float v = VISUALIZER_SMOOTH[k];
            // Asymmetric smoothing: a bin rises half way toward a larger magnitude per block but
            // falls only 20% of the way.
            VISUALIZER_SMOOTH[k] = v + (mag - v) * (mag > v ? 0.5f : 0.2f);
            if (k >= 1 && k <= bassTop) bass += mag;
        }
        // 低频能量高出慢速均值即为起音；BEAT 取脉冲并缓慢回落
        float onset = Math.max(0f, Math.min(1f, (bass / (bassSlow + 1e-3f) - 1.15f) / 1.5f));
        bassSlow += (bass - bassSlow) * 0.04f;
        // Without new onsets, BEAT decays by 0.88 per block.
        BEAT = Math.max(onset, BEAT * 0.88f);
    }

    /** 从 PcmSource 读出的立体声浮点帧，可按任意速率比线性插值取样。 */
    @Environment(EnvType.CLIENT)
    private static final class Pcm {
        final PcmSource src;
        final int sr, ch;
        private final byte[] raw;
        private int rawLen, n;
        /**
         * Decoded left and right frames. `n` counts the valid ones; `pos` is a fractional read
         * index into them; `base` is the absolute frame index of element 0.
         */
        private float[] l = new float[8192], r = new float[8192];
        private double pos;
        private long base;
        private boolean eof;

        Pcm(PcmSource src) {
            this.src = src;
            this.sr = src.sampleRate();
            this.ch = Math.max(1, src.channels());
            // Whole frames only: 6 channels use 12 bytes per frame, so 8192 - 8 = 8184 bytes.
            this.raw = new byte[8192 - 8192 % (ch * 2)];
        }

        /** 取下一帧到 lr，读位置前进 ratio 个源帧；流尽返回 false。 */
        boolean next(double ratio, float[] lr) throws IOException {
            int i = (int) pos;
            // Interpolation needs frames i and i+1, so the buffer is refilled until both exist or
            // the source ends; at the end the last frame pairs with itself.
            while (i + 1 >= n && !eof) {
                fill();
                i = (int) pos;
            }
            if (i >= n) return false;
            int j = Math.min(i + 1, n - 1);
            float f = (float) (pos - i);
            lr[0] = l[i] + (l[j] - l[i]) * f;
            lr[1] = r[i] + (r[j] - r[i]) * f;
            pos += ratio;
            return true;
        }

        private void fill() throws IOException {
            // Frames before `pos` are discarded while its fraction is kept; `base` grows by the
            // same count, so `trackMs` stays absolute.
            int drop = Math.min(n, (int) pos);
            System.arraycopy(l, drop, l, 0, n - drop);
            System.arraycopy(r, drop, r, 0, n - drop);
            n -= drop;
            pos -= drop;
            base += drop;
            // New bytes are appended after any partial frame left from the previous read.
            int got = src.read(raw, rawLen, raw.length - rawLen);
            if (got <= 0) {
                eof = true;
                return;
            }
            rawLen += got;
            int fb = ch * 2, frames = rawLen / fb;
            // Grows to twice the needed size to limit reallocation.
            if (n + frames > l.length) {
                l = Arrays.copyOf(l, (n + frames) * 2);
                r = Arrays.copyOf(r, (n + frames) * 2);
            }
            for (int f = 0; f < frames; f++) {
                int o = f * fb;
                // Signed 16-bit little-endian. Only the first two channels are read, and mono is
                // copied to the right channel.
                float left = (short) ((raw[o + 1] << 8) | (raw[o] & 0xFF)) / 32768f;
                l[n] = left;
                r[n++] = ch > 1 ? (short) ((raw[o + 3] << 8) | (raw[o + 2] & 0xFF)) / 32768f : left;
            }
            // Bytes of a trailing partial frame move to the front for the next read.
            rawLen -= frames * fb;
            System.arraycopy(raw, frames * fb, raw, 0, rawLen);
        }

        void seek(long ms) throws IOException {
            long at = src.seek(ms);
            n = rawLen = 0;
            pos = 0;
            eof = false;
            // `base` comes from the position `src.seek` returns, not from the requested `ms`.
            base = at * sr / 1000L;
        }

        double trackMs() { return (base + pos) * 1000.0 / sr; }

        /** 缓冲开头一段左声道的过零率（每帧过零次数）。 */
        float zcr() throws IOException {
            // Fills at most once and measures only what is buffered.
            if (n < 2 && !eof) fill();
            int c = 0;
            for (int i = 1; i < n; i++) if ((l[i] >= 0) != (l[i - 1] >= 0)) c++;
            return n > 1 ? c / (float) n : 0f;
        }
    }
}
