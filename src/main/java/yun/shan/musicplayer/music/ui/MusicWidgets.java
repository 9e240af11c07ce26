package yun.shan.musicplayer.music.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.CoverCache;
import yun.shan.musicplayer.music.CoverColorExtractor;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.render.LiquidGlass;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * Material 3 design tokens + primitive widgets for the music GUI.
 *
 * <p>Tonal surface hierarchy ({@code surface} → {@code surface_container_highest}), pill shapes
 * for interactive elements, a primary accent and state layers.
 *
 * <p>The colour accessors read the album-cover Monet scheme ({@link MusicPlayerGui#monetScheme}).
 * With wallpaper blur ({@link MusicSettings#blur}) on, fixed tones of the scheme's palettes are
 * used instead of its roles.
 *
 * <p>Components read the accessors (e.g. {@link #surface}), so nothing else needs to change when
 * the theme follows the cover.
 */
@Environment(EnvType.CLIENT)
public final class MusicWidgets {

    /** Bundled dark palette. */
    @Environment(EnvType.CLIENT)
    public static final class Dark {
        public static final Color surface                 = new Color(0x17, 0x12, 0x0E);
        public static final Color surfaceContainer        = new Color(0x24, 0x1F, 0x1A);
        public static final Color surfaceContainerHigh    = new Color(0x2E, 0x29, 0x24);
        public static final Color surfaceContainerHighest = new Color(0x3A, 0x34, 0x2F);

        public static final Color primary                 = new Color(0xFF, 0xB8, 0x70);
        public static final Color onPrimary               = new Color(0x4A, 0x28, 0x00);

        public static final Color secondary               = new Color(0xE1, 0xC1, 0xA4);
        public static final Color tertiary                = new Color(0xC0, 0xCC, 0x9A);
        public static final Color onTertiary              = new Color(0x2B, 0x34, 0x10);
        public static final Color onSurface               = new Color(0xEB, 0xE0, 0xD9);
        public static final Color onSurfaceVariant        = new Color(0xD5, 0xC3, 0xB5);
        public static final Color secondaryContainer      = new Color(0x59, 0x42, 0x2C);
        public static final Color onSecondaryContainer    = new Color(0xFF, 0xDC, 0xBE);
        public static final Color tertiaryContainer       = new Color(0x41, 0x4B, 0x24);
        public static final Color onTertiaryContainer     = new Color(0xDC, 0xE8, 0xB4);
        public static final Color outline                 = new Color(0x9D, 0x8E, 0x81);
        public static final Color outlineVariant          = new Color(0x51, 0x45, 0x3A);
    }

    /** Bundled light palette. */
    @Environment(EnvType.CLIENT)
    public static final class Light {
        public static final Color surface                 = new Color(0xFF, 0xF8, 0xF5);
        public static final Color surfaceContainer        = new Color(0xF7, 0xEC, 0xE4);
        public static final Color surfaceContainerHigh    = new Color(0xF1, 0xE6, 0xDF);
        public static final Color surfaceContainerHighest = new Color(0xEB, 0xE0, 0xD9);
        public static final Color primary                 = new Color(0x8B, 0x50, 0x00);
        public static final Color onPrimary               = new Color(0xFF, 0xFF, 0xFF);
        public static final Color secondary               = new Color(0x72, 0x5A, 0x42);
        public static final Color tertiary                = new Color(0x58, 0x63, 0x3A);
        public static final Color onTertiary              = new Color(0xFF, 0xFF, 0xFF);
        public static final Color onSurface               = new Color(0x20, 0x1B, 0x16);
        public static final Color onSurfaceVariant        = new Color(0x51, 0x45, 0x3A);
        public static final Color secondaryContainer      = new Color(0xFF, 0xDC, 0xBE);
        public static final Color onSecondaryContainer    = new Color(0x29, 0x18, 0x06);
        public static final Color tertiaryContainer       = new Color(0xDC, 0xE8, 0xB4);
        public static final Color onTertiaryContainer     = new Color(0x16, 0x1E, 0x01);
        public static final Color outline                 = new Color(0x83, 0x74, 0x68);
        public static final Color outlineVariant          = new Color(0xD5, 0xC3, 0xB5);
    }

    public static boolean isBlur() { return MusicSettings.blur; }
    /** Cover-derived Monet scheme — what the whole GUI is themed off. */
    private static CoverColorExtractor.MonetScheme scheme() { return MusicPlayerGui.monetScheme; }

    /** Blur mode picks fixed palette tones; otherwise the scheme's colour roles. */
    public static Color surface()                 { return isBlur() ? scheme().neutral.get(6)         : scheme().getSurface(); }
    public static Color surfaceContainer()        { return isBlur() ? scheme().neutral.get(12)        : scheme().getSurfaceContainer(); }
    public static Color surfaceContainerHigh()    { return isBlur() ? scheme().neutral.get(17)        : scheme().getSurfaceContainerHigh(); }
    public static Color surfaceContainerHighest() { return isBlur() ? scheme().neutral.get(22)        : scheme().getSurfaceContainerHighest(); }
    public static Color primary()                 { return isBlur() ? scheme().primary.get(80)        : scheme().getPrimary(); }
    public static Color onPrimary()               { return isBlur() ? scheme().primary.get(20)        : scheme().getOnPrimary(); }
    public static Color tertiary()                { return isBlur() ? scheme().tertiary.get(80)       : scheme().getTertiary(); }
    public static Color onTertiary()              { return isBlur() ? scheme().tertiary.get(20)       : scheme().getOnTertiary(); }
    public static Color onSurface()               { return isBlur() ? scheme().neutral.get(90)        : scheme().getOnSurface(); }
    public static Color onSurfaceVariant()        { return isBlur() ? scheme().neutralVariant.get(80) : scheme().getOnSurfaceVariant(); }
    /** M3-style playing / selected tint (blur uses a dark container). */
    public static Color secondaryContainer()   { return isBlur() ? scheme().secondary.get(30) : scheme().getSecondaryContainer(); }
    public static Color onSecondaryContainer() { return isBlur() ? scheme().secondary.get(90) : scheme().getOnSecondaryContainer(); }
    /** Navigation bar indicator pill colour. */
    public static Color navIndicator() { return isBlur() ? scheme().secondary.get(30) : scheme().secondary.get(80); }
    public static Color tertiaryContainer()    { return isBlur() ? scheme().tertiary.get(30) : scheme().tertiary.get(90); }
    public static Color outline()                 { return isBlur() ? scheme().neutralVariant.get(60) : scheme().getOutline(); }
    public static Color outlineVariant()          { return isBlur() ? scheme().neutralVariant.get(30) : scheme().getOutlineVariant(); }

    /**
     * Headline/greeting face: the lyric chrome font ({@link FontLoaders#gsf}) at 28px, cached
     * after first use.
     */
    public static TrueTypeFont greet() {
        return fLyricChrome != null ? fLyricChrome : (fLyricChrome = FontLoaders.gsf.get(28.0F));
    }
    private static TrueTypeFont fLyricChrome;

    // --- type FACE — M3 role fonts (title / section) -------------------------
    /** Top app bar title. */
    public static TrueTypeFont title()   { return M3.Type.titleLargeEmph(); }
    /** Card title. */
    public static TrueTypeFont card()    { return M3.Type.titleMedium(); }
    /** Track list row title (M3 {@code ListItem}). */
    public static TrueTypeFont row()     { return M3.Type.titleMedium(); }
    /** Subtitle / secondary text (M3 body-medium). */
    public static TrueTypeFont sub()     { return M3.Type.bodyMedium(); }
    /** Metadata / badges (M3 body-medium). */
    public static TrueTypeFont small()   { return M3.Type.bodyMedium(); }

    // --- geometry ---------------------------------------------------------------
    /** Logical pane inset. */
    public static final float PAD = 12f;
    /** Logical grid gutter. */
    public static final float GAP = 8f;
    /** Minimum tile width. */
    public static final float MIN_TILE = 120f;
    /** Track list row height. */
    public static final float ROW_H = 72f;
    /** Card text-block height below tiles. */
    private static final float CARD_TEXT_H = 44f;
    public static final float SWITCH_W         = 52f;
    public static final float SWITCH_H         = 32f;
    /** Thumb diameter @ off / on / pressed — M3 {@code Switch}. */
    private static final float SWITCH_HANDLE_OFF   = 16f;
    private static final float SWITCH_HANDLE_ON    = 24f;
    private static final float SWITCH_HANDLE_PRESS = 28f;
    public static final float SLIDER_H         = 20f;
    private static final float SLIDER_TRACK_H = 4f;
    public static final float DISABLED_ALPHA   = 0.38f;
    public static final float CHIP_H           = 32f;

    /** Curve segments per rounded polygon corner. */
    private static final int CORNER_SEGMENTS = 36;
    /** Corner fillet radius of the triangles, as a fraction of their smaller side. */
    private static final float TRI_ROUND = 0.22f;
    /** Scale-up of the triangles that compensates for the area lost to the fillets. */
    private static final float TRI_FILLET_COMP = 1.2f;

    /** M3 LinearProgressIndicator track height. */
    public static final float PROGRESS_TRACK_H = 4f;
    /** Gap between active wave and stop indicator + right end. */
    private static final float PROGRESS_GAP = 4f;
    private static final float PROGRESS_STOP = 4f;
    /** Default wave amplitude. */
    public static final float PROGRESS_WAVE_AMP = 3f;
    private static final float PROGRESS_WAVE_LEN = 40f;
    /** Wave strip step (logical px). */
    private static final float WAVE_STEP = 1.5f;

    /** Seek track height of the scrubber. */
    public static final float SCRUB_TRACK_H = 4f;

    /** Default superellipse power for rounded shapes. */
    public static final float POWER = 2.2f;
    /** Corner radii. */
    public static final float CORNER_SMALL  = 8f;
    public static final float CORNER_MED    = 12f;
    public static final float CORNER_LARGE  = 16f;

    private MusicWidgets() {}

    // --- responsive layout --------------------------------------------------------
    /** Columns per row for a grid pane of logical width {@code w} (at least 2). */
    public static int gridCols(float w) {
        return Math.max(2, (int) Math.floor((w - 2 * PAD + GAP) / (MIN_TILE + GAP)));
    }
    /** Tile width so {@code cols} tiles span the pane evenly (no dead right gap). */
    public static float tileW(float w, int cols) {
        return (w - 2 * PAD - (cols - 1) * GAP) / cols;
    }
    /** Full tile height = cover square + text block. */
    public static float cardH(float tileW) { return tileW + CARD_TEXT_H; }

    /** Truncates {@code s} with U+2026 so it fits {@code maxWpx} — M3 overflow (no wrap). */
    public static String trim(String s, int maxWpx, TrueTypeFont f) {
        if (s == null) return "";
        if (f.getStringWidth(s) <= maxWpx) return s;
        String ell = "\u2026";
        int ew = f.getStringWidth(ell);
        StringBuilder b = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int cw = f.getStringWidth(String.valueOf(s.charAt(i)));
            if (w + cw + ew > maxWpx) break;
            b.append(s.charAt(i));
            w += cw;
        }
        return b.append(ell).toString();
    }

    /** ARGB int of {@code c} at alpha {@code a} (0..1) — for forwarding pulsed colours to helpers. */
    public static int alpha(Color c, float a) {
        int av = (int) (255 * Math.max(0f, Math.min(1f, a)));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), av).getRGB();
    }

    /** Copy of {@code c} with alpha {@code a} (0..1). */
    public static Color withAlpha(Color c, float a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                (int) (255 * Math.max(0f, Math.min(1f, a))));
    }

    /** Linear blend from {@code a} to {@code b} by {@code t} (0..1), opaque. */
    private static Color mix(Color a, Color b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /** Visual-center {@code drawString} y for a label in {@code [y,y+h)}. */
    public static float centerY(TrueTypeFont f, float y, float h) { return f.centerYIn(y, h); }

    // --- buttons ----------------------------------------------------------------

    // =====================================================================
    // Extended widget primitives (navigation / motion / select / controls).
    // =====================================================================

    /** Interpolates from the full (pill) radius to the pressed inner corner as {@code press} goes 0..1. */
    public static float buttonRadius(float h, float press) {
        float rest = M3.Shape.full(h), pressed = M3.Shape.innerCorner(h);
        return rest + (pressed - rest) * Math.max(0, Math.min(1, press));
    }

    /** Filled button: container tone blended 10% toward the content tone on hover. */
    public static void filledButton(float x, float y, float w, float h, String label, float hover, float press, Color container, Color onContainer) {
        float r = buttonRadius(h, press);
        Color bg = mix(container, onContainer, hover * 0.10f);
        RoundedUtil.drawRound(x, y, w, h, r, POWER, bg);
        TrueTypeFont f = M3.Type.labelLargeEmph();
        f.drawCenteredString(label, x + w / 2, centerY(f, y, h), onContainer.getRGB());
    }
    /** Filled (primary) button with M3 role defaults. */
    public static void filledButton(float x, float y, float w, float h, String label, float hover, float press) {
        filledButton(x, y, w, h, label, hover, press, primary(), onPrimary());
    }

    /** Tonal (secondary-container) button. */
    public static void tonalButton(float x, float y, float w, float h, String label, float hover, float press) {
        float r = buttonRadius(h, press);
        Color bg = mix(secondaryContainer(), onSecondaryContainer(), hover * 0.10f);
        RoundedUtil.drawRound(x, y, w, h, r, POWER, bg);
        TrueTypeFont f = M3.Type.labelLargeEmph();
        f.drawCenteredString(label, x + w / 2, centerY(f, y, h), onSecondaryContainer().getRGB());
    }

    /** Outlined button — transparent + 1px outline, hover fades primary 0.1. */
    public static void outlinedButton(float x, float y, float w, float h, String label, float hover, float press) {
        float r = buttonRadius(h, press);
        if (hover > 0.001f) {
            RoundedUtil.drawRound(x, y, w, h, r, POWER, withAlpha(primary(), hover * 0.10f));
        }
        RoundedUtil.drawRoundOutline(x, y, w, h, r, POWER, 1f, outline());
        TrueTypeFont f = M3.Type.labelLarge();
        f.drawCenteredString(label, x + w / 2, centerY(f, y, h), primary().getRGB());
    }

    /** Text button — background only as a primary state layer on hover. */
    public static void textButton(float x, float y, float w, float h, String label, float hover, float press) {
        float r = buttonRadius(h, press);
        if (hover > 0.001f) {
            RoundedUtil.drawRound(x, y, w, h, r, POWER, withAlpha(primary(), hover * 0.12f));
        }
        TrueTypeFont f = M3.Type.labelLarge();
        f.drawCenteredString(label, x + w / 2, centerY(f, y, h), primary().getRGB());
    }

    /**
     * Icon button: a tinted texture, or a fallback glyph when no texture is given. {@code selected}
     * draws the secondary container behind it.
     */
    public static void iconButton(float x, float y, float size, int iconTex, String fallbackGlyph, float hover, float press, boolean selected, Color tint) {
        float r = buttonRadius(size, press);
        // Selected: container tone; otherwise a hover state layer only.
        if (selected) {
            Color container = mix(secondaryContainer(), onSecondaryContainer(), hover * 0.10f);
            RoundedUtil.drawRound(x, y, size, size, r, POWER, container);
        } else {
            if (hover > 0.001f) {
                RoundedUtil.drawRound(x, y, size, size, r, POWER, withAlpha(onSurface(), hover * 0.10f));
            }
        }
        float glyph = size * 0.65f;
        float gx = x + (size - glyph) / 2f, gy = y + (size - glyph) / 2f;
        if (iconTex > 0) {
            // Tint the glyph colour via GL shader colour (white tex × colour).
            RenderSystem.setShaderColor(tint.getRed() / 255f, tint.getGreen() / 255f, tint.getBlue() / 255f, 1f);
            RenderUtil.drawRoundImage(iconTex, gx, gy, glyph, glyph, 0, false);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        } else if (fallbackGlyph != null) {
            TrueTypeFont f = M3.Type.titleLarge();
            f.drawCenteredString(fallbackGlyph, x + size / 2, centerY(f, y, size), tint.getRGB());
        }
    }

    /**
     * Loading indicator — a rotating rounded square whose radius and power pulse between a
     * square and a circle.
     */
    public static void loadingIndicator(float cx, float cy, float size, boolean contained) {
        double t = System.nanoTime() / 1e9;
        if (contained) {
            float box = size * 1.9f;
            RoundedUtil.drawRound(cx - box / 2, cy - box / 2, box, box, M3.Shape.full(box), POWER, surfaceContainerHigh());
        }
        float phase = (float) ((Math.sin(t * 2.1) + 1) * 0.5);
        float radius = 4f + (M3.Shape.full(size) - 4f) * phase;
        float power = M3.Shape.POWER_ROUND + (M3.Shape.POWER_SQUARED - M3.Shape.POWER_ROUND) * (1 - phase);
        float rot = (float) ((t * 155.0) % 360f);
        // push → rotate → draw → pop.
        RenderUtil.pushRotate(cx, cy, rot);
        RoundedUtil.drawRound(cx - size / 2, cy - size / 2, size, size, radius, power, primary());
        RenderUtil.popMatrix();
    }

    /** Centred indeterminate loading state with optional copy. */
    public static void loadingState(float cx, float cy, String label) {
        loadingIndicator(cx, cy - 12f, 22f, false);
        if (label != null && !label.isBlank()) {
            TrueTypeFont f = M3.Type.bodyMedium();
            f.drawCenteredString(label, cx, cy + 14f, onSurfaceVariant().getRGB());
        }
    }

    /**
     * Playlist card — outlined card with a square cover, name and track count. {@code hero} uses
     * larger radii and a tertiary outline. Hover lifts the card and adds a state layer.
     */
    public static void drawPlaylistCard(float x, float y, float tile, String name, int count, String coverUrl, float hover, float press, boolean hero) {
        float lift = hover * 2f - press * 1.5f;
        float cy0 = y - lift;
        float cardH = cardH(tile);
        float cardR = hero ? M3.Shape.XL : CORNER_LARGE, cardP = hero ? M3.Shape.POWER_SQUARED : POWER;
        float coverR = hero ? M3.Shape.LARGE_INC : CORNER_MED;
        if (hover > 0.001f) { // state layer
            RoundedUtil.drawRound(x, cy0, tile, cardH, cardR, cardP, withAlpha(hero ? tertiary() : primary(), hover * 0.08f));
        }
        // 1px outline; hero uses tertiary.
        RoundedUtil.drawRoundOutline(x, cy0, tile, cardH, cardR, cardP, 1f, hero ? withAlpha(tertiary(), 0.9f) : outlineVariant());
        // rounded square cover, 4px inset
        float inset = 4f, cov = tile - 2 * inset, cvx = x + inset, cvy = cy0 + inset;
        int texId = (coverUrl != null && !coverUrl.isBlank()) ? CoverCache.instance().get(coverUrl) : -1;
        if (texId > 0) {
            RenderUtil.drawRoundImage(texId, cvx, cvy, cov, cov, coverR, false);
        } else {
            RoundedUtil.drawRound(cvx, cvy, cov, cov, coverR, cardP, surfaceContainerHigh());
            TrueTypeFont ph = M3.Type.headlineSmall();
            ph.drawCenteredString("\u266a", cvx + cov / 2, centerY(ph, cvy, cov), onSurfaceVariant().getRGB());
        }
        float tx = x + GAP, textTop = cvy + cov + 4;
        TrueTypeFont nameF = hero ? M3.Type.titleSmallEmph() : M3.Type.titleSmall();
        nameF.drawString(trim(name, (int) (tile - 2 * GAP), nameF), tx, textTop, onSurface().getRGB());
        if (count > 0) {
            TrueTypeFont cf = M3.Type.bodySmall();
            cf.drawString(count + " \u9996", tx, textTop + nameF.getHeight() + 4, onSurfaceVariant().getRGB());
        }
    }

    /**
     * Track row — rounded cover (left) + title (top) / artist (bottom) text block, vertically
     * centred. The playing row gets a primary pill and a circular cover.
     */
    public static void drawSongRow(float x, float y, float w, String title, String artist, String coverUrl, boolean playing, float hover, float press) {
        float pillInset = 8f, pillX = x + pillInset;
        float pillW = w - 2 * pillInset;
        float pillY = y + 4f, pillH = 64f;
        if (playing) {
            RoundedUtil.drawRound(pillX, pillY, pillW, pillH, M3.Shape.full(pillH),
                    M3.Shape.POWER_ROUND, withAlpha(primary(), 0.16f));
        } else if (hover > 0.001f) {
            RoundedUtil.drawRound(pillX, pillY, pillW, pillH, CORNER_MED, POWER,
                    withAlpha(onSurface(), hover * 0.07f + press * 0.04f));
        }
        // 48px cover, circular while playing
        float cs = 48f, cvx = x + 16f, cvy = y + (ROW_H - cs) / 2;
        float coverR = playing ? M3.Shape.full(cs) : CORNER_SMALL;
        int texId = (coverUrl != null && !coverUrl.isBlank()) ? CoverCache.instance().get(coverUrl) : -1;
        if (texId > 0) {
            RenderUtil.drawRoundImage(texId, cvx, cvy, cs, cs, coverR, false);
        } else {
            RoundedUtil.drawRound(cvx, cvy, cs, cs, coverR, POWER, surfaceContainerHighest());
            if (playing) {
                iconPlay(cvx + cs / 2, cvy + cs / 2, cs * 0.38f, primary());
            } else {
                TrueTypeFont g = M3.Type.titleMedium();
                g.drawCenteredString("\u266a", cvx + cs / 2, cvy + cs / 2 - 10f, onSurfaceVariant().getRGB());
            }
        }
        // title (top) + artist (bottom), right of the cover
        float tx = cvx + cs + 16f, tw = x + w - 24f - tx;
        TrueTypeFont tf = playing ? M3.Type.titleMediumEmph() : M3.Type.titleMedium();
        TrueTypeFont af = M3.Type.bodyMedium();
        // Unified ink box: the title+artist text block visually centred in the row.
        float block = tf.getInkHeight() + 4f + af.getInkHeight();
        float inkTop = y + (ROW_H - block) / 2;
        tf.drawString(trim(title, (int) tw, tf), tx, tf.drawYForInkTop(inkTop),
                (playing ? primary() : onSurface()).getRGB());
        af.drawString(trim(artist, (int) tw, af),
                tx, af.drawYForInkTop(inkTop + tf.getInkHeight() + 4f), onSurfaceVariant().getRGB());
    }

    /** a section header (title in the section style). */
    public static void sectionHeader(float x, float y, String label) {
        TrueTypeFont f = M3.Type.headlineSmallEmph();
        f.drawString(label, x, y, onSurface().getRGB());
    }
    /** Height of a section header block (for laying out below it). */
    public static float sectionHeaderHeight() { return M3.Type.headlineSmallEmph().getHeight() + 16f; }

    /**
     * Search bar — pill on {@code surface-container} ({@code surface-container-high} when focused),
     * with a primary outline fading in by {@code focusK} and a caret while focused.
     */
    public static void searchBar(float x, float y, float w, float h, String text, String placeholder, boolean focused, float focusK) {
        Color bg = focused ? surfaceContainerHigh() : surfaceContainer(); // M3 search field
        RoundedUtil.drawRound(x, y, w, h, M3.Shape.full(h), M3.Shape.POWER_ROUND, bg);
        if (focusK > 0.001f) {
            RoundedUtil.drawRoundOutline(x, y, w, h, M3.Shape.full(h), M3.Shape.POWER_ROUND, 2f, withAlpha(primary(), focusK));
        }
        boolean empty = text == null || text.isEmpty();
        TrueTypeFont f = M3.Type.bodyLarge();
        String shown = empty && !focused ? placeholder : ((empty ? "" : text) + (focused ? "\u2502" : ""));
        Color col = (empty && !focused) ? onSurfaceVariant() : onSurface();
        f.drawString(shown, x + 24f, centerY(f, y, h), col.getRGB());
    }

    /**
     * Switch — on=primary track+onPrimary handle; off=surface-container-highest +
     * outline handle. Handle grows 16→24 when on, toward 28 while pressed.
     */
    public static void switchControl(float x, float y, float k, float hover, float press) {
        k = Math.max(0, Math.min(1, k)); // 0=off,1=on (spring-travelled)
        float r = SWITCH_H / 2;
        Color trackOn = primary(), trackOff = surfaceContainerHighest();
        RoundedUtil.drawRound(x, y, SWITCH_W, SWITCH_H, r, M3.Shape.POWER_ROUND, mix(trackOff, trackOn, k));
        if (k < 0.999f) {
            RoundedUtil.drawRoundOutline(x, y, SWITCH_W, SWITCH_H, r, M3.Shape.POWER_ROUND, 2f, withAlpha(outline(), 1f - k));
        }
        float size = SWITCH_HANDLE_OFF + (SWITCH_HANDLE_ON - SWITCH_HANDLE_OFF) * k;
        size += (SWITCH_HANDLE_PRESS - size) * press;
        float inset = (SWITCH_H - size) / 2, travel = SWITCH_W - 2 * inset - size;
        float hx = x + inset + travel * k, hy = y + (SWITCH_H - size) / 2;
        // handle state layer
        float stateA = hover * 0.08f + press * 0.12f;
        if (stateA > 0.001f) {
            float sl = 40f;
            RoundedUtil.drawRound(hx + size / 2 - sl / 2, y + SWITCH_H / 2 - sl / 2, sl, sl, sl / 2, M3.Shape.POWER_ROUND, withAlpha(k > .5f ? primary() : onSurface(), stateA));
        }
        RoundedUtil.drawRound(hx, hy, size, size, size / 2, M3.Shape.POWER_ROUND, mix(outline(), onPrimary(), k));
    }

    /**
     * Slider (continuous): 4px rounded track, primary active part up to the thumb, round thumb.
     * {@code frac}∈[0,1].
     */
    public static void slider(float x, float y, float w, float frac, float hover, float drag, boolean enabled) {
        frac = Math.max(0, Math.min(1, frac));
        float a = enabled ? 1f : DISABLED_ALPHA;
        float thumb = SLIDER_H, half = thumb / 2;
        float tcx = x + half + (w - thumb) * frac, tcy = y + SLIDER_H / 2;
        float trackY = tcy - SLIDER_TRACK_H / 2, tr = SLIDER_TRACK_H / 2;
        // inactive (full) track, then active part up to the thumb
        RoundedUtil.drawRound(x, trackY, w, SLIDER_TRACK_H, tr, M3.Shape.POWER_ROUND, withAlpha(surfaceContainerHighest(), a));
        float activeW = tcx - x;
        if (activeW > 0.5f) RoundedUtil.drawRound(x, trackY, activeW, SLIDER_TRACK_H, tr, M3.Shape.POWER_ROUND, withAlpha(primary(), a));
        // handle state layer
        float stateA = hover * 0.08f + drag * 0.12f;
        if (stateA > 0.001f && enabled) {
            float sl = 40f;
            RoundedUtil.drawRound(tcx - sl / 2, tcy - sl / 2, sl, sl, sl / 2, M3.Shape.POWER_ROUND, withAlpha(primary(), stateA));
        }
        RoundedUtil.drawRound(tcx - half, tcy - half, thumb, thumb, half, M3.Shape.POWER_ROUND, withAlpha(primary(), a));
    }

    /**
     * Filter Chip — unselected: 1px outline + hover layer; selected: secondary-container fill.
     * Optional trailing 6px primary badge dot.
     */
    public static void filterChip(float x, float y, float w, float h, String label, boolean selected, float hover, float press, boolean badge) {
        float r = CORNER_SMALL - 4f * press;
        if (selected) {
            RoundedUtil.drawRound(x, y, w, h, r, POWER, mix(secondaryContainer(), onSecondaryContainer(), hover * 0.10f));
        } else {
            if (hover > 0.001f || press > 0.001f) {
                RoundedUtil.drawRound(x, y, w, h, r, POWER, withAlpha(onSurface(), hover * 0.08f + press * 0.04f));
            }
            RoundedUtil.drawRoundOutline(x, y, w, h, r, POWER, 1f, outline());
        }
        Color fg = selected ? onSecondaryContainer() : onSurfaceVariant();
        // Selected label uses the emphasized weight.
        TrueTypeFont f = selected ? M3.Type.labelLargeEmph() : M3.Type.labelLarge();
        float pad = GAP * 2, d = 6f;
        float dot = badge ? d + GAP : 0;
        float textW = w - 2 * pad - dot;
        f.drawString(trim(label, (int) textW, f), x + pad, centerY(f, y, h), fg.getRGB());
        if (badge) {
            RoundedUtil.drawRound(x + w - pad - d, y + (h - d) / 2, d, d, d / 2, M3.Shape.POWER_ROUND, primary());
        }
    }

    /** Settings row — label with optional supporting text; disabled @a0.38. */
    public static void settingsRow(float x, float y, float w, float h, String label, String supporting, float hover, float controlW, boolean enabled) {
        if (hover > 0.001f) {
            RoundedUtil.drawRound(x, y, w, h, CORNER_MED, POWER, withAlpha(onSurface(), hover * 0.05f));
        }
        float a = enabled ? 1f : DISABLED_ALPHA;
        float textW = w - controlW - 32f - PAD;
        TrueTypeFont lf = M3.Type.bodyLarge();
        if (supporting != null && !supporting.isBlank()) {
            TrueTypeFont sf = M3.Type.bodyMedium();
            float block = lf.getInkHeight() + 4f + sf.getInkHeight();
            float inkTop = y + (h - block) / 2;
            lf.drawString(trim(label, (int) textW, lf), x + 16f, lf.drawYForInkTop(inkTop), alpha(onSurface(), a));
            sf.drawString(trim(supporting, (int) textW, sf), x + 16f, sf.drawYForInkTop(inkTop + lf.getInkHeight() + 4f), alpha(onSurfaceVariant(), a));
        } else {
            lf.drawString(trim(label, (int) textW, lf), x + 16f, centerY(lf, y, h), alpha(onSurface(), a));
        }
    }
    /** Enabled settings row. */
    public static void settingsRow(float x, float y, float w, float h, String label, String supporting, float hover, float controlW) {
        settingsRow(x, y, w, h, label, supporting, hover, controlW, true);
    }

    // =================================================================================
    // Icons: Material Symbols glyphs, plus rounded bar / polygon primitives.
    // =================================================================================

    /** Rounded bar centred on (cx, cy), optionally rotated by {@code deg}. */
    private static void bar(float cx, float cy, float w, float h, float deg, Color c) {
        boolean rot = Math.abs(deg) > 0.01f;
        if (rot) RenderUtil.pushRotate(cx, cy, deg); // push→rotate→draw→pop
        RoundedUtil.drawRound(cx - w / 2, cy - h / 2, w, h, Math.min(w, h) * .5f, M3.Shape.POWER_ROUND, c);
        if (rot) RenderUtil.popMatrix();
    }

    /**
     * Fills a polygon with rounded corners: each corner is replaced by a quadratic curve, and the
     * outline is drawn as a triangle fan around the centroid.
     */
    private static void fillRoundedPolygon(float[] px, float[] py, float rc, Color c) {
        int n = px.length;
        float ccx = 0, ccy = 0;
        for (int i = 0; i < n; i++) { ccx += px[i]; ccy += py[i]; }
        ccx /= n; ccy /= n;
        ArrayList<Float> ox = new ArrayList<>(), oy = new ArrayList<>();
        float firstSx = 0, firstSy = 0;
        for (int i = 0; i < n; i++) {
            float pvx = px[(i + n - 1) % n], pvy = py[(i + n - 1) % n];
            float vx = px[i], vy = py[i];
            float nvx = px[(i + 1) % n], nvy = py[(i + 1) % n];
            float d1x = pvx - vx, d1y = pvy - vy, d2x = nvx - vx, d2y = nvy - vy;
            float l1 = (float) Math.sqrt(d1x * d1x + d1y * d1y);
            float l2 = (float) Math.sqrt(d2x * d2x + d2y * d2y);
            if (l1 < 1e-4f || l2 < 1e-4f) {
                if (i == 0) { ox.add(vx); oy.add(vy); firstSx = vx; firstSy = vy; } else { ox.add(vx); oy.add(vy); }
                continue;
            }
            d1x /= l1; d1y /= l1; d2x /= l2; d2y /= l2;
            float dot = Math.max(-1f, Math.min(1f, d1x * d2x + d1y * d2y));
            float cosHalf = (float) Math.cos(Math.acos(dot) / 2.0);
            float sag = (float) Math.sqrt(Math.max(0f, 1f - cosHalf * cosHalf)) / Math.max(1e-4f, cosHalf);
            float d = Math.min(rc / Math.max(1e-4f, sag), Math.min(l1, l2) * 0.5f);
            float sx = vx + d1x * d, sy = vy + d1y * d;
            float ex = vx + d2x * d, ey = vy + d2y * d;
            if (i == 0) { ox.add(sx); oy.add(sy); firstSx = sx; firstSy = sy; } else { ox.add(sx); oy.add(sy); }
            for (int k = 1; k <= CORNER_SEGMENTS; k++) {
                float t = k / (float) CORNER_SEGMENTS;
                float u = 1f - t;
                ox.add(u * u * sx + 2 * u * t * vx + t * t * ex);
                oy.add(u * u * sy + 2 * u * t * vy + t * t * ey);
            }
        }
        ox.add(firstSx); oy.add(firstSy);
        RenderUtil.resetColor();
        RenderUtil.fillTriangleFan(ccx, ccy, ox, oy, c);
    }

    /** Rounded right-pointing triangle. */
    private static void triangleRight(float cx, float cy, float w, float h, Color c) {
        w *= TRI_FILLET_COMP; h *= TRI_FILLET_COMP;
        float lx = cx - w * .42f;
        fillRoundedPolygon(new float[]{lx, lx, lx + w}, new float[]{cy - h / 2, cy + h / 2, cy}, Math.min(w, h) * TRI_ROUND, c);
    }

    /** Rounded left-pointing triangle. */
    private static void triangleLeft(float cx, float cy, float w, float h, Color c) {
        w *= TRI_FILLET_COMP; h *= TRI_FILLET_COMP;
        float rx = cx + w * .42f;
        fillRoundedPolygon(new float[]{rx, rx, rx - w}, new float[]{cy - h / 2, cy + h / 2, cy}, Math.min(w, h) * TRI_ROUND, c);
    }

    /** Material Symbols {@code close}. */
    public static void iconClose(float cx, float cy, float size, Color c) {
        // Font size rounded to a multiple of 4.
        TrueTypeFont f = FontLoaders.symbols.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue5cd", cx, cy, c.getRGB());
    }
    public static void iconHeart(float cx, float cy, float size, Color c) { iconHeart(cx, cy, size, c, true); }
    public static void iconHeart(float cx, float cy, float size, Color c, boolean filled) {
        // Filled font for the solid heart, outlined font otherwise.
        FontLoaders src = filled ? FontLoaders.symbolsFilled : FontLoaders.symbols;
        TrueTypeFont f = src.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue87e", cx, cy, c.getRGB());
    }

    /**
     * Like button — an outlined heart crossfades into a filled one by {@code likedK}, with a
     * scale punch in mid-transition.
     */
    public static void likeButton(float x, float y, float size, float likedK, float hover, float press) {
        likedK = Math.max(0, Math.min(1, likedK));
        float cx = x + size / 2, cy = y + size / 2;
        float stateA = hover * 0.08f + press * 0.12f; // state layer behind the heart
        if (stateA > 0.001f) {
            RoundedUtil.drawRound(x, y, size, size, size / 2, M3.Shape.POWER_ROUND, withAlpha(likedK > .5f ? primary() : onSurface(), stateA));
        }
        float pop = 1f + 0.12f * (float) Math.sin(Math.PI * likedK); // mid-transition punch
        float glyph = size * 0.65f * pop;
        Color c = mix(onSurfaceVariant(), primary(), likedK);
        if (likedK < 0.999f) iconHeart(cx, cy, glyph, withAlpha(c, 1f - likedK), false); // fading outline
        if (likedK > 0.001f) iconHeart(cx, cy, glyph, withAlpha(c, likedK), true);       // filled in
    }
    public static void iconPlay(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbolsFilled.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue037", cx, cy, c.getRGB());
    }
    public static void iconPause(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbolsFilled.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue034", cx, cy, c.getRGB());
    }
    public static void iconSkipNext(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbolsFilled.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue044", cx, cy, c.getRGB());
    }
    public static void iconSkipPrev(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbolsFilled.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue045", cx, cy, c.getRGB());
    }
    /** Repeat-one playback mode. */
    public static void iconRepeatOne(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbols.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue041", cx, cy, c.getRGB());
    }
    /** shuffle — random playback mode. */
    public static void iconShuffle(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbols.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue043", cx, cy, c.getRGB());
    }
    /** Sequential playback mode. */
    public static void iconSequential(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbols.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue05f", cx, cy, c.getRGB());
    }
    /**
     * Mode toggle button (repeat-one/shuffle/sequential). {@code active} = the current mode —
     * tinted primary, otherwise onSurfaceVariant (M3 {@code IconButton} selected).
     */
    public static void modeButton(float x, float y, float size, Icon modeIcon, boolean active, float hover, float press) {
        float stateA = hover * 0.08f + press * 0.12f;
        if (stateA > 0.001f) {
            RoundedUtil.drawRound(x, y, size, size, size / 2, M3.Shape.POWER_ROUND, withAlpha(onSurface(), stateA));
        }
        Color tint = active ? primary() : mix(onSurfaceVariant(), onSurface(), hover * .4f);
        drawIcon(modeIcon, x + size / 2, y + size / 2, size * .52f, tint);
    }
    /** Volume on. */
    public static void iconVolumeUp(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbols.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue050", cx, cy, c.getRGB());
    }

    /** Volume muted / off. */
    public static void iconVolumeOff(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbols.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue04f", cx, cy, c.getRGB());
    }

    /** Icons drawable via {@link #drawIcon}. */
    @Environment(EnvType.CLIENT)
    public enum Icon { PLAY, PAUSE, SKIP_PREV, SKIP_NEXT, CLOSE,
        REPEAT_ONE, SHUFFLE, SEQUENTIAL, FULLSCREEN, VOLUME_UP, VOLUME_OFF }
    public static void drawIcon(Icon icon, float cx, float cy, float size, Color c) {
        switch (icon) {
            case PLAY      -> iconPlay(cx, cy, size, c);
            case PAUSE     -> iconPause(cx, cy, size, c);
            case SKIP_PREV -> iconSkipPrev(cx, cy, size, c);
            case SKIP_NEXT -> iconSkipNext(cx, cy, size, c);
            case CLOSE     -> iconClose(cx, cy, size, c);
            case REPEAT_ONE -> iconRepeatOne(cx, cy, size, c);
            case SHUFFLE   -> iconShuffle(cx, cy, size, c);
            case SEQUENTIAL -> iconSequential(cx, cy, size, c);
            case FULLSCREEN -> iconFullscreen(cx, cy, size, c);
            case VOLUME_UP  -> iconVolumeUp(cx, cy, size, c);
            case VOLUME_OFF -> iconVolumeOff(cx, cy, size, c);
        }
    }

    /** Material Symbols {@code fullscreen} — enter immersive mode. */
    public static void iconFullscreen(float cx, float cy, float size, Color c) {
        TrueTypeFont f = FontLoaders.symbols.get(Math.round(size * 2f / 4f) * 4);
        f.drawIconCentered("\ue5d0", cx, cy, c.getRGB());
    }

    // =================================================================================
    // M3 expressive widget helpers.
    // =================================================================================

    /**
     * Layout for a connected button group: a pressed item shrinks by {@code 2·BUMP·press} while
     * each neighbour grows by half of {@code BUMP·press}. The strip, with 2px gaps, is centred in
     * {@code totalW}.
     */
    public static void buttonGroupLayout(float cursorX, float totalW, float[] authoredW,
                                         float[] pressK, float[] outX, float[] outW) {
        final int n = authoredW.length;
        final float gap = M3.Space.CONNECTED_GAP, BUMP = 3f;
        for (int i = 0; i < n; i++) {
            float shrink = pressK[i] * BUMP;
            float leftGrow = 0f, rightGrow = 0f;
            if (i > 0)     leftGrow  = pressK[i - 1] * BUMP * 0.5f;
            if (i < n - 1) rightGrow = pressK[i + 1] * BUMP * 0.5f;
            outW[i] = authoredW[i] - shrink * 2 + (leftGrow + rightGrow);
        }
        float total = 0f;
        for (int i = 0; i < n; i++) total += outW[i];
        float cursor = cursorX + (totalW - total - gap * (n - 1)) / 2f;
        for (int i = 0; i < n; i++) {
            outX[i] = cursor;
            cursor += outW[i] + gap;
        }
    }

    /**
     * ButtonGroup item with a text glyph. Unselected = state-layer fill on hover/press only;
     * selected = filled {@code secondaryContainer}.
     */
    public static void buttonGroupItem(float x, float y, float w, float h, String glyph,
                                       float hover, float press, boolean selected) {
        float r = buttonRadius(h, press * 0.85f);
        Color bg = selected
                ? mix(secondaryContainer(), onSecondaryContainer(), hover * 0.12f)
                : withAlpha(onSurface(), hover * 0.09f + press * 0.05f);
        if (selected || hover > 0.001f || press > 0.001f) RoundedUtil.drawRound(x, y, w, h, r, POWER, bg);
        TrueTypeFont f = M3.Type.titleLarge();
        Color tint = selected ? onSecondaryContainer() : mix(onSurfaceVariant(), onSurface(), hover);
        f.drawCenteredString(glyph, x + w / 2, centerY(f, y, h), tint.getRGB());
    }
    /** ButtonGroup item with an {@link Icon}. */
    public static void buttonGroupItem(float x, float y, float w, float h, Icon icon,
                                       float hover, float press, boolean selected) {
        float r = buttonRadius(h, press * 0.85f);
        Color bg = selected
                ? mix(secondaryContainer(), onSecondaryContainer(), hover * 0.12f)
                : withAlpha(onSurface(), hover * 0.09f + press * 0.05f);
        if (selected || hover > 0.001f || press > 0.001f) RoundedUtil.drawRound(x, y, w, h, r, POWER, bg);
        Color tint = selected ? onSecondaryContainer() : mix(onSurfaceVariant(), onSurface(), hover);
        drawIcon(icon, x + w / 2, y + h / 2, h * 0.42f, tint);
    }

    // ---- Pill Transport Button ---------------------------------------------------------

    /** Pill transport button: draws only the icon, in {@code on-secondary-container}. */
    public static void pillTransportButton(float x, float y, float w, float h, Icon icon, float hover, float press) {
        drawIcon(icon, x + w / 2, y + h / 2, h * 0.82f, onSecondaryContainer());
    }

    /** Hero action button: tonal pill with a centred icon. */
    public static void heroActionButton(float x, float y, float w, float h, Icon icon, float hover, float press) {
        Color bg = mix(secondaryContainer(), onSecondaryContainer(), hover * 0.10f);
        RoundedUtil.drawRound(x, y, w, h, M3.Shape.full(h), M3.Shape.POWER_ROUND, bg);
        drawIcon(icon, x + w / 2, y + h / 2, h * 0.55f, onSecondaryContainer());
    }

    /**
     * Liquid-glass translucent capsule. Delegates to {@link LiquidGlass#capsule}; hover grows the
     * capsule by 1.5px per side, press shrinks it by 2px.
     */
    public static void glassCapsule(float x, float y, float w, float h, float mx, float my,
                                    float hover, float press) {
        float grow = hover * 1.5f - press * 2f; // enlarge → dip
        LiquidGlass.capsule(x - grow, y - grow, w + 2 * grow, h + 2 * grow,
                1f, mx, my, hover, hover, press);
    }
    /** Glass capsule with a white transport icon at half the height. */
    public static void glassTransportButton(float x, float y, float w, float h, Icon icon,
                                            float mx, float my, float hover, float press, float slideOff) {
        glassCapsule(x, y + slideOff, w, h, mx, my, hover, press);
        // Icon scales slightly with hover and shrinks on press.
        float iconScale = 0.50f * (1f + hover * 0.04f - press * 0.06f);
        drawIcon(icon, x + w / 2, y + h / 2, h * iconScale, Color.WHITE);
    }
    /** Larger-icon variant of {@link #glassTransportButton}. Geometry is supplied by the caller. */
    public static void glassHeroButton(float x, float y, float w, float h, Icon icon,
                                       float mx, float my, float hover, float press, float slideOff) {
        glassCapsule(x, y + slideOff, w, h, mx, my, hover, press);
        float iconScale = 0.55f * (1f + hover * 0.04f - press * 0.06f);
        drawIcon(icon, x + w / 2, y + h / 2, h * iconScale, Color.WHITE);
    }

    // ---- Flexible Toolbar (M3) ---------------------------------------------------

    /**
     * Flexible toolbar container on {@code surface-container-high} with the given alpha: docked
     * r=16, floating r=28 plus a faint outline.
     */
    public static void flexibleToolbar(float x, float y, float w, float h, boolean floating, int containerAlpha) {
        Color c = surfaceContainerHigh();
        float r = floating ? M3.Shape.XL : CORNER_LARGE;
        RoundedUtil.drawRound(x, y, w, h, r, POWER, new Color(c.getRed(), c.getGreen(), c.getBlue(), containerAlpha));
        if (floating) RoundedUtil.drawRoundOutline(x, y, w, h, r, POWER, 1f, withAlpha(outlineVariant(), 0.5f));
    }

    // =================================================================================
    // Progress + scrubber.
    // =================================================================================

    /**
     * Linear wavy progress. {@code frac}∈[0,1]. Active primary wave up to the progress, then a gap,
     * the secondary-container rest track and a stop dot at the right end.
     */
    public static void linearProgress(float x, float cy, float w, float frac, float amp, float phase) {
        frac = Math.max(0, Math.min(1, frac));
        float activeEnd = x + w * frac;
        float restX = activeEnd + PROGRESS_GAP;
        float restEnd = x + w - PROGRESS_STOP - PROGRESS_GAP;
        // wave number 2π / PROGRESS_WAVE_LEN
        RoundedUtil.drawWavyProgress(x, cy,
                w, PROGRESS_TRACK_H,
                x, activeEnd, restX, restEnd, x + w - PROGRESS_STOP / 2f, PROGRESS_STOP / 2f,
                amp, 0.15707964f, phase,
                primary(), secondaryContainer());
    }

    /**
     * Flat white seek track: translucent rest track with the played part over it. While
     * {@code active}, the track thickens and a round thumb appears at the progress edge.
     */
    public static void appleScrubber(float x, float cy, float w, float progress, float active) {
        progress = Math.max(0, Math.min(1, progress));
        float th = SCRUB_TRACK_H + 3f * active;
        float r = th / 2f;
        float y = cy - r;
        Color rest      = new Color(255, 255, 255, 0x40); // 0.25 rest
        Color played    = new Color(255, 255, 255, 0xEB);
        RoundedUtil.drawRound(x, y, w, th, r, M3.Shape.POWER_ROUND, rest);
        RoundedUtil.drawRound(x, y, w * progress, th, r, M3.Shape.POWER_ROUND, played);
        // thumb at the live progress edge
        if (active > .001f) {
            float td = 10f + 3f * active;
            float tcx = x + w * progress;
            float ty = cy - td / 2f;
            int a = (int) (255 * Math.min(1, active));
            RoundedUtil.drawRound(tcx - td / 2f, ty, td, td,
                    td / 2f, M3.Shape.POWER_ROUND, new Color(255, 255, 255, a));
        }
    }

}
