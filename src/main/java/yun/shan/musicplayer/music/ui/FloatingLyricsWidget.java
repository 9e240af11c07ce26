/*
 * Draws a floating box of timed lyrics and lets the user drag it to a new place while a class_408
 * screen is open. onHudRender and onScreenRender both go through render, which may rescale the
 * model-view stack before calling renderBody. renderBody picks the active line, lays out lines
 * with layoutFor, scrolls them with one SpringAnim per line, and draws each one with
 * drawSyllableRow or as plain wrapped rows; drawSingleLine handles a one-line box. All state is
 * static and kept across frames: fonts, caches keyed by LyricsLine identity, spring arrays sized
 * to the lyric list, the box corner derived from MusicSettings.lyricsX/lyricsY, and drag state.
 * ensureFonts must run before any layout, and a drag runs from onMousePressed through applyDrag
 * (called by onScreenRender) to onMouseReleased.
 */
package yun.shan.musicplayer.music.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.AudioPlayer;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.SpringAnim;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Syllable;
import yun.shan.musicplayer.render.PostProcessing;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * Holds only static state and methods; the private constructor blocks instances, so callers use
 * the public static hooks.
 */
@Environment(EnvType.CLIENT)
public final class FloatingLyricsWidget {

    /**
     * Width and horizontal padding at scale 1; widgetW and widgetPadX multiply them by
     * widgetScale, so at size 1.6 the box is 608 wide.
     */
    private static final float BASE_W = 380f;
    private static final float BASE_PAD_X = 10f;
    /**
     * Fonts built by ensureFonts for the size in loadedFontScale. fActive also sets the row height
     * for every line, while fActiveLatin draws lines whose preferGoogleSans() is false.
     */
    private static TrueTypeFont fActive;
    private static TrueTypeFont fIdle;
    private static TrueTypeFont fActiveLatin;
    /**
     * Clamps floatingLyricsSize to 0.7..1.6, so 2.0 becomes 1.6 and 0.5 becomes 0.7; ensureFonts
     * repeats the same clamp.
     */
    private static float widgetScale() { return Math.max(0.7f, Math.min(1.6f, yun.shan.musicplayer.MusicSettings.floatingLyricsSize)); }
    private static float widgetW()    { return BASE_W * widgetScale(); }
    private static float widgetPadX() { return BASE_PAD_X * widgetScale(); }
    private static float widgetCorner() { return WINDOW_CORNER * widgetScale(); }
    /**
     * Scale the current fonts were built for; -1 forces the first ensureFonts call to load.
     * liftFloatPx also reads it, so the lift follows the size setting.
     */
    private static float loadedFontScale = -1f;
    /**
     * Smoothed beat level in 0..1 and the nanoTime of its last step; updateBeatPulse advances both
     * once per background draw.
     */
    private static float beatPulse = 0f;
    private static long beatLastNs = 0L;
    /**
     * Lead before a line's start and tail after its end used by computeActiveK for fading a line
     * in and out.
     */
    private static final long ACTIVE_FADE_IN_MS = 600L;
    private static final long ACTIVE_FADE_OUT_MS = 250L;
    private static final float DESELECTED_SCALE = 0.98f;
    /**
     * Target scale for every non-active row while emphasis scaling is on and audio plays.
     */
    private static final float SCALE_ASPECT = 0.97f;
    /**
     * Peak upward shift in the spring lift mode; FLOAT mode uses liftFloatPx instead.
     */
    private static final float LIFT_PEAK_PX = 1.5f;
    /**
     * In FLOAT mode a syllable's rise lasts at least this long, even when the syllable is shorter.
     */
    private static final long LIFT_FLOAT_MIN_MS = 1000L;
    private static final float SWEEP_FADE_PX = 14f;
    private static final float DARK_MASK_ALPHA = 0.36f;
    private static final double LIFT_OMEGA0 = 3.7416574;
    private static final double LIFT_ZETA = 0.9354143;
    /**
     * A syllable shorter than this never gets the glow emphasis in emphasizeAmount.
     */
    private static final long GLOW_MIN_DWELL_MS = 1500L;
    /**
     * Current lyric box rectangle, stored before drawing so that drawSyllableRow can clip its band
     * scissors to it and then restore the box scissor.
     */
    private static float clipRX, clipRY, clipRW, clipRH;
    /**
     * Pause between lines that start moving one after another when the scroll target moves, and
     * the factor by which that pause shrinks for each line from the active one on.
     */
    private static final double LINE_DELAY_S = 0.05;
    private static final double LINE_DELAY_DECAY = 1.05;
    /**
     * Reloads the three fonts only when the clamped size has moved by 0.001 or more, or when no
     * font is loaded yet. Glyph widths change with the size, so it also drops every width, lift
     * and layout cache and resets all springs so they snap to fresh positions.
     */
    private static void ensureFonts() {
        float s = Math.max(0.7f, Math.min(1.6f, yun.shan.musicplayer.MusicSettings.floatingLyricsSize));
        if (fActive != null && Math.abs(s - loadedFontScale) < 0.001f) return;
        loadedFontScale = s;
        fActive = FontLoaders.gsf.get(22f * s);
        fIdle = FontLoaders.gsf.get(18f * s);
        fActiveLatin = FontLoaders.sfpro.get(22f * s);
        layoutCache.clear(); sylWidths.clear(); sylLift.clear();
        lyricWrapW = -1f; lastLayoutW = -1f;
        lineSpringInit = false; scaleSpringInit = false; singleScaleInit = false;
        springAnchorPrev = Integer.MIN_VALUE; springLastNs = 0L; lastRestOffset = Float.NaN;
    }

    /**
     * Box height is the visible line count, clamped to 1..5, times a row of 2.2 font heights; a 48
     * row is assumed before fonts exist. For example, font height 20 and 3 lines give 132.
     */
    private static float boxH() {
        float rowH = fActive != null ? fActive.getHeight() * 2.2f : 48f;
        int n = Math.max(1, Math.min(5, yun.shan.musicplayer.MusicSettings.lyricsVisibleLines));
        return rowH * n;
    }
    /**
     * Both colors are read fresh on each call, so a color change shows on the next frame.
     */
    private static Color baseColor() {
        return new Color(yun.shan.musicplayer.music.MusicPlayerGui.lyricBaseRGB());
    }
    private static Color highlightColor() {
        return new Color(yun.shan.musicplayer.music.MusicPlayerGui.lyricHighlightRGB());
    }

    /**
     * FLOAT-mode lift peak grows with the font scale; for example, 1.1 * 1.4 gives 1.54.
     */
    private static float liftFloatPx() { return 1.1f * loadedFontScale; }


    /**
     * One scroll spring and one scale spring per lyric line, reallocated in renderBody when the
     * lyric count changes. The Init flags tell whether the next frame must snap to its targets
     * instead of animating.
     */
    private static SpringAnim[] lineSpring = new SpringAnim[0];
    private static boolean lineSpringInit = false;
    private static SpringAnim[] scaleSpring = new SpringAnim[0];
    private static boolean scaleSpringInit = false;

    /**
     * Scale spring for one-line mode; drawSingleLine snaps it to its target on first use.
     */
    private static final SpringAnim singleScaleSpring = new SpringAnim(2.0, 25.0, 100.0);
    private static boolean singleScaleInit = false;

