/*
 * Implements the music player as a single client-side screen that owns both the user interface and
 * the playback state. method_25426 must run before the first draw: it creates the fonts, pages and
 * welcome overlay that drawing relies on. Each draw call advances the playback clock, recomputes
 * the layout rectangles, steps the slide and colour animations, and then draws the rail, top bar,
 * active page, mini player, lyric overlay and fullscreen views in that order. playSong resets
 * per-song state, starts the AudioMixer and fetches the stream URL, lyrics and cover from a
 * provider asynchronously; each callback first checks that the same song is still current. Input
 * handlers convert mouse coordinates to the same design space the draw uses, then offer the event
 * to overlays before pages. tickAutomix lets playback work such as auto-pause, colour fading and
 * automix crossfades advance through a separate call.
 */
package yun.shan.musicplayer.music;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.allmusic.AllMusicSync;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.data.Syllable;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.ui.HomePage;
import yun.shan.musicplayer.music.ui.LibraryPage;
import yun.shan.musicplayer.music.ui.LocalPage;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicHost;
import yun.shan.musicplayer.music.ui.MusicPage;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.music.ui.NavRail;
import yun.shan.musicplayer.music.ui.NowPlayingToast;
import yun.shan.musicplayer.music.ui.PlaylistDetailPage;
import yun.shan.musicplayer.music.ui.RecentPage;
import yun.shan.musicplayer.music.ui.SearchPage;
import yun.shan.musicplayer.music.ui.SettingsPage;
import yun.shan.musicplayer.render.LyricBlurFbo;
import yun.shan.musicplayer.render.LyricGlowFbo;
import yun.shan.musicplayer.render.PostProcessing;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;
import yun.shan.musicplayer.render.StencilSupport;
import yun.shan.musicplayer.util.Log;

/**
 * Only one instance exists because the constructor is private, so every page, view and callback
 * shares the same song list, clock and animation state.
 */
@Environment(EnvType.CLIENT)
public class MusicPlayerGui extends class_437 implements MusicHost {

    /**
     * Created when the class loads; the constructor only registers the audio callbacks, and screen
     * setup is deferred to method_25426.
     */
    public static final MusicPlayerGui INSTANCE = new MusicPlayerGui();

    private static final float CORNER = 16f, POWER = 2.2f;
    /**
     * Corner radius of the outer window shape. It is also used by the blur mask in drawShader so
     * the blurred area matches the drawn window.
     */
    private static final float WINDOW_CORNER = 28f;
    private static final float SURFACE_CORNER = 16f;
    private static final float SHELL_POWER = 2.2f;

    private static final int PAD = 12;

    private static final Color ACCENT = new Color(255, 255, 255, 255);
    private static final Color DIM = new Color(160, 160, 175, 255);
    private static final Color VERY_DIM = new Color(0x5A, 0x5A, 0x6E);

    /**
     * Two variants exist per role: line.preferGoogleSans() picks the bold or Latin font for each
     * line. ensureLyricFonts scales both from the lyricsFontSize setting.
     */
    private TrueTypeFont fLyricBold, fLyricNorm;
    private TrueTypeFont fSub;
    private TrueTypeFont fLyricLatin, fSubLatin;

    /**
     * The -1 start value never equals a real setting, so the first ensureLyricFonts call always
     * loads fonts.
     */
    private float lyricFontScale = -1f;

    final AudioMixer audio = new AudioMixer();
    private final List<SongInfo> songs = new ArrayList<>();
    private int currentIdx = -1;

    /**
     * When non-null it takes precedence in currentSong, so playback from an external source hides
     * the local list entry. playExternal sets it and stopExternal clears it.
     */
    private volatile SongInfo externalSong = null;
    /**
     * The whole list is swapped by async callbacks and is never mutated in place, so readers such
     * as drawLyricsArea copy the reference once and work on a stable snapshot.
     */
    volatile List<LyricsLine> lyrics = new ArrayList<>();

    /**
     * Keyed by object identity, so a newly fetched lyric list never reuses widths from the old
     * one. Entries are dropped on song change and whenever the font size changes.
     */
    private final IdentityHashMap<LyricsLine, float[]> sylWidthCache = new IdentityHashMap<>();

    /**
     * Holds the smoothed vertical lift for each syllable in the spring lift mode; the value
     * carries over between draws so the lift eases instead of jumping.
     */
    private final IdentityHashMap<LyricsLine, float[]> sylLiftSmooth = new IdentityHashMap<>();

    @Environment(EnvType.CLIENT)
    private static final class LineLayout {
        int[] rowStart;
        String[] plainRows;
        String[] trRows;
        int mainRows;
        float height;
        float mainCenter;
    }

    /**
     * Valid only for the current wrap width and font scale; drawLyricsArea clears it when either
     * one changes.
     */
    private final IdentityHashMap<LyricsLine, LineLayout> layoutCache = new IdentityHashMap<>();
    private float lyricWrapW = -1;
    private float lastLayoutScale = -1f;
    private float lastLayoutW = -1f;
    /**
     * Fraction of the panel's inner width used for wrapping; drawLyricOverlay sets it back to 0.7
     * before every drawLyricsArea call.
     */
    float lyricWrapFactor = 0.7f;

    /**
     * Per-line heights written during drawLyricsArea and read by lyricLineAt for click hit
     * testing, so they describe the most recent draw.
     */
    float[] lyricLineH = new float[0];
    private static final String[] EMPTY_STR = new String[0];
    /**
     * posMs is the displayed playback position. During playback it only moves forward between
     * reports, except where it is set directly by a seek, a song change or an external sync.
     */
    volatile long posMs = 0, durationMs = 0;
    /**
     * While draggingProg is set, dragFrac holds the progress fraction under the cursor;
     * onMouseReleased turns it into a seek to dragFrac × durationMs.
     */
    boolean draggingProg = false;
    float dragFrac = 0;

    private boolean audioPaused = false;
    /**
     * Marks a pause made by applyScreenAudioPolicy, so only that pause is auto-resumed and a pause
     * chosen by the user stays in place.
     */
    private boolean autoPausedByScreen = false;

    /**
     * Automix starts preparing once 16 s or less remain (but not under 4 s). The prepared
     * transition is then allowed to fire once 10 s or less remain.
     */
    private static final long AUTOMIX_LEAD_MS = 16000;
    private static final long AUTOMIX_FIRE_MS = 10000;
    /**
     * automixInFlight blocks a second preparation and makes onTrackEnd ignore the end of track A.
     * automixFromIdx records which song the plan was made for.
     */
    private volatile boolean automixInFlight = false;
    private volatile int automixFromIdx = -1;
    private volatile boolean automixArmedReady = false;
    private int automixNextIdx = -1;
    private long automixBStartMs = 0;
    /**
     * Beat grid of the outgoing track. A period of 0 means no tempo is known, and the armed
     * transition then fires as soon as its window opens.
     */
    private double automixBeatPhaseMs = 0, automixBeatPeriodMs = 0;
    private long automixPrevPosMs = 0;

    @Environment(EnvType.CLIENT)
    private record ClockAnchor(long wallMs, long posBase) {}

    private volatile ClockAnchor clockAnchor = new ClockAnchor(System.currentTimeMillis(), 0);
    /**
     * Extrapolation runs only while this is set; stopExternal clears it, which freezes posMs.
     */
    private volatile boolean wallTicking = false;
    private volatile long lastAudioReportMs = 0;

    private class_1043 coverTex;
    /**
     * GL texture id of the current cover, or -1 when no cover is loaded. dropCoverTexture resets
     * it and deletes the old texture on the render thread.
     */
    int coverTexId = -1;

    final LyricBackground lyricBg = new LyricBackground();

    /**
     * accentColor and monetScheme are the displayed colours. stepColorFade eases them each step
     * toward accentTarget and monetTarget, which loadCover and the song-start code set.
     */
    public volatile Color accentColor = new Color(180, 160, 255);
    public static volatile CoverColorExtractor.MonetScheme monetScheme =
            CoverColorExtractor.extractScheme(null);

    private volatile Color accentTarget = new Color(180, 160, 255);
    private static volatile CoverColorExtractor.MonetScheme monetTarget =
            CoverColorExtractor.extractScheme(null);
    private long colorLastNs = 0;

    float lyricPanelTop = 0f;

    /**
     * With auto colour on, the lyric colour is tone 90 of the cover-derived primary palette;
     * otherwise the user's setting is used. The alpha byte is masked off so callers can OR in
     * their own alpha.
     */
    public static int lyricBaseRGB() {
        if (MusicSettings.lyricsAutoColor) {
            return monetScheme.primary.get(90).getRGB() & 0xFFFFFF;
        }
        return MusicSettings.lyricsColor & 0xFFFFFF;
    }

    /**
     * Same choice as lyricBaseRGB, but auto mode takes the darker tone 80 of the primary palette.
     */
    public static int lyricHighlightRGB() {
        if (MusicSettings.lyricsAutoColor) {
            return monetScheme.primary.get(80).getRGB() & 0xFFFFFF;
        }
        return MusicSettings.lyricsHighlightColor & 0xFFFFFF;
    }

    /**
     * Clamps the opacity setting into [0.2, 1]: for example 0.05 becomes 0.2 and 1.3 becomes 1, so
     * lyrics cannot become fully invisible.
     */
    public static float lyricOpacity() {
        return Math.max(0.2f, Math.min(1f, MusicSettings.lyricsOpacity));
    }

    private String searchText = "";
    private boolean searchFocused = false;
    private float   searchFocusK  = 0f;
    private boolean searchOpen = false;
    /**
     * The box rectangle is recomputed on every draw and reused by onMouseClicked for hit testing,
     * so a click relies on the position from the last draw.
     */
    private float searchBoxX, searchBoxY, searchBoxW, searchBoxH = 40f;

    private boolean searchBsHeld = false;
    private long searchBsHeldMs = 0;
    /**
     * Starts at -1 so that the first repeat count computed, 0, counts as new and deletes a
     * character.
     */
    private long searchBsReps = -1;   // repeats already applied while held
    /**
     * Holding Backspace waits 400 ms before repeating, then deletes about one character every 60
     * ms (see stepSearchBackspace).
     */
    private static final long SEARCH_BS_INITIAL = 400;
    private static final long SEARCH_BS_REPEAT = 60;

    private float listScrollY = 0;
    private static final float ITEM_H = 52f;

    /**
     * LIFT_PEAK_PX is the maximum upward lift in spring mode. In FLOAT mode syllables rise by up
     * to 1.8 px over at least 1000 ms.
     */
    private static final float LIFT_PEAK_PX = 2f;
    private static final long  LIFT_FLOAT_MIN_MS = 1000;
    private static final float LIFT_FLOAT_PX = 1.8000001f;

    /**
     * Base width of the soft edge between sung and unsung text; drawSyllableRow widens it by 1.6
     * to 25.6 px.
     */
    private static final float SWEEP_FADE_PX = 16f;

    /**
     * On a fully active line, text not yet reached by the sweep is drawn at 36 % of the base
     * alpha.
     */
    private static final float DARK_MASK_ALPHA = 0.36f;

    private static final float GLOW_ALPHA = 0.55f;
    /**
     * Only first or last syllables lasting at least 1500 ms get glow or letter emphasis.
     */
    private static final long  GLOW_MIN_DWELL_MS = 1500;
    private static final float GLOW_BLUR_STRENGTH = 1.5f;

    /**
     * A line brightens over up to 600 ms before it starts and dims over 250 ms after it ends (see
     * computeActiveK).
     */
    private static final long ACTIVE_FADE_IN_MS = 600;
    private static final long ACTIVE_FADE_OUT_MS = 250;

    private static final float DESELECTED_SCALE = 0.98f;
    private static final float SCALE_ASPECT = 0.97f;
    private static final float ALIGN_POSITION = 0.5f;

    /**
     * Natural frequency and damping ratio of the lift spring in liftSpringK; the ratio is below 1,
     * so the response can overshoot slightly before settling.
     */
    private static final double LIFT_OMEGA0 = 3.7416574;
    private static final double LIFT_ZETA = 0.9354143;

    /**
     * When lines re-target, each following line starts moving 50 ms after the previous one. After
     * the active line this step is divided by 1.05 per line, so the stagger tightens further down.
     */
    private static final double LINE_DELAY_S = 0.05;
    private static final double LINE_DELAY_DECAY = 1.05;

    /**
     * The arguments follow the setParams order used later (1.0, damping, stiffness); 18 and 100
     * match what a relax value of 0 produces in drawLyricsArea.
     */
    private final SpringAnim scrollAnim = new SpringAnim(1.0, 18.0, 100);
    private boolean scrollInit = false;

    private SpringAnim[] lineSpring = new SpringAnim[0];
    private SpringAnim[] scaleSpring = new SpringAnim[0];
    private boolean scaleSpringInit = false;
    private boolean lineSpringInit = false;

    /**
     * Integer.MIN_VALUE and NaN can never match a real anchor or offset, so the first draw after a
     * reset always re-targets the line springs.
     */
    private int springAnchorPrev = Integer.MIN_VALUE;
    private long springLastNs = 0;
    private float lastRestOffset = Float.NaN;

    /**
     * Manual wheel offset added to the automatic scroll target; lyricScrollOff eases toward
     * lyricScrollOffTgt.
     */
    private float lyricScrollOff = 0f;
    private float lyricScrollOffTgt = 0f;
    private long lyricScrollLastNs = 0;
    /**
     * After 3 s without wheel input the manual offset target returns to 0, so the view re-centres
     * on the active line.
     */
    private static final long LYRIC_RETURN_NS = 3_000_000_000L;
    private static final float LYRIC_SCROLL_STEP = 100f;

    private static final float INTERLUDE_DOTS_ROW_H = 40f;
    /**
     * Only gaps of at least 7 s get an interlude slot with dots. The slot grows and shrinks over
     * 150 ms, and it ends 250 ms before the next line starts.
     */
    private static final long  INTERLUDE_MIN_GAP_MS = 7000;
    private static final long  INTERLUDE_SLOT_RAMP_MS = 150;
    private static final long  INTERLUDE_TRAIL_TRIM_MS = 250;

    /**
     * Screen Y of each line from the last draw, read by lyricLineAt.
     */
    float[] lyricLineDrawY = new float[0];
    private float lyricClipX, lyricClipY, lyricClipW, lyricClipH;

    /**
     * Outer window rectangle, centred on screen by computeRects.
     */
    private float gx, gy, gw, gh;
    private float sx, sy, sw, sh;

