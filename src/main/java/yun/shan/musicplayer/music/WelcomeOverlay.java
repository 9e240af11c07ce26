/*
 * Draws a one-time welcome card over the player and swallows input until its single button is
 * clicked. draw is called every frame with the player bounds and mouse position; it advances the
 * fade from frame time, lays out the button hit box and paints scrim, card, logo, text and button
 * with alpha scaled by eased progress. handleClick tests the hit box from the latest draw, so draw
 * must run before clicks are checked. isActive stays true through the fade-out, so input remains
 * blocked while the card disappears.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * 首次打开播放器时的欢迎引导。
 * <p>
 * 一张居中的卡片：Logo、标题副标，以及一行特性说明，
 * 底部一枚主按钮「开始使用」。点击后写入 {@link MusicSettings#welcomeSeen}，
 * 之后不再出现。卡片带淡入与上移入场动画。
 *
 * @see MusicPlayerGui
 */
@Environment(EnvType.CLIENT)
final class WelcomeOverlay {

    private static final float SHELL_POWER = 2.2f;

    // ── 文案 ──
    private static final String[] FEATURES = {
            "更多平台 环境感知 舒适界面",
    };

    private final MusicPlayerGui gui;

    /** 是否正在展示（由 {@link MusicSettings#welcomeSeen} 的首次初始化决定）。 */
    private boolean showing;
    /** 入场 / 退场动画进度 0→1。 */
    private float k = 0f;
    /**
     * Timestamp of the previous frame; 0 marks the first frame, which gets dt 0 so the animation
     * starts from rest.
     */
    private long lastNs = 0L;

    // 按钮命中区（每帧由 draw 重算）
    private float btnX, btnY, btnW, btnH;
    private float btnHoverK, btnPressK;
    private boolean btnPressed;

    WelcomeOverlay(MusicPlayerGui gui) {
        this.gui = gui;
        // Read once at construction; in this class only dismiss changes it afterwards.
        this.showing = !MusicSettings.welcomeSeen;
    }

    /** 是否应拦截所有输入（覆盖在播放器之上）。 */
    boolean isActive() {
        // The 0.001 threshold keeps input blocked until the fade-out has finished.
        return showing || k > 0.001f;
    }

    /** 开始使用：收起欢迎页并持久化“已看过”。 */
    void dismiss() {
        // Repeated clicks save the settings only once.
        if (!showing) return;
        showing = false;
        MusicSettings.welcomeSeen = true;
        MusicSettings.save();
    }

