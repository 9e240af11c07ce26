/*
 * Shows a one-time notice dialog over the lyrics page until the user acknowledges it, and stores
 * that acknowledgement in MusicSettings. The constructor and refresh decide whether it should
 * show. draw runs once per frame: it eases an animated visibility k toward 0 or 1, then lays out
 * and paints the backdrop, card, text and button. draw also stores the button rectangle that
 * handleClick tests, so clicks only hit the button after at least one draw. releasePress clears
 * the pressed flag that draw animates.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * 「关于此歌词页」弹窗 —— 叠在 Cadenza 之上的 M3 对话框：
 *
 * <ul>
 * <li>未读时（由 {@link MusicSettings#cadenzaNoticeSeen} 记录）在构造时即显示；</li>
 * <li>{@link #refresh()} 在「未读」且已完全淡出时重新置为显示；</li>
 * <li>{@link #isActive()} 在显示中或可见度动画尚未衰减到 0 时为真；</li>
 * <li>仅 {@link #dismiss()} 会置 {@code cadenzaNoticeSeen = true} 并写盘。</li>
 * </ul>
 *
 * <h3>动画</h3> {@code k} 为动画化可见度（0..1），按与帧率无关的指数缓动趋向目标；
 * {@link #isActive()} 将淡出阶段也视为活动。
 */
@Environment(EnvType.CLIENT)
final class CadenzaNotice {

    /** 圆角形状的幂次。 */
    private static final float SHELL_POWER = 2.2f;

    private static final String TITLE = "关于此歌词页";

    /** 正文（须完全可见 —— 因无滚动）。 */
    private static final String[] BODY = {
            "该歌词页面参考了 Folia MusicPlayer 的",
            "“心象 / Cadenza” 预设，原作者 demo_author。",
            "",
            "原项目采用 AGPL-3.0 开源协议。",
            "本页面为参考其效果的二次改造版本，",
            "请一并支持原作者的项目。",
            "",
            "相关代码将于 GitHub 开源。"
    };

    /**
     * This is the target state. k trails behind it, which is why the dialog still counts as active
     * while it fades out.
     */
    private boolean showing;
    /** 当前可见度（0..1），每帧按指数缓动趋向目标值。 */
    private float k = 0f;
    /**
     * Zero means no frame has been drawn yet, so the first frame gets dt 0 and k does not jump.
     */
    private long lastNs = 0L;

    /**
     * draw rewrites these every frame and handleClick reads them. Before the first draw they are
     * all zero, so no click can hit the button.
     */
    private float btnX, btnY, btnW, btnH;
    private float btnHoverK, btnPressK;
    private boolean btnPressed;

    CadenzaNotice() {
        // 若尚未读过，则直接显示。
        this.showing = !MusicSettings.cadenzaNoticeSeen;
    }

    /** 显示中或仍在淡出时为真。 */
    boolean isActive() {
        return showing || k > 0.001f;
    }

    /**
     * 未读且已完全淡出时重新显示。
     */
    void refresh() {
        // Once dismiss has set the seen flag, this never reopens the dialog. Waiting for k to
        // settle near zero keeps a still-fading dialog from snapping back to shown.
        if (!MusicSettings.cadenzaNoticeSeen && k <= 0.001f) {
            this.showing = true;
        }
    }

    /** 关闭并将已读状态持久化。 */
    void dismiss() {
        // The guard stops repeated clicks from saving the settings again.
        if (!showing) return;
        this.showing = false;
        MusicSettings.cadenzaNoticeSeen = true;
        MusicSettings.save();
    }

