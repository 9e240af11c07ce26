/*
 * Keeps the music mod's client preferences as static volatile fields and persists them to one
 * Properties file in a musicplayer folder. load() reads that file if it exists and assigns a field
 * only when its key is present and parses, clamping numbers to fixed ranges and parsing colours
 * leniently; otherwise the field keeps its current value. save() writes every field back under the
 * same key names, so the two methods must stay in sync when a field is added. Both methods swallow
 * every exception, so failures never reach the caller. The mod entry point calls load() first
 * during client initialisation, before the other components are registered.
 */
package yun.shan.musicplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * 音乐模组偏好的持久化。
 *
 * <p>单文件 Properties（游戏目录下 musicplayer/settings.properties）。
 * 所有字段为静态易变变量；{@link #load()} 读取，{@link #save()} 落盘。
 */
@Environment(EnvType.CLIENT)
public final class MusicSettings {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private MusicSettings() {}

    /** 背景模糊（默认开启）。 */
    public static volatile boolean blur = true;
    /** 模糊半径（1~8）。 */
    public static volatile int blurRadius = 2;
    /** 模糊采样间距倍率（1~10）。 */
    public static volatile int blurOffset = 3;
    /** 是否显示歌词。 */
    public static volatile boolean showLyrics = false;
    /** 是否显示频谱。 */
    public static volatile boolean showSpectrum = false;
    /** 游戏内悬浮歌词面板缩放（0.7~1.6）。 */
    public static volatile float floatingLyricsSize = 1.0F;
    /** 游戏内悬浮歌词背景透明度（0~1）。 */
    public static volatile float floatingLyricsBackgroundOpacity = 0.31F;
    /** 游戏内悬浮歌词是否启用节奏边框。 */
    public static volatile boolean floatingLyricsRhythmBorder = false;
    /** Cadenza 是否以全屏模式打开。 */
    public static volatile boolean cadenzaFullscreen = false;
    /** 游戏内悬浮歌词节奏边框强度（0~1）。 */
    public static volatile float floatingLyricsRhythmBorderStrength = 0.65F;
    /**
     * 歌词面板归一化坐标，均相对屏幕宽/高（0~1）。
     */
    public static volatile float lyricsX = 0.3F;
    /**
     * Loaded through clampFloat, so a stored value outside 0..1 is pinned to the nearest screen
     * edge rather than rejected.
     */
    public static volatile float lyricsY = 0.85F;

    /**
     * Clamped to 1..5 on load; for example, a stored 9 becomes 5.
     */
    public static volatile int lyricsVisibleLines = 3; // 1~5（默认3）
    /** 歌词行文字色（默认白 #FFFFFF，存 RGB int）。 */
    public static volatile int lyricsColor = 0xFFFFFF;
    /** 歌词行高亮（当前行）色，默认白 #FFFFFF。 */
    public static volatile int lyricsHighlightColor = 0xFFFFFF;
    /** 歌词整体不透明度（0.2~1.0，1 完全不透）。 */
    public static volatile float lyricsOpacity = 1.0F;
    /** 歌词文字色自动取色。 */
    public static volatile boolean lyricsAutoColor = false;
    /** 间奏时显示圆点。 */
    public static volatile boolean showInterludeDots = true;
    /** 强调字放大显示。 */
    public static volatile boolean lyricsEmphasisScale = true;
    /** lift 动画模式名（默认 SPRING）。 */
    public static volatile String lyricsLiftMode = "SPRING";
    /** 歌词行模糊。 */
    public static volatile boolean lyricsBlur = true;
    /** 歌词模糊强度（0.5~3.0，默认 1.3）。 */
    public static volatile float lyricsBlurStrength = 1.3F;
    /**
     * 歌词当前行额外缩放（相对基准字号的倍率，1.0~1.6）。
     */
    public static volatile float lyricsScaleFactor = 1.14F;
    /** 歌词整体字号倍率（默认 1.0；0.7 更小 ~ 1.6 更大）。 */
    public static volatile float lyricsFontSize = 1.0F;
    /** 歌词按角色对齐（默认开）。 */
    public static volatile boolean lyricsRoleAlign = true;
    /** 歌词辉光（默认开）。 */
    public static volatile boolean lyricsGlow = true;
    /** 歌词"呼吸"效果（默认开）。 */
    public static volatile boolean lyricsBreathe = true;
    /** 呼吸周期（毫秒，1000~8000，默认 4000）。 */
    public static volatile int lyricsBreatheCycleMs = 4000;
    /** 呼吸幅度（0~0.15，默认 0.045）。 */
    public static volatile float lyricsBreatheDepth = 0.045F;
    /** 呼吸渐入时长（毫秒，0~2000，默认 500）。 */
    public static volatile int lyricsBreatheRampMs = 500;
    /** 波浪进度条样式（默认开）。 */
    public static volatile boolean progressWavy = true;
    /** 歌词响应式背景（默认关）。 */
    public static volatile boolean lyricsReactiveBg = false;

    /** 无缝衔接（默认关）。 */
    public static volatile boolean crossfade = false;
    /** 音频衔接（默认关）。 */
    public static volatile boolean audioTransport = false;
    /** DJ 自动混音（默认关）。 */
    public static volatile boolean automix = false;
    /** 屏幕环境感知自动播放（默认关）。 */
    public static volatile boolean ambientAuto = false;

    /** 屏幕环境感知：决策前需环境稳定的时长(ms，5000~120000)。 */
    public static volatile int ambientStableMs = 15000;

    /** 首启欢迎指南是否已看过。 */
    public static volatile boolean welcomeSeen = false;
    /** Cadenza 说明是否已看过。 */
    public static volatile boolean cadenzaNoticeSeen = false;

    /** 音量 0~1。 */
    public static volatile float volume = 1.0F;

    /**
     * 是否在游戏内播放音乐。
     */
    public static volatile boolean playInGame = true;

    /** AllMusic 播放同步（实验）。 */
    public static volatile boolean allmusicSync = false;

    /** 跟随 Minecraft GUI 缩放：true=绘制缩放=MC 实际缩放；false=用下方固定倍率。 */
    public static volatile boolean followGuiScale = true;

    /** 本地音乐扫描目录（空=默认）。 */
    public static volatile String localMusicDir = "";

    /** 上次活动平台（空=默认）。 */
    public static volatile String activePlatform = "";

    /**
     * 播放模式枚举名（默认 SEQUENTIAL）。跨启动持久化。
     */
    public static volatile String playMode = "SEQUENTIAL";

    /** 固定 GUI 缩放 1~4（0.5 步）；仅 followGuiScale=false 时生效。 */
    public static volatile float fixedGuiScale = 2.0F;

    /**
     * The path is rebuilt on every call instead of being cached, so load() and save() both resolve
     * it against the client instance at the moment they run.
     */
    private static File file() {
        return new File(new File(class_310.method_1551().field_1697, "musicplayer"), "settings.properties");
    }

    /**
     * Each setter below passes the field's current value as its fallback, so a partial file only
     * overrides the keys it actually contains.
     */
    public static void load() {
        try {
            File f = file();
            // When there is no file yet, the compiled defaults stay in place and nothing is
            // written here; the file first appears on save().
            if (!f.exists()) return;
            Properties p = new Properties();
            // try-with-resources closes the stream even if parsing throws; in that case the outer
            // catch discards the error before any field has been assigned.
            try (InputStream in = new FileInputStream(f)) { p.load(in); }
            blur        = bool(p, "blur", blur);
            blurRadius  = clampInt(p, "blurRadius", blurRadius, 1, 8);
            blurOffset  = clampInt(p, "blurOffset", blurOffset, 1, 10);
            showLyrics  = bool(p, "showLyrics", showLyrics);
            showSpectrum = bool(p, "showSpectrum", showSpectrum);
            floatingLyricsSize = clampFloatRange(p, "floatingLyricsSize", floatingLyricsSize, 0.7F, 1.6F);
            floatingLyricsBackgroundOpacity = clampFloatRange(p, "floatingLyricsBackgroundOpacity", floatingLyricsBackgroundOpacity, 0.0F, 1.0F);
            floatingLyricsRhythmBorder = bool(p, "floatingLyricsRhythmBorder", floatingLyricsRhythmBorder);
            cadenzaFullscreen = bool(p, "cadenzaFullscreen", cadenzaFullscreen);
            floatingLyricsRhythmBorderStrength = clampFloatRange(p, "floatingLyricsRhythmBorderStrength", floatingLyricsRhythmBorderStrength, 0.0F, 1.0F);

            // This uses the fixed 0..1 clamp, so "1.4" gives 1.0 and "-0.2" gives 0.0.
            lyricsX             = clampFloat(p, "lyricsX", lyricsX);
            lyricsY             = clampFloat(p, "lyricsY", lyricsY);
            lyricsVisibleLines  = clampInt(p, "lyricsVisibleLines", lyricsVisibleLines, 1, 5);
            // Colours go through parseHex, so "#f80", "F80" and "ff8800" all load as 0xFF8800, and
            // an invalid string keeps the current colour.
            lyricsColor          = colorInt(p, "lyricsColor", lyricsColor);
            lyricsHighlightColor = colorInt(p, "lyricsHighlightColor", lyricsHighlightColor);
            lyricsOpacity        = clampFloatRange(p, "lyricsOpacity", lyricsOpacity, 0.2F, 1.0F);
            lyricsAutoColor      = bool(p, "lyricsAutoColor", lyricsAutoColor);
            showInterludeDots    = bool(p, "showInterludeDots", showInterludeDots);
            lyricsEmphasisScale  = bool(p, "lyricsEmphasisScale", lyricsEmphasisScale);
            // This string is taken verbatim with no check against any list of mode names; an empty
            // value in the file is kept as empty.
            lyricsLiftMode       = p.getProperty("lyricsLiftMode", lyricsLiftMode);
            lyricsBlur           = bool(p, "lyricsBlur", lyricsBlur);
            lyricsBlurStrength   = clampFloatRange(p, "lyricsBlurStrength", lyricsBlurStrength, 0.5F, 3.0F);
            lyricsScaleFactor    = clampFloatRange(p, "lyricsScaleFactor", lyricsScaleFactor, 1.0F, 1.6F);
            lyricsFontSize       = clampFloatRange(p, "lyricsFontSize", lyricsFontSize, 0.7F, 1.6F);
            lyricsRoleAlign      = bool(p, "lyricsRoleAlign", lyricsRoleAlign);
            lyricsGlow           = bool(p, "lyricsGlow", lyricsGlow);
            lyricsBreathe        = bool(p, "lyricsBreathe", lyricsBreathe);
            lyricsBreatheCycleMs = clampInt(p, "lyricsBreatheCycleMs", lyricsBreatheCycleMs, 1000, 8000);
            lyricsBreatheDepth   = clampFloatRange(p, "lyricsBreatheDepth", lyricsBreatheDepth, 0.0F, 0.15F);
            lyricsBreatheRampMs  = clampInt(p, "lyricsBreatheRampMs", lyricsBreatheRampMs, 0, 2000);
            progressWavy         = bool(p, "progressWavy", progressWavy);
            lyricsReactiveBg     = bool(p, "lyricsReactiveBg", lyricsReactiveBg);
            crossfade            = bool(p, "crossfade", crossfade);
            audioTransport       = bool(p, "audioTransport", audioTransport);
            automix              = bool(p, "automix", automix);
            ambientAuto          = bool(p, "ambientAuto", ambientAuto);
            ambientStableMs      = clampInt(p, "ambientStableMs", ambientStableMs, 5000, 120000);
            welcomeSeen          = bool(p, "welcomeSeen", welcomeSeen);
            cadenzaNoticeSeen    = bool(p, "cadenzaNoticeSeen", cadenzaNoticeSeen);
            volume              = clampFloatRange(p, "volume", volume, 0.0F, 1.0F);
            playInGame          = bool(p, "playInGame", playInGame);
            allmusicSync        = bool(p, "allmusicSync", allmusicSync);
            followGuiScale      = bool(p, "followGuiScale", followGuiScale);
            // The value is snapped to half steps before clamping, so "2.3" loads as 2.5 and "7"
            // loads as 4.0.
            fixedGuiScale       = clampScale(p, "fixedGuiScale", fixedGuiScale);
            localMusicDir        = p.getProperty("localMusicDir", localMusicDir);
            activePlatform       = p.getProperty("activePlatform", activePlatform);
            // As with the other string keys, the stored text is used exactly as written.
            playMode             = p.getProperty("playMode", playMode);
        } catch (Exception ignored) {}
    }

    /**
     * The whole Properties object is rebuilt from the current fields and written out at once, so
     * the file always holds every key, even those still at their defaults.
     */
    public static void save() {
        try {
            Properties p = new Properties();
            // Booleans are written as "true" or "false", which bool() reads back. Numbers use
            // String.valueOf, which the Integer and Float parsers in the clamp helpers read back.
            p.setProperty("blur", String.valueOf(blur));
            p.setProperty("blurRadius", String.valueOf(blurRadius));
            p.setProperty("blurOffset", String.valueOf(blurOffset));
            p.setProperty("showLyrics", String.valueOf(showLyrics));
            p.setProperty("showSpectrum", String.valueOf(showSpectrum));
            p.setProperty("floatingLyricsSize", String.valueOf(floatingLyricsSize));
            p.setProperty("floatingLyricsBackgroundOpacity", String.valueOf(floatingLyricsBackgroundOpacity));
            p.setProperty("floatingLyricsRhythmBorder", String.valueOf(floatingLyricsRhythmBorder));
            p.setProperty("cadenzaFullscreen", String.valueOf(cadenzaFullscreen));
            p.setProperty("floatingLyricsRhythmBorderStrength", String.valueOf(floatingLyricsRhythmBorderStrength));

            p.setProperty("lyricsX", String.valueOf(lyricsX));
            p.setProperty("lyricsY", String.valueOf(lyricsY));
            p.setProperty("lyricsVisibleLines", String.valueOf(lyricsVisibleLines));
            // Written as six uppercase hex digits without '#'; parseHex accepts that form.
            p.setProperty("lyricsColor", hex(lyricsColor));
            p.setProperty("lyricsHighlightColor", hex(lyricsHighlightColor));
            p.setProperty("lyricsOpacity", String.valueOf(lyricsOpacity));
            p.setProperty("lyricsAutoColor", String.valueOf(lyricsAutoColor));
            p.setProperty("showInterludeDots", String.valueOf(showInterludeDots));
            p.setProperty("lyricsEmphasisScale", String.valueOf(lyricsEmphasisScale));
            // Null strings are replaced with a default before storing, because Properties, being a
            // Hashtable, throws on null values and would abort the whole save.
            p.setProperty("lyricsLiftMode", lyricsLiftMode == null ? "SPRING" : lyricsLiftMode);
            p.setProperty("lyricsBlur", String.valueOf(lyricsBlur));
            p.setProperty("lyricsBlurStrength", String.valueOf(lyricsBlurStrength));
            p.setProperty("lyricsScaleFactor", String.valueOf(lyricsScaleFactor));
            p.setProperty("lyricsFontSize", String.valueOf(lyricsFontSize));
            p.setProperty("lyricsRoleAlign", String.valueOf(lyricsRoleAlign));
            p.setProperty("lyricsGlow", String.valueOf(lyricsGlow));
            p.setProperty("lyricsBreathe", String.valueOf(lyricsBreathe));
            p.setProperty("lyricsBreatheCycleMs", String.valueOf(lyricsBreatheCycleMs));
            p.setProperty("lyricsBreatheDepth", String.valueOf(lyricsBreatheDepth));
            p.setProperty("lyricsBreatheRampMs", String.valueOf(lyricsBreatheRampMs));
            p.setProperty("progressWavy", String.valueOf(progressWavy));
            p.setProperty("lyricsReactiveBg", String.valueOf(lyricsReactiveBg));
            p.setProperty("crossfade", String.valueOf(crossfade));
            p.setProperty("audioTransport", String.valueOf(audioTransport));
            p.setProperty("automix", String.valueOf(automix));
            p.setProperty("ambientAuto", String.valueOf(ambientAuto));
            p.setProperty("ambientStableMs", String.valueOf(ambientStableMs));
            p.setProperty("welcomeSeen", String.valueOf(welcomeSeen));
            p.setProperty("cadenzaNoticeSeen", String.valueOf(cadenzaNoticeSeen));
            p.setProperty("volume", String.valueOf(volume));
            p.setProperty("playInGame", String.valueOf(playInGame));
            p.setProperty("allmusicSync", String.valueOf(allmusicSync));
            p.setProperty("followGuiScale", String.valueOf(followGuiScale));
            p.setProperty("fixedGuiScale", String.valueOf(fixedGuiScale));
            p.setProperty("localMusicDir", localMusicDir == null ? "" : localMusicDir);
            p.setProperty("activePlatform", activePlatform == null ? "" : activePlatform);
            p.setProperty("playMode", playMode == null ? "SEQUENTIAL" : playMode);
            File f = file();
            // Creates the musicplayer folder on first save. Its boolean result is ignored; if the
            // folder cannot be created, the FileOutputStream below throws and the outer catch
            // drops the save.
            f.getParentFile().mkdirs();
            // FileOutputStream truncates any existing file before store() writes the new contents.
            try (OutputStream out = new FileOutputStream(f)) { p.store(out, "musicplayer settings"); }
        } catch (Exception ignored) {}
    }

    /**
     * Only a missing key falls back to def. Any present value other than a case-insensitive
     * "true", such as "yes" or "1", yields false.
     */
    private static boolean bool(Properties p, String k, boolean def) {
        String v = p.getProperty(k);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    /**
     * The value is trimmed and then clamped. A non-integer such as "3.5" throws and yields def; an
     * out-of-range value is pinned, so ambientStableMs "200000" becomes 120000.
     */
    private static int clampInt(Properties p, String k, int def, int lo, int hi) {
        try {
            String v = p.getProperty(k);
            if (v == null) return def;
            return Math.max(lo, Math.min(hi, Integer.parseInt(v.trim())));
        } catch (Exception e) { return def; }
    }

    /** GUI 缩放：限制在 1~4，并取整到 0.5 步。 */
    private static float clampScale(Properties p, String k, float def) {
        // Rounds to the nearest half by doubling, rounding and halving, and only then clamps to
        // 1..4. For example, 0.2 doubles to 0.4, rounds to 0 and is clamped up to 1.
        try {
            String v = p.getProperty(k);
            if (v == null) return def;
            float parsed = Float.parseFloat(v.trim());
            float snapped = Math.round(parsed * 2f) / 2f;
            return Math.max(1f, Math.min(4f, snapped));
        } catch (Exception e) { return def; }
    }

    /**
     * Same as clampFloatRange with bounds fixed at 0 and 1; used only for the normalized lyrics
     * position.
     */
    private static float clampFloat(Properties p, String k, float def) {
        try {
            String v = p.getProperty(k);
            if (v == null) return def;
            return Math.max(0f, Math.min(1f, Float.parseFloat(v.trim())));
        } catch (Exception e) { return def; }
    }

    /**
     * Out-of-range values are pinned rather than discarded; for example, lyricsOpacity "0.05"
     * loads as 0.2. Unparsable text falls back to def.
     */
    private static float clampFloatRange(Properties p, String k, float def, float lo, float hi) {
        try {
            String v = p.getProperty(k);
            if (v == null) return def;
            return Math.max(lo, Math.min(hi, Float.parseFloat(v.trim())));
        } catch (Exception e) { return def; }
    }

    /** 容错读色：解析失败/缺省落回 def。 */
    private static int colorInt(Properties p, String k, int def) {
        // A null result covers both a missing key and a malformed value, so both keep def.
        Integer parsed = parseHex(p.getProperty(k));
        return parsed == null ? def : parsed;
    }

    /** RGB int → "RRGGBB"（无 #）。 */
    public static String hex(int rgb) { return String.format("%06X", rgb & 0xFFFFFF); }

    /** 解析 "#RRGGBB"/"RRGGBB"（也容忍 3 位 #RGB）→ RGB int，非法返回 null。 */
    public static Integer parseHex(String s) {
        // A missing property arrives here as null and is reported as invalid.
        if (s == null) return null;
        s = s.trim();
        // Only one leading '#' is removed, so "##fff" fails the pattern below.
        if (s.startsWith("#")) s = s.substring(1);
        // The inline case-insensitive flag covers both alternatives, and matches() requires the
        // whole string, so only exactly three or six hex digits pass; an eight-digit value with
        // alpha returns null.
        if (!s.matches("(?i)[0-9a-f]{3}|[0-9a-f]{6}")) return null;
        // Each shorthand digit is doubled, so "f80" becomes "ff8800".
        if (s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        // Masking keeps only the low 24 RGB bits of the parsed value.
        try { return Integer.parseInt(s, 16) & 0xFFFFFF; } catch (NumberFormatException e) { return null; }
    }
}
