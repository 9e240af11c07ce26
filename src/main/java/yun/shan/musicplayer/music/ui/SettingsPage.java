package yun.shan.musicplayer.music.ui;

import java.awt.Color;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.ambient.AmbientMusicController;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.provider.Capability;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/** Settings page drawn with M3 styling. Every change is written live and persisted.
 *
 *  Layout model: walking the structure returns {@code contentH}, which clamps the scroll
 *  range. Hit-testing and drawing share one walk ({@link #mode}). */
@Environment(EnvType.CLIENT)
public final class SettingsPage extends MusicPage {
    private static final int DRAW = 0, CLICK = 1;
    private int mode = DRAW;
    private int clickX, clickY;
    private boolean consumed;

    // ===== layout tokens =====
    private static final float ROW_H = 64f, CHIP_GAP = 8f, MIN_CHIP_W = 132f, SECTION_GAP = 16f;
    private float contentH = 0f;

    // ===== persistent anims =====
    // Hover keys: each base leaves room for its ids (up to 12 chips, 22 switches, 17 sliders, 2 colour fields).
    private static final int H_CHIP = 0, H_ACCOUNT = 40, H_SWITCH = 50, H_SLIDER = 80, H_DIR = 100, H_SCALE_APPLY = 101, H_COLOR = 102;
    // Switch ids — must stay unique across all sections, since they index switchK / switchClickNs / toggle.
    private static final int SW_BLUR = 0, SW_LYRICS = 1, SW_SPECTRUM = 2, SW_FOLLOW = 3, SW_INTERLUDE = 4,
        SW_WAVY = 5, SW_EMPHASIS = 6, SW_LIFT_FLOAT = 7, SW_LYRIC_BLUR = 8, SW_ROLE_ALIGN = 9, SW_GLOW = 10, SW_REACTIVE_BG = 11, SW_BREATHE = 12, SW_CROSSFADE = 13, SW_AUTOMIX = 14, SW_AMBIENT = 15, SW_LYRIC_AUTOCOLOR = 16,
        SW_AUDIO_TRANSPORT = 17,
        SW_FLOATING_RHYTHM_BORDER = 18, SW_CADENZA_FS = 19,
        SW_PLAY_IN_GAME = 20, SW_ALLMUSIC_SYNC = 21, SW_COUNT = 22;
    private final float[] switchK = new float[SW_COUNT];
    private final long[] switchClickNs = new long[SW_COUNT];
    private static final long SWITCH_REVEAL_NS = 500_000_000L;

    // Slider ids — dense, since they index slX / slW / dragK.
    private static final int SL_BLUR_RADIUS = 0, SL_BLUR_OFFSET = 1, SL_LYRICS_X = 2, SL_LYRICS_Y = 3, SL_SCALE = 4,
        SL_LYRICS_LINES = 5, SL_LYRIC_BLUR_STR = 6, SL_LYRIC_SCALE = 7, SL_LYRIC_FONT = 8, SL_BREATHE_CYCLE = 9, SL_BREATHE_DEPTH = 10, SL_BREATHE_RAMP = 11, SL_AMBIENT_WAIT = 12, SL_LYRIC_OPACITY = 13, SL_FLOATING_SIZE = 14, SL_FLOATING_BG_OPACITY = 15, SL_FLOATING_BORDER_STRENGTH = 16, SL_COUNT = 17;

    // Last-walked slider rect per id, recorded by the walk for pointer handling.
    private final float[] slX = new float[SL_COUNT], slW = new float[SL_COUNT];
    private final float[] dragK = new float[SL_COUNT];
    private int dragging = -1;   // slider id currently being dragged, -1 = none
    private float pendingScale = -1f;   // draft gui-scale picked from the slider; committed by 应用

    // Directory input field, edited through a custom buffer.
    private float dirX, dirY, dirW, dirH = 56f;
    private boolean dirFocused = false;
    private float dirFocusK = 0f;
    // Held-backspace repeat: a short initial delay, then a fixed repeat rate.
    private boolean bsHeld = false;
    private long bsHeldMs = 0L;
    private long bsReps = -1;   // repeats already applied while held
    private static final long BS_INITIAL = 400, BS_REPEAT = 60;

    // Colour fields (lyrics / highlight hex), edited through a custom buffer like the directory field.
    private static final int CF_NONE = 0, CF_BASE = 1, CF_HIGH = 2;
    private int colorFocused = CF_NONE;
    private String colorBuf = "";
    private int colorBefore;   // the focused colour as it was on focus, restored when the edit is discarded
    private boolean colorClicked = false;   // set when a click lands on a colour field
    private final float[] colorFocusK = new float[3];
    // Last-walked colour-field rect per 1-based field id (only 1/2 are used, so 3 slots).
    private final float[] cfX = new float[3], cfY = new float[3], cfW = new float[3], cfH = new float[3];

    public SettingsPage(MusicHost host) { super(host); }

    @Override public void onShow() {
    }

    @Override public void draw(int mx, int my) {
        stepScroll();
        stepDirBackspace();
        stepAnims();
        if (dragging >= 0) applyDrag(mx);
        clampScroll(contentH);
        // Content scrolls within the viewport: walk + draw clipped to the body.
        RenderUtil.scissorStart(cx, cy, cw, ch);
        mode = DRAW; contentH = walk(mx, my);
        RenderUtil.scissorEnd();
    }