    /**
     * Active index and rest offset of the last retarget, and the nanoTime of the last spring step.
     * MIN_VALUE and NaN force a retarget on the next frame.
     */
    private static int springAnchorPrev = Integer.MIN_VALUE;
    private static long springLastNs = 0L;
    private static float lastRestOffset = Float.NaN;

    private static final float CORNER = 16f;
    private static final float POWER = 2.2f;
    private static final float WINDOW_CORNER = 28f;
    private static final float SURFACE_CORNER = 16f;
    private static final float SHELL_POWER = 2.2f;
    /**
     * Caches keyed by object identity, not equals, so a new lyric list with equal lines still gets
     * fresh entries. sylLift keeps spring-mode lift between frames, and sylWidths holds syllable
     * widths measured in the font first used for that line.
     */
    private static final Map<LyricsLine, float[]> sylLift = new IdentityHashMap<>();
    private static final Map<LyricsLine, float[]> sylWidths = new IdentityHashMap<>();
    /**
     * Wrapped layout of one line. rowStart lists, for syllable lines, the syllable index where
     * each row begins, with the syllable count as the last entry; plainRows holds text-only lines.
     * The other fields are the row count, the height the line takes in the scroll column and the y
     * offset of its visual center.
     */
    @Environment(EnvType.CLIENT)
    private static final class LineLayout {
        int[] rowStart;
        String[] plainRows;
        int mainRows;
        float height;
        float mainCenter;
    }
    /**
     * Cleared whenever the wrap width changes, since every cached row split depends on it.
     */
    private static final Map<LyricsLine, LineLayout> layoutCache = new IdentityHashMap<>();
    /**
     * Wrap width is 70% of the inner box width; lastLayoutW is the width the layout cache was
     * built for.
     */
    private static float lyricWrapW = -1f;
    private static float lastLayoutW = -1f;

    private FloatingLyricsWidget() {}

    // Layout space is either the GUI-scaled screen or the framebuffer divided by the fixed GUI scale.
    private static float effW(class_310 mc) {
        return yun.shan.musicplayer.MusicSettings.followGuiScale ? mc.method_22683().method_4486()
                : mc.method_22683().method_4489() / yun.shan.musicplayer.MusicSettings.fixedGuiScale;
    }

    /**
     * Height counterpart of effW, with the same switch on followGuiScale.
     */
    private static float effH(class_310 mc) {
        return yun.shan.musicplayer.MusicSettings.followGuiScale ? mc.method_22683().method_4502()
                : mc.method_22683().method_4506() / yun.shan.musicplayer.MusicSettings.fixedGuiScale;
    }

    /**
     * Maps a GUI-scaled mouse x into layout space: with a fixed scale it is lx times the window
     * factor sf, divided by fixedGuiScale. For example, 100 at factor 3 with fixed scale 2 maps to
     * 150.
     */
    private static float toLayoutX(double lx, class_310 mc) {
        if (yun.shan.musicplayer.MusicSettings.followGuiScale) return (float) lx;
        double sf = mc.method_22683().method_4495();
        return (float) (lx * sf / yun.shan.musicplayer.MusicSettings.fixedGuiScale);
    }

    /**
     * Same mapping as toLayoutX, applied to the y axis.
     */
    private static float toLayoutY(double ly, class_310 mc) {
        if (yun.shan.musicplayer.MusicSettings.followGuiScale) return (float) ly;
        double sf = mc.method_22683().method_4495();
        return (float) (ly * sf / yun.shan.musicplayer.MusicSettings.fixedGuiScale);
    }