    /**
     * Lyric overlay rectangle: the content column from the rail top down to the top of the mini
     * player.
     */
    float lx, ly, lw, lh;
    private float bx, by, bw, bBarH;

    final MiniPlayerView miniView = new MiniPlayerView(this);

    @Environment(EnvType.CLIENT)
    enum PlayMode { SEQUENTIAL, REPEAT_ONE, SHUFFLE }
    /**
     * Persisted as its enum name in MusicSettings.playMode and restored once in method_25426.
     */
    PlayMode playMode = PlayMode.SEQUENTIAL;

    private float listAreaX, listAreaY, listAreaH, searchX, searchY, searchW;

    private final NavRail nav = new NavRail();
    /**
     * Indexed by the nav rail position; the detail page and the search page are shown through
     * detailOpen and searchOpen instead of through this array.
     */
    private MusicPage     pages[];
    private HomePage      homePage;
    private SearchPage    searchPage;
    private LibraryPage   libraryPage;
    private RecentPage    recentPage;
    private LocalPage     localPage;
    private PlaylistDetailPage detailPage;
    private SettingsPage  settingsPage;
    /**
     * Guards the one-time reading of the play mode and volume from settings.
     */
    private boolean settingsLoaded = false;

    private int     page     = 0;
    private boolean detailOpen = false;

    /**
     * Opening takes two phases: lyricPending runs the content exit animation, and stepSlide
     * switches to lyricsOpen once that finishes.
     */
    private boolean lyricsOpen    = false;
    private boolean lyricPending  = false;

    /**
     * contentExitK goes from 0 to 1 as the page content shrinks away. lyricSlide moves the panel
     * in, and lyricContentAlpha fades the lyric content in after the panel arrives.
     */
    private float contentExitK = 0f;
    private float lyricSlide = 0f, lyricContentAlpha = 0f;
    private long slideLastNs = 0;

    final FullscreenLyricsView fsView = new FullscreenLyricsView(this);
    final CadenzaLyricsView cadenzaView = new CadenzaLyricsView(this);
    WelcomeOverlay welcome;

    float scrW = 0, scrH = 0;

    /**
     * The page content fades toward 0; the pending page is swapped in at 0.06, then the fade rises
     * back to 1.
     */
    private float   pageFade         = 1f;
    private int     pendingPage      = -1;
    private long    pageAnimLastNs   = 0;
    private static final float TAU_PAGE_FADE = 0.05f;

    /**
     * Page content rectangle below the top bar and above the mini player.
     */
    private float ctX, ctY, ctW, ctH;

    private float railX, railY, railH;
    private float topBarH   = 56f;
    /**
     * Height of the mini player strip; computeRects uses it to place both the strip and the
     * content bottom.
     */
    float miniH    = 84f;

    float miniX, miniY, miniW;

    private final List<SongInfo> queue = new ArrayList<>();

    private float loginBtnX, loginBtnY, loginBtnW;
    private float lyricCloseX, lyricCloseY;

    /**
     * The progress callback turns each audio position report into a new clock anchor. A report up
     * to 500 ms behind the displayed position keeps the displayed position as its base, so small
     * reporting lag does not pull the display back. For example, with posMs 10,300 a report of
     * 10,000 keeps 10,300, while a report of 9,000 restarts from 9,000.
     */
    private MusicPlayerGui() {
        super(class_2561.method_43470("Music Player"));
        audio.setOnProgress(ms -> {
            long now = System.currentTimeMillis();
            long base = ms;
            long cur = posMs;
            if (ms < cur && cur - ms <= 500) base = cur;
            clockAnchor = new ClockAnchor(now, base);
            lastAudioReportMs = now;
        });
        // Track end goes to onTrackEnd, which picks the next song by play mode unless an automix
        // transition is in progress.
        audio.setOnEnd(this::onTrackEnd);
    }

    /**
     * Runs the one-time setup behind the settingsLoaded and pages null checks;
     * ProviderRegistry.init, the font refresh and onShow of the current page run on every call.
     */
    @Override protected void method_25426() {
        StencilSupport.enable();

        if (!settingsLoaded) {
            settingsLoaded = true;
            // An unknown stored name throws and is ignored, which keeps the default SEQUENTIAL
            // mode.
            try { playMode = PlayMode.valueOf(MusicSettings.playMode); } catch (Exception ignored) {}
            audio.setMasterVolume(MusicSettings.volume);
        }
        if (welcome == null) {
            welcome = new WelcomeOverlay(this);
        }
        ProviderRegistry.init();
        fLyricNorm = FontLoaders.sfui.get(24);
        ensureLyricFonts();
        if (pages == null) {
            homePage      = new HomePage(this);
            searchPage    = new SearchPage(this);
            libraryPage   = new LibraryPage(this);
            recentPage    = new RecentPage(this);
            localPage     = new LocalPage(this);
            detailPage    = new PlaylistDetailPage(this);
            settingsPage  = new SettingsPage(this);
            pages = new MusicPage[]{homePage, libraryPage, recentPage, localPage, settingsPage};

            // Registered only once, inside the pages null block. When the provider changes, the
            // cached pages are invalidated and old search results are cleared.
            ProviderRegistry.onSwitch(() -> {
                homePage.invalidate();
                libraryPage.invalidate();
                recentPage.invalidate();
                searchPage.setResults(List.of());
            });
        }
        currentPage().onShow();
    }

    /**
     * Reloads fonts only when the size setting changed: at scale 1.5 the bold fonts load at 54 and
     * the subtitle fonts at 27. Width and layout caches are cleared only if fonts had already been
     * loaded, because on the first load nothing is cached yet.
     */
    private void ensureLyricFonts() {
        float s = MusicSettings.lyricsFontSize;
        if (s == lyricFontScale && fLyricBold != null) return;
        boolean sizeChanged = fLyricBold != null;
        lyricFontScale = s;
        fLyricBold = FontLoaders.bold.get(36 * s);
        fSub = FontLoaders.gsf.get(18 * s);
        fLyricLatin = FontLoaders.sfproBold.get(36 * s);
        fSubLatin = FontLoaders.sfpro.get(18 * s);
        if (sizeChanged) {
            sylWidthCache.clear();
            layoutCache.clear();
        }
    }

    /**
     * Wraps a line to lyricWrapW and caches the result by identity. Syllable lines wrap greedily
     * by syllable width: with maxW 300 and widths 120, 120, 120, rowStart becomes [0, 2, 3] and
     * mainRows 2. Because of the acc > 0 check, a syllable wider than maxW sits on its own row
     * instead of leaving an empty row before it.
     */
    private LineLayout layoutFor(LyricsLine line) {
        LineLayout cached = layoutCache.get(line);
        if (cached != null) return cached;

        LineLayout lay = new LineLayout();
        float g = fLyricBold.getHeight();
        // The first main row takes two glyph heights, leaving room for the first translation row;
        // each further main row adds 1.15 glyph heights.
        float rowH = g * 2f;
        float mainStep = g * 1.15f;
        float maxW = lyricWrapW;
        boolean hasSyl = line.syllables.size() > 1;

        // The width table is built with the same font that drawSyllableRow later draws with, so
        // row breaks match the drawn widths.
        TrueTypeFont fMain = line.preferGoogleSans() ? fLyricBold : fLyricLatin;

        if (hasSyl) {
            float[] w = sylWidthCache.computeIfAbsent(line, l -> {
                float[] widths = new float[l.syllables.size()];
                for (int i = 0; i < widths.length; i++) widths[i] = fMain.getStringWidthF(l.syllables.get(i).text);
                return widths;
            });
            List<Integer> starts = new ArrayList<>();
            starts.add(0);
            float acc = 0f;
            for (int i = 0; i < w.length; i++) {
                if (acc > 0f && acc + w[i] > maxW) { starts.add(i); acc = 0f; }
                acc += w[i];
            }
            starts.add(w.length);
            lay.rowStart = new int[starts.size()];
            for (int i = 0; i < starts.size(); i++) lay.rowStart[i] = starts.get(i);
            lay.mainRows = starts.size() - 1;
        } else {
            lay.plainRows = LyricMath.wrapText(line.text(), fMain, maxW);
            // At least one row is counted even if wrapText returns none, so an empty line still
            // takes up height.
            lay.mainRows = Math.max(1, lay.plainRows.length);
        }

        if (line.translation != null && !line.translation.isBlank()) {
            TrueTypeFont fTr = LyricsLine.preferGoogleSans(line.translation) ? fSub : fSubLatin;
            lay.trRows = LyricMath.wrapText(line.translation, fTr, maxW);
        } else {
            lay.trRows = EMPTY_STR;
        }

        // Example: glyph height 20, two main rows, two translation rows and subtitle height 10
        // give trStep 12.5 and height 40 + 23 + 12.5 = 75.5. mainCenter is 20 + 11.5 = 31.5, the
        // middle of the main text block, which the scroll target centres on.
        float trStep = fSub.getHeight() * 1.25f;
        int extraTr = Math.max(0, lay.trRows.length - 1);
        lay.height = rowH + (lay.mainRows - 1) * mainStep + extraTr * trStep;
        lay.mainCenter = rowH * 0.5f + (lay.mainRows - 1) * mainStep * 0.5f;
        layoutCache.put(line, lay);
        return lay;
    }

    /**
     * Falls back to homePage when pages is not built yet or the index is out of range.
     */
    private MusicPage currentPage() {
        return pages != null && page >= 0 && page < pages.length ? pages[page] : homePage;
    }

    /**
     * A click on the page already shown is ignored unless the detail or search view covers it.
     * Otherwise the switch is deferred through pendingPage so the old content can fade out first.
     */
    private void switchPage(int idx) {
        if (idx == displayPage() && !detailOpen && !searchOpen) return;
        closeLyricOverlay();
        detailOpen = false;
        searchOpen = false;
        pendingPage = idx;
        if (pageAnimLastNs == 0) pageAnimLastNs = System.nanoTime();
    }

    /**
     * Returns the pending page during a fade so the rail highlight and title move to the new page
     * at once.
     */
    private int displayPage() {
        return pendingPage >= 0 ? pendingPage : page;
    }

    /**
     * Empty body: a call here does nothing. The screen is left through the Escape branch of
     * onKeyTyped, which calls method_1507(null).
     */
    @Override public void method_25419() { }