    private void stepAnims() {
        switchK[SW_BLUR] = M3.Motion.step(switchK[SW_BLUR], MusicSettings.blur ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_LYRICS] = M3.Motion.step(switchK[SW_LYRICS], MusicSettings.showLyrics ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_SPECTRUM] = M3.Motion.step(switchK[SW_SPECTRUM], MusicSettings.showSpectrum ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_FOLLOW] = M3.Motion.step(switchK[SW_FOLLOW], MusicSettings.followGuiScale ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_INTERLUDE] = M3.Motion.step(switchK[SW_INTERLUDE], MusicSettings.showInterludeDots ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_WAVY] = M3.Motion.step(switchK[SW_WAVY], MusicSettings.progressWavy ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_EMPHASIS] = M3.Motion.step(switchK[SW_EMPHASIS], MusicSettings.lyricsEmphasisScale ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_LIFT_FLOAT] = M3.Motion.step(switchK[SW_LIFT_FLOAT], "FLOAT".equals(MusicSettings.lyricsLiftMode) ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_LYRIC_BLUR] = M3.Motion.step(switchK[SW_LYRIC_BLUR], MusicSettings.lyricsBlur ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_ROLE_ALIGN] = M3.Motion.step(switchK[SW_ROLE_ALIGN], MusicSettings.lyricsRoleAlign ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_GLOW] = M3.Motion.step(switchK[SW_GLOW], MusicSettings.lyricsGlow ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_BREATHE] = M3.Motion.step(switchK[SW_BREATHE], MusicSettings.lyricsBreathe ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_REACTIVE_BG] = M3.Motion.step(switchK[SW_REACTIVE_BG], MusicSettings.lyricsReactiveBg ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_CROSSFADE] = M3.Motion.step(switchK[SW_CROSSFADE], MusicSettings.crossfade ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_AUTOMIX] = M3.Motion.step(switchK[SW_AUTOMIX], MusicSettings.automix ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_AMBIENT] = M3.Motion.step(switchK[SW_AMBIENT], MusicSettings.ambientAuto ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_LYRIC_AUTOCOLOR] = M3.Motion.step(switchK[SW_LYRIC_AUTOCOLOR], MusicSettings.lyricsAutoColor ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_AUDIO_TRANSPORT] = M3.Motion.step(switchK[SW_AUDIO_TRANSPORT], MusicSettings.audioTransport ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_FLOATING_RHYTHM_BORDER] = M3.Motion.step(switchK[SW_FLOATING_RHYTHM_BORDER], MusicSettings.floatingLyricsRhythmBorder ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_CADENZA_FS] = M3.Motion.step(switchK[SW_CADENZA_FS], MusicSettings.cadenzaFullscreen ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_PLAY_IN_GAME] = M3.Motion.step(switchK[SW_PLAY_IN_GAME], MusicSettings.playInGame ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        switchK[SW_ALLMUSIC_SYNC] = M3.Motion.step(switchK[SW_ALLMUSIC_SYNC], MusicSettings.allmusicSync ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);

        for (int i = 0; i < SL_COUNT; i++) dragK[i] = M3.Motion.step(dragK[i], dragging == i ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        dirFocusK = M3.Motion.step(dirFocusK, dirFocused ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        colorFocusK[CF_BASE] = M3.Motion.step(colorFocusK[CF_BASE], colorFocused == CF_BASE ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        colorFocusK[CF_HIGH] = M3.Motion.step(colorFocusK[CF_HIGH], colorFocused == CF_HIGH ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
    }

    // ===== structure walk (returns content height) =====

    private float walk(int mx, int my) {
        float x = cx + 12f, w = cw - 24f;
        float y = cy - scrollY + 12f;
        float top = y;

        y = platformSection(x, y, w, mx, my); y += SECTION_GAP;
        y = appearanceSection(x, y, w, mx, my); y += SECTION_GAP;
        y = overlaySection(x, y, w, mx, my); y += SECTION_GAP;
        y = scaleSection(x, y, w, mx, my); y += SECTION_GAP;
        y = localSection(x, y, w, mx, my);

        return (y - top) + 24f;
    }

    private float platformSection(float x, float y, float w, int mx, int my) {
        y = header(x, y, "平台");
        List<MusicProvider> all = ProviderRegistry.all();
        MusicProvider active = ProviderRegistry.active();

        int cols = Math.max(1, (int) ((w + CHIP_GAP) / (MIN_CHIP_W + CHIP_GAP)));
        float chipW = (w - (cols - 1) * CHIP_GAP) / cols, chipH = MusicWidgets.CHIP_H;
        for (int i = 0; i < all.size(); i++) {
            MusicProvider p = all.get(i);
            float px = x + (i % cols) * (chipW + CHIP_GAP), py = y + (i / cols) * (chipH + CHIP_GAP);
            boolean selected = (p == active);
            if (mode == CLICK) {
                if (hit(px, py, chipW, chipH)) {
                    if (!selected) ProviderRegistry.setActive(p.id());
                    consumed = true;
                }
                continue;
            }
            if (py + chipH < cy || py > cy + ch) continue;
            boolean hovered = inside(px, py, chipW, chipH, mx, my);
            MusicWidgets.filterChip(px, py, chipW, chipH, p.displayName(), selected,
                hover(H_CHIP + i, hovered), 0f, p.isLoggedIn());
        }
        int rows = (int) Math.ceil((float) all.size() / cols);
        y += rows * (chipH + CHIP_GAP);

        // active provider account row
        y = accountRow(x, y + 4f, w, active, mx, my);
        return y;
    }

    private float accountRow(float x, float y, float w, MusicProvider p, int mx, int my) {
        boolean canLogin = p.supports(Capability.QR_LOGIN);
        boolean logged = p.isLoggedIn();
        String label = p.displayName();
        String supporting = !canLogin ? "该平台无需登录" : (logged ? "已登录" : "未登录");

        float btnH = 40f, btnW = canLogin ? 104f : 0f;
        float btnX = x + w - btnW - 16f;          // right-aligned, M3 list-item trailing padding
        float btnY = y + (ROW_H - btnH) / 2f;

        if (mode == CLICK) {
            if (canLogin && touchedIn(btnX, btnY, btnW, btnH, clickX, clickY)) {
                if (logged) ProviderRegistry.logout(p.id()); else host.requestLogin();
                consumed = true;
            }
            return y + ROW_H;
        }
        if (y + ROW_H < cy || y > cy + ch) return y + ROW_H;
        MusicWidgets.settingsRow(x, y, w, ROW_H, label, supporting, 0f, btnW);
        if (canLogin) {
            boolean hovered = touchedIn(btnX, btnY, btnW, btnH, mx, my);
            float hk = hover(H_ACCOUNT, hovered);
            if (logged) MusicWidgets.outlinedButton(btnX, btnY, btnW, btnH, "退出登录", hk, 0f);
            else MusicWidgets.filledButton(btnX, btnY, btnW, btnH, "扫码登录", hk, 0f);
        }
        return y + ROW_H;
    }

    private float appearanceSection(float x, float y, float w, int mx, int my) {
        y = header(x, y, "外观");
        y = switchRow(x, y, w, mx, my, SW_BLUR, "模糊背景", "开启为深色主题并模糊背后的世界，关闭为浅色主题");
        y = sliderRow(x, y, w, mx, my, SL_BLUR_RADIUS, "模糊半径", MusicSettings.blurRadius + " 次降采样", MusicSettings.blur);
        y = sliderRow(x, y, w, mx, my, SL_BLUR_OFFSET, "模糊偏移", String.valueOf(MusicSettings.blurOffset), MusicSettings.blur);
        return y;
    }

    private float overlaySection(float x, float y, float w, int mx, int my) {
        y = header(x, y, "浮动组件");
        y = switchRow(x, y, w, mx, my, SW_LYRICS, "浮动歌词", "在游戏画面上显示逐字歌词");
        y = switchRow(x, y, w, mx, my, SW_SPECTRUM, "频谱可视化", "在游戏画面上显示频谱");
        // The floating-lyrics sliders grey out while the lyrics overlay is off.
        y = sliderRow(x, y, w, mx, my, SL_FLOATING_SIZE, "浮动歌词大小",
            String.format("%.2f×", MusicSettings.floatingLyricsSize), MusicSettings.showLyrics);
        y = sliderRow(x, y, w, mx, my, SL_FLOATING_BG_OPACITY, "背景透明度",
            String.format("%.0f%%", MusicSettings.floatingLyricsBackgroundOpacity * 100), MusicSettings.showLyrics);
        y = switchRow(x, y, w, mx, my, SW_FLOATING_RHYTHM_BORDER, "节奏边框", "边框随音乐节拍闪烁（需开启浮动歌词）");
        y = sliderRow(x, y, w, mx, my, SL_FLOATING_BORDER_STRENGTH, "边框强度",
            String.format("%.0f%%", MusicSettings.floatingLyricsRhythmBorderStrength * 100),
            MusicSettings.showLyrics && MusicSettings.floatingLyricsRhythmBorder);
        y = sliderRow(x, y, w, mx, my, SL_LYRICS_X, "歌词横向位置", pct(MusicSettings.lyricsX), MusicSettings.showLyrics);
        y = sliderRow(x, y, w, mx, my, SL_LYRICS_Y, "歌词纵向位置", pct(MusicSettings.lyricsY), MusicSettings.showLyrics);
        y = sliderRow(x, y, w, mx, my, SL_LYRICS_LINES, "可见句数",
            MusicSettings.lyricsVisibleLines + " 句", MusicSettings.showLyrics);
        // Lyrics font size and opacity stay editable regardless of showLyrics.
        y = sliderRow(x, y, w, mx, my, SL_LYRIC_FONT, "歌词字号",
            String.format("%.2f×", MusicSettings.lyricsFontSize), true);
        y = colorRow(x, y, w, mx, my, CF_BASE, "歌词颜色", "歌词文本颜色（十六进制，如 FFFFFF）", MusicSettings.lyricsColor);
        y = colorRow(x, y, w, mx, my, CF_HIGH, "逐词高光颜色", "逐字扫过时的高亮颜色", MusicSettings.lyricsHighlightColor);
        y = switchRow(x, y, w, mx, my, SW_LYRIC_AUTOCOLOR, "跟随封面配色", "歌词颜色自动取自当前封面的主色调");
        y = sliderRow(x, y, w, mx, my, SL_LYRIC_OPACITY, "歌词不透明度",
            String.format("%.0f%%", MusicSettings.lyricsOpacity * 100), true);
        y = switchRow(x, y, w, mx, my, SW_INTERLUDE, "间奏点", "歌词页间奏时显示三个跳动的圆点");
        y = switchRow(x, y, w, mx, my, SW_EMPHASIS, "逐词放大", "正在演唱的歌词行放大强调，关闭则保持原大小");
        y = sliderRow(x, y, w, mx, my, SL_LYRIC_SCALE, "放大系数",
            String.format("%.2f×", MusicSettings.lyricsScaleFactor), MusicSettings.lyricsEmphasisScale);
        y = switchRow(x, y, w, mx, my, SW_BREATHE, "呼吸律动", "演唱中的歌词行缓缓呼吸缩放，谷底落在换行瞬间平滑过渡（需开启逐词放大）");
        // The breathe sliders need both 逐词放大 and 呼吸律动 on.
        boolean breatheOn = MusicSettings.lyricsEmphasisScale && MusicSettings.lyricsBreathe;
        y = sliderRow(x, y, w, mx, my, SL_BREATHE_CYCLE, "呼吸周期",
            String.format("%.1f 秒", MusicSettings.lyricsBreatheCycleMs / 1000f), breatheOn);
        y = sliderRow(x, y, w, mx, my, SL_BREATHE_DEPTH, "呼吸幅度",
            String.format("%.1f%%", MusicSettings.lyricsBreatheDepth * 100), breatheOn);
        y = sliderRow(x, y, w, mx, my, SL_BREATHE_RAMP, "起始渐入",
            MusicSettings.lyricsBreatheRampMs + " 毫秒", breatheOn);
        y = switchRow(x, y, w, mx, my, SW_LYRIC_BLUR, "歌词景深模糊", "未唱与已唱的歌词渐变模糊，仅当前行清晰");
        y = sliderRow(x, y, w, mx, my, SL_LYRIC_BLUR_STR, "模糊系数",
            String.format("%.1f", MusicSettings.lyricsBlurStrength), MusicSettings.lyricsBlur);
        y = switchRow(x, y, w, mx, my, SW_ROLE_ALIGN, "对唱左右分区", "对唱歌曲按声道左右对齐");
        y = switchRow(x, y, w, mx, my, SW_GLOW, "歌词发光", "首/尾长音的字周围泛起白色光晕以及放大效果");
        y = switchRow(x, y, w, mx, my, SW_REACTIVE_BG, "背景律动", "全屏歌词的流体背景随音乐节拍脉动");
        y = switchRow(x, y, w, mx, my, SW_CADENZA_FS, "Cadenza 词云歌词", "展开全屏歌词时改用词云散布效果，关闭为默认全屏页");
        y = switchRow(x, y, w, mx, my, SW_WAVY, "进度条波浪", "开启为 M3 波浪进度条，关闭为直线");
        y = switchRow(x, y, w, mx, my, SW_CROSSFADE, "切歌交叉淡入", "换歌时上一首淡出、新歌淡入");
        y = switchRow(x, y, w, mx, my, SW_AUTOMIX, "智能衔接歌曲", "智能衔接下一首歌曲");
        y = switchRow(x, y, w, mx, my, SW_PLAY_IN_GAME, "全场景播放", "在游戏画面继续播放，打开主界面、ESC菜单、世界创建/选择或多人提示时暂停");
        y = switchRow(x, y, w, mx, my, SW_ALLMUSIC_SYNC, "AllMusic 服务器同步", "多人游戏中跟随服务器统一播放（需服务端安装 AllMusic），开启后本地控制交由服务器");
        y = switchRow(x, y, w, mx, my, SW_AUDIO_TRANSPORT, "智能频率过渡", "切歌时用算法将上一首的音高滑向下一首，自动过渡需同时打开智能衔接歌曲");
        y = switchRow(x, y, w, mx, my, SW_AMBIENT, "环境自动选曲[Beta]",
            "根据当前环境智能匹配对应氛围的歌曲");
        {
            // 切换等待 greys out whenever ambientAuto is off.
            y = sliderRow(x, y, w, mx, my, SL_AMBIENT_WAIT, "切换等待",
                String.format("%.0f 秒", MusicSettings.ambientStableMs / 1000f), MusicSettings.ambientAuto);
        }
        return y;
    }

    private float scaleSection(float x, float y, float w, int mx, int my) {
        y = header(x, y, "缩放");
        y = switchRow(x, y, w, mx, my, SW_FOLLOW, "跟随 GUI 缩放", "关闭后使用下方的固定倍率，浮动组件不再随游戏设置变化");

        float displayScale = pendingScale >= 1 ? pendingScale : MusicSettings.fixedGuiScale;
        boolean hasPending = pendingScale >= 1 && pendingScale != MusicSettings.fixedGuiScale;
        y = sliderRow(x, y, w, mx, my, SL_SCALE, "固定倍率", scaleLabel(displayScale), !MusicSettings.followGuiScale);
        if (hasPending) {
            y = scaleApplyRow(x, y, w, mx, my, displayScale);
        }
        return y;
    }

    private static String scaleLabel(float v) {
        return (v == Math.floor(v) ? String.valueOf((int) v) : String.valueOf(v)) + "×";
    }

    // The scale slider only sets a draft; the setting itself only changes when 应用 is
    // clicked, so this row appears whenever the draft differs from the committed value.
    private float applyX, applyY, applyW = 88f, applyH = 40f;

    private float scaleApplyRow(float x, float y, float w, int mx, int my, float draftScale) {
        final float rowH = 72f;   // tall enough for a 40px button without touching the rows either side
        applyW = 88f; applyH = 40f;
        applyX = x + w - applyW - 16f;     // right-aligned, like accountRow's login button
        applyY = y + (rowH - applyH) / 2f;
        if (mode == CLICK) {
            if (touchedIn(applyX, applyY, applyW, applyH, clickX, clickY)) {
                MusicSettings.fixedGuiScale = pendingScale;
                pendingScale = -1f;
                MusicSettings.save();
                consumed = true;
            }
            return y + rowH;
        }
        if (y + rowH < cy || y > cy + ch) return y + rowH;
        TrueTypeFont sf = M3.Type.bodyMedium();
        sf.drawString("将应用 " + scaleLabel(draftScale) + " 倍率", x + 16f, sf.centerYIn(y, rowH),
            MusicWidgets.onSurfaceVariant().getRGB());
        boolean hovered = touchedIn(applyX, applyY, applyW, applyH, mx, my);
        MusicWidgets.tonalButton(applyX, applyY, applyW, applyH, "应用", hover(H_SCALE_APPLY, hovered), 0f);
        return y + rowH;
    }

    private static String pct(float v) { return Math.round(v * 100f) + "%"; }

    private float localSection(float x, float y, float w, int mx, int my) {
        y = header(x, y, "本地音乐");
        dirX = x; dirY = y; dirW = w;   // walk is the only thing that knows x/y — store it for pointer
        if (mode == CLICK) {
            boolean on = hit(dirX, dirY, dirW, dirH);
            dirFocused = on;          // clicking the field focuses it, clicking anywhere else blurs it
            if (on) consumed = true;
            return y + dirH + 8f + M3.Type.bodySmall().getHeight();
        }
        if (y + dirH >= cy && y <= cy + ch) {
            hover(H_DIR, inside(dirX, dirY, dirW, dirH, mx, my));
            MusicWidgets.searchBar(dirX, dirY, dirW, dirH, MusicSettings.localMusicDir, "默认扫描 ~/Music", dirFocused, dirFocusK);
        }
        y += dirH + 8f;
        // supporting text below the field
        TrueTypeFont f = M3.Type.bodySmall();
        f.drawString("回车保存并重新扫描", x + 24f, y, MusicWidgets.onSurfaceVariant().getRGB());
        y += f.getHeight();
        return y;
    }

    /** Section header; skipped while scrolled out of view. */
    private float header(float x, float y, String label) {
        if (mode == DRAW && y + MusicWidgets.sectionHeaderHeight() >= cy && y <= cy + ch)
            MusicWidgets.sectionHeader(x, y, label);
        return y + MusicWidgets.sectionHeaderHeight();
    }

    private float switchRow(float x, float y, float w, int mx, int my, int id, String label, String supporting) {
        float sw = MusicWidgets.SWITCH_W, sh = MusicWidgets.SWITCH_H;
        float sx = x + w - sw - 16f;
        float sy = y + (ROW_H - sh) / 2f;

        if (mode == CLICK) {
            if (hit(x, y, w, ROW_H)) { toggle(id); consumed = true; }
            return y + ROW_H;
        }
        if (y + ROW_H < cy || y > cy + ch) return y + ROW_H;
        boolean hovered = inside(x, y, w, ROW_H, mx, my);
        float hk = hover(H_SWITCH + id, hovered);
        MusicWidgets.settingsRow(x, y, w, ROW_H, label, supporting, hk, sw);
        long since = System.nanoTime() - switchClickNs[id];
        float reveal = (switchClickNs[id] != 0L && since < SWITCH_REVEAL_NS) ? 1f - (since / (float) SWITCH_REVEAL_NS) : 0f;
        MusicWidgets.switchControl(sx, sy, switchK[id], reveal, 0f);
        return y + ROW_H;
    }

    /** A flat Material 3 slider row: dragging/clicking the track sets the value. */
    private float sliderRow(float x, float y, float w, int mx, int my, int id, String label, String value, boolean enabled) {
        float trackW = Math.min(220f, w * 0.42f);    // cap width so wide rows don't stretch the slider
        float tx = x + w - trackW - 16f;             // right-aligned
        float ty = y + 22f;                          // label above, track below
        slX[id] = tx; slW[id] = trackW;              // the walk owns geometry — record it for pointer

        if (mode == CLICK) {
            if (enabled && touchedIn(tx, ty, trackW, MusicWidgets.SLIDER_H, clickX, clickY)) {
                dragging = id; applyDrag(clickX);
                consumed = true;
            }
            return y + ROW_H;
        }
        if (y + ROW_H < cy || y > cy + ch) return y + ROW_H;
        boolean hovered = enabled && touchedIn(tx, ty, trackW, MusicWidgets.SLIDER_H, mx, my);
        float hk = hover(H_SLIDER + id, hovered);
        MusicWidgets.settingsRow(x, y, w, ROW_H, label, value, enabled ? hk * 0.6f : 0f, trackW, enabled);
        MusicWidgets.slider(tx, ty, trackW, frac(id), hk, dragK[id], enabled);
        return y + ROW_H;
    }

    /** A lyrics-colour editor row: label on the left, a solid swatch plus a hex input field on
     *  the right. Click the field to type directly.
     *  {@code cf} is the 1-based field id (CF_BASE / CF_HIGH — CF_NONE is the "no field" marker). */
    private float colorRow(float x, float y, float w, int mx, int my, int cf, String label, String supporting, int rgb) {
        float fieldW = Math.min(120f, w * 0.3f);   // hex field is much narrower than a 220px slider
        float swatch = 40f, fh = 56f;
        float fx = x + w - fieldW - 16f;           // right-aligned, like sliderRow/accountRow's button
        float fy = y + (ROW_H - fh) / 2f;
        float swX = fx - swatch - 8f;              // swatch sits just left of the field, same row
        float swY = y + (ROW_H - swatch) / 2f;
        cfX[cf] = fx; cfY[cf] = fy; cfW[cf] = fieldW; cfH[cf] = fh;   // the walk owns geometry — record it for pointer

        // Colour fields are only editable while the lyrics overlay is on.
        boolean enabled = MusicSettings.showLyrics;
        if (mode == CLICK) {
            if (enabled && touchedIn(fx, fy, fieldW, fh, clickX, clickY)) { focusColor(cf); consumed = true; }
            return y + ROW_H;
        }
        if (y + ROW_H < cy || y > cy + ch) return y + ROW_H;
        boolean focused = colorFocused == cf;
        boolean hovered = enabled && touchedIn(fx, fy, fieldW, fh, mx, my);
        float hk = hover(H_COLOR + cf, hovered);
        MusicWidgets.settingsRow(x, y, w, ROW_H, label, supporting, enabled ? hk * 0.6f : 0f, fieldW + swatch + 8f, enabled);

        // Live swatch colour: the committed value normally, but the hex as typed while
        // editing (if it already parses) so the swatch tracks the buffer.
        int shownRgb = rgb;
        if (focused) {
            Integer p = MusicSettings.parseHex(colorBuf);
            if (p != null) shownRgb = p;
        }
        RoundedUtil.drawRound(swX, swY, swatch, swatch, MusicWidgets.CORNER_SMALL, M3.Shape.POWER_ROUND, new Color(shownRgb));
        RoundedUtil.drawRoundOutline(swX, swY, swatch, swatch, MusicWidgets.CORNER_SMALL, M3.Shape.POWER_ROUND, 1f,
            MusicWidgets.withAlpha(MusicWidgets.outlineVariant(), 0.6f));

        // Field: surfaceContainer resting, surfaceContainerHigh while focused, primary outline
        // ramp only while focused.
        Color bg = focused ? MusicWidgets.surfaceContainerHigh() : MusicWidgets.surfaceContainer();
        RoundedUtil.drawRound(fx, fy, fieldW, fh, M3.Shape.full(fh), M3.Shape.POWER_ROUND, enabled ? bg : MusicWidgets.withAlpha(bg, 0.5f));
        if (colorFocusK[cf] > 0.001f) {
            RoundedUtil.drawRoundOutline(fx, fy, fieldW, fh, M3.Shape.full(fh), M3.Shape.POWER_ROUND, 2f,
                MusicWidgets.withAlpha(MusicWidgets.primary(), colorFocusK[cf]));
        }

        TrueTypeFont f = M3.Type.bodyMedium();
        String shown = "#" + (focused ? colorBuf + "│" : MusicSettings.hex(rgb));
        Color tcol = enabled ? MusicWidgets.onSurface() : MusicWidgets.onSurfaceVariant();
        f.drawString(shown, fx + 24f, f.centerYIn(fy, fh), tcol.getRGB());
        return y + ROW_H;
    }

    private void focusColor(int cf) {
        colorClicked = true;
        // Only one colour field can be live at a time — clicking a second one commits the
        // first rather than silently dropping whatever was half-typed into it.
        if (colorFocused != CF_NONE && colorFocused != cf) commitColor();
        colorFocused = cf;
        colorBefore = cf == CF_BASE ? MusicSettings.lyricsColor : MusicSettings.lyricsHighlightColor;
        colorBuf = MusicSettings.hex(colorBefore);
    }

    /** Writes the buffer to the focused colour and saves if it parses as hex, then clears focus. */
    private void commitColor() {
        if (colorFocused == CF_NONE) return;
        Integer p = MusicSettings.parseHex(colorBuf);
        if (p != null) {
            if (colorFocused == CF_BASE) MusicSettings.lyricsColor = p; else MusicSettings.lyricsHighlightColor = p;
            MusicSettings.save();
        }
        colorFocused = CF_NONE;
        colorBuf = "";
    }

    private boolean colorKeyTyped(char c, int key) {
        if (key == 28 /* ENTER */) { commitColor(); return true; }
        if (key == 1 /* ESCAPE */) {   // discard the edit, undoing what was applied live
            if (colorFocused == CF_BASE) MusicSettings.lyricsColor = colorBefore; else MusicSettings.lyricsHighlightColor = colorBefore;
            colorFocused = CF_NONE;
            colorBuf = "";
            return true;
        }
        if (key == 14 /* BACKSPACE */) {
            if (!colorBuf.isEmpty()) colorBuf = colorBuf.substring(0, colorBuf.length() - 1);
            applyColorLive();
            return true;
        }
        if (ctrl() && key == 47 /* V */) {
            String clip = class_310.method_1551().field_1774.method_1460();
            // hex only, stop at 6 digits (the max a colour field takes)
            if (clip != null) {
                for (char ch : clip.toCharArray()) {
                    if (colorBuf.length() >= 6) break;
                    if (isHex(ch)) colorBuf += Character.toUpperCase(ch);
                }
                applyColorLive();
            }
            return true;
        }
        if (isHex(c) && colorBuf.length() < 6) {
            colorBuf += Character.toUpperCase(c);   // stored upper-case
            applyColorLive();
        }
        return true;   // always consume while a field is focused
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /** Writes the buffer to the focused colour while typing, as soon as it parses, without saving. */
    private void applyColorLive() {
        Integer p = MusicSettings.parseHex(colorBuf);
        if (p == null) return;
        if (colorFocused == CF_BASE) MusicSettings.lyricsColor = p;
        else if (colorFocused == CF_HIGH) MusicSettings.lyricsHighlightColor = p;
    }

    private float frac(int id) {
        switch (id) {
            case SL_BLUR_RADIUS: return (MusicSettings.blurRadius - 1) / 7f;
            case SL_BLUR_OFFSET: return (MusicSettings.blurOffset - 1) / 9f;
            case SL_LYRICS_X: return MusicSettings.lyricsX;
            case SL_LYRICS_Y: return MusicSettings.lyricsY;
            case SL_SCALE: return ((pendingScale >= 1 ? pendingScale : MusicSettings.fixedGuiScale) - 1f) / 3f;
            case SL_LYRICS_LINES: return (MusicSettings.lyricsVisibleLines - 1) / 4f;      // 1..5
            case SL_LYRIC_BLUR_STR: return (MusicSettings.lyricsBlurStrength - 0.5f) / 2.5f;   // 0.5..3.0
            case SL_LYRIC_SCALE: return (MusicSettings.lyricsScaleFactor - 1f) / 0.6f;          // 1.0..1.6
            case SL_LYRIC_FONT: return (MusicSettings.lyricsFontSize - 0.7f) / 0.9f;            // 0.7..1.6
            case SL_BREATHE_CYCLE: return (MusicSettings.lyricsBreatheCycleMs - 1000) / 7000f;  // 1.0..8.0 s
            case SL_BREATHE_DEPTH: return MusicSettings.lyricsBreatheDepth / 0.15f;             // 0..15%
            case SL_BREATHE_RAMP: return MusicSettings.lyricsBreatheRampMs / 2000f;             // 0..2000 ms
            case SL_AMBIENT_WAIT: return (MusicSettings.ambientStableMs - 5000) / 55000f;       // 5..60 s
            case SL_LYRIC_OPACITY: return (MusicSettings.lyricsOpacity - 0.2f) / 0.8f;          // 20%..100%
            case SL_FLOATING_SIZE: return (MusicSettings.floatingLyricsSize - 0.7f) / 0.9f;     // 0.7×..1.6×
            case SL_FLOATING_BG_OPACITY: return MusicSettings.floatingLyricsBackgroundOpacity;   // 0..1 linear
            case SL_FLOATING_BORDER_STRENGTH: return MusicSettings.floatingLyricsRhythmBorderStrength; // 0..1 linear
            default: return 0f;
        }
    }

    /** Maps the pointer x-position onto the dragged slider, inverting its own {@link #frac}. */
    private void applyDrag(int mx) {
        int id = dragging;
        if (id < 0 || slW[id] <= 0) return;
        float half = 10f;                              // half of the 20px slider hit zone
        float travel = slW[id] - half * 2f;            // track width the knob centre moves across
        if (travel <= 0) return;
        float f = Math.max(0f, Math.min(1f, (mx - slX[id] - half) / travel));
        switch (id) {
            case SL_BLUR_RADIUS: MusicSettings.blurRadius = 1 + Math.round(f * 7f); break;
            case SL_BLUR_OFFSET: MusicSettings.blurOffset = 1 + Math.round(f * 9f); break;
            case SL_LYRICS_X: MusicSettings.lyricsX = f; break;
            case SL_LYRICS_Y: MusicSettings.lyricsY = f; break;
            case SL_SCALE: pendingScale = 1f + Math.round(f * 6f) * 0.5f; break;   // 1.0..4.0, step 0.5
            case SL_LYRICS_LINES: MusicSettings.lyricsVisibleLines = 1 + Math.round(f * 4f); break;   // 1..5
            case SL_LYRIC_BLUR_STR: MusicSettings.lyricsBlurStrength = 0.5f + Math.round(f * 25f) / 10f; break;  // 0.5..3.0, step 0.1
            case SL_LYRIC_SCALE: MusicSettings.lyricsScaleFactor = 1f + Math.round(f * 30f) / 50f; break;        // 1.0..1.6, step 0.02
            case SL_LYRIC_FONT: MusicSettings.lyricsFontSize = 0.7f + Math.round(f * 18f) / 20f; break;          // 0.7..1.6, step 0.05
            case SL_BREATHE_CYCLE: MusicSettings.lyricsBreatheCycleMs = 1000 + Math.round(f * 28f) * 250; break; // 1.0..8.0 s, step 0.25 s
            case SL_BREATHE_DEPTH: MusicSettings.lyricsBreatheDepth = Math.round(f * 30f) / 200f; break;          // 0..15%, step 0.5%
            case SL_BREATHE_RAMP: MusicSettings.lyricsBreatheRampMs = Math.round(f * 20f) * 100; break;           // 0..2000 ms, step 100 ms
            case SL_AMBIENT_WAIT: MusicSettings.ambientStableMs = 5000 + Math.round(f * 11f) * 5000; break;       // 5..60 s, step 5 s
            case SL_LYRIC_OPACITY: MusicSettings.lyricsOpacity = 0.2f + Math.round(f * 16f) / 20f; break;         // 20%..100%, step 5%
            case SL_FLOATING_SIZE: MusicSettings.floatingLyricsSize = 0.7f + Math.round(f * 18f) / 20f; break;     // 0.7×..1.6×, step 0.05
            case SL_FLOATING_BG_OPACITY: MusicSettings.floatingLyricsBackgroundOpacity = Math.round(f * 20f) / 20f; break;        // 0..100%, step 5%
            case SL_FLOATING_BORDER_STRENGTH: MusicSettings.floatingLyricsRhythmBorderStrength = Math.round(f * 20f) / 20f; break; // 0..100%, step 5%
        }
        // Live binding: written into MusicSettings as the value changes; persisted on release.
    }

    private void toggle(int id) {
        switch (id) {
            case SW_BLUR: MusicSettings.blur = !MusicSettings.blur; break;
            case SW_LYRICS: MusicSettings.showLyrics = !MusicSettings.showLyrics; break;
            case SW_SPECTRUM: MusicSettings.showSpectrum = !MusicSettings.showSpectrum; break;
            case SW_FOLLOW: MusicSettings.followGuiScale = !MusicSettings.followGuiScale; break;
            case SW_INTERLUDE: MusicSettings.showInterludeDots = !MusicSettings.showInterludeDots; break;
            case SW_WAVY: MusicSettings.progressWavy = !MusicSettings.progressWavy; break;
            case SW_EMPHASIS: MusicSettings.lyricsEmphasisScale = !MusicSettings.lyricsEmphasisScale; break;
            case SW_LYRIC_BLUR: MusicSettings.lyricsBlur = !MusicSettings.lyricsBlur; break;
            case SW_ROLE_ALIGN: MusicSettings.lyricsRoleAlign = !MusicSettings.lyricsRoleAlign; break;
            case SW_GLOW: MusicSettings.lyricsGlow = !MusicSettings.lyricsGlow; break;
            case SW_BREATHE: MusicSettings.lyricsBreathe = !MusicSettings.lyricsBreathe; break;
            case SW_REACTIVE_BG: MusicSettings.lyricsReactiveBg = !MusicSettings.lyricsReactiveBg; break;
            case SW_CROSSFADE: MusicSettings.crossfade = !MusicSettings.crossfade; break;
            case SW_AUTOMIX: MusicSettings.automix = !MusicSettings.automix; break;
            case SW_AMBIENT: MusicSettings.ambientAuto = !MusicSettings.ambientAuto;
                AmbientMusicController.reset(); break;
            case SW_LYRIC_AUTOCOLOR: MusicSettings.lyricsAutoColor = !MusicSettings.lyricsAutoColor; break;
            case SW_AUDIO_TRANSPORT: MusicSettings.audioTransport = !MusicSettings.audioTransport; break;
            case SW_FLOATING_RHYTHM_BORDER: MusicSettings.floatingLyricsRhythmBorder = !MusicSettings.floatingLyricsRhythmBorder; break;
            case SW_CADENZA_FS: MusicSettings.cadenzaFullscreen = !MusicSettings.cadenzaFullscreen; break;
            case SW_PLAY_IN_GAME: MusicSettings.playInGame = !MusicSettings.playInGame; break;
            case SW_ALLMUSIC_SYNC:
                MusicSettings.allmusicSync = !MusicSettings.allmusicSync;
                if (!MusicSettings.allmusicSync) MusicPlayerGui.INSTANCE.stopExternal();
                break;
            default: return;
        }
        switchClickNs[id] = System.nanoTime();
        MusicSettings.save();
    }

    private boolean hit(float x, float y, float w, float h) {
        if (clickY < cy || clickY > cy + ch) return false;
        return clickX >= x && clickX <= x + w && clickY >= y && clickY <= y + h;
    }

    private boolean inside(float x, float y, float w, float h, int mx, int my) {
        if (my < cy || my > cy + ch) return false;
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /** Touch-target hit test that only trusts a point inside the viewport, so a row scrolled
     *  beneath the header can't take it. */
    private boolean touchedIn(float x, float y, float w, float h, int mx, int my) {
        if (my < cy || my > cy + ch) return false;
        return M3.Size.touched(x, y, w, h, mx, my);
    }

    @Override public boolean mouseClicked(int mx, int my, int btn) {
        clickX = mx; clickY = my; consumed = false;
        boolean wasFocused = dirFocused;
        colorClicked = false;
        mode = CLICK; walk(mx, my); mode = DRAW;
        if (wasFocused && !dirFocused) commitDir();   // focus moved off the directory field → commit it
        // Clicking anything that isn't a colour field blurs (commits) a focused one —
        // a click on the other colour field switches focus there instead
        // (focusColor() already committed this one first), so don't double-commit.
        if (!colorClicked && colorFocused != CF_NONE) commitColor();
        return consumed;
    }

    @Override public void mouseReleased(int mx, int my, int btn) {
        if (dragging >= 0) { dragging = -1; MusicSettings.save(); }
        bsHeld = false;
    }

    // Key capture for the focused colour field or directory field.
    @Override public boolean keyTyped(char c, int key) {
        if (colorFocused != CF_NONE) return colorKeyTyped(c, key);
        if (!dirFocused) return false;
        String cur = MusicSettings.localMusicDir == null ? "" : MusicSettings.localMusicDir;
        if (key == 14 /* BACKSPACE */) {
            if (!cur.isEmpty()) MusicSettings.localMusicDir = cur.substring(0, cur.length() - 1);
            if (!bsHeld) { bsHeld = true; bsHeldMs = System.currentTimeMillis(); bsReps = -1; }
            return true;
        }
        bsHeld = false;
        if (key == 28 /* ENTER */) { commitDir(); dirFocused = false; return true; }
        if (ctrl() && key == 47 /* V */) {
            String clip = class_310.method_1551().field_1774.method_1460();
            if (clip != null && !clip.isEmpty()) {
                StringBuilder sb = new StringBuilder(cur);
                for (char ch : clip.toCharArray()) if (ch >= 32) sb.append(ch);   // strip control chars
                MusicSettings.localMusicDir = sb.toString();
            }
            return true;
        }
        // Printable characters only; NUL, 0x16 and other control characters are not appended.
        if (c > 0 && c != 0x16 && !Character.isISOControl(c)) { MusicSettings.localMusicDir = cur + c; return true; }
        return false;
    }

    private static boolean ctrl() {
        long h = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetKey(h, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(h, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
    }

    private void commitDir() {
        if (MusicSettings.localMusicDir != null) MusicSettings.localMusicDir = MusicSettings.localMusicDir.trim();
        MusicSettings.save();
        host.onLocalDirChanged();   // rescans the new directory
    }

    /** Holding Backspace keeps deleting after the initial delay. */
    private void stepDirBackspace() {
        if (!dirFocused || !bsHeld) return;
        long win = class_310.method_1551().method_22683().method_4490();
        if (GLFW.glfwGetKey(win, GLFW.GLFW_KEY_BACKSPACE) != GLFW.GLFW_PRESS) { bsHeld = false; return; }
        String cur = MusicSettings.localMusicDir;
        if (cur == null || cur.isEmpty()) return;
        long elapsed = System.currentTimeMillis() - bsHeldMs;
        if (elapsed <= BS_INITIAL) return;
        long reps = (elapsed - BS_INITIAL) / BS_REPEAT;
        long prev = bsReps;
        bsReps = reps;
        if (reps > prev) MusicSettings.localMusicDir = cur.substring(0, cur.length() - 1);
    }
}