    /**
     * HUD hook: draws only when field_1755 is null. It clears dragging so that a drag cut short by
     * closing the screen does not resume later.
     */
    public static void onHudRender() {
        if (!yun.shan.musicplayer.MusicSettings.showLyrics) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) return;
        dragging = false;
        render(mc, false);
    }

    /**
     * Screen hook: draws with the edit frame only over a class_408 screen, and any other screen
     * ends a drag. During a drag the stored position is updated before render, so the box follows
     * the mouse on the same frame.
     */
    public static void onScreenRender(int mouseX, int mouseY) {
        if (!yun.shan.musicplayer.MusicSettings.showLyrics) return;
        class_310 mc = class_310.method_1551();
        if (!(mc.field_1755 instanceof class_408)) {
            dragging = false; return;
        }
        if (dragging) applyDrag(mc, toLayoutX(mouseX, mc), toLayoutY(mouseY, mc));
        render(mc, true);
    }

    /**
     * Starts a drag on a left click inside the box. Fonts and position are refreshed first,
     * because boxH and curRX/curRY can be stale if no frame has drawn yet. The grab offset keeps
     * the point under the cursor fixed while the box moves. Returns true only when the click is
     * consumed.
     */
    public static boolean onMousePressed(class_437 screen, double mouseX, double mouseY, int button) {
        if (!yun.shan.musicplayer.MusicSettings.showLyrics || button != 0) return false;
        if (!(screen instanceof class_408)) return false;
        class_310 mc = class_310.method_1551();
        ensureFonts();
        updatePos(mc);
        float bw = widgetW(), bh = boxH();
        float lx = toLayoutX(mouseX, mc), ly = toLayoutY(mouseY, mc);
        if (lx < curRX || lx > curRX + bw || ly < curRY || ly > curRY + bh) return false;
        dragging = true;
        grabDX = lx - curRX;
        grabDY = ly - curRY;
        return true;
    }

    /**
     * Ends a left-button drag and hides the snap guides.
     */
    public static void onMouseReleased(int button) {
        if (!dragging || button != 0) return;
        dragging = false;
        guideX = Float.NaN;
        guideY = Float.NaN;
    }


    /**
     * Turns the fractions lyricsX/lyricsY into a top-left corner, clamped so the box stays on
     * screen; a box larger than the screen sits at 0. For example, width 640, box 380 and lyricsX
     * 0.9 give min(260, 576) = 260.
     */
    private static void updatePos(class_310 mc) {
        float sw = effW(mc), sh = effH(mc), bw = widgetW();
        curRX = Math.max(0, Math.min(Math.max(0, sw - bw), sw * yun.shan.musicplayer.MusicSettings.lyricsX));
        curRY = Math.max(0, Math.min(Math.max(0, sh - boxH()), sh * yun.shan.musicplayer.MusicSettings.lyricsY));
    }

    /**
     * With a fixed GUI scale that differs from the window factor, drawing is done in layout units
     * and the model-view stack is scaled by fixedGuiScale / factor. For example, fixed 2 at factor
     * 3 scales by 0.667. The finally block pops that frame even when drawing throws, which keeps
     * the stack balanced.
     */
    private static void render(class_310 mc, boolean editingLyrics) {
        ensureFonts();
        updatePos(mc);
        double fs = mc.method_22683().method_4495();
        float inv = (float) (yun.shan.musicplayer.MusicSettings.fixedGuiScale / fs);
        boolean scaled = !yun.shan.musicplayer.MusicSettings.followGuiScale && Math.abs(inv - 1f) > 0.001f;
        if (scaled) {
            net.minecraft.class_4587 ms = RenderSystem.getModelViewStack();
            ms.method_22903();
            ms.method_22905(inv, inv, 1f);
            RenderSystem.applyModelViewMatrix();
        }
        try {
            renderBody(mc, editingLyrics);
        } finally {
            if (scaled) { RenderSystem.getModelViewStack().method_22909(); RenderSystem.applyModelViewMatrix(); }
        }
    }

    /**
     * Draws the chrome first, then the lyrics. With no track or no lyrics, only the edit hint text
     * appears, and only in edit mode.
     */
    private static void renderBody(class_310 mc, boolean editingLyrics) {
        if (editingLyrics)
            drawEditChrome(effW(mc), effH(mc));
        else
            drawBackground(effW(mc), effH(mc));
        MusicPlayerGui gui = MusicPlayerGui.INSTANCE;
        int trackIdx = gui.getCurrentIdx();
        java.util.List<LyricsLine> lyrics = gui.getLyrics();
        if (trackIdx >= 0 && lyrics != null && !lyrics.isEmpty()) {
            long posMs = gui.getRealtimePosMs();
            // A new list object, compared by reference, resets springs and caches, because indices
            // and cached entries refer to the old list.
            if (lyrics != lastLyrics) {
                lastLyrics = lyrics;
                lineSpringInit = false; scaleSpringInit = false; singleScaleInit = false;
                springAnchorPrev = Integer.MIN_VALUE; lastRestOffset = Float.NaN;
                sylLift.clear(); sylWidths.clear(); layoutCache.clear();
            }
            float rx = curRX, ry = curRY, bw = widgetW();
            float padX = widgetPadX(), rowH = fActive.getHeight() * 2.2f;
            int listCount = lyrics.size();
            lyricWrapW = (bw - padX * 2f) * 0.7f;
            // The wrap width is recomputed every frame, so a size change also invalidates cached
            // layouts.
            if (lyricWrapW != lastLayoutW) { layoutCache.clear(); lastLayoutW = lyricWrapW; }
            // The active line is the first one that has not ended yet; past the end it stays on the last line.
            int activeIdx = listCount - 1;
            for (int i = 0; i < listCount; i++) {
                if (posMs < lyrics.get(i).endMs()) { activeIdx = i; break; }
            }
            int visRows = Math.max(1, Math.min(5, yun.shan.musicplayer.MusicSettings.lyricsVisibleLines));
            // One visible line takes a separate path with no scrolling. The far-past previous end
            // for the first line keeps its fade-in lead from being cut.
            if (visRows == 1) {
                long prevEnd1 = (activeIdx == 0) ? (Long.MIN_VALUE / 2) : lyrics.get(activeIdx - 1).endMs();
                drawSingleLine(lyrics.get(activeIdx), rx, ry, boxH(), posMs, prevEnd1);
                return;
            }
            int half0 = (visRows - 1) / 2;
            int bandLo = Math.max(0, activeIdx - half0 - 1);
            int bandHi = Math.min(listCount - 1, activeIdx + (visRows - 1 - half0) + 1);
            float bh = boxH(), cy = ry + bh / 2f;
            // Layouts for all lines are computed and cached, so column positions are exact even
            // outside the drawn band.
            float[] renderedRowH = new float[listCount], mainCenter = new float[listCount];
            for (int i = 0; i < listCount; i++) {
                TrueTypeFont lf = lyrics.get(i).preferGoogleSans() ? fActive : fActiveLatin;
                LineLayout la = layoutFor(lyrics.get(i), lf);
                renderedRowH[i] = la.height;
                mainCenter[i] = la.mainCenter;
            }
            // midY[i] is the top of line i in the column: it starts at 0.7 box heights and each
            // line adds its height. For example, heights 44, 44 and 63 give 0.7bh, +44, +88 and
            // +151.
            float[] midY = new float[listCount + 1];
            midY[0] = bh * .7f;
            for (int i = 0; i < listCount; i++) midY[i + 1] = midY[i] + renderedRowH[i];
            // Offset of the active line's visual center; subtracting it from the box center cy
            // gives restOffset, the shift that centers that line.
            float activeCyOff = activeIdx >= 0 ? midY[activeIdx] + mainCenter[activeIdx] : 0f;
            // The spring arrays follow the lyric count, and fresh springs must snap rather than
            // animate up from 0.
            if (lineSpring.length != listCount) {
                lineSpring = new SpringAnim[listCount];
                for (int i = 0; i < listCount; i++) lineSpring[i] = new SpringAnim(1.0, 18.0, 100.0);
                lineSpringInit = false;
            }
            if (scaleSpring.length != listCount) {
                scaleSpring = new SpringAnim[listCount];
                for (int i = 0; i < listCount; i++) scaleSpring[i] = new SpringAnim(2.0, 25.0, 100.0);
                scaleSpringInit = false;
            }
            // Frame time in seconds for the springs, clamped to 0..0.05 so that a stall or the
            // first frame (springLastNs 0) cannot make them leap.
            long lpNowNs = System.nanoTime();
            double lpDt = (lpNowNs - springLastNs) / 1_000_000_000d;
            if (lpDt > 0.05) lpDt = 0.05;
            if (lpDt < 0) lpDt = 0;
            springLastNs = lpNowNs;

            float restOffset = cy - activeCyOff;
            boolean indexChanged = activeIdx != springAnchorPrev;
            // Retargets when the active line changes, when the centering shift moves by more than
            // half a unit (for example after a rewrap), or when the springs lag more than three
            // rows behind; in that last case they snap.
            boolean offsetChanged = Float.isNaN(lastRestOffset) || Math.abs(restOffset - lastRestOffset) > 0.5f;
            boolean bigJump = lineSpringInit && listCount > 0
                    && Math.abs((restOffset + midY[0]) - (float) lineSpring[0].getValue()) > rowH * 3f;
            if (indexChanged || offsetChanged || bigJump) {
                // On a line change, lineChangeRelax softens the spring. Relax 0 gives stiffness
                // 100 and damping ratio 0.9 (damping 18); relax 1 gives stiffness 55 and ratio
                // 0.62 (damping about 9.2).
                if (indexChanged && activeIdx > 0 && activeIdx < listCount) {
                    float relax = lineChangeRelax(lyrics, activeIdx);
                    double stiff = 100.0 - 45.0 * relax;
                    double zeta = 0.90 - 0.28 * relax;
                    double damp = zeta * 2.0 * Math.sqrt(stiff);
                    for (int i = 0; i < listCount; i++) lineSpring[i].setParams(1.0, damp, stiff);
                }
                springAnchorPrev = activeIdx; lastRestOffset = restOffset;
                // Lines inside the box start moving one after another, the gap shrinking below the active line.
                double delaySum = 0.0; double delayStep = LINE_DELAY_S;
                for (int i = 0; i < listCount; i++) {
                    if (lineSpringInit && !bigJump) lineSpring[i].setTargetPosition(restOffset + midY[i], delaySum);
                    else lineSpring[i].setValue(restOffset + midY[i]);
                    // Only lines whose target is at or below the box top add to the stagger, so
                    // lines above the box all move at once. From the active line on, the step runs
                    // 0.05, 0.0476, 0.0454 s.
                    if (restOffset + midY[i] >= ry) { delaySum += delayStep; if (i >= activeIdx) delayStep /= LINE_DELAY_DECAY; }
                }
                lineSpringInit = true;
            }
            // Springs advance only when time has passed, so two draws in the same nanosecond leave
            // them in place.
            if (lpDt > 0) for (int i = 0; i < listCount; i++) { lineSpring[i].update(lpDt); scaleSpring[i].update(lpDt); }
            boolean isPlayingNow = !yun.shan.musicplayer.music.MusicPlayerGui.INSTANCE.isAudioPaused();
            // The active row aims at lyricsScaleFactor and other rows at SCALE_ASPECT while
            // emphasis is on and audio plays; otherwise every row aims at 1. The first frame
            // snaps; later frames set only changed targets, so a spring is not restarted each
            // frame.
            for (int i = 0; i < listCount; i++) {
                float tgt = (yun.shan.musicplayer.MusicSettings.lyricsEmphasisScale && isPlayingNow)
                        ? (i == activeIdx ? yun.shan.musicplayer.MusicSettings.lyricsScaleFactor : SCALE_ASPECT) : 1.0f;
                if (!scaleSpringInit) scaleSpring[i].setValue(tgt);
                else if (tgt != scaleSpring[i].getTargetPosition()) scaleSpring[i].setTargetPosition(tgt);
            }
            scaleSpringInit = true;
            // Stored for the band scissors in drawSyllableRow.
            clipRX = rx; clipRY = ry; clipRW = bw; clipRH = bh;
            RenderUtil.scissorStart(rx, ry, bw, bh);
            for (int i = bandLo; i <= bandHi; i++) {
                float drawY = (float) lineSpring[i].getValue();
                // Rows wholly outside the box are skipped; the scissor clips the ones that are
                // partly visible.
                if (drawY + renderedRowH[i] < ry || drawY > ry + bh) continue;
                LyricsLine line = lyrics.get(i);
                TrueTypeFont lf = line.preferGoogleSans() ? fActive : fActiveLatin;
                LineLayout la = layoutFor(line, lf);
                float mainStep = fActive.getHeight() * 1.15f;
                long prevEnd = (i == 0) ? (Long.MIN_VALUE / 2) : lyrics.get(i - 1).endMs();
                float base;
                // Base alpha runs from 0.2 for an idle line to 1 for a fully active one, and never
                // falls below 0.12.
                float fadeK = computeActiveK(line, posMs, prevEnd);
                float idleF = 0.2f;
                base = Math.max(0.12f, idleF + (1f - idleF) * fadeK);
                float rowScale = (float) scaleSpring[i].getValue();
                // Scales each row around its left edge at its visual center, so a growing row
                // extends to the right and in both vertical directions; the same frame is popped
                // after the row is drawn.
                float anchorX = rx + padX, anchorY = drawY + mainCenter[i];
                net.minecraft.class_4587 ms = RenderSystem.getModelViewStack();
                ms.method_22903();
                ms.method_46416(anchorX, anchorY, 0f);
                ms.method_22905(rowScale, rowScale, 1f);
                ms.method_46416(-anchorX, -anchorY, 0f);
                RenderSystem.applyModelViewMatrix();
                // Lines with more than one syllable get the per-glyph sweep; all other lines are
                // drawn as plain wrapped rows.
                if (line.syllables.size() > 1) drawSyllableRow(line, lf, rx + padX, drawY, bw - padX * 2, base, fadeK, posMs, rowScale, anchorX, la.rowStart, mainStep);
                else for (int r = 0; r < la.plainRows.length; r++)
                    lf.drawString(la.plainRows[r], rx + padX, drawY + r * mainStep, applyAlpha(baseColor(), base * yun.shan.musicplayer.music.MusicPlayerGui.lyricOpacity()));
                ms.method_22909();
                RenderSystem.applyModelViewMatrix();
            }
            RenderUtil.scissorEnd();
        } else if (editingLyrics) {
            fIdle.drawString("拖动此处调整浮动歌词位置", curRX + widgetPadX(), curRY + boxH() / 2f - fIdle.getHeight() / 2f, 0x99FFFFFF);
        }
    }

    /**
     * One-line mode centers the active line's text block in the box and scales it with
     * singleScaleSpring toward lyricsScaleFactor. It refreshes the wrap width itself. At the end
     * it resets the multi-line springs, so switching back to several lines snaps them into place.
     */
    private static void drawSingleLine(LyricsLine line, float rx, float ry, float bh, long posMs, long prevEnd) {
        float glyphH = fActive.getHeight();
        float bw = widgetW();
        float padX = widgetPadX();
        TrueTypeFont lf = line.preferGoogleSans() ? fActive : fActiveLatin;
        lyricWrapW = (bw - padX * 2f) * 0.7f;
        if (lyricWrapW != lastLayoutW) { layoutCache.clear(); lastLayoutW = lyricWrapW; }
        LineLayout la = layoutFor(line, lf);
        float mainStep = glyphH * 1.15f;
        // Height of the text block alone; for example, 3 rows at font height 20 give 2*23 + 20 =
        // 66.
        float mainBlockH = (la.mainRows - 1) * mainStep + glyphH;
        float drawY = ry + (bh - mainBlockH) / 2f;
        float fadeK = computeActiveK(line, posMs, prevEnd);
        float base = Math.max(0.12f, 0.2f + 0.8f * fadeK);
        boolean isPlayingNow = !yun.shan.musicplayer.music.MusicPlayerGui.INSTANCE.isAudioPaused();
        float scaleTarget = (yun.shan.musicplayer.MusicSettings.lyricsEmphasisScale && isPlayingNow)
                ? yun.shan.musicplayer.MusicSettings.lyricsScaleFactor : 1f;
        if (!singleScaleInit) { singleScaleSpring.setValue(scaleTarget); singleScaleInit = true; }
        float lineScale = (float) singleScaleSpring.animate(scaleTarget);
        float anchorX = rx + padX;
        float anchorY = drawY + mainBlockH * .5f;
        clipRX = rx; clipRY = ry; clipRW = bw; clipRH = bh;
        RenderUtil.scissorStart(rx, ry, bw, bh);
        net.minecraft.class_4587 ms = RenderSystem.getModelViewStack();
        ms.method_22903();
        ms.method_46416(anchorX, anchorY, 0f);
        ms.method_22905(lineScale, lineScale, 1f);
        ms.method_46416(-anchorX, -anchorY, 0f);
        RenderSystem.applyModelViewMatrix();
        if (line.syllables.size() > 1) {
            drawSyllableRow(line, lf, rx + padX, drawY, bw - padX * 2, base, fadeK, posMs, lineScale, anchorX, la.rowStart, mainStep);
        } else {
            for (int r = 0; r < la.plainRows.length; r++)
                lf.drawString(la.plainRows[r], rx + padX, drawY + r * mainStep, applyAlpha(baseColor(), base * yun.shan.musicplayer.music.MusicPlayerGui.lyricOpacity()));
        }
        ms.method_22909();
        RenderSystem.applyModelViewMatrix();
        RenderUtil.scissorEnd();
        lineSpringInit = false; scaleSpringInit = false;
        springAnchorPrev = Integer.MIN_VALUE; lastRestOffset = Float.NaN;
    }


    /**
     * Moves the box to the cursor minus the grab offset, then snaps each axis. The box's start,
     * middle and end are compared with the screen's start, middle and end, and the closest pair
     * within SNAP_DISTANCE wins, with its guide line kept for drawing. For example, with sw 640
     * and bw 380, a left of 125 puts the middle at 315, which is 5 from 320, so the box snaps to
     * 130.
     */
    private static void applyDrag(class_310 mc, float mouseX, float mouseY) {
        float sw = effW(mc), sh = effH(mc);
        float nx = mouseX - grabDX, ny = mouseY - grabDY;
        float bw = widgetW();

        float[] xGuides = { 0f, sw / 2f, sw };
        float[] cardXs = { nx, nx + bw / 2f, nx + bw };
        float bestDX = Float.MAX_VALUE; float snapNX = Float.NaN; float snapGX = Float.NaN;
        for (float g : xGuides) for (int i = 0; i < 3; i++) {
            float d = Math.abs(cardXs[i] - g);
            if (d < bestDX && d <= SNAP_DISTANCE) { bestDX = d; snapNX = g - (cardXs[i] - nx); snapGX = g; }
        }
        float bh = boxH();
        float[] yGuides = { 0f, sh / 2f, sh };
        float[] cardYs = { ny, ny + bh / 2f, ny + bh };
        float bestDY = Float.MAX_VALUE; float snapNY = Float.NaN; float snapGY = Float.NaN;
        for (float g : yGuides) for (int i = 0; i < 3; i++) {
            float d = Math.abs(cardYs[i] - g);
            if (d < bestDY && d <= SNAP_DISTANCE) { bestDY = d; snapNY = g - (cardYs[i] - ny); snapGY = g; }
        }
        if (!Float.isNaN(snapNX)) { nx = snapNX; guideX = snapGX; } else guideX = Float.NaN;
        if (!Float.isNaN(snapNY)) { ny = snapNY; guideY = snapGY; } else guideY = Float.NaN;

        // Clamps to the screen, then stores the position as fractions of the screen size so it
        // survives a resize. max(1, …) keeps the range non-empty when the box is as wide as the
        // screen.
        float maxX = Math.max(1, sw - bw), maxY = Math.max(1, sh - bh);
        nx = Math.max(0, Math.min(maxX, nx));
        ny = Math.max(0, Math.min(maxY, ny));

        yun.shan.musicplayer.MusicSettings.lyricsX = clamp01(nx / sw);
        yun.shan.musicplayer.MusicSettings.lyricsY = clamp01(ny / sh);
    }

    /**
     * Edit frame: a translucent fill with a one-unit border, in other colors while dragging. While
     * dragging, half-unit lines also mark the screen guides the box snapped to.
     */
    private static void drawEditChrome(float sw, float sh) {
        int borderColor = dragging ? 0xCC7DA0FF : 0x66FFFFFF;
        int fillColor = dragging ? 0x30FFFFFF : 0x1AFFFFFF;
        float bw = widgetW(), bh = boxH();
        RenderUtil.drawRect(curRX, curRY, bw, bh, fillColor);
        RenderUtil.drawRect(curRX, curRY, bw, 1, borderColor);
        RenderUtil.drawRect(curRX, curRY + bh - 1, bw, 1, borderColor);
        RenderUtil.drawRect(curRX, curRY, 1, bh, borderColor);
        RenderUtil.drawRect(curRX + bw - 1, curRY, 1, bh, borderColor);
        if (dragging) {
            if (!Float.isNaN(guideX))
                RenderUtil.drawRect(guideX, 0, 0.5f, sh, 0x99FFFFFF);
            if (!Float.isNaN(guideY))
                RenderUtil.drawRect(0, guideY, sw, 0.5f, 0x99FFFFFF);
        }
    }

    /**
     * Normal-mode background: an optional blur behind the rounded shape that drawShader supplies,
     * a dark rounded fill whose alpha is 220 times the opacity setting, and, when enabled, an
     * outline in the lyric base color that pulses with the beat.
     */
    private static void drawBackground(float sw, float sh) {
        float bw = widgetW(), bh = boxH(), corner = widgetCorner();
        if (yun.shan.musicplayer.MusicSettings.blur)
            PostProcessing.blurBehind(FloatingLyricsWidget::drawShader,
                    yun.shan.musicplayer.MusicSettings.blurRadius, yun.shan.musicplayer.MusicSettings.blurOffset);
        float backgroundOpacity = Math.max(0f, Math.min(1f, yun.shan.musicplayer.MusicSettings.floatingLyricsBackgroundOpacity));
        Color bg = new Color(0x13, 0x14, 0x19, Math.round(220 * backgroundOpacity));
        RoundedUtil.drawRound(curRX, curRY, bw, bh, corner, POWER, bg);
        updateBeatPulse();
        Color border = baseColor();
        float rhythmStrength = Math.max(0f, Math.min(1f, yun.shan.musicplayer.MusicSettings.floatingLyricsRhythmBorderStrength));
        if (yun.shan.musicplayer.MusicSettings.floatingLyricsRhythmBorder && rhythmStrength > 0f) {
            float pulse = beatPulse;
            // Outline alpha rises from 28 to 238 and width from 1 to 2.5 as the pulse grows, both
            // scaled by strength. For example, pulse 0.5 at strength 1 gives alpha 133 and width
            // 1.75.
            int alpha = Math.round((28f + 210f * pulse) * rhythmStrength);
            float width = 1f + 1.5f * pulse * rhythmStrength;
            RoundedUtil.drawRoundOutline(curRX, curRY, bw, bh, corner, POWER, width,
                    new Color(border.getRed(), border.getGreen(), border.getBlue(), alpha));
        }
    }

    /**
     * Exponential follow of AudioPlayer.BEAT with a time constant of 0.035 s when rising and 0.16
     * s when falling, so beats hit fast and fade slowly. At dt 0.016 a rise gives k = 1 -
     * e^(-0.457) ≈ 0.37. The first call assumes 16 ms, and values that get close snap to the
     * target.
     */
    private static void updateBeatPulse() {
        long now = System.nanoTime();
        double dt = beatLastNs == 0L ? 0.016 : (now - beatLastNs) / 1_000_000_000d;
        beatLastNs = now;
        if (dt < 0) dt = 0;
        if (dt > 0.05) dt = 0.05;

        float target = Math.max(0f, Math.min(1f, AudioPlayer.BEAT));
        float tau = target > beatPulse ? 0.035f : 0.16f;
        float k = 1f - (float) Math.exp(-dt / tau);
        beatPulse += (target - beatPulse) * k;
        if (Math.abs(target - beatPulse) < 0.001f) beatPulse = target;
    }

    /**
     * Mask shape for the blur: an opaque grey rounded box with the same bounds as the background.
     */
    public static void drawShader() {
        Color color = new Color(71, 71, 71, 255);
        float bw = widgetW(), bh = boxH(), corner = widgetCorner();
        RoundedUtil.drawRound(curRX, curRY, bw, bh, corner, POWER, color);
    }

    /**
     * Draws a syllable-timed line glyph by glyph. Syllables are placed on the rows given by
     * rowStart, the sweep head is found from posMs, and each syllable gets a lift. Each glyph is
     * colored from base toward highlight according to whether it lies behind, ahead of or under
     * the soft sweep edge.
     */
    private static void drawSyllableRow(LyricsLine line, TrueTypeFont font, float x, float y, float maxW,
            float baseAlpha, float activeK, long posMs, float rowScale, float scaleAnchorX, int[] rowStart,
            float mainStep) {
        List<Syllable> syls = line.syllables;
        int n = syls.size();
        float[] sw = sylWidths.computeIfAbsent(line, l -> {
            float[] w = new float[l.syllables.size()];
            for (int k = 0; k < l.syllables.size(); k++) w[k] = font.getStringWidthF(l.syllables.get(k).text);
            return w;
        });
        int rows = rowStart.length - 1;
        float[] sx = new float[n];
        int[] srow = new int[n];
        // sx holds each syllable's left x and srow its row; widths are summed from x again on
        // every row.
        for (int r = 0; r < rows; r++) {
            float acc = x;
            for (int i = rowStart[r]; i < rowStart[r + 1]; i++) { sx[i] = acc; srow[i] = r; acc += sw[i]; }
        }

        // Locate the sweep head: syllable index plus the fraction already sung of it.
        long firstStart = syls.get(0).startMs;
        Syllable last = syls.get(n - 1);
        long lastEnd = last.startMs + Math.max(0L, last.durationMs);
        int sweepSyl;
        float sweepFrac;
        // sweepSyl -1 means nothing has been sung yet and n means everything has. Otherwise posMs
        // lies inside syllable sweepSyl, which ends where the next one starts, or in the gap
        // before it. For example, a syllable from 1000 to 1400 at 1100 gives a fraction of 0.25.
        if (posMs < firstStart) {
            sweepSyl = -1; sweepFrac = 0f;
        } else if (posMs < lastEnd) {
            sweepSyl = n; sweepFrac = 0f;
            for (int s = 0; s < n; s++) {
                long sStart = syls.get(s).startMs;
                long sEnd = s + 1 < n ? syls.get(s + 1).startMs
                        : syls.get(s).startMs + Math.max(0L, syls.get(s).durationMs);
                // Zero-length or out-of-order timings get 1 ms, so the division stays finite.
                if (sEnd <= sStart) sEnd = sStart + 1L;
                if (posMs < sStart) { sweepSyl = s; sweepFrac = 0f; break; }
                if (posMs < sEnd) { sweepSyl = s; sweepFrac = (float) (posMs - sStart) / (sEnd - sStart); break; }
            }
        } else {
            sweepSyl = n; sweepFrac = 0f;
        }
        int sweepRow = sweepSyl >= 0 && sweepSyl < n ? srow[sweepSyl] : -1;
        // Unsung glyphs keep alpha maskDark: 1 on an inactive line and 0.36 on a fully active one,
        // so the sweep contrast shows only on the active line.
        float maskDark = 1f - 0.64f * activeK;
        float fadeW = 22.4f;

        boolean floatMode = "FLOAT".equals(yun.shan.musicplayer.MusicSettings.lyricsLiftMode);
        float[] liftArr = sylLift.computeIfAbsent(line, l -> new float[l.syllables.size()]);
        float[] lift = new float[n];
        for (int i = 0; i < n; i++) {
            // FLOAT mode eases each syllable up over max(duration, 1 s) and then holds. It also
            // writes liftArr, so switching modes carries on from the same height.
            if (floatMode) {
                Syllable syl = syls.get(i);
                long effDur = Math.max(LIFT_FLOAT_MIN_MS, Math.max(0L, syl.durationMs));
                float t;
                if (posMs <= syl.startMs) t = 0f;
                else if (posMs >= syl.startMs + effDur) t = 1f;
                else t = (float) (posMs - syl.startMs) / effDur;
                lift[i] = -liftFloatPx() * easeOutCssBezier(t) * activeK;
                liftArr[i] = lift[i];
            } else {
                // Spring mode: the target is -LIFT_PEAK_PX times the step response at the time
                // since the syllable start, scaled by activeK. liftArr then steps toward it by a
                // fixed share per frame, not per second.
                float target = -LIFT_PEAK_PX * liftSpringK((posMs - syls.get(i).startMs) / 1000.0) * activeK;
                // rise quickly, settle back slowly
                float lk = target < liftArr[i] ? 0.55f : 0.1f;
                liftArr[i] += (target - liftArr[i]) * lk;
                lift[i] = liftArr[i];
            }
        }

        Color base = baseColor();
        Color high = highlightColor();
        float headX = sweepSyl >= 0 && sweepSyl < n ? sx[sweepSyl] + sw[sweepSyl] * sweepFrac : 0f;
        // Sentinels: rows above the sweep row count as fully lit and rows below it as fully dark.
        float LIT = Float.MAX_VALUE;
        float DARK = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            String text = syls.get(i).text;
            if (text == null || text.isEmpty()) continue;
            float rowY = y + srow[i] * mainStep;
            float effSweep;
            if (sweepSyl == n) effSweep = LIT;
            else if (sweepSyl < 0) effSweep = DARK;
            else if (srow[i] < sweepRow) effSweep = LIT;
            else if (srow[i] > sweepRow) effSweep = DARK;
            else effSweep = headX;
            // The soft edge is fadeW wide and centered on the head; for example, a head at 100
            // gives 88.8..111.2.
            float fadeL = effSweep - fadeW * 0.5f;
            float fadeR = effSweep + fadeW * 0.5f;
            // Glow emphasis enlarges a glyph by up to 10% times the amount and spreads glyphs
            // outward from the word's middle, with each glyph starting later than the one before.
            float emphAmt = emphasizeAmount(syls.get(i), i, n);
            int wlen = text.length();
            long wStart = syls.get(i).startMs;
            long wDur = syls.get(i).durationMs;
            float em = font.getSize() * 0.5f;
            float charX = sx[i];
            for (int ci = 0; ci < text.length(); ci++) {
                char ch = text.charAt(ci);
                String cs = String.valueOf(ch);
                float cw = font.getCharWidth(ch);
                float gy = rowY + lift[i];
                float cScale = 1f, cOffX = 0f, cOffY = 0f;
                float ccx = charX + cw * 0.5f;
                float ccy = gy + font.getHeight() * 0.5f;
                boolean emph = emphAmt > 0.001f;
                // The glyph's own frame scales it around its center; it is pushed before any band
                // scissor and popped after.
                if (emph) {
                    float ek = emphasizeK(wStart, wDur, ci, wlen, posMs);
                    cScale = 1f + 0.1f * ek * emphAmt;
                    cOffX = -ek * 0.03f * emphAmt * (wlen / 2f - ci) * em;
                    cOffY = -ek * 0.025f * emphAmt * em;
                    net.minecraft.class_4587 ms = RenderSystem.getModelViewStack();
                    ms.method_22903();
                    ms.method_46416(ccx + cOffX, ccy + cOffY, 0f);
                    ms.method_22905(cScale, cScale, 1f);
                    ms.method_46416(-ccx, -ccy, 0f);
                    RenderSystem.applyModelViewMatrix();
                }
                // Glyphs wholly left of the edge are drawn lit, and glyphs wholly right of it are
                // drawn dark.
                if (charX + cw <= fadeL) {
                    drawGlyph(font, cs, charX, gy, 1f, maskDark, baseAlpha, base, high);
                } else if (charX >= fadeR) {
                    drawGlyph(font, cs, charX, gy, 0f, maskDark, baseAlpha, base, high);
                } else {
                    // Glyph straddles the sweep edge: draw it in thin scissored bands with a smoothstep blend.
                    float band = 2f;
                    for (float bx = charX; bx < charX + cw; bx += band) {
                        float bw = Math.min(band, charX + cw - bx);
                        float mid = bx + bw * 0.5f;
                        // t is 0.5 at the sweep head and reaches 1 half a fade width to its left;
                        // smoothstep then eases it.
                        float t = clamp01((effSweep - mid) / fadeW + 0.5f);
                        float litFrac = t * t * (3f - 2f * t);
                        // Band edges pass through the same glyph scale and row scale the
                        // model-view stack applies, so the scissor lines up with the drawn band;
                        // they are then clipped to the stored box.
                        float gL = ccx + cScale * (bx - ccx) + cOffX;
                        float gR = ccx + cScale * (bx + bw - ccx) + cOffX;
                        float scrL = scaleAnchorX + (gL - scaleAnchorX) * rowScale;
                        float scrR = scaleAnchorX + (gR - scaleAnchorX) * rowScale;
                        float cxL = Math.max(scrL, clipRX);
                        float cxR = Math.min(scrR, clipRX + clipRW);
                        if (cxR <= cxL) continue;
                        RenderUtil.scissorStartLR(cxL, cxR, clipRY, clipRH);
                        drawGlyph(font, cs, charX, gy, litFrac, maskDark, baseAlpha, base, high);
                    }
                    // Restores the box scissor after the bands.
                    RenderUtil.scissorStart(clipRX, clipRY, clipRW, clipRH);
                }
                if (emph) {
                    RenderSystem.getModelViewStack().method_22909();
                    RenderSystem.applyModelViewMatrix();
                }
                charX += cw;
            }
        }
    }

    /**
     * Alpha blends from maskDark when unlit to 1 when lit and is scaled by the line's base alpha
     * and the global lyric opacity; the color blends from base to highlight by the same fraction.
     * For example, litFrac 0.5, maskDark 0.36 and the other factors at 1 give alpha 0.68, so a =
     * 173.
     */
    private static void drawGlyph(TrueTypeFont font, String cs, float gx, float gy, float litFrac, float maskDark,
            float baseAlpha, Color base, Color high) {
        float alpha = (maskDark + (1f - maskDark) * litFrac) * baseAlpha * MusicPlayerGui.lyricOpacity();
        int a = Math.round(255f * clamp01(alpha));
        int rgb = lerpRGB(base, high, litFrac);
        font.drawString(cs, gx, gy, a << 24 | rgb & 0xFFFFFF);
    }

    /**
     * Builds and caches a line's wrapping for the current lyricWrapW. Row metrics always use
     * fActive's height whichever font is passed, so lines in either font share the same row
     * spacing.
     */
    private static LineLayout layoutFor(LyricsLine line, TrueTypeFont font) {
        LineLayout cached = layoutCache.get(line);
        if (cached != null) return cached;
        LineLayout lay = new LineLayout();
        float g = fActive.getHeight();
        float rowH = g * 2.2f;
        float mainStep = g * 1.15f;
        float maxW = lyricWrapW;
        if (line.syllables.size() > 1) {
            float[] w = sylWidths.computeIfAbsent(line, l -> {
                float[] a = new float[l.syllables.size()];
                for (int k = 0; k < a.length; k++) a[k] = font.getStringWidthF(l.syllables.get(k).text);
                return a;
            });
            // Break into rows at syllable boundaries; a row always takes at least one syllable.
            List<Integer> starts = new ArrayList<>();
            starts.add(0);
            float acc = 0f;
            for (int i = 0; i < w.length; i++) {
                // acc > 0 lets a syllable wider than maxW sit alone on a row. For example, widths
                // 50, 60, 40 with maxW 100 give starts 0, 1, 3, that is, rows [0] and [1, 2].
                if (acc > 0f && acc + w[i] > maxW) { starts.add(i); acc = 0f; }
                acc += w[i];
            }
            starts.add(w.length);
            lay.rowStart = new int[starts.size()];
            for (int i = 0; i < starts.size(); i++) lay.rowStart[i] = starts.get(i);
            lay.mainRows = starts.size() - 1;
        } else {
            // An empty text yields no rows but still counts as one row of height.
            lay.plainRows = wrapText(line.text(), font, maxW);
            lay.mainRows = Math.max(1, lay.plainRows.length);
        }
        // For example, font height 20 with 2 rows gives height 44 + 23 = 67 and center 22 + 11.5 =
        // 33.5.
        lay.height = rowH + (lay.mainRows - 1) * mainStep;
        lay.mainCenter = rowH * 0.5f + (lay.mainRows - 1) * mainStep * 0.5f;
        layoutCache.put(line, lay);
        return lay;
    }

    /**
     * Greedy character wrap: text that fits comes back as one row. Otherwise each row is cut at
     * its last space, which is dropped, or, without a space, just before the char that overflows.
     * After a cut, the width of the carried-over chars up to and including char i is counted
     * again.
     */
    private static String[] wrapText(String text, TrueTypeFont font, float maxW) {
        if (text == null || text.isEmpty()) return EMPTY_STR;
        if (font.getStringWidthF(text) <= maxW) return new String[] { text };
        List<String> rows = new ArrayList<>();
        int len = text.length();
        int rowStart = 0;
        int lastSpace = -1;
        float rowW = 0f;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            float cw = font.getCharWidth(c);
            // i > rowStart gives every row at least one char, even one that alone is wider than
            // maxW.
            if (rowW + cw > maxW && i > rowStart) {
                // prefer breaking at the last space of the row, else break mid-word
                int cut = lastSpace > rowStart ? lastSpace : i;
                rows.add(text.substring(rowStart, cut));
                rowStart = lastSpace > rowStart ? cut + 1 : cut;
                lastSpace = -1;
                rowW = 0f;
                for (int k = rowStart; k <= i; k++) {
                    char kc = text.charAt(k);
                    rowW += font.getCharWidth(kc);
                    if (kc == ' ') lastSpace = k;
                }
            } else {
                rowW += cw;
                if (c == ' ') lastSpace = i;
            }
        }
        if (rowStart < len) rows.add(text.substring(rowStart));
        return rows.toArray(new String[0]);
    }

    // Only long Latin words at the start or end of a line get the glow emphasis.
    private static float emphasizeAmount(Syllable syl, int idx, int count) {
        if (!yun.shan.musicplayer.MusicSettings.lyricsGlow) return 0f;
        if (idx != 0 && idx != count - 1) return 0f;
        if (syl.durationMs < GLOW_MIN_DWELL_MS) return 0f;
        if (!LyricsLine.isLatinWord(syl.text)) return 0f;
        // The amount grows with duration, cubic up to 2 s and square root beyond, times 0.6, times
        // a further 1.6 for the last word, and capped at 1.2. For example, 1.5 s gives 0.75^3 *
        // 0.6 ≈ 0.253, and a 4 s last word gives about 1.36, which is capped to 1.2.
        float du = Math.max(1000f, syl.durationMs);
        float amount = du / 2000f;
        amount = amount > 1f ? (float) Math.sqrt(amount) : amount * amount * amount;
        amount *= 0.6f;
        if (idx == count - 1) amount *= 1.6f;
        return Math.min(1.2f, amount);
    }

    /**
     * Each glyph starts later by effDu / 2.5 / len per position, so a word staggers over 40% of
     * its time. t runs over the duration (at least 1 s), and empEasing rises to 1 at the middle,
     * then falls back to 0.
     */
    private static float emphasizeK(long startMs, long du, int ci, int len, long posMs) {
        float effDu = Math.max(1000f, du);
        float delay = effDu / 2.5f / Math.max(1, len) * ci;
        float t = (posMs - startMs - delay) / effDu;
        return empEasing(clamp01(t));
    }

    private static float empEasing(float x) {
        if (x < 0.5f) return cssBezier(clamp01(x / 0.5f), 0.2, 0.4, 0.58, 1.0);
        return 1f - cssBezier(clamp01((x - 0.5f) / 0.5f), 0.3, 0.0, 0.58, 1.0);
    }

    // CSS cubic-bezier timing: solve x(s) = p by Newton iterations, then return y(s).
    private static float cssBezier(float p, double x1, double y1, double x2, double y2) {
        if (p <= 0f) return 0f;
        if (p >= 1f) return 1f;
        double s = p;
        // Eight Newton steps from s = p, each clamped to 0..1, stopping early when the slope is
        // near flat.
        for (int it = 0; it < 8; it++) {
            double bx = bezier1d(s, x1, x2);
            double d = bezierDeriv1d(s, x1, x2);
            if (Math.abs(d) < 1e-6) break;
            s = Math.max(0.0, Math.min(1.0, s - (bx - p) / d));
        }
        return (float) bezier1d(s, y1, y2);
    }

    // Longer gaps and slower previous lines make the scroll spring softer.
    private static float lineChangeRelax(List<LyricsLine> lyrics, int idx) {
        if (idx <= 0 || idx >= lyrics.size()) return 0f;
        LyricsLine prev = lyrics.get(idx - 1);
        // A gap of up to 2 s weighs 0.6 and an average syllable of up to 600 ms weighs 0.4. For
        // example, a 1 s gap after a 1.2 s line of 4 syllables gives 0.6*0.5 + 0.4*0.5 = 0.5.
        long gap = Math.max(0L, lyrics.get(idx).startMs() - prev.endMs());
        float gapK = Math.min(1f, gap / 2000f);
        int syl = Math.max(1, prev.syllables.size());
        long prevDur = Math.max(1L, prev.endMs() - prev.startMs());
        float avgSylMs = (float) prevDur / syl;
        float durK = Math.min(1f, avgSylMs / 600f);
        return clamp01(0.6f * gapK + 0.4f * durK);
    }

    private static float computeSweepX(List<Syllable> syls, float[] sl, float[] sw, int n, long posMs) {
        long firstStart = syls.get(0).startMs;
        Syllable last = syls.get(n - 1);
        long lastEnd = last.startMs + Math.max(0L, last.durationMs);
        if (posMs < firstStart) return sl[0] - 28f;
        if (posMs >= lastEnd) return sl[n] + 28f;
        for (int s = 0; s < n; s++) {
            Syllable syl = syls.get(s);
            long sStart = syl.startMs;
            long sEnd = s + 1 < n ? syls.get(s + 1).startMs : syl.startMs + Math.max(0L, syl.durationMs);
            if (sEnd <= sStart) sEnd = sStart + 1L;
            if (posMs < sStart) return sl[s];
            if (posMs < sEnd) return sl[s] + sw[s] * (posMs - sStart) / (sEnd - sStart);
        }
        return sl[n] + 28f;
    }

    // 0..1 visibility of a line: fades in before its start (not before the previous line ends) and out after its end.
    private static float computeActiveK(LyricsLine line, long posMs, long prevEnd) {
        long start = line.startMs();
        long end = line.endMs();
        if (end <= start) return 0f;
        // The fade-in starts 600 ms before the line's start unless the previous line ends later,
        // and the fade-out is linear over 250 ms. For example, with start 5000 and prevEnd 4800
        // the fade runs from 4800, so 4900 returns 0.5.
        long fi = Math.max(start - ACTIVE_FADE_IN_MS, prevEnd);
        long fo = end + ACTIVE_FADE_OUT_MS;
        if (posMs < fi || posMs >= fo) return 0f;
        if (posMs < start) {
            long lead = start - fi;
            return lead <= 0L ? 1f : (float) (posMs - fi) / lead;
        }
        if (posMs < end) return 1f;
        return 1f - (posMs - end) / (float) ACTIVE_FADE_OUT_MS;
    }

    /**
     * Ease-out curve with control points (0, 0) and (0.58, 1), solved by the same Newton method as
     * cssBezier.
     */
    private static float easeOutCssBezier(float x) {
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        double x2 = 0.58;
        double y2 = 1.0;
        double s = x;
        for (int it = 0; it < 8; it++) {
            double bx = bezier1d(s, 0.0, x2);
            double d = bezierDeriv1d(s, 0.0, x2);
            if (Math.abs(d) < 1e-6) break;
            s = Math.max(0.0, Math.min(1.0, s - (bx - x) / d));
        }
        return (float) bezier1d(s, 0.0, y2);
    }

    /**
     * One coordinate of a cubic Bezier from 0 to 1 with inner control values c1 and c2;
     * bezierDeriv1d gives its slope for the Newton steps.
     */
    private static double bezier1d(double s, double c1, double c2) {
        double u = 1.0 - s;
        return 3.0 * u * u * s * c1 + 3.0 * u * s * s * c2 + s * s * s;
    }

    private static double bezierDeriv1d(double s, double c1, double c2) {
        double u = 1.0 - s;
        return 3.0 * u * u * c1 + 6.0 * u * s * (c2 - c1) + 3.0 * s * s * (1.0 - c2);
    }

    // Step response of an underdamped spring, clamped to 0..1.
    private static float liftSpringK(double tau) {
        if (tau <= 0.0) return 0f;
        if (tau > 2.5) return 1f;
        // Step response with decay rate zw and damped frequency wd; after 2.5 s it is treated as
        // settled at 1.
        double zw = LIFT_ZETA * LIFT_OMEGA0;
        double wd = LIFT_OMEGA0 * Math.sqrt(1.0 - LIFT_ZETA * LIFT_ZETA);
        double env = Math.exp(-zw * tau);
        return (float) Math.max(0.0, 1.0 - env * (Math.cos(wd * tau) + zw / wd * Math.sin(wd * tau)));
    }

    private static float easeInOutBack(float t) {
        double c = 2.5949095;
        return t < 0.5f
                ? (float) (Math.pow(2f * t, 2.0) * ((c + 1.0) * 2.0 * t - c) / 2.0)
                : (float) ((Math.pow(2f * t - 2f, 2.0) * ((c + 1.0) * (2f * t - 2f) + c) + 2.0) / 2.0);
    }

    /**
     * Builds ARGB from c with alpha a clamped to 0..1 and truncated, so 0.5 gives 127.
     */
    private static int applyAlpha(Color c, float a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (255f * Math.max(0f, Math.min(1f, a)))).getRGB();
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /**
     * Packs an RGB int without alpha, which callers add. For example, t 0.5 between 0 and 255
     * gives 128.
     */
    private static int lerpRGB(Color a, Color b, float t) {
        t = clamp01(t);
        int r = Math.round(a.getRed() + (b.getRed() - a.getRed()) * t);
        int g = Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t);
        int bl = Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t);
        return r << 16 | g << 8 | bl;
    }

    private static String trimToW(String text, int maxPx, TrueTypeFont font) {
        if (font.getStringWidth(text) <= maxPx) return text;
        while (text.length() > 1 && font.getStringWidth(text + "\u2026") > maxPx)
            text = text.substring(0, text.length() - 1);
        return text + "\u2026";
    }



    /**
     * Shared empty row array that wrapText returns for null or empty text.
     */
    private static final String[] EMPTY_STR = new String[0];
    /**
     * List last drawn; renderBody compares it by reference to detect a new set of lyrics.
     */
    private static java.util.List<yun.shan.musicplayer.music.data.LyricsLine> lastLyrics = null;

    /**
     * Snap range in layout units for applyDrag.
     */
    private static final float SNAP_DISTANCE = 15f;
    /**
     * Drag state: the grab offset from the box corner, the box corner in layout units as set by
     * updatePos, and the snapped guide lines, which are NaN when hidden.
     */
    private static boolean dragging = false;
    private static float grabDX, grabDY;
    private static float curRX, curRY;
    private static float guideX = Float.NaN, guideY = Float.NaN;

}
