package yun.shan.musicplayer.music.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.SpringAnim;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.provider.QQMusicProvider;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * M3 左侧 Navigation Rail。每个 destination 是 "active indicator pill(40×24) + icon +
 * label" 组合;选中项 icon/label 用 on-secondary-container,未选中用 on-surface-variant,
 * 区分靠 indicator 高亮底。
 */
@Environment(EnvType.CLIENT)
public final class NavRail {
    public static final String[] LABELS = {"", "", "", "", ""};
    private static final char[] ICON_OUTLINED = {};

    public static final float WIDTH = 42;
    private static final float ITEM_H = 48;
    private static final float INDICATOR_W = 40;
    private static final float INDICATOR_H = 24;
    private static final float ITEM_PAD = 4;       // 每项顶部到 indicator 的间隙
    // icon 和 label 之间的垂直间距
    private static final float ICON_LABEL_GAP = 4;
    // 导航图标字号基准
    private static final float ICON_PX = 20;

    // M3 StateLayer opacities: hover 0.08 + pressed 0.12, applied as a
    // translucent on-surface fill over the indicator-shaped cell.
    /** Hover body opacity. */
    private static final float STATE_HOVER = 0.08f;
    /** Pressed body opacity. */
    private static final float STATE_PRESSED = 0.12f;

    /** Selected index's spring-driven y, in absolute screen pixels. */
    private final SpringAnim pillSpring = M3.Motion.spatialDefault();
    private boolean pillInit = false;

    /** Per-destination hover[0..1] and pressed[0..1] envelopes — drive the
     *  state-layer fade ensuring we don't pop on cursor enter/leave. */
    private final float[] hoverK = new float[LABELS.length];
    private final float[] pressK = new float[LABELS.length];
    private int pressed = -1;
    private long lastNs = 0L;

    // ─── Account row ────────────────────────────────────────────────────
    // 底部账户行:圆形头像 + 描边环,跟随活跃平台(仅 QQ)的登录态与 VIP。
    //   · VIP 用户 → 金色(VIP_GOLD)环;普通 → 白色环;未登录 → 仅白环
    //   · 后台轮询登录态(15s),头像 URL 变化时 fetchImage 头像 bytes → 贴图
    private static final float AVATAR_SIZE = 32;          // d
    private static final float AVATAR_RING = 1.5f;        // 描边厚度
    private static final Color VIP_GOLD = new Color(245, 197, 66);
    private static final long AVATAR_POLL_NS = 15L * 1_000_000_000L;

    private int avatarTex = 0;
    private volatile BufferedImage avatarPending = null;
    private volatile String avatarUrlLoaded = "";
    private volatile boolean avatarLoggedIn = false;
    private volatile boolean avatarVip = false;
    // 当前活跃平台是否有头像功能(目前仅 QQ) — 控制是否渲染
    private volatile boolean avatarIsQQ = false;

    private long avatarLastPollNs = 0L;
    private volatile boolean avatarPolling = false;

