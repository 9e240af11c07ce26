package yun.shan.musicplayer.music;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7833;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Syllable;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.render.LyricGlowFbo;
import yun.shan.musicplayer.render.RenderUtil;

/**
 * Cadenza-style full-screen lyrics view: the current line is broken into a
 * cloud of words scattered around the centre, each with its own randomly
 * picked entrance and exit animation.
 *
 * <h3>How a line is built</h3>
 * The current line is split either into its karaoke syllables or, failing
 * that, into whitespace-separated words with timing divided evenly across the
 * line. Every word becomes a {@link Word} with a home position for this line
 * (placed so words avoid overlapping where possible), a random entrance and
 * exit style, a direction sign and an angle, plus a colour from the cover
 * scheme (neutral text, sometimes an accent, the first accent for the hero
 * of the line).
 *
 * <h3>Camera</h3>
 * Two {@link SpringAnim}s pan the view so the focused word's home position
 * sits at the view centre.
 *
 * <h3>Line changes</h3>
 * A new line rebuilds the cloud while the old words play their exit
 * animation for 0.5 s.
 */
@Environment(EnvType.CLIENT)
final class CadenzaLyricsView implements FsLyricStyle {

    private final MusicPlayerGui gui;
    private final CadenzaDecor decor = new CadenzaDecor();
    private final CadenzaNotice notice = new CadenzaNotice();

    // ════════════════════ 生命周期 ════════════════════
    private boolean open = false;
    private float openAmount = 0f;
    private long lastNs = 0;

    // Beat level smoothed for the reactive background.
    private float beatSmooth = 0f;

    // Beat level smoothed for the decor shapes.
    private float decorBeat = 0f;
    private long beatLastNs = 0;
    private long animLastNs = 0;
    private final long decorStartNs = System.nanoTime();

    @Override
    public void open() { open = true; notice.refresh(); }
    @Override
    public void close() { open = false; }
    @Override
    public boolean isOpen() { return open; }

    /** Keep stepping until the close slide has fully landed. */
    @Override
    public boolean isActive() { return open || openAmount > 0.001f; }

    @Override
    public void step() {
        long now = System.nanoTime();
        double dt = lastNs == 0 ? 0.0 : (now - lastNs) / 1_000_000_000.0;
        lastNs = now;
        if (dt > 0.05) dt = 0.05;
        // Exponential approach with τ = 0.11 s, snapping once close enough.
        float target = open ? 1f : 0f;
        openAmount += (target - openAmount) * (1f - (float) Math.exp(-dt / 0.11));
        if (Math.abs(target - openAmount) < 0.002f) openAmount = target;
    }

    @Override
    public boolean handleClick(int mx, int my) {
        if (notice.isActive()) { notice.handleClick(mx, my); return true; }
        close();
        return true;
    }

    @Override
    public void releasePress() { notice.releasePress(); }

    /** Dismiss the tip card if showing; returns true if it was. */
    boolean dismissNoticeIfShown() {
        if (notice.isActive()) { notice.dismiss(); return true; }
        return false;
    }

    // ════════════════════ 单词 ════════════════════
    /** Irregular entrance/exit style pool. */
    @Environment(EnvType.CLIENT)
    private enum Anim {
        FADE,    // slow fade with a small rise and settle
        JUMP,    // overshooting leap up and back down to rest
        DROP,    // plummets from above with a bounce landing
        SPIN,    // full spin while scaling in
        BOOMERANG, // flies out far and curls back
        SLIDE,   // slides in from off-side
        ZOOM,    // scales up from nothing past 100% and lands
        SWIRL    // sinusoidal arc + rotation
    }

    @Environment(EnvType.CLIENT)
    private static final class Word {
        String text;
        long startMs;
        long endMs;
        float homeX;   // offset from the line centre
        float homeY;
        float w;       // measured width
        float h;
        boolean hero;  // the line's star word — gets the first accent color
        int baseColor = 0xFFFFFFFF;
        Anim enterStyle = Anim.FADE;
        Anim exitStyle = Anim.FADE;
        float dir = 1f;     // -1 / +1 direction of enter/exit motion
        float ang = 0f;     // start angle for the swirl motion
    }

    /** Current line's cloud, and the previous line's cloud while it animates out. */
    private final List<Word> words = new ArrayList<>();
    private final List<Word> outgoing = new ArrayList<>();
    private LyricsLine laidOutLine = null;