    /**
     * 绘制遮罩与 M3 对话框。
     */
    void draw(float scrW, float scrH, int mx, int my) {
        long now = System.nanoTime();
        double dt = lastNs == 0L ? 0.0 : (now - lastNs) / 1.0e9;
        lastNs = now;
        // dt is capped at 50 ms, so after a long stall k moves at most one normal step instead of
        // jumping to its target.
        if (dt > 0.05) dt = 0.05;

        float target = showing ? 1f : 0f;
        // 与帧率无关的指数缓动。
        k += (target - k) * (1f - (float) Math.exp(-dt / 0.14));
        // At 60 fps, dt is about 0.0167, so each frame closes about 11% of the gap (1 -
        // e^(-0.119)). This snap ends the otherwise endless approach.
        if (Math.abs(target - k) < 0.002f) k = target;
        if (!isActive()) return;

        /* ---------- 遮罩 ---------- */
        // 可见度经 smoothstep 曲线得到 sm。
        float sm = k * k * (3f - 2f * k);
        // The backdrop alpha scales with sm and reaches 170 out of 255 when fully shown.
        RoundedUtil.drawRound(0, 0, scrW, scrH, 0, SHELL_POWER,
                new Color(0, 0, 0, (int) (170f * sm)));

        /* ---------- 对话框几何 ---------- */
        float cardW = Math.min(scrW * 0.64f, 460f);
        // On a 1280x720 screen, the card is min(819.2, 460) = 460 wide and min(590.4, 380) = 380
        // tall, centered on screen.
        float cardH = Math.min(scrH * 0.82f, 380f);
        float cardX = (scrW - cardW) / 2f;
        // 入场时对话框自下方略微上移。
        float cardY = (scrH - cardH) / 2f + (1f - sm) * 12f;
        float cx = cardX + cardW / 2f;
        float pad = 24f;

        // 按钮固定于对话框底边。
        btnW = Math.min(cardW - pad * 2f, 200f);
        btnH = 48f;
        btnX = cx - btnW / 2f;
        // The button's bottom edge sits one pad above the card's bottom edge.
        btnY = cardY + cardH - pad - btnH;

        // Hover is only detected while showing, so a fading dialog never highlights the button.
        boolean hovered = showing && M3.Size.touched(btnX, btnY, btnW, btnH, mx, my);
        if (showing) {
            btnHoverK = M3.Motion.step(btnHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
            btnPressK = M3.Motion.step(btnPressK, btnPressed ? 1f : 0f, M3.Motion.TAU_SPATIAL, dt);
        } else {
            btnHoverK = 0f;
            btnPressK = 0f;
        }

        // 可见度过低时只绘制遮罩。
        if (sm <= 0.02f) return;

        // 对话框背景。
        RoundedUtil.drawRound(cardX, cardY, cardW, cardH, 28f, SHELL_POWER,
                MusicWidgets.withAlpha(MusicWidgets.surfaceContainerHigh(), sm));

        float y = cardY + pad;

        // Title.
        TrueTypeFont t = M3.Type.headlineSmallEmph();
        t.drawCenteredString(TITLE, cx, y, withAlpha(MusicWidgets.onSurface(), sm));
        y += t.getHeight() + 16f;

        // 正文，空行只占位不绘制。
        TrueTypeFont body = M3.Type.bodyMedium();
        for (String line : BODY) {
            if (!line.isEmpty()) {
                body.drawCenteredString(line, cx, y, withAlpha(MusicWidgets.onSurfaceVariant(), sm * 0.95f));
            }
            // Empty lines still advance y, which keeps the blank gaps between paragraphs.
            y += body.getHeight() + 8f;
        }

        // 按钮：主色底 + 悬停状态层。
        float br = MusicWidgets.buttonRadius(btnH, btnPressK);
        RoundedUtil.drawRound(btnX, btnY, btnW, btnH, br, SHELL_POWER, withAlphaColor(MusicWidgets.primary(), sm));
        // At full visibility and hover, the overlay alpha is 255 × 0.1 ≈ 25.
        if (btnHoverK > 0.001f) {
            Color op = MusicWidgets.onPrimary();
            RoundedUtil.drawRound(btnX, btnY, btnW, btnH, br, SHELL_POWER,
                    new Color(op.getRed(), op.getGreen(), op.getBlue(), (int) (255f * sm * btnHoverK * 0.1f)));
        }
        TrueTypeFont bf = M3.Type.labelLargeEmph();
        bf.drawCenteredString("我知道了", cx, MusicWidgets.centerY(bf, btnY, btnH), withAlpha(MusicWidgets.onPrimary(), sm));
    }

    /**
     * 显示中拦截所有点击，点中按钮则关闭；淡出期间同样拦截。
     */
    boolean handleClick(int mx, int my) {
        if (!showing) return isActive();
        // Pressing the button also dismisses the dialog at once, so the next draw resets both
        // button animations to zero.
        if (M3.Size.touched(btnX, btnY, btnW, btnH, mx, my)) { btnPressed = true; dismiss(); }
        return true;
    }

    void releasePress() {
        btnPressed = false;
    }

    /* ---------- 透明度辅助方法 ---------- */

    /** 按系数缩放 alpha，返回 ARGB 整数。 */
    private static int withAlpha(Color c, float a) {
        int alpha = (int) (c.getAlpha() * Math.max(0f, Math.min(1f, a)));
        // An alpha of 255 with a factor of 0.5 gives 127. The factor is clamped to 0..1 first.
        return (alpha << 24) | (c.getRGB() & 0xFFFFFF);
    }

    /** 按系数缩放 alpha，返回新的 Color。 */
    private static Color withAlphaColor(Color c, float a) {
        int alpha = (int) (c.getAlpha() * Math.max(0f, Math.min(1f, a)));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

}
