/*
 * Presents a file that javax.sound can read as signed 16-bit little-endian PCM. The constructor
 * opens the file once to take its format and duration, then wraps the stream in a converter unless
 * it already matches. `bytes` counts what read and seek have consumed. A seek to a point before
 * that closes the stream, reopens the file from the start and skips forward by reading and
 * discarding.
 */
package yun.shan.musicplayer.music;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * javax.sound 能读的本地文件（WAV/AIFF/AU，及已装 SPI 的格式）→ 16 位小端交错 PCM。
 */
@Environment(EnvType.CLIENT)
final class JavaxPcmSource implements PcmSource {

    private final File file;
    private final AudioFormat pcmFormat;
    private final long durationMs;
    private AudioInputStream in;
    /** 已读出的字节数，即当前位置。 */
    private long bytes;

    JavaxPcmSource(String path) throws IOException {
        file = new File(path);
        AudioInputStream raw = openRaw();
        AudioFormat f = raw.getFormat();
        // A non-positive channel count is raised to 1; each frame holds ch samples of 2 bytes.
        int ch = Math.max(1, f.getChannels());
        pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16, ch, ch * 2,
                f.getSampleRate(), false);
        long len = raw.getFrameLength();
        // Frame count over frame rate: 441000 frames at 44100 frames/s gives 10000 ms; an unknown
        // length or rate gives -1.
        durationMs = len > 0 && f.getFrameRate() > 0 ? (long) (len * 1000.0 / f.getFrameRate()) : -1;
        in = toPcm(raw);
    }

    private AudioInputStream openRaw() throws IOException {
        try {
            return AudioSystem.getAudioInputStream(file);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("无法识别的音频格式: " + file, e);
        }
    }

    private AudioInputStream toPcm(AudioInputStream raw) throws IOException {
        if (raw.getFormat().matches(pcmFormat)) return raw;
        try {
            return AudioSystem.getAudioInputStream(pcmFormat, raw);
        } catch (IllegalArgumentException e) {
            // The raw stream is closed here because the caller never receives it.
            raw.close();
            throw new IOException("无法转换为 PCM: " + file, e);
        }
    }

    @Override public int sampleRate() { return Math.round(pcmFormat.getSampleRate()); }

    @Override public int channels() { return pcmFormat.getChannels(); }

    long durationMs() { return durationMs; }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // The request is cut to whole frames so the position never sits mid-frame: with 4-byte
        // stereo frames, a length of 1023 reads at most 1020.
        int n = in.read(buffer, offset, length - length % pcmFormat.getFrameSize());
        if (n > 0) bytes += n;
        return n;
    }

    @Override
    public long seek(long posMs) throws IOException {
        int fs = pcmFormat.getFrameSize();
        // Dividing by 1000 before multiplying by the frame size keeps the target frame-aligned:
        // 1500 ms at 44100 Hz stereo gives 66150 frames, or 264600 bytes.
        long target = Math.max(0, posMs) * sampleRate() / 1000L * fs;
        if (target < bytes) {
            in.close();
            in = toPcm(openRaw());
            bytes = 0;
        }
        byte[] skip = new byte[8192 - 8192 % fs];
        while (bytes < target) {
            int n = in.read(skip, 0, (int) Math.min(skip.length, target - bytes));
            // End of stream stops the skip early; the returned time then reflects where reading
            // actually stopped.
            if (n <= 0) break;
            bytes += n;
        }
        return bytes / fs * 1000L / sampleRate();
    }

    @Override
    public void close() {
        try { in.close(); } catch (IOException ignored) {}
    }
}
