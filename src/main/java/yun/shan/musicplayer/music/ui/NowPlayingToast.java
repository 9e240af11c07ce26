/*
 * Shows a brief now-playing card centered near the bottom of the screen. show stores the song's
 * title, artist and a start time in static fields, and renderHud, called each frame, works out the
 * card's size, position, alpha and offset from that shared state. The timeline is 240 ms in, 2400
 * ms hold and 420 ms out, 3060 ms in total, after which visible is cleared. A later show
 * overwrites the fields and restarts the timeline.
 */
package yun.shan.musicplayer.music.ui;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * 正在播放的 HUD 提示卡片,显示于屏幕下方;仅在没有打开任何界面时显示。
 */
@Environment(EnvType.CLIENT)
public final class NowPlayingToast {
    private static final long ENTER_MS = 240L;
    private static final long HOLD_MS = 2400L;
    private static final long EXIT_MS = 420L;

    private static final float MAX_W = 360f;
    private static final float MIN_W = 190f;
    private static final float PAD_X = 16f;
    private static final float PAD_Y = 10f;
    private static final float GAP = 3f;

    private static String title = "";
    private static String artist = "";
    private static long shownAtNs = 0L;
    private static boolean visible = false;

    private NowPlayingToast() {}

    public static void show(SongInfo song) {
        class_310 mc = class_310.method_1551();
        // A null song, or a non-null field_1755, leaves any current toast untouched; a null name
        // or artist becomes an empty string.
        if (mc.field_1755 != null || song == null) return;
        title = song.name == null ? "" : song.name;
        artist = song.artist == null ? "" : song.artist;
        shownAtNs = System.nanoTime();
        visible = true;
    }

    public static void renderHud() {
        class_310 mc = class_310.method_1551();
        // Clearing visible here means a toast hidden this way does not come back when field_1755
        // is cleared; only a new show brings it back.
        if (mc.field_1755 != null) {
            visible = false;
            return;
        }
        if (!visible) return;

        long elapsedMs = (System.nanoTime() - shownAtNs) / 1_000_000L;
        long totalMs = ENTER_MS + HOLD_MS + EXIT_MS;
        if (elapsedMs >= totalMs) {
            visible = false;
            return;
        }

        TrueTypeFont labelFont = M3.Type.labelMediumEmph();
        TrueTypeFont titleFont = M3.Type.titleMediumEmph();
        TrueTypeFont artistFont = M3.Type.bodyMedium();

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();

        // Text gets at most 328 px (360 minus both paddings), and less on narrow screens: at
        // screenW 300 it gets 236, so with the 32 px of padding the card leaves 16 px on each
        // side.
        float maxTextW = Math.min(MAX_W - PAD_X * 2f, screenW - 32f - 32f);
        String displayTitle = MusicWidgets.trim(title, (int) maxTextW, titleFont);
        String displayArtist = MusicWidgets.trim(artist, (int) maxTextW, artistFont);

        float textW = Math.max(labelFont.getStringWidth(displayLabel()),
                Math.max(titleFont.getStringWidth(displayTitle), artistFont.getStringWidth(displayArtist)));
        // Width is the widest of the three lines plus padding, clamped to 190–360 and then to
        // screenW − 32; text 100 px wide gives 132, which is raised to 190.
        float cardW = Math.max(MIN_W, Math.min(MAX_W, textW + PAD_X * 2f));
        cardW = Math.min(cardW, screenW - 32f);
        float cardH = PAD_Y * 2f + labelFont.getHeight() + GAP + titleFont.getHeight() + GAP + artistFont.getHeight();
        float cardX = (screenW - cardW) / 2f;
        float cardY = screenH - 22f - 8f - cardH;

        float alpha = animationAlpha(elapsedMs);
        // While entering, the card rises from 8 px below its resting place (at 120 ms easeOut is
        // 0.75, so 2 px remain); once the exit starts, this is replaced by an upward drift of up
        // to 5 px.
        float offsetY = (1f - easeOut(Math.min(1f, elapsedMs / (float) ENTER_MS))) * 8f;
        if (elapsedMs > ENTER_MS + HOLD_MS) {
            offsetY = -easeIn((elapsedMs - ENTER_MS - HOLD_MS) / (float) EXIT_MS) * 5f;
        }
        cardY += offsetY;

        Color surface = MusicWidgets.withAlpha(MusicWidgets.surfaceContainerHigh(), 0.96f * alpha);
        RoundedUtil.drawRound(cardX, cardY, cardW, cardH, MusicWidgets.CORNER_LARGE, MusicWidgets.POWER, surface);
        RoundedUtil.drawRoundOutline(cardX, cardY, cardW, cardH, MusicWidgets.CORNER_LARGE, MusicWidgets.POWER, 1f,
                MusicWidgets.withAlpha(MusicWidgets.outlineVariant(), 0.72f * alpha));

        float textX = cardX + PAD_X;
        float y = cardY + PAD_Y;
        labelFont.drawString(displayLabel(), textX, y, MusicWidgets.alpha(MusicWidgets.primary(), alpha));
        y += labelFont.getHeight() + GAP;
        titleFont.drawString(displayTitle, textX, y, MusicWidgets.alpha(MusicWidgets.onSurface(), alpha));
        y += titleFont.getHeight() + GAP;
        artistFont.drawString(displayArtist, textX, y, MusicWidgets.alpha(MusicWidgets.onSurfaceVariant(), alpha));
    }

    private static String displayLabel() {
        return "";
    }

    /**
     * At 120 ms alpha is easeOut(0.5) = 0.75; 210 ms into the exit it is 1 − easeIn(0.5) = 0.75.
     */
    private static float animationAlpha(long elapsedMs) {
        if (elapsedMs < ENTER_MS) return easeOut(elapsedMs / (float) ENTER_MS);
        long exitStart = ENTER_MS + HOLD_MS;
        if (elapsedMs <= exitStart) return 1f;
        return 1f - easeIn((elapsedMs - exitStart) / (float) EXIT_MS);
    }

    /**
     * Both curves clamp t to [0,1] first, so callers may pass ratios past the end of a phase.
     */
    private static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - t) * (1f - t);
    }

    private static float easeIn(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t;
    }
}
