// Stand-in for the music platforms' servers: one song of the small shared catalog, with generated audio and cover.
package standin.server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/** One catalog song: its facts, LRC lyrics, and MP3 audio and PNG cover made from its chords and colour. */
public final class Song {
    static final int RATE = 44100;
    private static final Pattern LRC_LINE = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)](.*)");

    public final int id;
    public final String title, artist, album;
    public final List<String> tags;      // style words (genre, mood) that a search also matches
    public final long durationMs;
    private final String lrc, translationLrc;
    private final double[] chordRoots;   // Hz, one chord per bar
    private final int color;             // 0xRRGGBB
    private byte[] mp3, cover;

    Song(int id, String title, String artist, String album, List<String> tags, long durationMs, String lrc,
         String translationLrc, double[] chordRoots, int color) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.tags = tags;
        this.durationMs = durationMs;
        this.lrc = lrc;
        this.translationLrc = translationLrc;
        this.chordRoots = chordRoots;
        this.color = color;
    }

    /** LRC text with [mm:ss.xx] tags. */
    public String lrc() { return lrc; }

    /** Line-level translation LRC; empty when the song has none. */
    public String translationLrc() { return translationLrc == null ? "" : translationLrc; }

    /** One timed line of an LRC: its start and its text. */
    public record Line(long startMs, String text) {}

    /** The LRC's timed lines, in order. */
    public List<Line> lines() { return lines(lrc); }

    /** The translation's timed lines; empty when the song has none. */
    public List<Line> translationLines() { return lines(translationLrc()); }

    private static List<Line> lines(String lrc) {
        List<Line> out = new ArrayList<>();
        for (String line : lrc.split("\n")) {
            Matcher m = LRC_LINE.matcher(line.trim());
            if (m.matches()) out.add(new Line(Math.round((Integer.parseInt(m.group(1)) * 60
                    + Double.parseDouble(m.group(2))) * 1000), m.group(3).trim()));
        }
        return out;
    }

    /** The cover colour, 0xRRGGBB. */
    public int color() { return color; }

    /** Real MP3 audio of {@link #durationMs}: the song's chords, one per two seconds, over a beat. Made once and cached (also on disk under the run dir). */
    public synchronized byte[] mp3() {
        if (mp3 != null) return mp3;
        File cache = new File(ReplacementServer.runDir(), "standin-audio/" + id + "-" + durationMs + ".mp3");
        try {
            if (cache.isFile()) return mp3 = Files.readAllBytes(cache.toPath());
            mp3 = encode(synthesize());
            cache.getParentFile().mkdirs();
            Files.write(cache.toPath(), mp3);
        } catch (IOException e) {
            if (mp3 == null) throw new IllegalStateException("MP3 for song " + id, e);
        }
        return mp3;
    }

    /** 16-bit little-endian stereo PCM: a triad per bar (major on even bars, minor on odd), and a kick on each half second. */
    private byte[] synthesize() {
        int frames = (int) (durationMs * RATE / 1000);
        byte[] pcm = new byte[frames * 4];
        int barFrames = RATE * 2, beatFrames = RATE / 2;
        for (int i = 0; i < frames; i++) {
            int bar = i / barFrames;
            double root = chordRoots[bar % chordRoots.length];
            double third = root * (bar % 2 == 0 ? 1.2599 : 1.1892), fifth = root * 1.4983;
            double t = (double) i / RATE, inBar = (double) (i % barFrames) / RATE;
            double env = Math.exp(-inBar * 0.8);
            double chord = (Math.sin(2 * Math.PI * root * t) + Math.sin(2 * Math.PI * third * t)
                    + Math.sin(2 * Math.PI * fifth * t)) / 3 * env;
            double inBeat = (double) (i % beatFrames) / RATE;
            double kick = Math.sin(2 * Math.PI * (60 + 80 * Math.exp(-inBeat * 30)) * inBeat) * Math.exp(-inBeat * 12);
            double fade = Math.min(1, Math.min(t / 0.3, (frames - i) / (0.5 * RATE)));
            double left = (0.45 * chord + 0.35 * kick) * fade, right = (0.35 * chord + 0.35 * kick) * fade;
            short l = (short) (left * 32767), r = (short) (right * 32767);
            pcm[i * 4] = (byte) l; pcm[i * 4 + 1] = (byte) (l >> 8);
            pcm[i * 4 + 2] = (byte) r; pcm[i * 4 + 3] = (byte) (r >> 8);
        }
        return pcm;
    }

    private static byte[] encode(byte[] pcm) {
        AudioFormat fmt = new AudioFormat(RATE, 16, 2, true, false);
        LameEncoder enc = new LameEncoder(fmt, 128, LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_LOW, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[enc.getMP3BufferSize()];
        int chunk = enc.getPCMBufferSize();
        for (int off = 0; off < pcm.length; off += chunk) {
            int n = enc.encodeBuffer(pcm, off, Math.min(chunk, pcm.length - off), buf);
            out.write(buf, 0, n);
        }
        int n = enc.encodeFinish(buf);
        out.write(buf, 0, n);
        enc.close();
        return out.toByteArray();
    }

    /** A 300×300 PNG cover: a gradient of the song's colour. */
    public synchronized byte[] cover() {
        if (cover == null) cover = png(color, title);
        return cover;
    }

    static byte[] png(int rgb, String seed) {
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(rgb);
        g.setPaint(new GradientPaint(0, 0, c.brighter(), 300, 300, c.darker().darker()));
        g.fillRect(0, 0, 300, 300);
        g.setColor(new Color(255, 255, 255, 70));
        int h = Math.abs(seed.hashCode());
        for (int i = 0; i < 4; i++) {
            int r = 40 + (h >> (i * 4) & 15) * 6;
            g.fillOval((h >> (i * 3)) % 220, (h >> (i * 5)) % 220, r, r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
