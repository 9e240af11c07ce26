/*
 * Renders one full-screen lyrics style and routes its clicks. step eases an open fraction k toward
 * 0 or 1, and draw turns k into a vertical offset for everything it draws. draw lays out cover,
 * title, artist, progress bar and three transport buttons in the left 40% of the screen, then
 * hands the right side to the GUI's shared lyric renderer by writing gui.lx/ly/lw/lh. Hit boxes
 * computed during draw are stored in fields and read by handleClick, so clicks are tested against
 * the last drawn frame. Playback, seeking and lyric jumps all go through the shared
 * MusicPlayerGui.
 */
package yun.shan.musicplayer.music;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.allmusic.AllMusicSync;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.render.LiquidGlass;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/**
 * 经典（实心）专辑封面 + 歌词视图 —— 全屏歌词界面的一种可替换样式。
 *
 * <p>包含大专辑封面、歌曲名/艺人、进度条、传输按钮、歌词面板，以及左下品牌信息。
 * 开合时整个视图沿 y 方向滑入/滑出。
 */
@Environment(EnvType.CLIENT)
final class FullscreenLyricsView implements FsLyricStyle {

    private final MusicPlayerGui gui;
    private boolean open = false;
    private float k = 0f;          // 0 = 收起（在屏幕外），1 = 完全打开
    /**
     * Zero means no step has run yet; the first step then uses dt 0.
     */
    private long lastNs = 0;

    // 进入 (k 0→1) / 退出 (k 1→0) 共用同一时间常数（秒）
    private static final double OPEN_DUR = 0.11;
    // 封面圆角矩形的形状指数
    private static final float SHELL_POWER = 2.2f;

    // 封面下方传输按钮的布局与悬停/按压动画状态
    private final float[] trX = new float[3], trY = new float[3], trW = new float[3], trH = new float[3];
    /**
     * Hover amounts 0..1 per button, eased every draw; index 0 is previous, 1 play/pause, 2 next,
     * matching the layout in draw.
     */
    private final float[] trHoverK = new float[3];
    private final SpringAnim[] trPress = { new SpringAnim(1.0, 21.5, 300.0),
            new SpringAnim(1.0, 21.5, 300.0), new SpringAnim(1.0, 21.5, 300.0) };
    private int trPressed = -1;          // 当前按下的快捷按钮（释放时重置）
    /**
     * Beat smoothing keeps its own clock because it advances inside draw, while k advances in
     * step.
     */
    private long beatLastNs = 0;
    private float beatSmooth = 0f;

    // 进度条命中区（draw 中计算，handleClick 使用）
    private float progX, progW, progCY, progHitY, progHitH;

    // 关闭按钮
    private float closeX, closeY, closeSize = 36;

    FullscreenLyricsView(MusicPlayerGui gui) {
        this.gui = gui;
    }

    @Override
    public void open() { open = true; }

    @Override
    public void close() { open = false; }

    @Override
    public boolean isOpen() { return open; }

    /**
     * Stays true through the closing slide; because step snaps k to 0 once it is within 0.002, the
     * 0.001 threshold is crossed right after.
     */
    @Override
    public boolean isActive() { return open || k > 0.001f; }

    @Override
    public void step() {
        long now = System.nanoTime();
        // dt is capped at 0.05 s, so after a stall one frame moves k at most 1-exp(-0.05/0.11) ≈
        // 0.37 of the remaining gap.
        double dt = lastNs == 0 ? 0 : (now - lastNs) / 1_000_000_000.0;
        lastNs = now;
        if (dt > 0.05) dt = 0.05;
        // 缓动靠近目标（指数逼近）；打开→收起中途可改向，连续无跳变
        float target = open ? 1f : 0f;
        // At 60 fps dt ≈ 0.0167 and a ≈ 0.14, so about 14% of the remaining gap closes per frame
        // whatever the direction.
        float a = (float) (1 - Math.exp(-dt / OPEN_DUR));
        k += (target - k) * a;
        if (Math.abs(target - k) < 0.002f) k = target;
    }

