/*
 * Checks BeatAnalyzer on synthetic click tracks, and AutomixPlanner on two files built from them.
 * clicks writes one decaying 1 kHz burst per beat period. stereo turns that into the 16-bit
 * little-endian stereo bytes that TestAudio.wav and mp3 are given.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeatAnalyzerTest {
    @TempDir Path dir;

    /** Mono clicks (10 ms decaying 1 kHz bursts) at {@code bpm}, the first at {@code firstMs}. */
    static float[] clicks(double sec, double bpm, double firstMs) {
        float[] s = new float[(int) (sec * TestAudio.SR)];
        // Beats are 60/bpm seconds apart, so at 128 bpm a click lands every 0.469 s, starting at
        // firstMs.
        for (double t = firstMs / 1000; t < sec; t += 60 / bpm) {
            int at = (int) (t * TestAudio.SR);
            // Each burst is 441 samples and decays by e^(-i/100). The bound cuts short a click
            // that would run past the end of the buffer.
            for (int i = 0; i < 441 && at + i < s.length; i++) {
                s[at + i] = (float) (0.8 * Math.exp(-i / 100.0) * Math.sin(2 * Math.PI * 1000 * i / TestAudio.SR));
            }
        }
        return s;
    }

    static byte[] stereo(float[] mono) {
        byte[] b = new byte[mono.length * 4];
        for (int i = 0; i < mono.length; i++) {
            // The sample is scaled to a short. The low byte goes to offsets 0 and 2 and the high
            // byte to 1 and 3, so both channels carry the same value.
            short v = (short) Math.round(mono[i] * 32767);
            b[i * 4] = b[i * 4 + 2] = (byte) v;
            b[i * 4 + 1] = b[i * 4 + 3] = (byte) (v >> 8);
        }
        return b;
    }

    @Test
    void findsTempoAndFirstBeatOfAClickTrack() {
        BeatAnalyzer.BeatGrid g = BeatAnalyzer.analyze(clicks(12, 128, 150), TestAudio.SR);
        assertNotNull(g);
        assertEquals(128, g.bpm(), 1.0);
        assertEquals(150, g.phaseMs(), 10);
        // Neither silence nor a steady sine has onsets to lock onto, and analyze must return null
        // for each rather than a grid.
        assertNull(BeatAnalyzer.analyze(new float[TestAudio.SR * 12], TestAudio.SR), "silence has no grid");
        float[] tone = new float[TestAudio.SR * 12];
        for (int i = 0; i < tone.length; i++) tone[i] = (float) Math.sin(2 * Math.PI * 440 * i / TestAudio.SR);
        assertNull(BeatAnalyzer.analyze(tone, TestAudio.SR), "a steady tone has no grid");
    }

    @Test
    void automixPlansTheTempoRatioFromBothTracks() throws Exception {
        File a = TestAudio.wav(dir.resolve("a.wav").toFile(), stereo(clicks(20, 120, 0)));
        File b = TestAudio.mp3(dir.resolve("b.mp3").toFile(), stereo(clicks(20, 126, 300)));
        AutomixPlanner.Plan p = AutomixPlanner.plan("file:" + a, 6000, "file:" + b, 0, 0);
        assertNotNull(p);
        assertEquals(120, p.bpmA(), 1.0);
        assertEquals(126, p.bpmB(), 1.0);
        // The expected tempo is A's bpm over B's, 120/126 ≈ 0.952, which brings B down to A's
        // beat.
        assertEquals(120 / 126f, p.tempo(), 0.01);
    }
}
