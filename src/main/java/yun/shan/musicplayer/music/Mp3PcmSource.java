/*
 * Decodes MP3 with JLayer into interleaved 16-bit little-endian PCM, from a file or an HTTP
 * response. An Opener yields a new InputStream each time reopen runs, which also resets the
 * decoder and the position. The constructor reads and decodes the first frame to learn the rate
 * and channel count. read copies from the current decoded frame in pcm and decodes further frames
 * as it drains it. Meanwhile, frames counts delivered sample frames, which seek compares with the
 * target to choose between reopening and moving forward.
 */
package yun.shan.musicplayer.music;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * MP3 解码（JLayer）：本地文件或 HTTP 流 → 16 位小端交错 PCM。
 * 向后定位时重新打开流，再按帧头跳过（不解码）到目标附近。
 */
@Environment(EnvType.CLIENT)
final class Mp3PcmSource implements PcmSource {

    private interface Opener { InputStream open() throws IOException; }

    private final Opener opener;
    private final long durationMs;
    private Bitstream bits;
    private Decoder decoder;
    private int sampleRate, channels;
    private short[] pcm = new short[0];
    private int pcmPos, pcmLen;
    /** 已交付（或跳过）的帧数，即当前位置。 */
    private long frames;

    private Mp3PcmSource(Opener opener, long streamBytes) throws IOException {
        this.opener = opener;
        Header first = reopen();
        if (first == null) {
            close();
            throw new IOException("不是可解码的 MP3");
        }
        sampleRate = first.frequency();
        // The first frame is decoded so the decoder reports its output channels; its samples stay
        // buffered for the first read.
        decodeFrame(first);
        channels = decoder.getOutputChannels();
        // total_ms takes an int, so the byte length is capped; an unknown length, such as a
        // missing Content-Length, gives -1.
        durationMs = streamBytes > 0 ? (long) first.total_ms((int) Math.min(Integer.MAX_VALUE, streamBytes)) : -1;
    }

    static Mp3PcmSource fromFile(String path) throws IOException {
        File f = new File(path);
        return new Mp3PcmSource(() -> new FileInputStream(f), f.length());
    }

    /** 第一次打开就读取报出长度的那条连接；向后定位时才重新请求。 */
    static Mp3PcmSource fromUrl(String url) throws IOException {
        HttpURLConnection first = connect(url);
        // The array lets the lambda hand out the first connection's stream once; every later open
        // sends a new request.
        InputStream[] unread = {first.getInputStream()};
        return new Mp3PcmSource(() -> {
            InputStream in = unread[0];
            unread[0] = null;
            return in != null ? in : connect(url).getInputStream();
        }, first.getContentLengthLong());
    }

    /** 打开 HTTP(S) 连接，跟随至多 5 次跳转（含 http↔https）。 */
    static HttpURLConnection connect(String url) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = c.getResponseCode();
            // A relative Location is resolved against the current URL before the next hop.
            if (code / 100 == 3 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            if (code / 100 != 2) {
                c.disconnect();
                throw new IOException("HTTP " + code + " " + url);
            }
            return c;
        }
        throw new IOException("跳转过多: " + url);
    }

    /** 关掉旧流并从头打开，返回第一帧的帧头（无帧则 null）。 */
    private Header reopen() throws IOException {
        if (bits != null) try { bits.close(); } catch (BitstreamException ignored) {}
        bits = new Bitstream(new BufferedInputStream(opener.open(), 32768));
        decoder = new Decoder();
        frames = 0;
        pcmPos = pcmLen = 0;
        return nextHeader();
    }

    private Header nextHeader() throws IOException {
        try {
            return bits.readFrame();
        } catch (BitstreamException e) {
            throw new IOException("MP3 流错误", e);
        }
    }

    private void decodeFrame(Header h) throws IOException {
        try {
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bits);
            pcm = out.getBuffer();
            pcmLen = out.getBufferLength();
        } catch (Exception e) {
            // 坏帧：丢弃，继续下一帧
            pcmLen = 0;
        }
        pcmPos = 0;
        // closeFrame runs whether or not decoding succeeded, before the next readFrame.
        bits.closeFrame();
    }

    /** 解下一帧；流尽返回 false。 */
    private boolean advance() throws IOException {
        Header h = nextHeader();
        if (h == null) return false;
        decodeFrame(h);
        return true;
    }

    @Override public int sampleRate() { return sampleRate; }

    @Override public int channels() { return channels; }

    long durationMs() { return durationMs; }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = 0;
        while (n + 1 < length) {
            if (pcmPos >= pcmLen && !advance()) break;
            // take is in samples of 2 bytes each: with 4096 bytes free and a full stereo frame of
            // 2304 samples, 2048 are copied.
            int take = Math.min(pcmLen - pcmPos, (length - n) / 2);
            for (int i = 0; i < take; i++) {
                short s = pcm[pcmPos++];
                buffer[offset + n++] = (byte) s;
                buffer[offset + n++] = (byte) (s >> 8);
            }
            frames += take / channels;
        }
        // Returns -1 only when the stream ended before any byte was copied.
        return n > 0 ? n : -1;
    }

    @Override
    public long seek(long posMs) throws IOException {
        // Target in sample frames: 2500 ms at 44100 Hz is 110250.
        long target = Math.max(0, posMs) * sampleRate / 1000L;
        if (target < frames) {
            // Going back reopens from the start and decodes the first frame, whose samples count
            // toward the position.
            Header h = reopen();
            if (h == null) return 0;
            decodeFrame(h);
        }
        // 先丢掉当前帧里的剩余
        long left = (pcmLen - pcmPos) / channels;
        if (frames + left <= target) {
            frames += left;
            pcmPos = pcmLen;
            // 整帧跳过（只读帧头）；留一帧真正解码，让比特储备接上
            while (true) {
                Header h = nextHeader();
                if (h == null) return frames * 1000L / sampleRate;
                // Samples per frame by MPEG layer and version: 384 for Layer I, 576 for Layer III
                // outside MPEG-1, otherwise 1152.
                long spf = h.layer() == 1 ? 384 : (h.layer() == 3 && h.version() != Header.MPEG1) ? 576 : 1152;
                // A frame is skipped unread only while two whole frames still fit before the
                // target, so the target's frame is decoded for real. Example: with 1152-sample
                // frames, frames at 1152 and a target of 44100, headers are skipped up to 42624
                // and that frame is decoded. The loop below then steps the remaining 1476 samples
                // across it and the next frame.
                if (frames + 2 * spf <= target) {
                    bits.closeFrame();
                    frames += spf;
                    continue;
                }
                decodeFrame(h);
                break;
            }
        }
        // 在已解码的帧内逐样本前移
        while (frames < target) {
            if (pcmPos >= pcmLen && !advance()) break;
            // Steps in whole sample frames, advancing into later frames until the target or the
            // end of the stream.
            int step = (int) Math.min((pcmLen - pcmPos) / channels, target - frames);
            pcmPos += step * channels;
            frames += step;
        }
        // Returns the position actually reached, which falls short of posMs when the stream ends
        // first.
        return frames * 1000L / sampleRate;
    }

    @Override
    public void close() {
        if (bits != null) try { bits.close(); } catch (BitstreamException ignored) {}
    }
}