    public void draw(float x, float y, int current, int mx, int my) {
        long now = System.nanoTime();
        double dt = (lastNs == 0L) ? 0 : (now - lastNs) / 1_000_000_000.0;
        lastNs = now;

        float cx = x + WIDTH / 2f;
        // Indicator y 为 pill top = 该项 top + ITEM_PAD。
        float targetIndicY = y + current * ITEM_H + ITEM_PAD;
        if (!pillInit) {
            pillSpring.setValue(targetIndicY);
            pillInit = true;
        }
        float indicY = (float) pillSpring.animate(targetIndicY);
        RoundedUtil.drawRound(cx - INDICATOR_W / 2f, indicY, INDICATOR_W, INDICATOR_H,
                M3.Shape.full(INDICATOR_H), M3.Shape.POWER_ROUND, MusicWidgets.navIndicator());
        for (int i = 0; i < LABELS.length; i++) {
            float slotY = y + i * ITEM_H;
            float indTop = slotY + ITEM_PAD;
            // icon 中心 = indTop + INDICATOR_H/2,label 顶 = indicator 底 + ICON_LABEL_GAP
            float lblY = indTop + INDICATOR_H + ICON_LABEL_GAP;
            boolean selected = (i == current);   // 高亮跟着目标项走,不跟 spring

            // ── State-layer fade (M3 hover 0.08 / pressed 0.12 body). ──
            boolean hover = M3.Size.touched(x, slotY, WIDTH, ITEM_H, mx, my);
            boolean isDown = (i == pressed);
            hoverK[i] = M3.Motion.step(hoverK[i], hover ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
            pressK[i] = M3.Motion.step(pressK[i], isDown ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
            float stateA = hoverK[i] * STATE_HOVER + pressK[i] * STATE_PRESSED;
            if (stateA > 0.001f) {
                // Translucent on-surface fill in the same shape/position as the
                // active indicator pill.
                RoundedUtil.drawRound(cx - INDICATOR_W / 2f, indTop, INDICATOR_W, INDICATOR_H,
                        M3.Shape.full(INDICATOR_H), M3.Shape.POWER_ROUND,
                        MusicWidgets.withAlpha(MusicWidgets.onSurface(), stateA));
            }

            // unselected = on-surface-variant;
            // selected = on-secondary-container(配 indicator 底)
            Color icCol = selected ? MusicWidgets.onSecondaryContainer() : MusicWidgets.onSurfaceVariant();
            float iconCX = cx, iconCY = indTop + INDICATOR_H / 2f;
            // selected → filled 字形;unselected → outlined 字形
            FontLoaders symFont = selected ? FontLoaders.symbolsFilled : FontLoaders.symbols;
            TrueTypeFont icf = symFont.get(Math.round(ICON_PX / 2f) * 4);
            if (i < ICON_OUTLINED.length) icf.drawIconCentered(String.valueOf(ICON_OUTLINED[i]), iconCX, iconCY, icCol.getRGB());

            // Label — 颜色与 icon 同步。
            TrueTypeFont lf = selected ? M3.Type.labelMediumEmph() : M3.Type.labelMedium();
            Color lblCol = selected ? MusicWidgets.onSecondaryContainer() : MusicWidgets.onSurfaceVariant();
            lf.drawCenteredString(LABELS[i], cx, lblY, lblCol.getRGB());
        }
    }

    /** Called when a destination is pressed. */
    public void press(int idx) { pressed = idx; }
    /** Called on release — clears any press fade. */
    public void release() { pressed = -1; }

    private static float labelBlockH() {
        // Single-line label height
        return M3.Type.labelMedium().getHeight();
    }

    /** @return destination index for (mx,my), or -1. */
    public int hitTest(float x, float y, int mx, int my) {
        for (int i = 0; i < LABELS.length; i++) {
            float slotY = y + i * ITEM_H;
            if (M3.Size.touched(x, slotY, WIDTH, ITEM_H, mx, my)) return i;
        }
        return -1;
    }

    /** 底部账户行:把活跃平台(QQ 才有登录态+VIP+头像)的头像圆渲到 (ax,ay),直径 d,
     *  外加 VIP 金色 / 普通白色描边环。非 QQ 平台时不渲染。 */
    public void drawAccount(float ax, float ay, float d, int mx, int my) {
        pollAccount();
        if (!avatarIsQQ) return;   // 当前平台无头像功能(非 QQ)→ 不渲染
        BufferedImage pend = avatarPending;
        if (pend != null) {
            avatarPending = null;
            avatarTex = RenderUtil.uploadTexture(avatarTex, pend);
        }

        // Layer 0 — surface-container-high circular backdrop.
        RoundedUtil.drawRound(ax, ay, d, d, d / 2f, M3.Shape.POWER_ROUND,
                MusicWidgets.surfaceContainerHigh());

        // Layer 1 — avatar texture (only when logged in & loaded).
        if (avatarLoggedIn && avatarTex > 0) {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderUtil.drawRoundImage(avatarTex, ax, ay, d, d, d / 2f, false);
        }

        // Layer 2 — ring (1.5px 描边). VIP → gold; otherwise → white。
        // Hollow stroke 不填中心,不遮挡头像。
        Color ring = (avatarLoggedIn && avatarVip) ? VIP_GOLD : Color.WHITE;
        RoundedUtil.drawRoundOutline(ax, ay, d, d, d / 2f, M3.Shape.POWER_ROUND, AVATAR_RING, ring);
    }

    private void pollAccount() {
        MusicProvider active = ProviderRegistry.active();
        // 仅当活跃平台是 QQ 时才渲染头像 — MusicProvider 接口未抽象登录态/VIP/头像能力。
        // 非 QQ → 不画,也不轮询。
        boolean isQQ = active instanceof QQMusicProvider;
        avatarIsQQ = isQQ;
        if (!isQQ) return;
        QQMusicProvider qq = (QQMusicProvider) active;
        if (!qq.isLoggedIn()) {
            avatarLoggedIn = false; avatarVip = false; avatarUrlLoaded = ""; return;
        }
        long now = System.nanoTime();
        boolean due = avatarLastPollNs == 0L
                || avatarUrlLoaded.isBlank()
                || (now - avatarLastPollNs) >= AVATAR_POLL_NS;
        if (!due || avatarPolling) return;
        avatarPolling = true;
        avatarLastPollNs = now;
        CompletableFuture.runAsync(() -> {
            try {
                // 一次拉取 VIP 信息:同时拿 VIP 标、登录态与头像 URL。
                QQMusicProvider.QQVipInfo vip = qq.getVipInfo();
                avatarVip = vip.isVip;
                avatarLoggedIn = true;
                String url = vip.avatarUrl == null ? "" : vip.avatarUrl;
                if (!url.isBlank() && !url.equals(avatarUrlLoaded)) {
                    byte[] bytes = qq.fetchImage(url);
                    if (bytes != null) {
                        BufferedImage img =
                                ImageIO.read(new ByteArrayInputStream(bytes));
                        if (img != null) { avatarPending = img; avatarUrlLoaded = url; }
                    }
                }
            } catch (Exception ignored) { /* 失败时静默 */ }
            finally { avatarPolling = false; }
        });
    }
}