    void draw(float gx, float gy, float gw, float gh,
                     int mx, int my) {
        long now = System.nanoTime();
        double dt = lastNs == 0L ? 0.0 : (now - lastNs) / 1_000_000_000.0;
        lastNs = now;
        // Capping dt at 50 ms keeps a long stall from jumping the animation in one frame.
        if (dt > 0.05) dt = 0.05;

        // ── 开合动画 ──
        float target = showing ? 1f : 0f;
        // Frame-rate independent exponential approach with a 0.14 s time constant: one 50 ms step
        // moves k about 30% of the way, since 1 − e^(−0.357) ≈ 0.30.
        k += (target - k) * (1f - (float) Math.exp(-dt / 0.14));
        // Snapping lets k reach exactly 0, so isActive turns false.
        if (Math.abs(target - k) < 0.002f) k = target;
        float sm = k * k * (3f - 2f * k);   // smoothstep

        // ── 遮罩 ──
        RoundedUtil.drawRound(gx, gy, gw, gh, 28f, SHELL_POWER, new Color(0, 0, 0, (int) (150f * sm)));

        // ── 卡片 ──
        float cardW = Math.min(gw * 0.72f, 420f);
        float cardH = Math.min(gh * 0.88f, 460f);
        float cardX = gx + (gw - cardW) / 2f;
        float cardY = gy + (gh - cardH) / 2f + (1f - sm) * 12f;   // 自下而上轻弹
        float cx = cardX + cardW / 2f;

        float pad = 24f;
        // 按钮区（先定好命中，再画内容）
        btnW = Math.min(cardW - pad * 2f, 220f);
        btnH = 48f;
        btnX = cx - btnW / 2f;
        btnY = cardY + cardH - pad - btnH;
        // Hover counts only while showing, so the button does not react while fading out.
        boolean hovered = showing && M3.Size.touched(btnX, btnY, btnW, btnH, mx, my);
        if (showing) {
            btnHoverK = M3.Motion.step(btnHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
            btnPressK = M3.Motion.step(btnPressK, btnPressed ? 1f : 0f, M3.Motion.TAU_SPATIAL, dt);
        } else { btnHoverK = 0f; btnPressK = 0f; }

        // The hit box is updated before this early return, so handleClick has current geometry
        // even on frames that draw nothing.
        if (sm <= 0.02f) return;

        RoundedUtil.drawRound(cardX, cardY, cardW, cardH, 28f, SHELL_POWER,
                MusicWidgets.withAlpha(MusicWidgets.surfaceContainerHigh(), sm));

        float cursorY = cardY + pad + 12f;

        // ── Logo ──
        float markD = 148f;
        int logoTex = RenderUtil.loadTexture("/assets/musicplayer/logo/logo_white.png");
        // A non-positive texture id skips the logo, but its space is still reserved, so the text
        // below stays in place.
        if (logoTex > 0) {
            RoundedUtil.drawRoundImage(logoTex, cx - markD / 2f, cursorY, markD, markD, 0f, sm);
        }
        cursorY += markD + 16f;

        // ── 标题 ──
        TrueTypeFont titleFont = M3.Type.headlineMediumEmph();
        titleFont.drawCenteredString("欢迎使用 Melodify", cx, cursorY, withAlpha(MusicWidgets.onSurface(), sm));
        cursorY += titleFont.getHeight() + 8f;

        TrueTypeFont subFont = M3.Type.titleMedium();
        subFont.drawCenteredString("每一段旋律，都值得被重塑。", cx, cursorY, withAlpha(MusicWidgets.onSurfaceVariant(), sm));
        cursorY += subFont.getHeight() + 24f;

        // ── 特性列表 ──
        TrueTypeFont featFont = M3.Type.bodyMedium();
        for (String line : FEATURES) {
            featFont.drawCenteredString(line, cx, cursorY, withAlpha(MusicWidgets.onSurfaceVariant(), sm * 0.92f));
            cursorY += featFont.getHeight() + 12f;
        }

        // ── 主按钮 ──
        float btnR = MusicWidgets.buttonRadius(btnH, btnPressK);
        RoundedUtil.drawRound(btnX, btnY, btnW, btnH, btnR, SHELL_POWER, withAlphaColor(MusicWidgets.primary(), sm));
        if (btnHoverK > 0.001f) {
            Color op = MusicWidgets.onPrimary();
            RoundedUtil.drawRound(btnX, btnY, btnW, btnH, btnR, SHELL_POWER,
                    new Color(op.getRed(), op.getGreen(), op.getBlue(),
                            (int) (255f * sm * btnHoverK * 0.10f)));
        }
        TrueTypeFont btnFont = M3.Type.labelLargeEmph();
        btnFont.drawCenteredString("开始使用", cx, MusicWidgets.centerY(btnFont, btnY, btnH),
                withAlpha(MusicWidgets.onPrimary(), sm));
    }

    /** 拦截点击。命中按钮即收起。展示期间吞掉底层输入。 */
    boolean handleClick(int mx, int my) {
        if (!showing) return isActive();
        if (M3.Size.touched(btnX, btnY, btnW, btnH, mx, my)) {
            btnPressed = true;
            dismiss();
        }
        return true;
    }

    void releasePress() {
        btnPressed = false;
    }

    private static int withAlpha(Color c, float a) {
        // The factor is clamped to [0, 1] before scaling the color's own alpha, which is then
        // packed with the RGB bits into an ARGB int.
        int alpha = (int) (c.getAlpha() * Math.max(0f, Math.min(1f, a)));
        return (alpha << 24) | (c.getRGB() & 0x00FFFFFF);
    }
    private static Color withAlphaColor(Color c, float a) {
        int alpha = (int) (c.getAlpha() * Math.max(0f, Math.min(1f, a)));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}