    @Override public void method_25394(class_332 ctx, int mx, int my, float pt) {
        // Extrapolates the position from the clock anchor, clamps it to [0, duration], and keeps
        // the larger of it and posMs. Between progress reports the display therefore only moves
        // forward.
        if (wallTicking && !audioPaused) {
            ClockAnchor anchor = clockAnchor;
            long wall = System.currentTimeMillis() - anchor.wallMs() + anchor.posBase();
            if (durationMs > 0) wall = Math.min(wall, durationMs);
            if (wall < 0) wall = 0;
            posMs = Math.max(posMs, wall);
            maybeBeginAutomix();
        }
        computeRects();
        stepSlide();
        stepColorFade();

        Color acc = accentColor;
        // When the fixed scale setting is used, the content is drawn at fixedGuiScale / current
        // scale, and the mouse is mapped back the other way. With a current scale of 3 and a fixed
        // scale of 2, inv is 0.667 and a mouse x of 300 becomes 450 in design space.
        double guiScaleFactor = class_310.method_1551().method_22683().method_4495();
        float fixedGuiScale = MusicSettings.fixedGuiScale;
        float inv = (float) (fixedGuiScale / guiScaleFactor);
        boolean applyInvScale = !MusicSettings.followGuiScale
                && Math.abs(inv - 1.0f) > 0.001f;

        int dmx = applyInvScale ? (int) (mx * guiScaleFactor / fixedGuiScale) : mx;
        int dmy = applyInvScale ? (int) (my * guiScaleFactor / fixedGuiScale) : my;

        boolean invPushed = false;
        boolean scissorOpen = false;
        boolean contentPushed = false;
        // The flags record which matrix pushes and scissor are still open, so the finally block
        // can undo exactly those if drawing throws partway through.
        try {
            if (applyInvScale) {
                RenderSystem.getModelViewStack().method_22903();
                RenderSystem.getModelViewStack().method_22905(inv, inv, 1.0f);
                RenderSystem.applyModelViewMatrix();
                invPushed = true;
            }

            boolean blur = useBlur();
            // drawShader supplies the mask shape for the blurred backdrop.
            if (blur) PostProcessing.blurBehind(this::drawShader, MusicSettings.blurRadius, MusicSettings.blurOffset);

            Color surface = blur ? MusicWidgets.surface() : monetScheme.getSurfaceVariant();
            // With blur on, the shell is drawn at alpha 195 so the blurred scene shows through;
            // otherwise it is opaque and uses the cover-derived surface colour.
            int wAlpha = blur ? 195 : 255;
            RoundedUtil.drawRound(gx, gy, gw, gh, WINDOW_CORNER, SHELL_POWER,
                    new Color(surface.getRed(), surface.getGreen(), surface.getBlue(), wAlpha));

            RenderUtil.scissorStart(gx + 1, gy + 1, gw - 2, gh - 2);
            scissorOpen = true;
            if (blur) {
                // The thin divider between rail and content is drawn only in blur mode; without
                // blur, the opaque content surface below separates them.
                float divX = (railX + NavRail.WIDTH + miniX) / 2f;
                RoundedUtil.drawRound(divX, railY, 1f, railH, 0f, SHELL_POWER,
                        MusicWidgets.withAlpha(MusicWidgets.outlineVariant(), 0.5f));
            }
            nav.draw(railX, railY, displayPage(), dmx, dmy);

            if (!blur) {
                Color surfaceColor = monetScheme.getSurface();
                RoundedUtil.drawRound(miniX, railY, miniW, railH, CORNER, SHELL_POWER,
                        new Color(surfaceColor.getRed(), surfaceColor.getGreen(), surfaceColor.getBlue(), 0xFF));
            }

            // pageDt is 0 on the first frame because pageAnimLastNs starts at 0; the timestamp is
            // refreshed on every draw so dt stays one frame long.
            long pageNow = System.nanoTime();
            double pageDt = pageAnimLastNs == 0 ? 0 : (pageNow - pageAnimLastNs) / 1e9;
            pageAnimLastNs = pageNow;
            if (pendingPage >= 0) {
                pageFade = M3.Motion.step(pageFade, 0f, TAU_PAGE_FADE, pageDt);
                // At 0.06 the page is swapped and its onShow runs, so a page only reloads once the
                // old content is nearly invisible.
                if (pageFade <= 0.06f) {
                    pageFade = 0f;
                    page = pendingPage;
                    pendingPage = -1;
                    MusicPage np = currentPage();
                    if (np != null) np.onShow();
                }
            } else if (pageFade < 1f) {
                pageFade = M3.Motion.step(pageFade, 1f, TAU_PAGE_FADE, pageDt);
            }

            // The content is scaled about its centre by two smoothstepped factors. The lyric exit
            // shrinks it by up to 7 % and the page fade scales it between 0.96 and 1. For example,
            // contentExitK 0.5 gives 0.965, and with pageFade 0 the combined scale is 0.926.
            boolean contentAnimating = contentExitK > 0f;
            boolean pageAnimating = pageFade < 0.999f;
            if (contentAnimating || pageAnimating) {
                float ck = contentExitK;
                ck = ck * ck * (3f - 2f * ck);
                float lyricScale = 1f - ck * 0.07f;
                float pageScale = 0.96f + 0.04f * pageFade;
                float scale = lyricScale * pageScale;
                float cCX = ctX + ctW / 2f;
                float cCY = ctY + ctH / 2f;
                RenderSystem.getModelViewStack().method_22903();
                RenderSystem.getModelViewStack().method_46416(cCX, cCY, 0f);
                RenderSystem.getModelViewStack().method_22905(scale, scale, 1f);
                RenderSystem.getModelViewStack().method_46416(-cCX, -cCY, 0f);
                RenderSystem.applyModelViewMatrix();
                contentPushed = true;
            }

            String title = searchOpen ? "搜索" : (detailOpen ? "歌单" : NavRail.LABELS[displayPage()]);
            TrueTypeFont barFont = M3.Type.titleLargeEmph();
            barFont.drawString(title, ctX + 16f,
                    MusicWidgets.centerY(barFont, gy, topBarH),
                    MusicWidgets.onSurface().getRGB());

            // The search box is up to 440 px or 60 % of the content width and is centred. It is
            // pushed left to stay 24 px clear of the avatar, then pushed right past the 112 px
            // title zone; because the title zone check runs last, it wins when space is short.
            float avatarD = 40f, edgeMargin = 16f, sideM = 8f;
            float panelRight = gx + gw - sideM;
            float avX = panelRight - edgeMargin - avatarD;
            float avY = gy + (topBarH - avatarD) / 2f;
            float titleZone = 112f;
            searchBoxH = 40f;
            searchBoxW = Math.min(440f, ctW * 0.6f);
            searchBoxX = ctX + (ctW - searchBoxW) / 2f;
            float maxBoxRight = avX - 24f;
            if (searchBoxX + searchBoxW > maxBoxRight) searchBoxX = maxBoxRight - searchBoxW;
            searchBoxX = Math.max(ctX + titleZone, searchBoxX);
            searchBoxY = gy + (topBarH - searchBoxH) / 2f;
            // The focus highlight moves by a fixed 1/60 s step per draw rather than by measured
            // frame time.
            searchFocusK = M3.Motion.step(searchFocusK, searchFocused ? 1f : 0f,
                    M3.Motion.TAU_EFFECTS, 1.0 / 60.0);
            stepSearchBackspace();
            MusicWidgets.searchBar(searchBoxX, searchBoxY, searchBoxW, searchBoxH,
                    searchText, "搜索歌曲", searchFocused, searchFocusK);
            nav.drawAccount(avX, avY, avatarD, dmx, dmy);

            // Search results take priority over the playlist detail page, which in turn covers the
            // rail page.
            MusicPage active = searchOpen ? searchPage
                    : (detailOpen ? detailPage : currentPage());
            if (active != null) {
                active.layout(ctX, ctY, ctW, ctH);
                active.draw(dmx, dmy);
            }

            // The scale transform is popped before the overlays are drawn, so the exit overlay and
            // the page scrim cover the unscaled area. The exit overlay reaches alpha 240 and the
            // page scrim alpha 200 at their extremes.
            if (contentAnimating || pageAnimating) {
                RenderSystem.getModelViewStack().method_22909();
                RenderSystem.applyModelViewMatrix();
                contentPushed = false;

                Color surfaceBase = useBlur() ? MusicWidgets.surface() : monetScheme.getSurface();
                if (contentAnimating) {
                    float ck = contentExitK * contentExitK * (3f - 2f * contentExitK);
                    int overlayA = (int) (ck * 240f);
                    RoundedUtil.drawRound(miniX, railY, miniW, miniY - railY, CORNER, SHELL_POWER,
                            new Color(surfaceBase.getRed(), surfaceBase.getGreen(), surfaceBase.getBlue(), overlayA));
                }
                if (pageAnimating) {
                    float pf = pageFade * pageFade * (3f - 2f * pageFade);
                    int scrimA = (int) ((1f - pf) * 200f);
                    RoundedUtil.drawRound(ctX, ctY, ctW, ctH, CORNER, SHELL_POWER,
                            new Color(surfaceBase.getRed(), surfaceBase.getGreen(), surfaceBase.getBlue(), scrimA));
                }
            }

            miniView.draw(dmx, dmy);

            // The small lyric overlay is skipped whenever a fullscreen lyric view is active,
            // because both read the same lyric state.
            if (lyricSlide > 0.001f && !fsView.isActive() && !cadenzaView.isActive()) drawLyricOverlay(dmx, dmy, acc);
            if (welcome != null && welcome.isActive()) welcome.draw(gx, gy, gw, gh, dmx, dmy);

            // The window scissor ends before the fullscreen views are drawn, so they can cover the
            // whole screen.
            RenderUtil.scissorEnd();
            scissorOpen = false;

            fsView.step();
            cadenzaView.step();
            if (fsView.isActive()) fsView.draw(dmx, dmy);
            if (cadenzaView.isActive()) cadenzaView.draw(dmx, dmy);

            if (applyInvScale) {
                RenderSystem.getModelViewStack().method_22909();
                RenderSystem.applyModelViewMatrix();
                invPushed = false;
            }
        } finally {
            if (contentPushed) {
                RenderSystem.getModelViewStack().method_22909();
                RenderSystem.applyModelViewMatrix();
            }
            if (scissorOpen) RenderUtil.scissorEnd();
            if (invPushed) {
                RenderSystem.getModelViewStack().method_22909();
                RenderSystem.applyModelViewMatrix();
            }
        }
    }

    /**
     * Used as the mask callback for blurBehind. It recomputes the rectangles itself so the mask
     * matches the current window size, and it adds the lyric panel shape while that panel is
     * visible.
     */
    public void drawShader() {
        computeRects();
        Color mask = new Color(180, 180, 180);
        RoundedUtil.drawRound(gx, gy, gw, gh, WINDOW_CORNER, SHELL_POWER, mask);
        if (lyricSlide > 0.001f)
            RoundedUtil.drawRound(lx, ly, lw, lh, 12, 2.6f, mask);
    }

    /**
     * Each value moves toward its target by a fraction set by a rate constant times dt; dt is
     * capped at 0.05 s so a long frame cannot jump the animation. At 60 fps (dt 0.016) the panel
     * moves 12.8 % of the remaining distance per frame. Opening runs content exit, then panel
     * slide, then content fade; closing runs the fade out, then the slide away, then the content
     * return.
     */
    private void stepSlide() {
        long now = System.nanoTime();
        double dt = slideLastNs == 0 ? 0 : (now - slideLastNs) / 1e9;
        slideLastNs = now;
        if (dt > 0.05) dt = 0.05;
        final float fPanel  = (float) Math.min(1.0, 8.0 * dt);
        final float fFade   = (float) Math.min(1.0, 14.0 * dt);
        final float fExit   = (float) Math.min(1.0, 12.0 * dt);
        final float fReturn = (float) Math.min(1.0, 10.0 * dt);

        if (lyricPending) {
            contentExitK += (1f - contentExitK) * fExit;
            // Only once the exit is essentially complete does the overlay become lyricsOpen, so
            // the panel does not slide in over content that is still visible.
            if (contentExitK > 0.995f) {
                contentExitK = 1f;
                lyricPending = false;
                lyricsOpen   = true;
            }
        }

        if (lyricsOpen) {
            lyricSlide += (1f - lyricSlide) * fPanel;
            if (Math.abs(1f - lyricSlide) < 0.001f) lyricSlide = 1f;
            if (lyricSlide >= 0.99f)
                lyricContentAlpha += (1f - lyricContentAlpha) * fFade;
            if (Math.abs(1f - lyricContentAlpha) < 0.001f) lyricContentAlpha = 1f;
        } else if (!lyricPending) {
            lyricContentAlpha += (0f - lyricContentAlpha) * fFade;
            if (lyricContentAlpha < 0.005f) lyricContentAlpha = 0f;
            // The panel starts sliding away only after its content has faded below 1 %, and the
            // page content only returns after the panel is almost gone.
            if (lyricContentAlpha < 0.01f) {
                lyricSlide += (0f - lyricSlide) * fPanel;
                if (Math.abs(lyricSlide) < 0.001f) lyricSlide = 0f;
            }
            if (lyricSlide < 0.01f && contentExitK > 0f) {
                contentExitK += (0f - contentExitK) * fReturn;
                if (contentExitK < 0.005f) contentExitK = 0f;
            }
        }
    }

    /**
     * Works in design units. With followGuiScale it uses field_22789 and field_22790; otherwise it
     * divides the window size by fixedGuiScale. The window takes 88 % of each side, capped at 840
     * by 520, and is centred: a 960 by 540 design space gives 840 by 475.2.
     */
    private void computeRects() {
        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        int w, h;
        if (MusicSettings.followGuiScale) {
            w = field_22789;
            h = field_22790;
        } else {
            float fgs = MusicSettings.fixedGuiScale;
            w = (int) (window.method_4489() / fgs);
            h = (int) (window.method_4506() / fgs);
        }
        scrW = w; scrH = h;

        gw        = Math.min(w * 0.88f, 840f);
        gh   = Math.min(h * 0.88f, 520f);
        gx   = (w - gw) / 2f;
        gy   = (h - gh) / 2f;

        float sideM = 8f;
        railX = gx + sideM;
        railY = gy + sideM;
        railH = gh - sideM * 2f;

        float leftEdge = railX + NavRail.WIDTH + sideM;
        ctX = leftEdge + PAD;
        ctY = gy + topBarH;
        ctW = (gx + gw - sideM) - ctX - PAD;

        ctH = (gy + gh - miniH) - ctY;

        // In blur mode the mini player sits flush with the window bottom; otherwise it keeps the
        // same 8 px margin as the rail.
        float miniBottomM = useBlur() ? 0f : sideM;
        miniX = leftEdge;
        miniY = gy + gh - miniH - miniBottomM;
        miniW = (gx + gw - sideM) - leftEdge;
        lx = miniX;
        lw = miniW;
        ly = railY;
        lh = miniY - railY;
    }

    /**
     * Steps through the modes in declaration order and wraps around, saving each change right
     * away.
     */
    void cyclePlayMode() {
        PlayMode[] modes = PlayMode.values();
        playMode = modes[(playMode.ordinal() + 1) % modes.length];
        MusicSettings.playMode = playMode.name();
        MusicSettings.save();
    }

    private float lyricCloseSize = 32f;