    /** Font + size cache. */
    private TrueTypeFont font;
    private float loadedFontPx = -1f;

    CadenzaLyricsView(MusicPlayerGui gui) {
        this.gui = gui;
    }

    /** Currently focused word: the one whose time window contains the playhead,
     *  else the next upcoming one (so the camera pre-rolls). */
    private Word focusWord(long posMs) {
        if (words.isEmpty()) return null;
        Word upcoming = null;
        for (Word w : words) {
            if (posMs >= w.startMs && posMs <= w.endMs) return w;
            if (posMs < w.startMs && upcoming == null) upcoming = w;
        }
        return upcoming != null ? upcoming : words.get(words.size() - 1);
    }

    /** First line not yet ended at {@code posMs}, else the last line. */
    private LyricsLine activeLine(List<LyricsLine> lyrics, long posMs) {
        if (lyrics == null || lyrics.isEmpty()) return null;
        int n = lyrics.size();
        for (int i = 0; i < n; i++) {
            if (posMs < lyrics.get(i).endMs()) return lyrics.get(i);
        }
        return lyrics.get(n - 1);
    }

    /**
     * Rebuild the word cloud for a new line. Words come from real syllables
     * when available, otherwise evenly divide the line's time window.
     */
    private void rebuild(LyricsLine line, float scrW, float scrH) {
        words.clear();
        laidOutLine = line;
        if (line == null) return;

        // Split into words with timing.
        List<Word> raw = new ArrayList<>();
        if (line.syllables != null && !line.syllables.isEmpty()) {
            for (Syllable s : line.syllables) {
                if (s.text == null || s.text.isBlank()) continue;
                Word w = new Word();
                w.text = s.text.strip();
                w.startMs = s.startMs;
                w.endMs = s.endMs();
                raw.add(w);
            }
        } else {
            String txt = line.text();
            if (txt == null || txt.isBlank()) return;
            String[] parts = txt.strip().split("\\s+");
            long span = Math.max(1L, line.endMs() - line.startMs());
            long base = line.startMs();
            for (int i = 0; i < parts.length; i++) {
                Word w = new Word();
                w.text = parts[i];
                w.startMs = base + (span * i) / parts.length;
                w.endMs = base + (span * (i + 1)) / parts.length;
                raw.add(w);
            }
        }
        if (raw.isEmpty()) return;

        // Lay the words out in a single centred row first; these positions
        // anchor the 2D placement below.
        float gap = font.getStringWidthF(" ") * 0.6f + font.getHeight() * 0.18f;
        float totalW = 0f;
        for (Word w : raw) {
            w.w = font.getStringWidthF(w.text);
            w.h = font.getHeight();
            totalW += w.w + gap;
        }
        totalW -= gap;
        float cursor = -totalW / 2f;
        // Pick the hero: best score from word length plus closeness to the middle.
        int heroIdx = 0;
        float heroScore = -1;
        for (int i = 0; i < raw.size(); i++) {
            Word w = raw.get(i);
            w.homeX = cursor + w.w / 2f;
            w.homeY = 0f;
            cursor += w.w + gap;
            float centreBias = 1f - Math.abs(i - (raw.size() - 1) / 2f) / Math.max(1f, raw.size());
            float score = w.text.length() * 0.6f + centreBias * 1.4f;
            if (score > heroScore) { heroScore = score; heroIdx = i; }
        }
        raw.get(heroIdx).hero = true;
        assignColors(raw, heroIdx);

        // Spread the words in 2D, avoiding overlap where possible. The hero
        // is placed first, just above the centre; the others search around
        // their row positions.
        Random rng = new Random(line.hashCode() * 2654435761L);
        List<float[]> placed = new ArrayList<>();
        float lineH = font.getHeight() * 1.25f;
        Word hero = raw.get(heroIdx);
        placeWord(hero, 0f, -lineH * 0.15f, placed, lineH, scrW, scrH, rng, true);
        for (int i = 0; i < raw.size(); i++) {
            if (i == heroIdx) continue;
            Word w = raw.get(i);
            placeWord(w, w.homeX, w.homeY, placed, lineH, scrW, scrH, rng, false);
        }
        words.addAll(raw);
    }