    // 开合动画：整个视图按平滑后的 k 沿 y 方向整体偏移
    @Override
    public void draw(int mx, int my) {
        float scrW = gui.scrW, scrH = gui.scrH;
        long t = System.nanoTime();
        // Smoothstep of k: k=0.5 gives 0.5 and an offset of half the screen height, while k=0.25
        // gives 0.156, leaving 84% of the view below the screen.
        float sm = k * k * (3f - 2f * k);
        float slideOff = (1f - sm) * scrH;

        // 整视图下滑（整体 y 偏移）
        RenderSystem.getModelViewStack().method_22903();
        RenderSystem.getModelViewStack().method_46416(0, slideOff, 0);
        RenderSystem.applyModelViewMatrix();

        // 背景动态（gui.lyricBg）。
        // reactive = 设置开启 && 正在播放（暂停时目标 0，平滑衰减）。
        double beatDt = beatLastNs == 0 ? 0 : (System.nanoTime() - beatLastNs) / 1e9;
        beatLastNs = System.nanoTime();
        if (beatDt > 0.05) beatDt = 0.05;
        boolean reactive = MusicSettings.lyricsReactiveBg && gui.audio.isPlaying();
        float beatTarget = reactive ? AudioPlayer.BEAT : 0f;
        // 节拍上升时快速跟随，下降时缓慢回落
        float beatTau = beatTarget > beatSmooth ? 0.028f : 0.14f;
        // At 60 fps a rise closes about 45% of the gap per frame (tau 0.028) and a fall about 11%
        // (tau 0.14).
        beatSmooth += (beatTarget - beatSmooth) * (1f - (float) Math.exp(-beatDt / beatTau));
        if (Math.abs(beatTarget - beatSmooth) < 0.001f) beatSmooth = beatTarget;
        gui.lyricBg.draw(0, 0, scrW, scrH, t, beatSmooth);
        // A fixed black layer at alpha 150 over the animated background keeps the white text
        // readable.
        RenderUtil.drawRect(0, 0, scrW, scrH, new Color(0, 0, 0, 150).getRGB());

            // ===== 左侧内容栏（封面 + 歌名 + 艺人 + 进度条 + 传输按钮）垂直居中 =====
            // 封面边长取左栏宽 62% 与屏高 42% 中的较小者
            float leftW = scrW * 0.4f;
            // At 1920×1080, leftW is 768 and the cover is min(476.2, 453.6) = 453.6 px.
            float coverSize = Math.min(leftW * 0.62f, scrH * 0.42f);
            TrueTypeFont nf = M3.Type.headlineMediumEmph();  // 歌名
            TrueTypeFont af = M3.Type.titleMedium();         // 艺人
            float progBarH = 4;
            float ctrlRowH = 38;
            // 各块间距：封面下方到歌名 24，歌名到艺人 8
            float spCoverInfo = 24f, spNameArt = 8f, spArtProg = 24f, spProgCtrl = 24f;
            // groupH sums every block so contentTop can center the column; changing any spacing or
            // font moves everything below it, including the progress and button hit boxes.
            float groupH = coverSize + spCoverInfo + nf.getHeight() + spNameArt
                    + af.getHeight() + spArtProg + progBarH + spProgCtrl + ctrlRowH;
            float cx = leftW / 2f; // 封面中轴 X
            float contentTop = (scrH - groupH) / 2f;

            // 大封面（底色圆角块 + 封面贴图）
            float coverX = cx - coverSize / 2f, coverY = contentTop;
            RoundedUtil.drawRound(coverX, coverY, coverSize, coverSize, 16, SHELL_POWER,
                    MusicWidgets.surfaceContainerHigh());
            // A texture id of 0 or less means no cover is loaded, leaving only the rounded
            // placeholder.
            if (gui.coverTexId > 0) {
                RenderUtil.drawRoundImage(gui.coverTexId, coverX, coverY, coverSize, coverSize, 16, false);
            }

            // 歌名（白，居中）+ 艺人（弱化白，居中）
            SongInfo cur = gui.currentSong();
            float nameY = contentTop + coverSize + spCoverInfo;
            float artY = nameY + nf.getHeight() + spNameArt;
            if (cur != null) {
                // Both lines are trimmed to 86% of the left column so long titles stay inside it.
                String nm = MusicWidgets.trim(cur.name, (int) (leftW * 0.86f), nf);
                nf.drawCenteredString(nm, cx, nameY, 0xFFFFFFFF);
                String ar = MusicWidgets.trim(cur.artist, (int) (leftW * 0.86f), af);
                af.drawCenteredString(ar, cx, artY, 0xCCFFFFFF);
            }

            // 进度条（M3 wavy）
            progX = coverX;
            progW = coverSize;
            // Bar center: the artist line's bottom plus spacing, plus half the 4 px bar; the 24 px
            // hit band is centered on it.
            progCY = artY + af.getHeight() + spArtProg + progBarH / 2f;
            progHitY = progCY - 12f; progHitH = 24f;
            // While a drag is active, the fraction follows the mouse every frame, clamped to 0..1
            // across the bar's width.
            if (gui.draggingProg) gui.dragFrac = LyricMath.clamp01((mx - progX) / progW);
            // With an unknown (0) duration the bar shows empty; during a drag it shows the drag
            // fraction instead of playback position.
            float frac = gui.durationMs > 0
                    ? (gui.draggingProg ? gui.dragFrac : Math.min(1f, gui.posMs / (float) gui.durationMs)) : 0f;
            MusicWidgets.linearProgress(progX, progCY, progW, frac, gui.miniView.waveAmp, gui.miniView.wavePhase);

            // 底部传输按钮：上/下一首方形按钮 + 中央播放/暂停大按钮；
            // 悬停动画的时间步长取自迷你视图的帧时间戳。
            long nowNs = System.nanoTime();
            // Hover easing borrows the mini view's frame timestamp, so dt is 0 until that view has
            // recorded one.
            double dt = gui.miniView.miniLastNs == 0 ? 0 : (nowNs - gui.miniView.miniLastNs) / 1_000_000_000.0;
            float heroW = 60f, heroH = ctrlRowH, sideW = 34f, gap = 12f;
            // Group width 34·2 + 60 + 12·2 = 152, so the row spans cx-76 to cx+76.
            float groupW = sideW * 2 + heroW + gap * 2;
            float g0 = cx - groupW / 2f;
            float rowY = progCY + (progBarH / 2f) + spProgCtrl;
            // 静态布局：左 = 上一首、中 = 暂停(大)、右 = 下一首
            trW[0] = sideW; trW[1] = heroW; trW[2] = sideW;
            trH[0] = sideW; trH[1] = heroH; trH[2] = sideW;
            // Side buttons are 34 tall inside a 38 row, so (38-34)/2 = 2 px centers them
            // vertically.
            trX[0] = g0; trY[0] = rowY + (heroH - sideW) / 2f;
            trX[1] = g0 + sideW + gap; trY[1] = rowY;
            trX[2] = g0 + sideW + gap + heroW + gap; trY[2] = rowY + (heroH - sideW) / 2f;
            // Press amounts are read fresh each frame from the springs, which track whether
            // trPressed matches the index.
            float[] pressK = new float[3];
            for (int i = 0; i < 3; i++) {
                boolean hvT = M3.Size.touched(trX[i], trY[i], trW[i], trH[i], mx, my);
                trHoverK[i] = M3.Motion.step(trHoverK[i], hvT ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
                pressK[i] = (float) trPress[i].animate(trPressed == i ? 1.0 : 0.0);
            }
            // 单次采集当前画面，供三个玻璃按钮折射
            LiquidGlass.capture();
            // 上一首：方形玻璃按钮，点击经 handleClick → prev
            MusicWidgets.glassTransportButton(trX[0], trY[0], trW[0], trH[0], MusicWidgets.Icon.SKIP_PREV,
                    mx, my, trHoverK[0], pressK[0], slideOff);
            // 播放/暂停：主按钮（Hero 玻璃）
            MusicWidgets.glassHeroButton(trX[1], trY[1], trW[1], trH[1],
                    gui.audio.isPlaying() ? MusicWidgets.Icon.PAUSE : MusicWidgets.Icon.PLAY,
                    mx, my, trHoverK[1], pressK[1], slideOff);
            // 下一首：方形玻璃按钮，点击经 handleClick → next
            MusicWidgets.glassTransportButton(trX[2], trY[2], trW[2], trH[2], MusicWidgets.Icon.SKIP_NEXT,
                    mx, my, trHoverK[2], pressK[2], slideOff);

        // ===== 右侧歌词面板 =====
        // 复用 GUI 的歌词渲染，只设置面板区域与换行系数。
        float padL = scrW * 0.06f;
        float padR = scrW * 0.015f;
        // At 1920 wide: lx = 768 + 115.2 = 883.2 and lw = 1920 - 883.2 - 28.8 = 1008.
        gui.lx = leftW + padL;
        gui.lw = scrW - gui.lx - padR;
        gui.ly = scrH * 0.02f;
        gui.lh = scrH * 0.96f;
        gui.lyricWrapFactor = 0.92f;
        // 面板顶边的屏幕坐标需计入整体滑动偏移
        gui.lyricPanelTop = gui.ly + slideOff;
        gui.drawLyricsArea(mx, my);

        // 关闭按钮（右上角）
        closeX = scrW - closeSize - 24;
        closeY = 24;
        boolean closeHover = M3.Size.touched(closeX, closeY, closeSize, closeSize, mx, my);
        if (closeHover) RoundedUtil.drawRound(closeX, closeY, closeSize, closeSize, closeSize / 2f, 2f, new Color(255, 255, 255, 30));
        MusicWidgets.drawIcon(MusicWidgets.Icon.CLOSE, closeX + closeSize / 2f, closeY + closeSize / 2f, closeSize * 0.44f, Color.WHITE);

        // 左下品牌语（两行）
        {
            // 16 px from the left and bottom edges, with the larger line stacked 4 px above the
            // smaller.
            float wm = 16;
            TrueTypeFont wf1 = M3.Type.labelLarge();
            TrueTypeFont wf2 = M3.Type.labelSmall();
            float bottom = scrH - wm;
            float wl2Y = bottom - wf2.getHeight();
            float wl1Y = wl2Y - wf1.getHeight() - 4;
            wf1.drawString("Melody, remixed.", wm, wl1Y, 0x66FFFFFF);
            wf2.drawString("powered by Melodify", wm, wl2Y, 0x4DFFFFFF);
        }

        // Pairs with the stack calls at the start of draw, so every element in between moves with
        // slideOff.
        RenderSystem.getModelViewStack().method_22909();
        RenderSystem.applyModelViewMatrix();
    }

    @Override
    public boolean handleClick(int mx, int my) {
        // 关闭按钮
        if (M3.Size.touched(closeX, closeY, closeSize, closeSize, mx, my)) {
            // Only clears the target; the slide-out comes from later step and draw calls.
            close();
            return true;
        }
        // 底部三按钮（上一首 / 播放暂停 / 下一首）
        for (int i = 0; i < 3; i++) {
            // trW is 0 until the first draw, so buttons cannot be hit before they have been laid
            // out.
            if (trW[i] <= 0 || !M3.Size.touched(trX[i], trY[i], trW[i], trH[i], mx, my)) continue;
            trPressed = i; // 仅触发按压反馈（releasePress 重置）
            if (i == 0) gui.playPrev();
            else if (i == 1) gui.togglePlay();
            else gui.playNext();
            return true;
        }
        // 进度条拖动
        if (progW > 0 && mx >= progX - 8 && mx <= progX + progW + 8 && my >= progHitY && my <= progHitY + progHitH) {
            // The hit band extends 8 px past each end and 12 px above and below the bar center;
            // draw keeps updating dragFrac from the mouse while draggingProg stays set.
            if (AllMusicSync.isActive()) return true;  // 同步播放中吞点击
            gui.draggingProg = true;
            gui.dragFrac = LyricMath.clamp01((mx - progX) / progW);
            return true;
        }
        // 歌词点击跳转
        List<LyricsLine> lyr = gui.lyrics;
        // Only clicks inside the panel rectangle from the last draw count, and only when lyrics
        // exist.
        if (!lyr.isEmpty() && mx >= gui.lx && mx <= gui.lx + gui.lw && my >= gui.ly && my <= gui.ly + gui.lh) {
            // A miss on a line (negative index) still consumes the click without seeking.
            int lineIdx = gui.lyricLineAt(my);
            if (lineIdx >= 0) gui.seekFromLyricClick(lyr.get(lineIdx).startMs());
            return true;
        }
        return true; // 全屏视图也拦截点击，避免穿透到后面的控件
    }

    /**
     * Clearing trPressed lets each press spring animate back toward 0 on the following draws.
     */
    @Override
    public void releasePress() {
        // 仅复位按压标记
        trPressed = -1;
    }

}