    /**
     * Slides the panel in from below with a smoothstepped offset, clipped to both the panel and
     * the window. A rounded stencil mask gives the panel its rounded corners. Scissor testing is
     * turned off while the stencil is cleared, because a GL clear respects the scissor box and
     * would otherwise leave old stencil values outside it.
     */
    private void drawLyricOverlay(int mx, int my, Color acc) {
        float t = lyricSlide;
        float sm = t * t * (3f - 2f * t);
        float slideOff = (1f - sm) * lh;
        float visibleTop = ly + slideOff;
        float visibleH   = lh - slideOff;
        if (visibleH <= 0) return;

        float clipX = Math.max(lx, gx + 1);
        float clipY = Math.max(visibleTop, gy + 1);
        float clipR = Math.min(lx + lw, gx + gw - 1);
        float clipB = Math.min(visibleTop + visibleH, gy + gh - 1);
        if (clipR <= clipX || clipB <= clipY) return;

        RenderUtil.scissorStart(clipX, clipY, clipR - clipX, clipB - clipY);
        RenderSystem.getModelViewStack().method_22903();
        RenderSystem.getModelViewStack().method_46416(0f, slideOff, 0f);
        RenderSystem.applyModelViewMatrix();
        try {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
            GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
            // Colour writes are disabled so the rounded shape only marks stencil value 1; later
            // drawing passes only where the stencil equals 1.
            GL11.glColorMask(false, false, false, false);
            RoundedUtil.drawRound(lx, ly, lw, lh, 22f, SHELL_POWER, Color.WHITE);
            GL11.glColorMask(true, true, true, true);
            GL11.glStencilFunc(GL11.GL_EQUAL, 1, 0xFF);
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            RenderUtil.scissorStart(clipX, clipY, clipR - clipX, clipB - clipY);

            lyricBg.draw(lx, ly, lw, lh, System.nanoTime());
            RenderUtil.drawRect(lx, ly, lw, lh, new Color(0, 0, 0, 120).getRGB());

            if (lyricContentAlpha > 0.01f) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // The close icon fades in through the shader colour. The colour is reset to opaque
                // before the lyrics are drawn, because they apply their own alpha.
                RenderSystem.setShaderColor(1f, 1f, 1f, lyricContentAlpha);

                lyricCloseX = lx + lw - lyricCloseSize - 12;
                lyricCloseY = ly + 12;
                // The hover test adds slideOff because the icon is drawn under the slide
                // translation while the mouse is not translated.
                boolean closeHover = mx >= lyricCloseX && mx <= lyricCloseX + lyricCloseSize
                        && my >= lyricCloseY + slideOff && my <= lyricCloseY + slideOff + lyricCloseSize;
                Color closeBase = closeHover ? acc : MusicWidgets.onSurfaceVariant();
                MusicWidgets.iconClose(lyricCloseX + lyricCloseSize / 2f,
                        lyricCloseY + lyricCloseSize / 2f,
                        lyricCloseSize * 0.42f,
                        MusicWidgets.withAlpha(closeBase, lyricContentAlpha));

                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

                // The visible top edge is handed to drawLyricsArea so lines do not draw above the
                // panel while it is still sliding in.
                lyricPanelTop = visibleTop;
                lyricWrapFactor = 0.7f;
                drawLyricsArea(mx, my);
            }
        } finally {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.getModelViewStack().method_22909();
            RenderSystem.applyModelViewMatrix();
            RenderUtil.scissorEnd();
        }
    }

    /**
     * Lays out every line, inserts interlude slots, chooses a scroll target around the active
     * line, and moves each line with its own spring before drawing it. Syllable lines are drawn by
     * drawSyllableRow; plain lines and translations are drawn inline. Blur, glow and interlude
     * dots are added after all lines.
     */
    void drawLyricsArea(int mx, int my) {
        List<LyricsLine> lyrics = this.lyrics;
        ensureLyricFonts();

        if (lyrics.isEmpty()) {
            fLyricNorm.drawCenteredString("None",
                    lx + lw / 2f, ly + lh / 2f, VERY_DIM.getRGB());
            return;
        }

        float rowH = fLyricBold.getHeight() * 2f;

        int n = lyrics.size();
        float[] lineTops = new float[n];

        lyricWrapW = (lw - 44f) * lyricWrapFactor;
        // Any change in wrap width or font scale invalidates every cached line layout.
        if (lyricWrapW != lastLayoutW || MusicSettings.lyricsFontSize != lastLayoutScale) {
            layoutCache.clear();
            lastLayoutW = lyricWrapW;
            lastLayoutScale = MusicSettings.lyricsFontSize;
        }
        float[] lineHeights = new float[n];
        float[] lineCenter = new float[n];
        for (int i = 0; i < n; i++) {
            LineLayout lay = layoutFor(lyrics.get(i));
            lineHeights[i] = lay.height;
            lineCenter[i] = lay.mainCenter;
        }
        if (lyricLineH.length != n) lyricLineH = new float[n];

        float[] slotH = new float[n];
        // A slot appears before a line when the gap after the previous line is at least 7 s (for
        // the first line, the time from 0). Each slot ends 250 ms before the next line starts, and
        // its height follows computeInterludeSlot, so it is zero outside the gap.
        if (MusicSettings.showInterludeDots) {
            long firstStart = lyrics.get(0).startMs();
            if (firstStart >= INTERLUDE_MIN_GAP_MS)
                slotH[0] = computeInterludeSlot(posMs, 0, firstStart - INTERLUDE_TRAIL_TRIM_MS);
            for (int i = 1; i < n; i++) {
                long prevEnd = lyrics.get(i - 1).endMs();
                long nextStart = lyrics.get(i).startMs();
                if (nextStart - prevEnd >= INTERLUDE_MIN_GAP_MS)
                    slotH[i] = computeInterludeSlot(posMs, prevEnd,
                            nextStart - INTERLUDE_TRAIL_TRIM_MS);
            }
        }

        // Line tops are accumulated downward, each preceded by its slot height. Only differences
        // between tops matter, because restOffset later subtracts the target.
        float cumH = lh * 0.7f;
        for (int i = 0; i < n; i++) {
            cumH += slotH[i];
            lineTops[i] = cumH;
            cumH += lineHeights[i];
            lyricLineH[i] = lineHeights[i];
        }

        // findCurrentLine returns the next line during a gap, so the active line is the upcoming
        // one.
        int activeIdx = findCurrentLine();
        boolean inIntro = posMs < lyrics.get(0).startMs();
        float autoTarget;
        // During an intro or an interlude with dots, the scroll centres on the slot's middle;
        // otherwise it centres on the active line's main text.
        if (inIntro && slotH[0] > 0.5f)
            autoTarget = lineTops[0] - slotH[0] / 2f;
        else if (!inIntro && slotH[activeIdx] > 0.5f
                && posMs < lyrics.get(activeIdx).startMs())
            autoTarget = lineTops[activeIdx] - slotH[activeIdx] / 2f;
        else
            autoTarget = lineTops[activeIdx] + lineCenter[activeIdx];

        float centerY = ly + lh * 0.5f;

        long nowNsScroll = System.nanoTime();
        if (lyricScrollLastNs > 0 && nowNsScroll - lyricScrollLastNs > LYRIC_RETURN_NS)
            lyricScrollOffTgt = 0f;

        // The manual offset is clamped so that at most the first line's centre or the last line's
        // centre can reach the panel middle.
        float firstCenter = (inIntro && slotH[0] > 0.5f)
                ? lineTops[0] - slotH[0] / 2f : lineTops[0] + lineCenter[0];
        float minOff = firstCenter - autoTarget;
        float maxOff = (lineTops[n - 1] + lineCenter[n - 1]) - autoTarget;
        lyricScrollOffTgt = Math.max(minOff, Math.min(maxOff, lyricScrollOffTgt));
        final float scrollLerpK = 0.18f;
        // Eases 18 % of the way per draw and snaps once within half a pixel.
        lyricScrollOff += (lyricScrollOffTgt - lyricScrollOff) * scrollLerpK;
        if (Math.abs(lyricScrollOffTgt - lyricScrollOff) < 0.5f)
            lyricScrollOff = lyricScrollOffTgt;
        lyricScrollOff = Math.max(minOff, Math.min(maxOff, lyricScrollOff));

        float targetScroll = autoTarget + lyricScrollOff;
        // After a reset, the first draw places the scroll at its target instead of animating from
        // an old value.
        if (!scrollInit) { scrollAnim.setValue(targetScroll); scrollInit = true; }
        scrollAnim.animate(targetScroll);

        if (lyricLineDrawY.length != n) lyricLineDrawY = new float[n];

        // Spring arrays are rebuilt whenever the line count changes, and the init flags are
        // cleared so the new springs snap to place on first use.
        if (lineSpring.length != n) {
            lineSpring = new SpringAnim[n];
            for (int i = 0; i < n; i++) lineSpring[i] = new SpringAnim(1.0, 18.0, 100);
            lineSpringInit = false;
        }
        if (scaleSpring.length != n) {
            scaleSpring = new SpringAnim[n];
            for (int i = 0; i < n; i++) scaleSpring[i] = new SpringAnim(2.0, 25.0, 100);
            scaleSpringInit = false;
        }
        long nowNs = System.nanoTime();
        // springLastNs starts at 0, so the first dt is huge; it is clamped to 0.05 s, and negative
        // values become 0.
        double springDt = (nowNs - springLastNs) / 1e9;
        if (springDt > 0.05) springDt = 0.05;
        if (springDt < 0) springDt = 0;
        springLastNs = nowNs;

        float restOffset = centerY - targetScroll;
        boolean anchorMoved = activeIdx != springAnchorPrev;
        boolean layoutMoved = Float.isNaN(lastRestOffset) || Math.abs(restOffset - lastRestOffset) > 0.5f;

        // Line targets are only reset when the active line changes or the layout shifts by more
        // than 0.5 px, so a spring in motion is not restarted on every draw.
        if (anchorMoved || layoutMoved) {
            // For a line change, the springs are made softer when the previous line had a long gap
            // or slow syllables. Relax 0 gives stiffness 100 and damping 18, matching the initial
            // springs; relax 1 gives stiffness 55 and damping ratio 0.62, about 9.2 damping. Index
            // 0 is skipped because lineChangeRelax reads the previous line.
            if (anchorMoved && activeIdx > 0 && activeIdx < n) {
                float relax = lineChangeRelax(lyrics, activeIdx);
                double stiff = 100.0 - 45.0 * relax;
                double zeta  = 0.9 - 0.28 * relax;
                double damp = 2.0 * zeta * Math.sqrt(stiff);
                for (int i = 0; i < n; i++) lineSpring[i].setParams(1.0, damp, stiff);
                scrollAnim.setParams(1.0, damp, stiff);
            }
            springAnchorPrev = activeIdx;
            lastRestOffset = restOffset;
            boolean isManualScroll = Math.abs(lyricScrollOffTgt) > 0.01f
                    || Math.abs(lyricScrollOff) > 0.01f;
            double delay = 0.0;
            double baseDelay = isManualScroll ? 0.0 : LINE_DELAY_S;
            for (int i = 0; i < n; i++) {
                float restTop = restOffset + lineTops[i];
                if (lineSpringInit) lineSpring[i].setTargetPosition(restTop, delay);
                else lineSpring[i].setValue(restTop);
                if (!isManualScroll && restTop >= ly) {
                    delay += baseDelay;
                    if (i >= activeIdx) baseDelay /= LINE_DELAY_DECAY;
                }
            }
            lineSpringInit = true;
        }

        // The clip never starts above the panel's visible top, so lines stay hidden behind a panel
        // that is still sliding in.
        float clipTop = Math.max(ly + 2, lyricPanelTop);
        lyricClipX = lx + 2;
        lyricClipY = clipTop;
        lyricClipW = lw - 4;
        lyricClipH = (ly + lh) - clipTop - 4;
        RenderUtil.scissorStart(lyricClipX, lyricClipY, lyricClipW, lyricClipH);

        boolean blurLyrics = MusicSettings.lyricsBlur && activeIdx >= 0;
        float bandTopPx = Float.NaN;
        float bandBotPx = Float.NaN;
        if (blurLyrics) LyricBlurFbo.begin();

        boolean playing = !audioPaused;
        for (int i = 0; i < n; i++) {
            // Springs are updated before the off-screen check, so lines outside the view keep
            // moving and are in the right place when they come back into view.
            if (springDt > 0) {
                lineSpring[i].update(springDt);
                scaleSpring[i].update(springDt);
            }
            float drawY = (float) lineSpring[i].getValue();
            lyricLineDrawY[i] = drawY;

            LyricsLine line = lyrics.get(i);
            LineLayout lay = layoutFor(line);
            float glyphH = fLyricBold.getHeight();
            float mainStep = glyphH * 1.15f;
            float mainBlockH = (lay.mainRows - 1) * mainStep + glyphH;

            // Skips lines fully above the panel, or more than 80 px below it.
            if (drawY + lineHeights[i] < ly + 2 || drawY > ly + lh + 80) continue;

            // The first line has no previous end, so a very negative value keeps its fade-in from
            // being limited.
            long prevEnd = (i == 0) ? Long.MIN_VALUE / 2 : lyrics.get(i - 1).endMs();
            float activeK = computeActiveK(line, posMs, prevEnd);
            if (i == activeIdx) {
                // The active line's main block becomes the sharp band that the lyric blur leaves
                // unblurred.
                bandTopPx = drawY;
                bandBotPx = drawY + mainBlockH;
            }

            // Inactive lines are drawn at 22 % alpha and rise to 100 % as activeK reaches 1.
            float idleAlpha = 0.22f;
            float baseAlpha = idleAlpha + (1f - idleAlpha) * activeK;
            if (baseAlpha < 0.15f) baseAlpha = 0.15f;

            // The emphasis scale applies only while playing: the active line takes the user's
            // scale factor and other lines shrink to 0.97. On the first pass the springs are
            // placed at their targets.
            float scaleTarget = (!MusicSettings.lyricsEmphasisScale || !playing) ? 1.0f
                    : (i == activeIdx ? MusicSettings.lyricsScaleFactor : SCALE_ASPECT);
            if (!scaleSpringInit) scaleSpring[i].setValue(scaleTarget);
            else if (scaleTarget != scaleSpring[i].getTargetPosition()) scaleSpring[i].setTargetPosition(scaleTarget);
            float scale = (float) scaleSpring[i].getValue();

            LyricsLine.VocalChannel ch = line.vocalChannel;
            // With role alignment on, right-side duet and background vocals are aligned to the
            // right edge.
            boolean alignRight = MusicSettings.lyricsRoleAlign
                    && (ch == LyricsLine.VocalChannel.DUET_RIGHT || ch == LyricsLine.VocalChannel.BACKGROUND_RIGHT);
            float leftX = lx + 28f;
            float rightEdge = lx + lw - 16f;
            float scaleAnchorX = alignRight ? rightEdge : leftX;
            float scaleAnchorY = drawY + lay.mainCenter;

            boolean hasSylTiming = line.syllables.size() > 1;
            TrueTypeFont fMain = line.preferGoogleSans() ? fLyricBold : fLyricLatin;
            TrueTypeFont fTr = (line.translation != null
                    && LyricsLine.preferGoogleSans(line.translation)) ? fSub : fSubLatin;

            // Scaling is done about the aligned edge at the main text's vertical centre, so a line
            // grows away from its edge instead of drifting sideways.
            RenderSystem.getModelViewStack().method_22903();
            RenderSystem.getModelViewStack().method_46416(scaleAnchorX, scaleAnchorY, 0f);
            RenderSystem.getModelViewStack().method_22905(scale, scale, 1f);
            RenderSystem.getModelViewStack().method_46416(-scaleAnchorX, -scaleAnchorY, 0f);
            RenderSystem.applyModelViewMatrix();

            try {
                if (hasSylTiming) {
                    drawSyllableRow(line, fMain, leftX, drawY, lw - 44f,
                            baseAlpha, activeK, scale, scaleAnchorX, scaleAnchorY, alignRight,
                            lay.rowStart, mainStep);
                } else {
                    // Plain lines have no per-syllable timing, so every row is drawn at the line's
                    // overall alpha with no sweep.
                    int plainRGB = lyricBaseRGB();
                    int plainA = Math.round(255f * LyricMath.clamp01(baseAlpha * lyricOpacity()));
                    for (int r = 0; r < lay.plainRows.length; r++) {
                        String row = lay.plainRows[r];
                        float rx = alignRight ? rightEdge - fMain.getStringWidthF(row) : leftX;
                        fMain.drawString(row, rx, drawY + r * mainStep, (plainA << 24) | plainRGB);
                    }
                }

                // Translation rows start 2 px below the main block, in the dim colour at 75 % of
                // the line alpha.
                if (lay.trRows.length > 0) {
                    float trStep = fTr.getHeight() * 1.25f;
                    float trTop = drawY + mainBlockH + 2;
                    for (int r = 0; r < lay.trRows.length; r++) {
                        String row = lay.trRows[r];
                        float rx = alignRight ? rightEdge - fTr.getStringWidthF(row) : leftX;
                        fTr.drawString(row, rx, trTop + r * trStep,
                                LyricMath.applyAlpha(DIM, baseAlpha * 0.75f * lyricOpacity()));
                    }
                }
            } finally {
                RenderSystem.getModelViewStack().method_22909();
                RenderSystem.applyModelViewMatrix();
            }
        }

        // Set only after the first full pass, so every line's scale spring has been placed at
        // least once.
        scaleSpringInit = true;

        // The band is converted to texture coordinates, which count upward from the bottom: a band
        // top of 200 at scale 2 in a 1080-pixel framebuffer maps to 1 - 400/1080 = 0.630. The ramp
        // softens the band edges over 0.8 of a row height. With no band, the top row is used.
        if (blurLyrics) {
            class_1041 win = class_310.method_1551().method_22683();
            int fbH = win.method_4506();
            double sc = MusicSettings.followGuiScale
                    ? win.method_4495() : MusicSettings.fixedGuiScale;
            if (Float.isNaN(bandTopPx)) { bandTopPx = ly; bandBotPx = ly + rowH; }
            float texBot = 1f - (float) ((bandBotPx * sc) / fbH);
            float texTop = 1f - (float) ((bandTopPx * sc) / fbH);
            float ramp   = (float) ((rowH * 0.8f * sc) / fbH);
            LyricBlurFbo.blurAndComposite(MusicSettings.lyricsBlurStrength, texBot, texTop, ramp);
        }
        // Flushes the glow queued by drawSyllableRow during this draw.
        LyricGlowFbo.flush(GLOW_BLUR_STRENGTH);

        if (MusicSettings.showInterludeDots) {
            for (int i = 0; i < n; i++) {
                if (slotH[i] <= 0.5f) continue;
                // Dots are centred in the slot above each line, following the line's spring so
                // they move with it.
                float dotCY = (float) lineSpring[i].getValue() - slotH[i] / 2f;
                if (dotCY < ly - INTERLUDE_DOTS_ROW_H || dotCY > ly + lh + INTERLUDE_DOTS_ROW_H)
                    continue;
                long prevEnd = (i == 0) ? 0 : lyrics.get(i - 1).endMs();
                long nextStart = lyrics.get(i).startMs();
                long dur = nextStart - INTERLUDE_TRAIL_TRIM_MS - prevEnd;
                // Elapsed time is measured from the previous line's end, and the duration excludes
                // the 250 ms trim, matching the slot timing.
                drawInterludeDots(lx + 28f + 35f, dotCY, posMs - prevEnd, dur);
            }
        }

        RenderUtil.scissorEnd();
    }

    /**
     * Draws three dots across the gap. They breathe by ±5 % with a period that divides the gap
     * into whole cycles no longer than 1500 ms: 6750 ms gives 5 cycles of 1350 ms. The dots grow
     * in over 2 s, are hidden for 500 ms, and fade in by 1000 ms. In the last 750 ms they shrink
     * to half size, and in the last 375 ms they fade out. The overall size is scaled by 0.7.
     */
    private void drawInterludeDots(float cx, float cy, long elapsed, long duration) {
        if (duration <= 0 || elapsed < 0 || elapsed > duration) return;
        float em = fLyricBold.getHeight();
        float dotD0 = 0.5f * em;
        float pitch = dotD0 + 0.25f * em + 4f;
        double dur = duration, t = elapsed;
        double breatheDuration = dur / Math.ceil(dur / 1500.0);
        double scale = 1.0;
        double opacity = 1.0;
        scale *= (Math.sin(3f * Math.PI / 2.0 - t / breatheDuration * 2.0) / 20.0) + 1.0;
        if (t < 2000.0) {
            double x = t / 2000.0;
            scale *= x >= 1 ? 1.0 : (1.0 - Math.pow(2.0, -10.0 * x));
        }
        if (t < 500.0) opacity = 0.0;
        else if (t < 1000.0) opacity *= (t - 500.0) / 500.0;

        if (dur - t < 750.0) {
            // ti runs only from 0 to 0.5, so only the first half of the ease is used. At the very
            // end (dur - t = 0) the ease is 0.5, which halves the scale.
            double ti = (750.0 - (dur - t)) / 750.0 / 2.0;
            double easeC2 = 2.5949095;
            double ease = ti < 0.5
                    ? (Math.pow(2.0 * ti, 2) * ((easeC2 + 1) * 2.0 * ti - easeC2)) / 2.0
                    : (Math.pow(2.0 * ti - 2.0, 2) * ((easeC2 + 1) * (ti * 2.0 - 2.0) + easeC2) + 2.0) / 2.0;
            scale *= 1.0 - ease;
        }
        if (dur - t < 375.0)
            opacity *= LyricMath.clamp01((float) ((dur - t) / 375.0));

        double dotsDuration = Math.max(0.0, dur - 750.0);
        scale = Math.max(0.0, scale) * 0.7;
        if (scale < 0.001) return;
        // The dots light one after another, each over its own third of the dots duration. Before
        // its turn a dot stays at 0.25. With a dots duration of 6000 ms, the second dot at t =
        // 3000 is at 0.375, and it reaches 1 later on.
        float d0 = clampRange((float) ((t * 3.0 / dotsDuration) * 0.75));
        float d1 = clampRange((float) (((t - dotsDuration / 3.0) * 3.0 / dotsDuration) * 0.75));
        float d2 = clampRange((float) (((t - dotsDuration / 3.0 * 2.0) * 3.0 / dotsDuration) * 0.75));
        float[] ops = {
                LyricMath.clamp01((float) opacity * d0),
                LyricMath.clamp01((float) opacity * d1),
                LyricMath.clamp01((float) opacity * d2)
        };
        float dotD = (float) (dotD0 * scale);
        for (int i = 0; i < 3; i++) {
            // Dots sit one pitch apart, centred on cx.
            float dcx = cx + (i - 1) * pitch;
            int a = (int) (255f * ops[i]);
            int col = (a << 24) | (ACCENT.getRGB() & 0xFFFFFF);
            RoundedUtil.drawRound(dcx - dotD / 2f, cy - dotD / 2f, dotD, dotD, dotD / 2f,
                    2, new Color(col, true));
        }
    }

    /**
     * Clamps to [0.25, 1], so unlit dots stay faintly visible.
     */
    private static float clampRange(float v) { return v < 0.25f ? 0.25f : (v > 1f ? 1f : v); }

    /**
     * Checks only letters, skipping digits and punctuation. It returns false if any letter is from
     * another script and true only when at least one Latin letter was seen: "don't" gives true,
     * "123" gives false.
     */
    private static boolean isLatinText(String text) {
        if (text == null || text.isEmpty()) return false;
        boolean sawLatinLetter = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
            if (sc == Character.UnicodeScript.LATIN) sawLatinLetter = true;
            else return false;
        }
        return sawLatinLetter;
    }

    /**
     * Draws one syllable-timed line character by character. A soft sweep edge separates sung from
     * unsung text, each syllable gets a vertical lift, and long first or last Latin syllables also
     * get glow and letter emphasis. Rows come from rowStart, so wrapping matches layoutFor.
     */
    private void drawSyllableRow(LyricsLine line, TrueTypeFont font,
                                 float x, float y, float maxW,
                                 float baseAlpha, float activeK,
                                 float rowScale, float scaleAnchorX, float scaleAnchorY,
                                 boolean alignRight,
                                 int[] rowStart, float mainStep) {
        List<Syllable> syls = line.syllables;
        int n = syls.size();

        float[] sylW = sylWidthCache.computeIfAbsent(line, l -> {
            float[] w = new float[l.syllables.size()];
            for (int i = 0; i < l.syllables.size(); i++)
                w[i] = font.getStringWidthF(l.syllables.get(i).text);
            return w;
        });
        int rows = rowStart.length - 1;
        float[] sx = new float[n];
        int[] srow = new int[n];
        // Each row starts at x, or is right-aligned within maxW, and syllables are placed one
        // after another along it.
        for (int r = 0; r < rows; r++) {
            int a = rowStart[r], b = rowStart[r + 1];
            float rowW = 0; for (int i = a; i < b; i++) rowW += sylW[i];
            float acc = alignRight ? x + maxW - rowW : x;
            for (int i = a; i < b; i++) { sx[i] = acc; srow[i] = r; acc += sylW[i]; }
        }

        long firstStart = syls.get(0).startMs;
        Syllable last = syls.get(n - 1);
        long lastEnd = last.startMs + Math.max(0, last.durationMs);
        int sweepSyl; float sweepFrac;
        // sweepSyl is -1 before the first syllable and n after the last. Otherwise it is the
        // syllable being sung and the fraction through it, where each syllable lasts until the
        // next one starts. For starts 1000 and 1400, position 1200 gives syllable 0 at fraction
        // 0.5.
        if (posMs < firstStart) { sweepSyl = -1; sweepFrac = 0f; }
        else if (posMs >= lastEnd) { sweepSyl = n; sweepFrac = 0f; }
        else {
            sweepSyl = 0; sweepFrac = 0f;
            for (int s = 0; s < n; s++) {
                long sStart = syls.get(s).startMs;
                long sEnd = s + 1 < n ? syls.get(s + 1).startMs
                        : syls.get(s).startMs + Math.max(0, syls.get(s).durationMs);
                // Guards against zero or negative lengths so the division below never divides by
                // zero.
                if (sEnd <= sStart) sEnd = sStart + 1;
                if (posMs < sStart) { sweepSyl = s; sweepFrac = 0f; break; }
                if (posMs < sEnd) {
                    sweepSyl = s; sweepFrac = (float) (posMs - sStart) / (float) (sEnd - sStart);
                    break;
                }
                sweepSyl = n;
            }
        }

        int sweepRow = (sweepSyl >= 0 && sweepSyl < n) ? srow[sweepSyl] : -1;

        // Text not yet sung is drawn at maskDark. On a fully active line that is 0.36; when
        // activeK is 0 it is 1, so an inactive line looks uniform.
        float maskDark = 1f - (1f - DARK_MASK_ALPHA) * activeK;
        float fadeW = SWEEP_FADE_PX * 1.6f;

        boolean floatMode = "FLOAT".equals(MusicSettings.lyricsLiftMode);
        float[] liftSmooth = sylLiftSmooth.computeIfAbsent(line, l -> new float[l.syllables.size()]);
        float[] lift = new float[n];
        for (int i = 0; i < n; i++) {
            // FLOAT mode raises each syllable by up to 1.8 px, eased over its duration or at least
            // 1000 ms. Spring mode follows a damped spring step from the syllable start; it rises
            // quickly (55 % per draw) and settles back slowly (10 %). Both are scaled by activeK.
            if (floatMode) {
                Syllable syl = syls.get(i);
                long effDur = Math.max(LIFT_FLOAT_MIN_MS, Math.max(0, syl.durationMs));
                float t;
                if (posMs <= syl.startMs) t = 0f;
                else if (posMs >= syl.startMs + effDur) t = 1f;
                else t = (float) (posMs - syl.startMs) / (float) effDur;
                float k = easeOutCssBezier(t);
                lift[i] = -LIFT_FLOAT_PX * k * activeK;
                liftSmooth[i] = lift[i];
            } else {
                float target = -LIFT_PEAK_PX * liftSpringK((posMs - syls.get(i).startMs) / 1000.0) * activeK;
                float cur = liftSmooth[i];
                float k = target < cur ? 0.55f : 0.1f;
                liftSmooth[i] = cur + (target - cur) * k;
                lift[i] = liftSmooth[i];
            }
        }

        int accentRGB = lyricBaseRGB();
        float op = lyricOpacity();

        // The sweep head is the x position the sweep has reached inside the current syllable.
        float headX = (sweepSyl >= 0 && sweepSyl < n)
                ? sx[sweepSyl] + sylW[sweepSyl] * sweepFrac : 0f;

        final float LIT = Float.MAX_VALUE;
        final float DARK = -Float.MAX_VALUE;

        for (int i = 0; i < n; i++) {
            String text = syls.get(i).text;
            if (text == null || text.isEmpty()) continue;

            float rowY = y + srow[i] * mainStep;

            // Rows above the sweep row are fully lit and rows below are fully dark; only the sweep
            // row uses the head position.
            float effSweep;
            if (sweepSyl == n) effSweep = LIT;
            else if (sweepSyl < 0) effSweep = DARK;
            else if (srow[i] < sweepRow) effSweep = LIT;
            else if (srow[i] > sweepRow) effSweep = DARK;
            else effSweep = headX;

            float fadeL = effSweep - fadeW * 0.5f;
            float fadeR = effSweep + fadeW * 0.5f;

            // The glow is queued in screen coordinates: the row scale is applied here by hand
            // because the glow is drawn later, outside this line's transform.
            float glow = glowIntensity(syls.get(i), i, n, posMs, activeK);
            if (glow > 0.004f && isLatinText(text)) {
                float gsx = scaleAnchorX + (sx[i] - scaleAnchorX) * rowScale;
                float gsy = scaleAnchorY + (rowY + lift[i] - scaleAnchorY) * rowScale;
                LyricGlowFbo.queue(font, text, gsx, gsy, glow);
            }

            // Emphasis scales each letter by up to 10 % × the amount, lifts it, and spreads
            // letters away from the word's middle: letters left of the middle move left. em is
            // half the font size.
            float emphAmt = isLatinText(text) ? emphasizeAmount(syls.get(i), i, n) : 0f;
            int wlen = text.length();
            long wStart = syls.get(i).startMs, wDur = syls.get(i).durationMs;
            float em = font.getSize() * 0.5f;

            float charX = sx[i];
            for (int ci = 0; ci < text.length(); ci++) {
                char c = text.charAt(ci);
                String cs = String.valueOf(c);
                float cw = font.getCharWidth(c);
                float glyphY = rowY + lift[i];

                float cScale = 1f;
                float cOffX = 0f;
                float cOffY = 0f;
                float ccx = charX + cw * 0.5f;
                float ccy = glyphY + font.getHeight() * 0.5f;
                boolean emph = emphAmt > 0.001f;
                if (emph) {
                    float ek = emphasizeK(wStart, wDur, ci, wlen);
                    cScale = 1f + 0.10f * ek * emphAmt;
                    cOffX = -ek * 0.03f * emphAmt * ((wlen / 2f) - ci) * em;
                    cOffY = -ek * 0.025f * emphAmt * em;
                    RenderSystem.getModelViewStack().method_22903();
                    RenderSystem.getModelViewStack().method_46416(ccx + cOffX, ccy + cOffY, 0f);
                    RenderSystem.getModelViewStack().method_22905(cScale, cScale, 1f);
                    RenderSystem.getModelViewStack().method_46416(-ccx, -ccy, 0f);
                    RenderSystem.applyModelViewMatrix();
                }

                // A glyph wholly left of the fade edge is drawn lit and one wholly right is drawn
                // dim. A glyph that straddles the edge is drawn in 2 px vertical slices, each
                // clipped to its own alpha.
                if (charX + cw <= fadeL) {
                    int a = Math.round(255f * LyricMath.clamp01(baseAlpha * op));
                    font.drawString(cs, charX, glyphY, (a << 24) | accentRGB);
                } else if (charX >= fadeR) {
                    int a = Math.round(255f * LyricMath.clamp01(maskDark * baseAlpha * op));
                    font.drawString(cs, charX, glyphY, (a << 24) | accentRGB);
                } else {
                    float band = 2f;
                    for (float bx = charX; bx < charX + cw; bx += band) {
                        float bw = Math.min(band, charX + cw - bx);
                        float mid = bx + bw * 0.5f;
                        // Each slice's lit amount is a smoothstep across the fade width. With the
                        // sweep at 100 and a slice centre at 95, t is 0.695 and the lit fraction
                        // 0.778, so alpha is (0.36 + 0.64 × 0.778) × base × opacity on a fully
                        // active line.
                        float t = LyricMath.clamp01((effSweep - mid) / fadeW + 0.5f);
                        float litFrac = t * t * (3f - 2f * t);
                        float alpha = (maskDark + (1f - maskDark) * litFrac) * baseAlpha * op;
                        int a = Math.round(255f * LyricMath.clamp01(alpha));
                        // Slice edges are mapped through the letter scale and the row scale to
                        // screen x, because the scissor works in screen space rather than in the
                        // transformed space.
                        float gL = ccx + cScale * (bx - ccx) + cOffX;
                        float gR = ccx + cScale * (bx + bw - ccx) + cOffX;
                        float scrL = scaleAnchorX + (gL - scaleAnchorX) * rowScale;
                        float scrR = scaleAnchorX + (gR - scaleAnchorX) * rowScale;
                        float cxL = Math.max(scrL, lyricClipX);
                        float cxR = Math.min(scrR, lyricClipX + lyricClipW);
                        if (cxR <= cxL) continue;
                        RenderUtil.scissorStartLR(cxL, cxR, lyricClipY, lyricClipH);
                        font.drawString(cs, charX, glyphY, (a << 24) | accentRGB);
                    }
                    // Restores the lyric clip after the slice scissors.
                    RenderUtil.scissorStart(lyricClipX, lyricClipY, lyricClipW, lyricClipH);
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
     * Glow applies only to the first or last syllable lasting at least 1500 ms. It grows linearly
     * through the syllable to 0.55 × activeK.
     */
    private static float glowIntensity(Syllable syl, int idx, int count, long posMs, float activeK) {
        if (!MusicSettings.lyricsGlow) return 0f;
        if (activeK <= 0.01f) return 0f;
        if (idx != 0 && idx != count - 1) return 0f;
        if (syl.durationMs < GLOW_MIN_DWELL_MS) return 0f;
        float k;
        if (posMs <= syl.startMs) k = 0f;
        else if (posMs >= syl.endMs()) k = 1f;
        else k = (float) (posMs - syl.startMs) / (float) syl.durationMs;
        return activeK * k * GLOW_ALPHA;
    }

    /**
     * Sets how strong the letter emphasis is, from the syllable's length. 1500 ms gives 0.75 cubed
     * × 0.6 = 0.253, or 0.405 on the last syllable. 4000 ms gives √2 × 0.6 = 0.849, and on the
     * last syllable 1.358, capped at 1.2.
     */
    private static float emphasizeAmount(Syllable syl, int idx, int count) {
        if (!MusicSettings.lyricsGlow) return 0f;
        if (idx != 0 && idx != count - 1) return 0f;
        if (syl.durationMs < GLOW_MIN_DWELL_MS) return 0f;
        if (!LyricsLine.isLatinWord(syl.text)) return 0f;
        float du = Math.max(1000f, (float) syl.durationMs);
        float amount = du / 2000f;
        amount = amount > 1f ? (float) Math.sqrt(amount) : amount * amount * amount;
        amount *= 0.6f;
        if (idx == count - 1) amount *= 1.6f;
        return Math.min(1.2f, amount);
    }

    /**
     * Letters start one after another, spread over the first 40 % of the duration: a 2000 ms word
     * with 5 letters starts each letter 160 ms after the previous one. empEasing then rises and
     * falls, so each letter swells and settles back.
     */
    private float emphasizeK(long startMs, long du, int ci, int len) {
        float effDu = Math.max(1000f, (float) du);
        float delay = (effDu / 2.5f) / Math.max(1, len) * ci;
        float t = (posMs - startMs - delay) / effDu;
        return empEasing(LyricMath.clamp01(t));
    }

    private float computeSweepX(List<Syllable> syls, float[] sl, float[] sw, int n) {
        long firstStart = syls.get(0).startMs;
        Syllable last = syls.get(n - 1);
        long lastEnd = last.startMs + Math.max(0, last.durationMs);
        if (posMs < firstStart) return sl[0] - SWEEP_FADE_PX * 2;
        if (posMs >= lastEnd)   return sl[n] + SWEEP_FADE_PX * 2;
        for (int s = 0; s < n; s++) {
            Syllable syl = syls.get(s);
            long sStart = syl.startMs;
            long sEnd = (s + 1 < n) ? syls.get(s + 1).startMs
                    : syl.startMs + Math.max(0, syl.durationMs);
            if (sEnd <= sStart) sEnd = sStart + 1;
            if (posMs < sStart) return sl[s];
            if (posMs < sEnd) {
                float frac = (float) (posMs - sStart) / (float) (sEnd - sStart);
                return sl[s] + sw[s] * frac;
            }
        }
        return sl[n] + SWEEP_FADE_PX * 2;
    }

    /**
     * Step response of a damped spring with LIFT_OMEGA0 and LIFT_ZETA. It is 0 before the start,
     * treated as settled at 1 after 2.5 s, and clamped so it never goes below 0.
     */
    private static float liftSpringK(double tau) {
        if (tau <= 0) return 0f;
        if (tau > 2.5) return 1f;
        double zw = LIFT_ZETA * LIFT_OMEGA0;
        double wd = LIFT_OMEGA0 * Math.sqrt(1.0 - LIFT_ZETA * LIFT_ZETA);
        double env = Math.exp(-zw * tau);
        double y = 1.0 - env * (Math.cos(wd * tau) + (zw / wd) * Math.sin(wd * tau));
        return (float) Math.max(0.0, y);
    }

    /**
     * Mixes the gap before the line (full at 2 s) and the previous line's mean syllable length
     * (from 200 ms to 700 ms) in a 65/35 ratio. A 1000 ms gap after a 2000 ms line of 4 syllables
     * gives 0.5 and 0.6, for a relax of 0.535. idx must be at least 1.
     */
    private static float lineChangeRelax(List<LyricsLine> lyrics, int idx) {
        LyricsLine prev = lyrics.get(idx - 1);
        long gap = lyrics.get(idx).startMs() - prev.endMs();
        float gapK = LyricMath.clamp01(gap / 2000f);
        int sylN = Math.max(1, prev.syllables.size());
        float meanDur = (float) (prev.endMs() - prev.startMs()) / sylN;
        float durK = LyricMath.clamp01((meanDur - 200f) / 500f);
        return LyricMath.clamp01(0.65f * gapK + 0.35f * durK);
    }

    /**
     * Evaluates the CSS ease-out curve (0, 0, 0.58, 1): Newton steps find the curve parameter
     * whose x equals the input, then y is read at that parameter.
     */
    private static float easeOutCssBezier(float x) {
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        double x1 = 0.0, x2 = 0.58, y1 = 0.0, y2 = 1.0;
        double s = x;
        for (int it = 0; it < 8; it++) {
            double bx = bezier1d(s, x1, x2);
            double d  = bezierDeriv1d(s, x1, x2);
            if (Math.abs(d) < 1e-6) break;
            s -= (bx - x) / d;
            s = Math.max(0.0, Math.min(1.0, s));
        }
        return (float) bezier1d(s, y1, y2);
    }

    /**
     * One coordinate of a cubic Bezier whose endpoints are fixed at 0 and 1.
     */
    private static double bezier1d(double s, double c1, double c2) {
        double u = 1.0 - s;
        return 3.0 * u * u * s * c1 + 3.0 * u * s * s * c2 + s * s * s;
    }

    /**
     * Same Newton solve as easeOutCssBezier, but with caller-chosen control points.
     */
    private static float cssBezier(float p, double x1, double y1, double x2, double y2) {
        if (p <= 0f) return 0f;
        if (p >= 1f) return 1f;
        double s = p;
        for (int it = 0; it < 8; it++) {
            double bx = bezier1d(s, x1, x2);
            double d = bezierDeriv1d(s, x1, x2);
            if (Math.abs(d) < 1e-6) break;
            s -= (bx - p) / d;
            s = Math.max(0.0, Math.min(1.0, s));
        }
        return (float) bezier1d(s, y1, y2);
    }

    /**
     * Rises from 0 to 1 over the first half and falls back to 0 over the second, peaking at 0.5.
     */
    private static float empEasing(float x) {
        if (x < 0.5f) return cssBezier(LyricMath.clamp01(x / 0.5f), 0.2, 0.4, 0.58, 1.0);
        return 1f - cssBezier(LyricMath.clamp01((x - 0.5f) / 0.5f), 0.3, 0.0, 0.58, 1.0);
    }

    /**
     * Derivative of bezier1d, used for the Newton steps.
     */
    private static double bezierDeriv1d(double s, double c1, double c2) {
        double u = 1.0 - s;
        return 3.0 * u * u * c1 + 6.0 * u * s * (c2 - c1) + 3.0 * s * s * (1.0 - c2);
    }

    /**
     * Fades in before the start, but not before the previous line ends; it is full while the line
     * runs and fades out over 250 ms after. For start 10000 with the previous line ending at 9800,
     * the ramp is 200 ms, so 9900 gives 0.5. For end 12000, position 12100 gives 0.6.
     */
    private static float computeActiveK(LyricsLine line, long posMs, long prevEnd) {
        long start = line.startMs();
        long end   = line.endMs();
        if (end <= start) return 0f;
        long fi = Math.max(start - ACTIVE_FADE_IN_MS, prevEnd);
        long fo = end + ACTIVE_FADE_OUT_MS;
        if (posMs < fi || posMs >= fo) return 0f;
        if (posMs < start) {
            long lead = start - fi;
            return lead <= 0 ? 1f : (float) (posMs - fi) / (float) lead;
        }
        if (posMs < end) return 1f;
        return 1f - (float) (posMs - end) / (float) ACTIVE_FADE_OUT_MS;
    }

    /**
     * Returns the first line that has not ended yet, so a gap maps to the upcoming line and any
     * position after the end maps to the last line.
     */
    private int findCurrentLine() {
        if (lyrics.isEmpty()) return -1;
        int n = lyrics.size();
        for (int i = 0; i < n; i++) if (posMs < lyrics.get(i).endMs()) return i;
        return n - 1;
    }

    /**
     * The slot height is smoothstepped over 150 ms at each end of the gap: 75 ms in, t is 0.5,
     * giving 20 px.
     */
    private static float computeInterludeSlot(long posMs, long prevEnd, long trimmedEnd) {
        if (posMs < prevEnd || posMs > trimmedEnd) return 0f;
        long inside    = posMs - prevEnd;
        long remaining = trimmedEnd - posMs;
        float t;
        if (inside < INTERLUDE_SLOT_RAMP_MS)         t = inside / (float) INTERLUDE_SLOT_RAMP_MS;
        else if (remaining < INTERLUDE_SLOT_RAMP_MS)  t = remaining / (float) INTERLUDE_SLOT_RAMP_MS;
        else t = 1f;
        t = Math.max(0f, Math.min(1f, t));
        t = t * t * (3f - 2f * t);
        return INTERLUDE_DOTS_ROW_H * t;
    }

    /**
     * Converts the mouse position into the design space used by the draw, then always reports the
     * click as handled.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        double scale = MusicSettings.followGuiScale
                ? 1.0
                : class_310.method_1551().method_22683().method_4495() / MusicSettings.fixedGuiScale;
        int mx = (int) (mouseX * scale);
        int my = (int) (mouseY * scale);
        onMouseClicked(mx, my, button);
        return true;
    }

    /**
     * The welcome overlay and fullscreen lyric views take clicks first. Then come the mini player
     * controls, the search box, the nav rail and the lyric overlay, and finally the page.
     */
    private void onMouseClicked(int mx, int my, int btn) {
        if (welcome != null && welcome.isActive()) {
            welcome.handleClick(mx, my);
            return;
        }
        FsLyricStyle openFs = openFsView();
        if (openFs != null) {
            openFs.handleClick(mx, my);
            return;
        }
        if (miniView.handleControlsClick(mx, my)) return;
        if (searchBoxW > 0 && mx >= searchBoxX && mx <= searchBoxX + searchBoxW
                && my >= searchBoxY && my <= searchBoxY + searchBoxH) {
            searchFocused = true;
            return;
        }
        // Any click outside the search box removes its focus.
        searchFocused = false;

        int navHit = nav.hitTest(railX, railY, mx, my);
        if (navHit >= 0) { nav.press(navHit); switchPage(navHit); return; }

        if (lyricsOpen) {
            if (mx >= lyricCloseX && mx <= lyricCloseX + lyricCloseSize
                    && my >= lyricCloseY && my <= lyricCloseY + lyricCloseSize) { closeLyricOverlay(); return; }
            List<LyricsLine> lyr = this.lyrics;
            // A click inside the panel seeks to the start of the lyric line nearest the cursor.
            if (!lyr.isEmpty() && mx >= lx && mx <= lx + lw && my >= ly && my <= ly + lh) {
                int idx = lyricLineAt(my);
                if (idx >= 0) seekFromLyricClick(lyr.get(idx).startMs());
            }
            return;
        }

        if (miniView.coverZoneHit(mx, my)) { openLyricOverlay(); return; }
        if (miniView.surfaceHit(mx, my)) return;

        if (searchOpen) {
            // The page is laid out again before the click so its hit areas use the current
            // rectangle.
            searchPage.layout(ctX, ctY, ctW, ctH);
            searchPage.mouseClicked(mx, my, btn);
            return;
        }
        if (detailOpen) {
            if (detailPage.isBackHit(mx, my)) { detailOpen = false; return; }
            detailPage.layout(ctX, ctY, ctW, ctH);
            detailPage.mouseClicked(mx, my, btn); return;
        }

        MusicPage p = currentPage();
        if (p != null) {
            p.layout(ctX, ctY, ctW, ctH);
            p.mouseClicked(mx, my, btn);
        }
    }

    private FsLyricStyle openFsView() {
        if (fsView.isOpen()) return fsView;
        if (cadenzaView.isOpen()) return cadenzaView;
        return null;
    }

    /**
     * Resets the small overlay at once, with no closing animation, and opens exactly one
     * fullscreen view chosen by the cadenzaFullscreen setting.
     */
    void openFullscreen() {
        lyricPending = false;
        lyricsOpen = false;
        lyricSlide = 0f;
        lyricContentAlpha = 0f;
        contentExitK = 0f;
        if (MusicSettings.cadenzaFullscreen) {
            fsView.close();
            cadenzaView.open();
        } else {
            cadenzaView.close();
            fsView.open();
        }
    }

    /**
     * Has no effect while the overlay is already opening or open, so the exit animation is not
     * restarted.
     */
    private void openLyricOverlay() { if (!lyricsOpen && !lyricPending) lyricPending = true; }
    private void closeLyricOverlay() { lyricPending = false;  lyricsOpen = false; }

    /**
     * Does nothing while AllMusicSync is active. Otherwise it pauses, resumes or restarts the
     * current song. Resume re-anchors the clock at posMs so extrapolation continues from where the
     * pause left the position.
     */
    public void togglePlay() {
        if (AllMusicSync.isActive()) return;
        if (audio.isPlaying()) {
            audio.pause(); audioPaused = true;
        } else if (audioPaused) {
            clockAnchor = new ClockAnchor(System.currentTimeMillis(), posMs);
            lastAudioReportMs = 0;
            audio.resume(); audioPaused = false;
        } else if (currentIdx >= 0) {
            playSong(currentIdx);
        }
    }

    /**
     * With playInGame on, any automatic pause is undone. Otherwise music pauses while a screen
     * other than this one, a class_465 or a class_408 is open, and resumes once no such screen is
     * open.
     */
    private void applyScreenAudioPolicy() {
        if (MusicSettings.playInGame) {
            if (autoPausedByScreen && audioPaused) {
                clockAnchor = new ClockAnchor(System.currentTimeMillis(), posMs);
                lastAudioReportMs = 0;
                audio.resume();
                audioPaused = false;
                autoPausedByScreen = false;
            }
            return;
        }

        class_310 mc = class_310.method_1551();
        class_437 scr = mc.field_1755;
        boolean blocked = scr != null
                && !(scr instanceof MusicPlayerGui)
                && !(scr instanceof class_465)
                && !(scr instanceof class_408);

        if (blocked) {
            if (!audioPaused && audio.isPlaying()) {
                audio.pause();
                audioPaused = true;
                autoPausedByScreen = true;
            }
        } else if (autoPausedByScreen && audioPaused) {
            clockAnchor = new ClockAnchor(System.currentTimeMillis(), posMs);
            lastAudioReportMs = 0;
            audio.resume();
            audioPaused = false;
            autoPausedByScreen = false;
        }
    }

    /**
     * Uses the same coordinate conversion as method_25402 so press and release hit tests agree.
     */
    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        double scale = MusicSettings.followGuiScale
                ? 1.0
                : class_310.method_1551().method_22683().method_4495() / MusicSettings.fixedGuiScale;
        int mx = (int) (mouseX * scale);
        int my = (int) (mouseY * scale);
        onMouseReleased(mx, my, button);
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // A zero amount is left unhandled; any other amount counts as one notch up or down.
        if (amount == 0) return false;
        double scale = MusicSettings.followGuiScale
                ? 1.0
                : class_310.method_1551().method_22683().method_4495() / MusicSettings.fixedGuiScale;
        int mx = (int) (mouseX * scale);
        int my = (int) (mouseY * scale);
        int scroll = amount > 0 ? 1 : -1;
        // Volume scrolling over the mini player comes first. Otherwise, while lyrics are shown,
        // the wheel moves the manual lyric offset by 100 px and restarts the 3 s return timer.
        if (miniView.handleVolumeScroll(mx, my, amount)) return true;
        if (lyricsOpen || fsView.isOpen()) {
            lyricScrollOffTgt += (scroll > 0) ? -LYRIC_SCROLL_STEP : LYRIC_SCROLL_STEP;
            lyricScrollLastNs = System.nanoTime();
            return true;
        }
        if (cadenzaView.isOpen()) return true;
        MusicPage p = searchOpen ? searchPage : (detailOpen ? detailPage : currentPage());
        if (p != null) {
            p.layout(ctX, ctY, ctW, ctH);
            p.scroll(mx, my, scroll);
        }
        return true;
    }

    /**
     * Every press state is cleared on release, whatever was pressed. A progress drag then seeks
     * once, and the clock is re-anchored at the target.
     */
    private void onMouseReleased(int mx, int my, int btn) {
        miniView.releasePress();
        fsView.releasePress();
        cadenzaView.releasePress();
        if (welcome != null) welcome.releasePress();
        nav.release();
        MusicPage rp = searchOpen ? searchPage : (detailOpen ? detailPage : currentPage());
        if (rp != null) {
            rp.layout(ctX, ctY, ctW, ctH);
            rp.mouseReleased(mx, my, btn);
        }
        if (draggingProg) {
            long target = (long) (dragFrac * durationMs);
            audio.seek(target);
            posMs = target;
            clockAnchor = new ClockAnchor(System.currentTimeMillis(), target);
            lastAudioReportMs = 0;
            draggingProg = false;
        }
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Space toggles playback unless the search box is focused, where it has to type a space.
        if (keyCode == GLFW.GLFW_KEY_SPACE && !searchFocused) {
            togglePlay();
            return true;
        }
        onKeyTyped('\0', Lwjgl2Keys.map(keyCode));
        return true;
    }

    @Override public boolean method_25400(char c, int modifiers) {
        // Typed characters go to the search box while it has focus, otherwise to the visible page.
        if (searchFocused) {
            searchKeyTyped(c, 0);
            return true;
        }
        MusicPage p = searchOpen ? searchPage
                : (detailOpen ? detailPage : currentPage());
        if (p != null) return p.keyTyped(c, 0);
        return false;
    }

    // key is an LWJGL2 key code (1 = Escape)
    private void onKeyTyped(char c, int key) {
        // Escape closes the topmost layer only, from the welcome overlay down to the detail page,
        // and leaves the screen only when none is open.
        if (key == 1) {
            if (welcome != null && welcome.isActive()) { welcome.dismiss(); return; }
            if (searchFocused) { searchFocused = false; return; }
            if (cadenzaView.isActive() && cadenzaView.dismissNoticeIfShown()) return;
            FsLyricStyle openFs = openFsView();
            if (openFs != null) { openFs.close(); return; }
            if (lyricsOpen || lyricPending) { closeLyricOverlay(); return; }
            if (searchOpen) { searchOpen = false; return; }
            if (detailOpen) { detailOpen = false; return; }
            class_310.method_1551().method_1507(null);
            return;
        }
        if (searchFocused) {
            searchKeyTyped(c, key);
            return;
        }
        MusicPage p = searchOpen ? searchPage
                : (detailOpen ? detailPage : currentPage());
        if (p != null) {
            p.keyTyped(c, key);
        }
    }

    // key is an LWJGL2 key code (14 = Backspace, 28 = Enter, 47 = V)
    private void searchKeyTyped(char c, int key) {
        // Ctrl is read directly from the window so that Ctrl+V can be detected here.
        long win = class_310.method_1551().method_22683().method_4490();
        boolean ctrl = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        // The first Backspace deletes one character and starts the hold timer; stepSearchBackspace
        // repeats while the key is held. Any other key ends the hold.
        if (key == 14) {
            if (!searchText.isEmpty())
                searchText = searchText.substring(0, searchText.length() - 1);
            if (!searchBsHeld) { searchBsHeld = true; searchBsHeldMs = System.currentTimeMillis(); searchBsReps = -1; }
        } else {
            searchBsHeld = false;
            if (key == 28) {
                // Enter with non-blank text shows the search page in place of detail and lyrics,
                // then starts the search.
                if (!searchText.isBlank()) { searchOpen = true; detailOpen = false; closeLyricOverlay(); searchPage.onShow(); runSearch(searchText); }
            } else if (ctrl && key == 47) {
                String clip = class_310.method_1551().field_1774.method_1460();
                // Pasted control characters are dropped except tab.
                if (clip != null) for (char ch : clip.toCharArray())
                    if (ch >= 32 || ch == '\t') searchText += ch;
            } else if (c > 0 && c != 0x16 && !Character.isISOControl(c)) {
                searchText += c;
            }
        }
    }

    /**
     * Called from the draw. After the 400 ms delay it counts how many 60 ms repeats have passed
     * and deletes one character when that count grew. At 520 ms the count is 2 against the
     * previous -1, so one character is deleted; a single call deletes at most one.
     */
    private void stepSearchBackspace() {
        if (!searchFocused || !searchBsHeld) return;
        long win = class_310.method_1551().method_22683().method_4490();
        boolean down = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_BACKSPACE) == GLFW.GLFW_PRESS;
        if (!down) { searchBsHeld = false; return; }
        if (searchText.isEmpty()) return;

        long elapsed = System.currentTimeMillis() - searchBsHeldMs;
        if (elapsed <= SEARCH_BS_INITIAL) return;
        long reps = (elapsed - SEARCH_BS_INITIAL) / SEARCH_BS_REPEAT;
        long prev = searchBsReps;
        searchBsReps = reps;
        if (reps > prev)
            searchText = searchText.substring(0, searchText.length() - 1);
    }

    /**
     * Does nothing while AllMusicSync is active or for an index out of range. It cancels any
     * automix, resets per-song lyric and animation state, and starts the clock at 0. A local file
     * plays at once; otherwise the provider supplies the URL, lyrics and cover asynchronously.
     */
    public void playSong(int index) {
        if (AllMusicSync.isActive()) return;
        if (index < 0 || index >= songs.size()) return;

        // Clears the automix flags and drops any armed track before switching, so a transition
        // planned for the old song cannot fire.
        automixInFlight = false;
        automixFromIdx = -1;
        automixArmedReady = false;
        audio.cancelArmed();
        audio.prepareSwitch();

        currentIdx = index;
        SongInfo song = songs.get(index);
        NowPlayingToast.show(song);
        lyrics = new ArrayList<>();
        sylWidthCache.clear();
        sylLiftSmooth.clear();
        scrollInit = false;
        lineSpringInit = false; scaleSpringInit = false; springAnchorPrev = Integer.MIN_VALUE;
        audioPaused = false; posMs = 0; durationMs = song.durationMs;
        // The accent falls back to a dark default until the new cover arrives and loadCover
        // replaces it.
        dropCoverTexture(); accentTarget = new Color(55, 50, 70);
        monetTarget = CoverColorExtractor.extractScheme(null);
        clockAnchor = new ClockAnchor(System.currentTimeMillis(), 0);
        wallTicking = true;

        if (song.streamUrl != null && song.streamUrl.startsWith("file:")) {
            audio.play(song.streamUrl);
            ChorusDetector.requestAsync(song.cacheKey(), song.streamUrl);
            Log.d("do playing (local)");
            return;
        }

        MusicProvider sp = ProviderRegistry.forSong(song);
        sp.songUrl(song).thenAccept(url -> {
            if (currentSong() != song) return;   // another song was picked meanwhile
            if (url != null && !url.isBlank()) {
                song.streamUrl = url;
                clockAnchor = new ClockAnchor(System.currentTimeMillis(), 0);
                audio.play(url);
                ChorusDetector.requestAsync(song.cacheKey(), url);
            } else {
                // Without a URL the mixer's pending switch is cancelled.
                audio.cancelSwitch();
                Log.d("no stream url for song " + song.id + " — not logged in or unavailable");
            }
        });
        // Lyrics and cover results for a song that is no longer current are dropped.
        sp.lyrics(song).thenAccept(l -> { if (currentSong() == song) lyrics = new ArrayList<>(l); });
        sp.coverBytes(song.coverUrl, song).thenAccept(b -> { if (currentSong() == song) loadCover(b); });
        Log.d("do playing");
    }

    /**
     * Replaces the list without changing currentIdx, which then refers to whatever song is at that
     * index.
     */
    public void loadSongs(List<SongInfo> list) { songs.clear(); songs.addAll(list); }
    public List<LyricsLine> getLyrics() { return lyrics; }
    public int getCurrentIdx() { return currentIdx; }
    public SongInfo getCurrentSong() { return currentSong(); }
    public long getDurationMs() { return durationMs; }
    public boolean isPlaying() { return audio.isPlaying(); }
    public boolean isAudioPaused() { return audioPaused; }

    /**
     * Applies the same extrapolation as the draw without writing posMs, and never returns less
     * than posMs.
     */
    public long getRealtimePosMs() {
        if (!wallTicking || audioPaused) return posMs;
        ClockAnchor anchor = clockAnchor;
        long wall = System.currentTimeMillis() - anchor.wallMs() + anchor.posBase();
        if (durationMs > 0) wall = Math.min(wall, durationMs);
        return Math.max(posMs, Math.max(0, wall));
    }

    public void playNextPublic() { playNext(); }
    public void playPrevPublic() { playPrev(); }
    public void seekPublic(long ms) {
        audio.seek(ms); posMs = ms;
        clockAnchor = new ClockAnchor(System.currentTimeMillis(), ms);
        lastAudioReportMs = 0;
    }

    /**
     * Plays a given URL for an outside source, skipping provider lookups; lyrics, cover and
     * duration arrive through the setExternal methods. A null song leaves the duration at 0.
     */
    public void playExternal(SongInfo song, String directUrl) {
        if (directUrl == null || directUrl.isBlank()) return;

        automixInFlight = false;
        automixFromIdx = -1;
        automixArmedReady = false;
        audio.cancelArmed();
        audio.prepareSwitch();

        externalSong = song;
        if (song != null) song.streamUrl = directUrl;
        lyrics = new ArrayList<>();
        sylWidthCache.clear(); sylLiftSmooth.clear(); layoutCache.clear();
        scrollInit = false;
        lineSpringInit = false; scaleSpringInit = false; springAnchorPrev = Integer.MIN_VALUE;
        audioPaused = false; posMs = 0; durationMs = song != null ? song.durationMs : 0;
        dropCoverTexture(); accentTarget = new Color(55, 50, 70);
        monetTarget = CoverColorExtractor.extractScheme(null);
        clockAnchor = new ClockAnchor(System.currentTimeMillis(), 0);
        wallTicking = true;
        audio.play(directUrl);
    }

    public void setExternalLyrics(List<LyricsLine> l) {
        // Copies the list so later changes to the caller's list do not show up here, and clears
        // the caches tied to the old lines.
        lyrics = l != null ? new ArrayList<>(l) : new ArrayList<>();
        sylWidthCache.clear(); sylLiftSmooth.clear(); layoutCache.clear();
    }

    public void setExternalCover(byte[] bytes) { loadCover(bytes); }

    /**
     * Values of zero or less are ignored, keeping the current duration.
     */
    public void setExternalDuration(long ms) { if (ms > 0) durationMs = ms; }

    /**
     * Sets the position directly, so unlike the draw's extrapolation it can move the position
     * backward.
     */
    public void syncExternalPosition(long serverNowMs) {
        posMs = serverNowMs;
        clockAnchor = new ClockAnchor(System.currentTimeMillis(), serverNowMs);
        lastAudioReportMs = 0;
    }

    public void seekExternal(long ms) {
        audio.seek(ms);
        syncExternalPosition(ms);
    }

    /**
     * Clearing wallTicking stops extrapolation, so the position stays at 0 until playback starts
     * again.
     */
    public void stopExternal() {
        externalSong = null;
        wallTicking = false;
        audio.stop();
        lyrics = new ArrayList<>();
        posMs = 0; durationMs = 0;
        dropCoverTexture();
    }

    /**
     * Also clears the manual scroll offset so the view re-centres on the line that was clicked.
     */
    void seekFromLyricClick(long ms) {
        if (AllMusicSync.isActive()) return;
        audio.seek(ms); posMs = ms;
        clockAnchor = new ClockAnchor(System.currentTimeMillis(), ms);
        lastAudioReportMs = 0;
        lyricScrollOff = 0f; lyricScrollOffTgt = 0f;
    }

    /**
     * Picks the line whose last drawn centre is nearest to my. It returns -1 until a draw has
     * filled the arrays for the current number of lines.
     */
    int lyricLineAt(int my) {
        int n = lyrics.size();
        if (n == 0 || lyricLineDrawY.length != n || lyricLineH.length != n) return -1;
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float center = lyricLineDrawY[i] + lyricLineH[i] / 2f;
            float d = Math.abs(my - center);
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return best;
    }

    /**
     * Replaces the song list only when results are non-empty; currentIdx is left unchanged.
     */
    public void searchPublic(String query) {
        ProviderRegistry.active().search(query).thenAccept(r -> {
            if (!r.isEmpty()) { songs.clear(); songs.addAll(r); }
        });
    }

    /**
     * Shuffle picks another song at random. Otherwise it advances by one and stops at the end of
     * the list.
     */
    void playNext() {
        if (AllMusicSync.isActive()) return;
        if (playMode == PlayMode.SHUFFLE && songs.size() > 1) playSong(shuffleIndex());
        else if (currentIdx < songs.size() - 1) playSong(currentIdx + 1);
    }

    /**
     * While an automix is in flight, the armed transition owns the switch, so the end of the old
     * track is ignored.
     */
    private void onTrackEnd() {
        if (automixInFlight) return;
        switch (playMode) {
            case REPEAT_ONE -> playSong(currentIdx);
            case SHUFFLE -> { if (songs.size() > 1) playSong(shuffleIndex()); }
            default -> { if (currentIdx < songs.size() - 1) playSong(currentIdx + 1); }
        }
    }

    /**
     * Eases colours toward their targets by 1 - e^(-dt/τ): at dt 0.016 the accent moves 3.7 % of
     * the remaining gap. Calls from both the draw and tickAutomix share colorLastNs, so together
     * they advance at the same rate.
     */
    private void stepColorFade() {
        final double TAU_COLOR = 0.42;
        long colorNow = System.nanoTime();
        double colorDt = colorLastNs == 0 ? 0 : (colorNow - colorLastNs) / 1e9;
        colorLastNs = colorNow;
        if (colorDt > 0.05) colorDt = 0.05;
        accentColor = LyricMath.lerpColor(accentColor, accentTarget,
                1f - (float) Math.exp(-colorDt / TAU_COLOR));
        monetScheme = CoverColorExtractor.MonetScheme.lerp(monetScheme, monetTarget,
                1f - (float) Math.exp(-colorDt / 0.55));
    }

    /**
     * Does the playback work that has to continue between draws: the screen pause policy, the
     * colour fade and the automix check.
     */
    public void tickAutomix() {
        applyScreenAudioPolicy();
        stepColorFade();
        maybeBeginAutomix();
    }

    /**
     * Starts preparing when between 4 s and 16 s remain; for a 200 s track at 186 s, 14 s remain.
     * Once a track is armed, it hands over to maybeFireArmed instead.
     */
    private void maybeBeginAutomix() {
        if (!MusicSettings.automix) return;
        if (!audio.isPlaying()) return;
        final long dur = durationMs;
        if (dur <= 0) return;
        long pos = getRealtimePosMs();
        if (automixArmedReady && audio.hasArmed()) { maybeFireArmed(pos); return; }
        if (automixInFlight) return;
        long remaining = dur - pos;
        if (remaining > AUTOMIX_LEAD_MS || remaining < 4000) return;
        int nextIdx = nextAutomixIndex();
        if (nextIdx < 0) return;
        automixInFlight = true;
        automixFromIdx = currentIdx;
        beginAutomix(nextIdx);
    }

    /**
     * Waits until 10 s or less remain. It then fires when the position crosses a beat of the old
     * track: with a 500 ms period and phase 186250, moving from 190240 to 190260 crosses from beat
     * 7 to beat 8. Under 4.5 s it fires regardless. If the current song changed since arming, the
     * armed track is dropped instead.
     */
    private void maybeFireArmed(long pos) {
        long remaining = durationMs - pos;
        if (remaining > AUTOMIX_FIRE_MS) { automixPrevPosMs = pos; return; }
        boolean fire;
        if (automixBeatPeriodMs <= 0) {
            fire = true;
        } else {
            double prevRel = (automixPrevPosMs - automixBeatPhaseMs) / automixBeatPeriodMs;
            double curRel  = (pos - automixBeatPhaseMs) / automixBeatPeriodMs;
            fire = Math.floor(curRel) > Math.floor(prevRel);
            if (remaining < 4500) fire = true;
        }
        automixPrevPosMs = pos;
        if (!fire) return;
        int nextIdx = automixNextIdx;
        automixArmedReady = false;
        automixInFlight = false;
        if (nextIdx < 0 || currentIdx != automixFromIdx) { audio.cancelArmed(); return; }
        switchVisualsTo(nextIdx, automixBStartMs);
        audio.fireArmed();
    }

    /**
     * Repeat-one returns -1 (no automix). Sequential mode returns -1 at the end of the list.
     */
    private int nextAutomixIndex() {
        return switch (playMode) {
            case SHUFFLE    -> songs.size() > 1 ? shuffleIndex() : -1;
            case REPEAT_ONE -> -1;
            default         -> currentIdx < songs.size() - 1 ? currentIdx + 1 : -1;
        };
    }

    /**
     * Analyses the last 14 s of the current track against the next one. It resolves the next URL,
     * waits up to 800 ms for its lyrics to find where singing begins (-1 if unknown), and asks
     * AutomixPlanner for tempo and landing point. It then arms the mixer and records the beat
     * grid. Every step stops if the song changed meanwhile.
     */
    private void beginAutomix(int nextIdx) {
        final int fromIdx = currentIdx;
        final SongInfo cur = songs.get(currentIdx);
        final SongInfo next = songs.get(nextIdx);
        final String urlA = cur.streamUrl;
        final long aOutStartMs = Math.max(0, durationMs - 14000);

        if (urlA == null || urlA.isBlank()) {
            automixInFlight = false;
            return;
        }

        resolveStreamUrl(next).thenAccept(urlB -> {
            if (urlB == null || urlB.isBlank() || currentIdx != fromIdx) {
                automixInFlight = false;
                return;
            }
            next.streamUrl = urlB;

            long bIntroBoundaryMs = -1;
            MusicProvider spB = ProviderRegistry.forSong(next);
            try {
                List<LyricsLine> bLyrics = spB.lyrics(next).get(800, TimeUnit.MILLISECONDS);
                if (bLyrics != null && !bLyrics.isEmpty()) {
                    bIntroBoundaryMs = bLyrics.get(0).startMs();
                    Log.d("B intro boundary (first lyric) = " + bIntroBoundaryMs + " ms");
                }
            } catch (Exception e) {
                Log.d("Could not get B lyrics for intro boundary, using fallback");
            }

            AutomixPlanner.planAsync(urlA, aOutStartMs, urlB, 0, bIntroBoundaryMs, plan -> {
                if (currentIdx != fromIdx) { automixInFlight = false; return; }
                float tempo = plan != null ? plan.tempo() : 1f;
                long bStartMs = plan != null ? (long) plan.introLandingMs() : 0L;

                if (!audio.armIncoming(urlB, tempo, bStartMs)) {
                    automixInFlight = false;
                    return;
                }

                // A BPM of 120 gives a 500 ms beat period, with the phase measured from the start
                // of the analysed window.
                if (plan != null && plan.bpmA() > 1f) {
                    automixBeatPeriodMs = 60000.0 / plan.bpmA();
                    automixBeatPhaseMs = aOutStartMs + plan.phaseMsA();
                } else {
                    automixBeatPeriodMs = 0;
                }

                automixNextIdx = nextIdx;
                automixBStartMs = bStartMs;
                automixPrevPosMs = getRealtimePosMs();
                ChorusDetector.requestAsync(next.cacheKey(), urlB);
                automixArmedReady = true;
            });
        });
    }

    /**
     * Local files resolve immediately; other songs ask their provider.
     */
    private CompletableFuture<String> resolveStreamUrl(SongInfo song) {
        if (song.streamUrl != null && song.streamUrl.startsWith("file:")) {
            return CompletableFuture.completedFuture(song.streamUrl);
        }
        return ProviderRegistry.forSong(song).songUrl(song);
    }

    /**
     * Repeats playSong's reset of lyric, colour and clock state without touching audio, because
     * the mixer is already playing the incoming track. The clock starts at that track's landing
     * position.
     */
    private void switchVisualsTo(int idx, long startMs) {
        currentIdx = idx;
        SongInfo song = songs.get(idx);
        NowPlayingToast.show(song);
        lyrics = new ArrayList<>();
        sylWidthCache.clear();
        sylLiftSmooth.clear();
        scrollInit = false;
        lineSpringInit = false; scaleSpringInit = false; springAnchorPrev = Integer.MIN_VALUE;
        audioPaused = false; posMs = startMs; durationMs = song.durationMs;
        dropCoverTexture(); accentTarget = new Color(55, 50, 70);
        monetTarget = CoverColorExtractor.extractScheme(null);
        clockAnchor = new ClockAnchor(System.currentTimeMillis(), startMs);
        wallTicking = true;
        MusicProvider sp = ProviderRegistry.forSong(song);
        sp.lyrics(song).thenAccept(l -> { if (currentSong() == song) lyrics = new ArrayList<>(l); });
        sp.coverBytes(song.coverUrl, song).thenAccept(b -> { if (currentSong() == song) loadCover(b); });
    }

    /**
     * Picks uniformly among the other songs: it draws from [0, size-2] and shifts draws at or
     * after currentIdx up by one. With 5 songs and the current one at 2, a draw of 2 gives 3 and a
     * draw of 1 gives 1.
     */
    private int shuffleIndex() {
        if (songs.size() <= 1) return currentIdx;
        int n = (int) (Math.random() * (songs.size() - 1));
        return n >= currentIdx ? n + 1 : n;
    }

    void playPrev() {
        if (AllMusicSync.isActive()) return;
        // More than 3 s in, it restarts the song instead of going back.
        if (posMs > 3000) { audio.seek(0); posMs = 0; clockAnchor = new ClockAnchor(System.currentTimeMillis(), 0); lastAudioReportMs = 0; }
        else if (currentIdx > 0) playSong(currentIdx - 1);
    }

    @Override public void playQueue(List<SongInfo> list, int index) {
        if (list == null || list.isEmpty()) return;
        songs.clear();
        songs.addAll(list);
        // Clamps the index into the list so an out-of-range value still plays something.
        playSong(Math.max(0, Math.min(index, songs.size() - 1)));
    }

    @Override public void openPlaylist(Playlist playlist) {
        if (playlist == null) return;
        detailPage.open(playlist);
        detailOpen = true;
    }

    /**
     * Matches the current song by identity first, then by id and source when both ids are
     * positive, and otherwise by name and artist. It does not check whether audio is running.
     */
    @Override public boolean isPlaying(SongInfo song) {
        SongInfo cur = currentSong();
        if (cur == null || song == null) return false;
        if (cur == song) return true;
        if (song.id > 0 && cur.id > 0)
            return song.id == cur.id && Objects.equals(song.source, cur.source);
        return Objects.equals(cur.name, song.name)
                && Objects.equals(cur.artist, song.artist);
    }

    @Override public void requestLogin() {
        class_310.method_1551().method_1507(new QrLoginGui(null));
    }

    @Override public void onLocalDirChanged() {
        if (localPage != null) localPage.invalidate();
    }

    /**
     * Blank queries are ignored; results replace the search page's list.
     */
    @Override public void runSearch(String query) {
        if (query == null || query.isBlank()) return;
        ProviderRegistry.active().search(query).thenAccept(r -> searchPage.setResults(r));
    }

    /**
     * Decodes the image and sets the colour target on the calling thread, then uploads the texture
     * and sets the accent target on the client thread. Undecodable data or any error leaves the
     * previous targets in place.
     */
    private void loadCover(byte[] data) {
        if (data == null) return;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) return;
            CoverColorExtractor.MonetScheme s = CoverColorExtractor.extractScheme(img);
            monetTarget = s;
            String trackKey = currentSong() != null ? currentSong().cacheKey() : null;
            lyricBg.setCover(data, trackKey);
            class_310.method_1551().execute(() -> {
                try {
                    coverTexId = RenderUtil.uploadTexture(coverTexId, img);
                    // In blur mode the accent uses the lighter tone 80 of the primary palette
                    // instead of the scheme's primary colour.
                    accentTarget = useBlur()
                            ? s.primary.get(80)
                            : s.getPrimary();
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Hides the cover until the next one loads, and frees its GL texture on the render thread. */
    private void dropCoverTexture() {
        int old = coverTexId;
        coverTexId = -1;
        if (old > 0) class_310.method_1551().execute(() -> GL11.glDeleteTextures(old));
    }

    /**
     * An external song takes precedence; otherwise the song at currentIdx, or null when the index
     * is out of range.
     */
    SongInfo currentSong() {
        if (externalSong != null) return externalSong;
        return (currentIdx >= 0 && currentIdx < songs.size()) ? songs.get(currentIdx) : null;
    }

    private static boolean useBlur() {
        return MusicSettings.blur;
    }

    @Override public boolean method_25421() { return false; }
}