    /** Colour the cloud from the monet scheme: the hero gets the first
     *  accent, about a third of the other words one of the remaining
     *  accents, the rest the neutral tone. */
    private void assignColors(List<Word> raw, int heroIdx) {
        CoverColorExtractor.MonetScheme scheme = MusicPlayerGui.monetScheme;
        int neutral = 0xFFF3F0FA;
        int[] accents;
        if (scheme != null) {
            neutral = rgb(scheme.neutral.get(95));
            accents = new int[]{rgb(scheme.primary.get(80)), rgb(scheme.secondary.get(80)),
                    rgb(scheme.tertiary.get(80)), rgb(scheme.primary.get(70))};
        } else {
            // Fixed fallback palette when no cover scheme is available.
            accents = new int[]{0xFFB0C7FF, 0xFFFFC8A0, 0xFFC0E8B0, 0xFF9DB4FF};
        }
        long seed = laidOutLine != null ? laidOutLine.hashCode() : 0L;
        for (int i = 0; i < raw.size(); i++) {
            Word w = raw.get(i);
            if (i == heroIdx) { w.baseColor = accents[0]; continue; }
            int h = Math.abs((int) (seed * 31 + i * 2654435761L));
            if (h % 3 == 0) w.baseColor = accents[1 + h / 3 % (accents.length - 1)];
            else w.baseColor = neutral;
        }
    }

