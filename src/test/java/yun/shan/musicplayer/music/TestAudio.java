/*
 * Builds test audio in memory and reads back what the sound device wrote. tone produces
 * interleaved stereo 16-bit little-endian PCM in FMT, which wav and mp3 wrap as files. deviceFiles
 * and newDeviceFiles find the raw files the device created since a snapshot, and left, peak, hz
 * and trimSilence analyse those files as left-channel floats at SR samples per second.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import de.sciss.jump3r.lowlevel.LameEncoder;

/** Test audio made on the spot (tones, clicks; WAV and MP3) and the sound-device stand-in's output. */
final class TestAudio {
    static final int SR = 44100;
    /**
     * 44.1 kHz, 16-bit, 2 channels, signed, little-endian. Every helper here assumes this 4-byte
     * frame.
     */
    static final AudioFormat FMT = new AudioFormat(SR, 16, 2, true, false);

    /** Stereo 16-bit little-endian PCM of a sine tone. */
    static byte[] tone(double sec, double hz, double amp) {
        // Each frame writes the same sample to both channels, low byte first. For example, 20 s
        // gives 882,000 frames, or 3,528,000 bytes.
        int n = (int) (sec * SR);
        byte[] b = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            short s = (short) Math.round(amp * 32767 * Math.sin(2 * Math.PI * hz * i / SR));
            for (int c = 0; c < 2; c++) {
                b[i * 4 + c * 2] = (byte) s;
                b[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        return b;
    }

    static File wav(File f, byte[] pcm) throws IOException {
        // The frame count is the byte count divided by 4, matching FMT's frame size.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), FMT, pcm.length / 4),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    static File mp3(File f, byte[] pcm) throws IOException {
        LameEncoder enc = new LameEncoder(FMT, 128, LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[enc.getMP3BufferSize()];
        // PCM is fed in chunks no larger than the encoder's input buffer. encodeFinish then
        // flushes the frames it still holds, without which the MP3 would end early.
        int step = enc.getPCMBufferSize();
        for (int i = 0; i < pcm.length; i += step) {
            out.write(buf, 0, enc.encodeBuffer(pcm, i, Math.min(step, pcm.length - i), buf));
        }
        out.write(buf, 0, enc.encodeFinish(buf));
        enc.close();
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
        return f;
    }

    /** Where the stand-in device writes one raw file per opened line (see stubs/sound/asoundrc). */
    static File soundDir() {
        // The MELODIFY_SOUND_DIR environment variable overrides the default directory.
        String d = System.getenv("MELODIFY_SOUND_DIR");
        return new File(d != null ? d : "/tmp/melodify-sound");
    }

    static Set<String> deviceFiles() {
        // list() gives null when the directory is missing, which is treated as no files.
        String[] names = soundDir().list();
        return names == null ? Set.of() : Set.of(names);
    }

    /** Files the device got since {@code before}, oldest first; fails when nothing reached it. */
    static List<File> newDeviceFiles(Set<String> before) {
        // Files are ordered by name.
        List<File> out = deviceFiles().stream().filter(n -> !before.contains(n)).sorted()
                .map(n -> new File(soundDir(), n)).collect(Collectors.toList());
        assertFalse(out.isEmpty(), "no sound reached the sound-device stand-in in " + soundDir()
                + " (set it up with: eval \"$(sh stubs/sound/setup.sh)\")");
        return out;
    }

    /** Left channel of a device file (stereo 16-bit little-endian), in [-1, 1]. */
    static float[] left(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        float[] out = new float[b.length / 4];
        // Reads bytes 0 and 1 of each 4-byte frame as a signed little-endian short and divides by
        // 32768.
        for (int i = 0; i < out.length; i++) out[i] = (short) ((b[i * 4 + 1] << 8) | (b[i * 4] & 0xFF)) / 32768f;
        return out;
    }

    static float peak(float[] s, double fromSec, double toSec) {
        float p = 0;
        // The end index is clamped to the array length, so a window past the end reads only what
        // exists.
        for (int i = (int) (fromSec * SR); i < Math.min(s.length, (int) (toSec * SR)); i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    /** Frequency estimated from zero crossings over the whole signal. */
    static double hz(float[] s) {
        int c = 0;
        // A sine crosses zero twice per cycle. For example, 1 s of 440 Hz gives about 880 sign
        // changes, and 880 / 2 / 1 = 440.
        for (int i = 1; i < s.length; i++) if ((s[i] >= 0) != (s[i - 1] >= 0)) c++;
        return c / 2.0 / (s.length / (double) SR);
    }

    static float[] trimSilence(float[] s) {
        int a = 0, b = s.length;
        while (a < b && Math.abs(s[a]) < 1e-3f) a++;
        while (b > a && Math.abs(s[b - 1]) < 1e-3f) b--;
        return Arrays.copyOfRange(s, a, b);
    }
}