    private static int rgb(java.awt.Color c) {
        return 0xFF000000 | (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
    }

    /** Search rings of growing radius around the anchor; take the first
     *  candidate that overlaps nothing, otherwise the one that overlaps
     *  least. */
    private void placeWord(Word w, float ax, float ay, List<float[]> placed, float lineH,
                           float scrW, float scrH, Random rng, boolean hero) {
        float halfW = w.w / 2f + font.getHeight() * 0.18f;
        float halfH = w.h / 2f + font.getHeight() * 0.1f;
        // The hero reserves a larger box but may move at most half a line
        // height; other words search further out.
        float scaleUp = hero ? 1.4f : 1.0f;
        float ch = halfH * scaleUp;
        float cw = halfW * scaleUp;
        float bestX = ax, bestY = ay, bestOverlap = Float.MAX_VALUE;
        float step = Math.max(10f, font.getHeight() * 0.28f);
        float maxR = hero ? lineH * 0.5f : Math.max(lineH * 2.4f, cw * 0.9f);
        boolean found = false;
        for (float r = 0; r <= maxR && !found; r += step) {
            int samples = r < 1f ? 1 : Math.max(8, (int) (r / step) * 6);
            for (int s = 0; s < samples; s++) {
                double ang = (Math.PI * 2 * s) / samples + r * 0.35;
                float px = ax + (float) Math.cos(ang) * r;
                float py = ay + (float) Math.sin(ang) * r * 0.85f;
                float ov = overlap(px, py, cw, ch, placed);
                if (ov <= 0f) { bestX = px; bestY = py; found = true; break; }
                if (ov < bestOverlap) { bestOverlap = ov; bestX = px; bestY = py; }
            }
        }
        w.homeX = bestX;
        w.homeY = bestY;
        placed.add(new float[]{bestX, bestY, cw, ch});
        // Irregular styles + random side/angle make each word its own act.
        Anim[] pool = Anim.values();
        w.enterStyle = pool[rng.nextInt(pool.length)];
        w.exitStyle = pool[rng.nextInt(pool.length)];
        w.dir = rng.nextBoolean() ? 1f : -1f;
        w.ang = rng.nextFloat() * (float) (Math.PI * 2);
    }

    /** Overlap area between the candidate and all placed word rects. */
    private static float overlap(float cx, float cy, float halfW, float halfH, List<float[]> placed) {
        float total = 0f;
        for (float[] p : placed) {
            float dx = Math.abs(cx - p[0]) - (halfW + p[2]);
            float dy = Math.abs(cy - p[1]) - (halfH + p[3]);
            if (dx < 0 && dy < 0) total += (-dx) * (-dy);
        }
        return total;
    }

    private void ensureFont(float scrW) {
        float px = Math.max(22f, Math.min(64f, scrW * 0.030f));
        if (font != null && Math.abs(px - loadedFontPx) < 0.01f) return;
        loadedFontPx = px;
        font = FontLoaders.gsfEmphasized.get(px * 2f);
        laidOutLine = null; // re-measure
    }

    // ════════════════════ 渲染 ════════════════════

    private static float smoothstep(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
    // Easing helpers on 0..1.
    private static float clamp01(float t) { return Math.max(0f, Math.min(1f, t)); }
    private static float easeOutCubic(float t) {
        t = clamp01(t);
        float u = 1f - t;
        return 1f - u * u * u;
    }
    private static float easeInCubic(float t) { t = clamp01(t); return t * t * t; }
    private static float easeOutBack(float t) {
        t = clamp01(t);
        final float c1 = 1.70158f, c3 = c1 + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }
    private static float easeInBack(float t) {
        t = clamp01(t);
        final float c1 = 1.70158f, c3 = c1 + 1f;
        return c3 * t * t * t - c1 * t * t;
    }
    private static float easeOutBounce(float t) {
        t = clamp01(t);
        final float n1 = 7.5625f, d1 = 2.75f;
        if (t < 1f / d1) return n1 * t * t;
        if (t < 2f / d1) { t -= 1.5f / d1;  return n1 * t * t + 0.75f; }
        if (t < 2.5f / d1) { t -= 2.25f / d1; return n1 * t * t + 0.9375f; }
        t -= 2.625f / d1; return n1 * t * t + 0.984375f;
    }

    /** One word's composed pose, reused across draws to dodge allocation. */
    @Environment(EnvType.CLIENT)
    private static final class Pose {
        float dx, dy, rot, scaleMul, enterAlpha, exitAlpha;
        void reset() { dx = dy = rot = 0f; scaleMul = 1f; enterAlpha = 1f; exitAlpha = 0f; }
    }

    private final Pose pose = new Pose();

    private static final long ENTER_LEAD_MS = 260L;  // how early a word starts entering
    private static final long ENTER_DUR_MS = 520L;   // entrance duration

    /** Adds the entrance offset for progress {@code p} (0..1); nothing once finished. */
    private void enterPose(Anim style, float p, float dir, float ang, float fh, Pose pos) {
        if (p >= 1f) return;
        float inv = 1f - easeOutCubic(p);
        float invBack = 1f - easeOutBack(p);
        switch (style) {
            case FADE -> {
                pos.dy += inv * fh * 0.6f;
                pos.enterAlpha = easeOutCubic(p);
            }
            case JUMP -> {
                pos.dy += invBack * fh * 2.6f;
                pos.enterAlpha = clamp01(p * 2f);
                pos.scaleMul *= 1f + inv * 0.15f;
            }
            case DROP -> {
                pos.dy -= (1f - easeOutBounce(p)) * fh * 3.2f;
                pos.enterAlpha = clamp01(p * 3f);
            }
            case SPIN -> {
                pos.rot += inv * -540f;
                pos.enterAlpha = easeOutCubic(p);
                pos.scaleMul *= 0.6f + 0.4f * easeOutCubic(p);
            }
            case BOOMERANG -> {
                pos.dx += invBack * dir * fh * 6.0f;
                pos.dy -= (float) Math.sin(p * Math.PI) * fh * 2.0f;
                pos.rot += inv * dir * 360f;
                pos.enterAlpha = clamp01(p * 2f);
            }
            case SLIDE -> {
                pos.dx += inv * dir * fh * 4.5f;
                pos.enterAlpha = easeOutCubic(p);
            }
            case ZOOM -> {
                pos.scaleMul *= 0.15f + 0.85f * easeOutBack(p);
                pos.enterAlpha = easeOutCubic(p);
            }
            case SWIRL -> {
                float aa = ang + p * (float) Math.PI * 2f * dir;
                pos.dx += (float) Math.cos(aa) * inv * fh * 3.5f;
                pos.dy += (float) Math.sin(aa) * inv * fh * 3.5f;
                pos.rot += inv * dir * 300f;
                pos.enterAlpha = clamp01(p * 2f);
            }
        }
    }

    /** Adds the exit offset for progress {@code x} (0..1); nothing before it starts. */
    private void exitPose(Anim style, float x, float dir, float ang, float fh, Pose pos) {
        if (x <= 0f) return;
        float ec = easeInCubic(x);
        switch (style) {
            case FADE -> {
                pos.dy -= ec * fh * 0.5f;
                pos.exitAlpha = x;
            }
            case JUMP -> {
                pos.dy -= ec * fh * 3.0f;
                pos.scaleMul *= 1f - 0.3f * x;
                pos.exitAlpha = x;
            }
            case DROP -> {
                pos.dy += x * x * fh * 4.0f;
                pos.rot += x * dir * 180f;
                pos.exitAlpha = x;
            }
            case SPIN -> {
                pos.rot += ec * dir * 540f;
                pos.scaleMul *= 1f - 0.4f * x;
                pos.exitAlpha = x;
            }
            case BOOMERANG -> {
                pos.dx += easeInBack(x) * dir * fh * 7.0f;
                pos.dy -= (float) Math.sin(x * Math.PI) * fh * 1.8f;
                pos.rot += x * dir * 360f;
                pos.exitAlpha = x;
            }
            case SLIDE -> {
                pos.dx += ec * dir * fh * 5.0f;
                pos.exitAlpha = x;
            }
            case ZOOM -> {
                pos.scaleMul *= 1f + 0.8f * x;
                pos.exitAlpha = x;
            }
            case SWIRL -> {
                float aa = ang + x * (float) Math.PI * 2f * dir;
                pos.dx += (float) Math.cos(aa) * x * fh * 4.0f;
                pos.dy += (float) Math.sin(aa) * x * fh * 4.0f;
                pos.rot += x * dir * 320f;
                pos.exitAlpha = x;
            }
        }
    }

    @Override
    public void draw(int mx, int my) {
        float scrW = gui.scrW;
        float scrH = gui.scrH;
        long t = System.nanoTime();
        ensureFont(scrW);

        // 主面板入/出场
        float sm = smoothstep(openAmount);
        float slideOff = (1f - sm) * scrH;
        RenderSystem.getModelViewStack().method_22903();
        RenderSystem.getModelViewStack().method_46416(0f, slideOff, 0f);
        RenderSystem.applyModelViewMatrix();

        // Background pulses with the beat when the reactive background is enabled.
        double beatDt = beatLastNs == 0 ? 0.0 : (System.nanoTime() - beatLastNs) / 1_000_000_000.0;
        beatLastNs = System.nanoTime();
        if (beatDt > 0.05) beatDt = 0.05;
        float beatTarget = (MusicSettings.lyricsReactiveBg && gui.audio.isPlaying())
                ? AudioPlayer.BEAT : 0f;
        float tau = beatTarget > beatSmooth ? 0.028f : 0.14f;
        beatSmooth += (beatTarget - beatSmooth) * (1f - (float) Math.exp(-beatDt / tau));
        gui.lyricBg.draw(0, 0, scrW, scrH, t, beatSmooth);
        RenderUtil.drawRect(0, 0, scrW, scrH, new Color(0, 0, 0, 165).getRGB());

        // Decorative shapes, tinted from the cover scheme and pulsing with the beat.
        float dBeatTarget = gui.audio.isPlaying() ? AudioPlayer.BEAT : 0f;
        float dTau = dBeatTarget > decorBeat ? 0.028f : 0.14f;
        decorBeat += (dBeatTarget - decorBeat) * (1f - (float) Math.exp(-beatDt / dTau));
        CoverColorExtractor.MonetScheme scheme = MusicPlayerGui.monetScheme;
        java.awt.Color shapeColor = scheme != null ? scheme.secondary.get(80) : new java.awt.Color(200, 200, 220);
        java.awt.Color dotColor = scheme != null ? scheme.primary.get(90) : new java.awt.Color(230, 230, 245);
        float decorTime = (t - decorStartNs) / 1_000_000_000f;
        decor.draw(scrW, scrH, decorTime, decorBeat, shapeColor, dotColor, sm);

        long posMs = gui.getRealtimePosMs();
        LyricsLine line = activeLine(gui.getLyrics(), posMs);
        if (line != laidOutLine) {
            // Old cloud fades out as the new line builds.
            outgoing.clear();
            outgoing.addAll(words);
            fadeStartNs = t;
            rebuild(line, scrW, scrH);
        }

        float animDt = animLastNs == 0 ? 0.016f
                : (float) ((t - animLastNs) / 1_000_000_000.0);
        animLastNs = t;
        if (animDt > 0.05f) animDt = 0.05f;

        // Camera: springs pan so the focused word sits at the view centre.
        Word focus = focusWord(posMs);
        if (focus != null) {
            camXSpring.animate(-focus.homeX);
            camYSpring.animate(-focus.homeY);
        } else {
            camXSpring.animate();
            camYSpring.animate();
        }
        float cx = scrW / 2f + (float) camXSpring.getValue();
        float cy = scrH * 0.46f + (float) camYSpring.getValue();

        // Previous line's words play their exit animation over 0.5 s.
        if (!outgoing.isEmpty()) {
            float exitT = Math.min(1f, (t - fadeStartNs) / 1_000_000_000f / FADE_OUT_S);
            if (exitT >= 1f) outgoing.clear();
            else drawWords(outgoing, posMs, cx, cy, sm, exitT);
        }

        // Current cloud: entrance motion plus a glow while each word is sung.
        if (!words.isEmpty()) drawWords(words, posMs, cx, cy, sm, 0f);

        // Watermark in the bottom-left corner.
        float wm = 16f;
        TrueTypeFont wf1 = M3.Type.labelLarge();
        TrueTypeFont wf2 = M3.Type.labelSmall();
        float wl2Y = scrH - wm - wf2.getHeight();
        float wl1Y = wl2Y - wf1.getHeight() - 4f;
        int wa1 = packColor(0xFFFFFF, sm * 0.40f);
        int wa2 = packColor(0xFFFFFF, sm * 0.30f);
        wf1.drawString("Melody, remixed.", wm, wl1Y, wa1);
        wf2.drawString("powered by Melodify", wm, wl2Y, wa2);

        // Tip card.
        notice.draw(scrW, scrH, mx, my);

        RenderSystem.getModelViewStack().method_22909();
        RenderSystem.applyModelViewMatrix();
    }

    /** Draws a word cloud. @param exitT exit progress 0..1; 0 means no exit motion. */
    private void drawWords(List<Word> list, long posMs, float cx, float cy, float pageAlpha, float exitT) {
        float fh = font.getHeight();
        boolean glowQueued = false;
        for (Word w : list) {
            boolean active = posMs >= w.startMs - ENTER_LEAD_MS && posMs <= w.endMs;
            float e = clamp01((posMs - (w.startMs - ENTER_LEAD_MS)) / (float) ENTER_DUR_MS);
            float baseScale = w.hero ? 1.32f : 1.14f;
            if (active) baseScale *= 1f + (float) Math.sin(posMs * 0.01 + w.startMs * 0.005) * 0.03f;
            // Glow peaks at 35% through the word's sung time.
            float glow = 0f;
            if (posMs >= w.startMs && posMs <= w.endMs) {
                float p = (float) (posMs - w.startMs) / Math.max(1, w.endMs - w.startMs);
                glow = Math.max(0f, 1f - Math.abs(p - 0.35f) * 1.6f);
            }

            pose.reset();
            pose.scaleMul = baseScale;
            enterPose(w.enterStyle, e, w.dir, w.ang, fh, pose);
            if (exitT > 0f) exitPose(w.exitStyle, exitT, w.dir, w.ang, fh, pose);
            float alpha = pageAlpha * pose.enterAlpha * (1f - pose.exitAlpha);
            if (alpha <= 0.01f) continue;

            float wx = cx + w.homeX + pose.dx;
            float wy = cy + w.homeY + pose.dy;
            int argb = packColor(active ? brighten(w.baseColor, 0.55f) : w.baseColor, alpha);

            RenderSystem.getModelViewStack().method_22903();
            RenderSystem.getModelViewStack().method_46416(wx, wy, 0f);
            RenderSystem.getModelViewStack().method_22905(pose.scaleMul, pose.scaleMul, 1f);
            if (Math.abs(pose.rot) > 0.05f) {
                RenderSystem.getModelViewStack().method_22907(class_7833.field_40718
                        .rotationDegrees(pose.rot));
            }
            RenderSystem.applyModelViewMatrix();
            font.drawString(w.text, -w.w / 2f, -fh / 2f, argb);
            RenderSystem.getModelViewStack().method_22909();
            RenderSystem.applyModelViewMatrix();

            float g = glow * alpha;
            if (g > 0.02f && Math.abs(pose.rot) < 25f) {
                float gx = wx - w.w / 2f;
                float gy = wy - fh / 2f;
                LyricGlowFbo.queue(font, w.text, gx, gy, Math.min(1f, g));
                glowQueued = true;
            }
        }
        if (glowQueued) LyricGlowFbo.flush(2.20f);
    }

    private long fadeStartNs = 0;
    private static final float FADE_OUT_S = 0.5f;

    /** Camera pan springs, one per axis. */
    private final SpringAnim camXSpring = new SpringAnim(1.0, 6.0, 30.0);
    private final SpringAnim camYSpring = new SpringAnim(1.0, 6.0, 30.0);

    private static int packColor(int rgb, float alpha) {
        int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Lift a color toward white for the karaoke-cursor flare. */
    private static int brighten(int rgb, float t) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r = Math.round(r + (255 - r) * t);
        g = Math.round(g + (255 - g) * t);
        b = Math.round(b + (255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }
}
