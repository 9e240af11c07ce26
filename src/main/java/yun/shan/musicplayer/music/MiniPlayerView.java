/*
 * Draws the compact player card and answers its clicks, wheel scrolls and mouse releases. draw()
 * advances a frame clock, lays out a progress band on top and a control row below, then draws each
 * control; every step stores positions and sizes in fields that the click and hover tests read
 * later, with a size of 0 marking a hidden control. Layout is chained right to left: play mode
 * reads the heart, fullscreen reads play mode, volume reads fullscreen, and the title column reads
 * the previous-track button. Clicks set one-shot press flags that the next draw turns into eased
 * press values and then clears. Volume changes write the audio master volume and the settings
 * value; the settings are saved only on a wheel step or when a drag ends.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.allmusic.AllMusicSync;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.ui.M3;
import yun.shan.musicplayer.music.ui.MusicWidgets;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;

/** 迷你态渲染：draw() 是这侧的唯一入口，处理一次动画时钟 + mini 区域几何，依次画卡片、
 *  进度条（含副歌标记）、传输按钮、心形、播放模式、全屏键、音量键、封面+信息。 */
@Environment(EnvType.CLIENT)
final class MiniPlayerView {
    /**
     * Owning GUI: it supplies the mini area rectangle, the current song, audio, play mode and
     * progress-drag state, and receives the actions triggered here.
     */
    private final MusicPlayerGui gui;

    MiniPlayerView(MusicPlayerGui gui) { this.gui = gui; }

    // 动画时钟
    long miniLastNs = 0L;
    /**
     * waveAmp eases between 0 and 3 px of wave height; wavePhase only moves while audio is
     * playing.
     */
    float waveAmp = 0f, wavePhase = 0f;

    /**
     * Control row under the top band, recomputed every draw and shared by all controls and by
     * coverZoneHit.
     */
    float miniRowY, miniRowH;

    // 进度条几何
    float progBarX, progBarCY, progBarW, progHitY, progHitH;

    // 传输按钮几何（每帧更新，供点击测试共用）
    final float[] trX = new float[3], trW = new float[3], trY = new float[3], trH = new float[3];
    /**
     * Eased 0..1 hover and press amounts per transport button, indexed like trPressed.
     */
    private final float[] trHoverK = new float[3], trPressK = new float[3];
    private int trPressed = -1;  // 被按住的传输按钮 (0 prev / 1 play / 2 next)
    /**
     * Copies of the transport layout; btnY, btnW and btnH come from the previous-track button
     * only, and btnPrevX bounds coverZoneHit.
     */
    float btnPrevX, btnPlayX, btnNextX, btnY, btnW, btnH;

    /**
     * heartSize drops to 0 when the heart is hidden; play mode and the click test both check it.
     */
    private float heartX, heartY, heartSize = 40f;
    private float heartHoverK = 0f, heartPressK = 0f, heartLikedK = 0f;
    private float modeX, modeY, modeSize = 32f;
    private float modeHoverK = 0f, modePressK = 0f;
    /**
     * Set by a click and cleared by the next draw, so the press spring gets a one-frame pulse
     * toward 1 and then falls back.
     */
    private boolean modeWasPressed = false;

    /**
     * fsBtnSize is 0 while there is no current song, which also disables its click test.
     */
    private float fsBtnX, fsBtnY, fsBtnSize;
    private float fsBtnHoverK = 0f, fsBtnPressK = 0f;
    private boolean fsBtnWasPressed = false;

    private float volBtnX, volBtnY, volBtnSize;
    /**
     * volExpandK drives slider width; volDragK drives the slider's drag emphasis.
     */
    private float volHoverK = 0f, volPressK = 0f, volExpandK = 0f, volDragK = 0f;
    private boolean volExpanded = false;  // 点击音量键展开/收起滑条
    private boolean volDragging = false;
    private boolean volBtnWasPressed = false;
    private float volSliderX, volSliderW;
    private static final float VOL_SLIDER_MAX_W = 96f;

    // 迷你态卡片相对 mini 区域的内缩
    private static final float MINI_INSET = 4f;
    /**
     * The progress bar is centred 8 px below the card's inset top.
     */
    private static final float MINI_BAND_H = 16f;
    /**
     * Negative, so the phase decreases by 22 units per second of playback.
     */
    private static final float WAVE_SPEED = -22f;
    /** 背景「壳」超椭圆幂。 */
    private static final float SHELL_POWER = 2.2f;

    void draw(int mx, int my) {
            long now = System.nanoTime();
            // The first frame gets dt 0 so the springs do not jump from their start values; at 60
            // fps dt is about 0.0167.
            double dt = miniLastNs == 0L ? 0 : (now - miniLastNs) / 1e9;
            miniLastNs = now;

            // Example: a mini area 400 wide gives a card 392 wide starting 4 px in.
            float px = gui.miniX + MINI_INSET, py = gui.miniY + MINI_INSET;
            float pw = gui.miniW - MINI_INSET * 2f, ph = gui.miniH - MINI_INSET * 2f;

            // 地板：圆角表面底；开启 blur 时降到半透明且不画描边。
            boolean blur = MusicSettings.blur;
            Color bg = MusicWidgets.surface();
            // With blur on, alpha is 170 of 255 so the backdrop shows through.
            int bgA = blur ? 170 : 0xFF;
            RoundedUtil.drawRound(px, py, pw, ph, 16f, SHELL_POWER,
                    new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), bgA));
            if (!blur) RoundedUtil.drawRoundOutline(px, py, pw, ph, 16f, SHELL_POWER, 1f,
                    MusicWidgets.withAlpha(MusicWidgets.outlineVariant(), 0.5f));
            // 顶部条带留给进度条，下方一行放控件
            miniRowY = py + MINI_BAND_H;
            // Example: an inner height of 72 leaves a 56 px control row.
            miniRowH = ph - MINI_BAND_H;

            // 进度条（波动振幅 + 副歌标记点）
            drawMiniProgress(px, py, pw, mx, dt);

            // 上一首 / 播放暂停 / 下一首
            drawMiniTransport(px, pw, mx, my, dt);

            // 右侧从右到左：心形（仅可收藏）→ 播放模式 → 全屏键 → 音量键（仅有当前曲时显示）
            drawMiniHeart(px, pw, mx, my, dt);
            // Must follow the heart, whose heartX and heartSize it reads.
            drawMiniPlayMode(px, pw, mx, my, dt);
            // Reads modeX, so it must follow play mode.
            drawMiniFullscreenBtn(mx, my, dt);
            // Reads fsBtnX, so it must follow the fullscreen button.
            drawMiniVolume(mx, my, dt);

            // 封面 + 歌名 / 艺术家
            drawMiniNowPlaying(px, pw);
    }

    // 圆形图标按钮：hover/press 状态层 + 全屏图标。
    private void drawMiniFullscreenBtn(int mx, int my, double dt) {
        // Without a song the button is not drawn and size 0 makes handleControlsClick skip it.
        if (gui.currentSong() == null) {
            fsBtnSize = 0f;
            return;
        }
        fsBtnSize = 40f;
        // Placed 8 px left of the play-mode button.
        fsBtnX = modeX - 8f - fsBtnSize;
        fsBtnY = miniRowY + (miniRowH - fsBtnSize) / 2f;
        boolean hovered = M3.Size.touched(fsBtnX, fsBtnY, fsBtnSize, fsBtnSize, mx, my);
        fsBtnHoverK = M3.Motion.step(fsBtnHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        fsBtnPressK = M3.Motion.step(fsBtnPressK, fsBtnWasPressed ? 1f : 0f, M3.Motion.TAU_SPATIAL, dt);
        fsBtnWasPressed = false;

        float cx = fsBtnX + fsBtnSize / 2f, cy = fsBtnY + fsBtnSize / 2f;
        // Hover alone gives 0.08 alpha; at full press it reaches 0.20.
        float stateA = fsBtnHoverK * 0.08f + fsBtnPressK * 0.12f;
        if (stateA > 0.001f) {
            RoundedUtil.drawRound(fsBtnX, fsBtnY, fsBtnSize, fsBtnSize, fsBtnSize / 2f, 2f,
                    MusicWidgets.withAlpha(MusicWidgets.onSurface(), stateA));
        }
        MusicWidgets.drawIcon(MusicWidgets.Icon.FULLSCREEN, cx, cy,
                fsBtnSize * 0.5f, MusicWidgets.onSurfaceVariant());
    }

    private void drawMiniVolume(int mx, int my, double dt) {
        if (gui.currentSong() == null) {
            volBtnSize = 0f;
            return;
        }
        volBtnSize = 40f;
        volBtnX = fsBtnX - 8f - volBtnSize;
        volBtnY = miniRowY + (miniRowH - volBtnSize) / 2f;
        boolean hovered = M3.Size.touched(volBtnX, volBtnY, volBtnSize, volBtnSize, mx, my);
        volHoverK = M3.Motion.step(volHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        volPressK = M3.Motion.step(volPressK, volBtnWasPressed ? 1f : 0f, M3.Motion.TAU_SPATIAL, dt);
        volBtnWasPressed = false;

        // 展开度与拖拽度各自独立的弹簧
        volExpandK = M3.Motion.step(volExpandK, volExpanded ? 1f : 0f, M3.Motion.TAU_SPATIAL, dt);
        volDragK = M3.Motion.step(volDragK, volDragging ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        volSliderW = VOL_SLIDER_MAX_W * volExpandK;  // 随展开度生长，收合时滑条收起
        // 滑条位于音量键左侧，向左生长
        volSliderX = volBtnX - 8f - volSliderW;
        // 拖动中每帧按指针位置设音量
        if (volDragging) {
            // Uses this frame's slider position, so the value follows the pointer as the slider
            // grows or shrinks.
            setVolumeFromX(mx);
        }
        // Below 2% expansion the slider is under 2 px wide and is skipped.
        if (volExpandK > 0.02f) {
            // Centres a 20 px tall slider on the button.
            float ty = volBtnY + (volBtnSize - 20f) / 2f;
            MusicWidgets.slider(volSliderX, ty, volSliderW, gui.audio.getMasterVolume(),
                    volHoverK * volExpandK, volDragK, true);
        }

        // 音量键：状态层 + 静音/有声图标
        float cx = volBtnX + volBtnSize / 2f, cy = volBtnY + volBtnSize / 2f;
        float stateA = volHoverK * 0.08f + volPressK * 0.12f;
        if (stateA > 0.001f) {
            RoundedUtil.drawRound(volBtnX, volBtnY, volBtnSize, volBtnSize, volBtnSize / 2f, 2f,
                    MusicWidgets.withAlpha(MusicWidgets.onSurface(), stateA));
        }
        // Anything at or below 0.001 shows the muted icon.
        boolean muted = gui.audio.getMasterVolume() <= 0.001f;
        MusicWidgets.drawIcon(muted ? MusicWidgets.Icon.VOLUME_OFF : MusicWidgets.Icon.VOLUME_UP,
                cx, cy, volBtnSize * 0.5f, MusicWidgets.onSurfaceVariant());
    }

    // 播放模式键：贴在心形左侧；无心形时贴右内边距。
    private void drawMiniPlayMode(float px, float pw, int mx, int my, double dt) {
        modeSize = 40f;
        // With the heart hidden the button sits 12 px from the card's right edge, where the heart
        // would be.
        float rightEdge = heartSize > 0f ? heartX - 8f : px + pw - 12f;
        modeX = rightEdge - modeSize;
        modeY = miniRowY + (miniRowH - modeSize) / 2f;
        boolean hovered = M3.Size.touched(modeX, modeY, modeSize, modeSize, mx, my);
        modeHoverK = M3.Motion.step(modeHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        modePressK = M3.Motion.step(modePressK, modeWasPressed ? 1f : 0f, M3.Motion.TAU_SPATIAL, dt);
        modeWasPressed = false;

        // The switch covers all three play modes, so every mode gets an icon.
        MusicWidgets.Icon modeIcon = switch (gui.playMode) {
            case SEQUENTIAL -> MusicWidgets.Icon.SEQUENTIAL;
            case REPEAT_ONE -> MusicWidgets.Icon.REPEAT_ONE;
            case SHUFFLE -> MusicWidgets.Icon.SHUFFLE;
        };
        // 非顺序播放模式时按钮呈激活态
        MusicWidgets.modeButton(modeX, modeY, modeSize, modeIcon,
                gui.playMode != MusicPlayerGui.PlayMode.SEQUENTIAL, modeHoverK, modePressK);
    }

    // 收藏键：仅当前曲可收藏时显示；hover / press / 已收藏状态各自平滑过渡。
    private void drawMiniHeart(float px, float pw, int mx, int my, double dt) {
        SongInfo cur = gui.currentSong();
        // The heart shows only when the song's provider allows liking it.
        boolean show = cur != null && ProviderRegistry.forSong(cur).canLike(cur);
        if (!show) {
            heartSize = 0f;
            return;
        }
        heartSize = 40f;
        heartX = px + pw - 12f - heartSize;
        heartY = miniRowY + (miniRowH - heartSize) / 2f;
        boolean liked = ProviderRegistry.forSong(cur).isLiked(cur);
        heartLikedK = M3.Motion.step(heartLikedK, liked ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        boolean hovered = M3.Size.touched(heartX, heartY, heartSize, heartSize, mx, my);
        heartHoverK = M3.Motion.step(heartHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        // 点击时置 1，之后回落到 0
        heartPressK = M3.Motion.step(heartPressK, 0f, M3.Motion.TAU_SPATIAL, dt);
        MusicWidgets.likeButton(heartX, heartY, heartSize, heartLikedK, heartHoverK, heartPressK);
    }

    // 进度条：波动振幅随播放状态平滑伸缩，波相位仅在播放时推进；副歌标记点独立绘制。
    private void drawMiniProgress(float px, float py, float pw, int mx, double dt) {
        progBarX = px + 12f;
        progBarW = pw - 24f;
        progBarCY = py + MINI_BAND_H / 2f;
        // 点击判定区比条带上下各放宽 4px
        progHitY = py - 4f;
        // With progHitY the zone runs from 4 px above the card's inset top to the bottom of the 16
        // px band.
        progHitH = 20f;

        if (gui.draggingProg) {
            // While dragging, the pointer position decides the fraction, clamped so dragging past
            // either end pins it at 0 or 1.
            gui.dragFrac = LyricMath.clamp01((mx - progBarX) / progBarW);
        }
        // Example: posMs 30000 with durationMs 120000 gives 0.25; an unknown or zero duration
        // shows an empty bar.
        float frac = gui.durationMs > 0
                ? (gui.draggingProg ? gui.dragFrac : Math.min(1f, (float) gui.posMs / gui.durationMs))
                : 0f;

        boolean playing = gui.audio.isPlaying();
        // 设置项生效:仅当偏好开启且实际播放
        boolean wavy = MusicSettings.progressWavy && playing;
        // Eases toward 3 px or 0 with a fixed time constant of 0.27.
        waveAmp = M3.Motion.step(waveAmp, wavy ? 3f : 0f, 0.27f, dt);
        // The phase freezes while paused, so the wave resumes from the same point.
        if (playing) {
            // 取模防止相位无限增长
            wavePhase = (float) ((wavePhase + WAVE_SPEED * dt) % 1_000_000.0);
        }
        MusicWidgets.linearProgress(progBarX, progBarCY, progBarW, frac, waveAmp, wavePhase);
        drawChorusMarker(progBarX, progBarCY, progBarW, frac);
    }

    // 副歌起点标记：有缓存的副歌位置时绘制；已播过（frac ≥）则不画
    private void drawChorusMarker(float barX, float cy, float barW, float frac) {
        SongInfo cur = gui.currentSong();
        if (cur == null || gui.durationMs <= 0) return;
        // Reads only the cache; nothing is drawn until a chorus position has been stored for this
        // song.
        Long chorusMs = ChorusDetector.cached(cur.cacheKey());
        if (chorusMs == null || chorusMs < 0) return;
        float cf = chorusMs / (float) gui.durationMs;
        // Example: a chorus at 60000 ms of 120000 gives 0.5, so the dot disappears once playback
        // passes the midpoint.
        if (cf <= frac || cf >= 1f) return;
        float markerX = barX + barW * cf;
        float d = 6f;
        // A 6 px round dot centred on the bar line.
        RoundedUtil.drawRound(markerX - d / 2f, cy - d / 2f, d, d, d / 2f, 2f, MusicWidgets.secondaryContainer());
    }

    // 封面 + 歌名 / 艺术家；信息列右边界到上一首按钮（trX[0]）为止。
    private void drawMiniNowPlaying(float px, float pw) {
        float art = 56f;
        float artX = px + 12f, artY = miniRowY + (miniRowH - art) / 2f;
        RoundedUtil.drawRound(artX, artY, art, art, 12f, SHELL_POWER, MusicWidgets.surfaceContainerHigh());
        // The placeholder tile drawn first stays visible when there is no cover texture.
        if (gui.coverTexId > 0) {
            RenderUtil.drawRoundImage(gui.coverTexId, artX, artY, art, art, 12f, false);
        }

        SongInfo cur = gui.currentSong();
        if (cur == null) return;
        float infoX = artX + art + 16f;
        // Depends on trX[0] from this frame's transport layout, so the transport must be drawn
        // first.
        float infoW = trX[0] - 16f - infoX;
        // On a card too narrow for text, only the cover is drawn.
        if (infoW <= 0) return;

        TrueTypeFont nf = M3.Type.bodyMediumEmph();
        TrueTypeFont af = M3.Type.bodyMedium();
        // Title and artist lines stacked with a 2 px gap, then centred in the row.
        float block = nf.getHeight() + 2f + af.getHeight();
        float top = miniRowY + (miniRowH - block) / 2f;
        nf.drawString(MusicWidgets.trim(cur.name, (int) infoW, nf),
                infoX, top, MusicWidgets.onSurface().getRGB());
        // The prefix marks the song as coming from the All Music sync.
        String artistLine = AllMusicSync.isActive() ? "AM x" + cur.artist : cur.artist;
        af.drawString(MusicWidgets.trim(artistLine, (int) infoW, af),
                infoX, top + nf.getHeight() + 2f, MusicWidgets.onSurfaceVariant().getRGB());
    }

    // 上一首 / 播放暂停 / 下一首：组合按钮，两侧 pill 按钮、中间 hero 播放键，按压时共享布局。
    private void drawMiniTransport(float px, float pw, int mx, int my, double dt) {
        float side = 48f;
        float hero = 56f;
        float[] widths = {side, hero, side};
        // 48 + 56 + 48 + 4 = 156 px group width, centred in the card.
        float groupW = side * 2f + hero + 4f;
        float groupX = px + (pw - groupW) / 2f;
        for (int i = 0; i < 3; i++) {
            // Hover uses last frame's geometry; on the first frame trW is 0, so nothing counts as
            // hovered.
            boolean hovered = trW[i] > 0f && M3.Size.touched(trX[i], trY[i], trW[i], trH[i], mx, my);
            trHoverK[i] = M3.Motion.step(trHoverK[i], hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
            trPressK[i] = M3.Motion.step(trPressK[i], (trPressed == i) ? 1f : 0f, M3.Motion.TAU_SPATIAL, dt);
        }
        // The group layout writes trX and trW, adjusting widths by how far each button is pressed.
        MusicWidgets.buttonGroupLayout(groupX, groupW, widths, trPressK, trX, trW);
        for (int i = 0; i < 3; i++) {
            // Height is 0.6 of the width: 28.8 px for a 48 px side button and 33.6 px for the play
            // button.
            trH[i] = trW[i] * 0.6f;
            trY[i] = miniRowY + (miniRowH - trH[i]) / 2f;
        }
        MusicWidgets.pillTransportButton(trX[0], trY[0], trW[0], trH[0],
                MusicWidgets.Icon.SKIP_PREV, trHoverK[0], trPressK[0]);
        MusicWidgets.heroActionButton(trX[1], trY[1], trW[1], trH[1],
                gui.audio.isPlaying() ? MusicWidgets.Icon.PAUSE : MusicWidgets.Icon.PLAY,
                trHoverK[1], trPressK[1]);
        MusicWidgets.pillTransportButton(trX[2], trY[2], trW[2], trH[2],
                MusicWidgets.Icon.SKIP_NEXT, trHoverK[2], trPressK[2]);
        btnPrevX = trX[0];
        btnPlayX = trX[1];
        btnNextX = trX[2];
        btnY = trY[0];
        btnW = trW[0];
        btnH = trH[0];
    }

    /** 控制条点击：音量滑条 > 音量键 > 进完整态 > 模式 > 收藏 >
     *  传输按钮 > 进度条；都未命中时收起展开的音量滑条并返回 false。 */
    boolean handleControlsClick(int mx, int my) {
        // 展开后的滑条整条可点，点哪跳哪并开始拖动
        if (volBtnSize > 0f && volExpandK > 0.5f && volSliderW > 0f
                && M3.Size.touched(volSliderX, volBtnY, volSliderW, volBtnSize, mx, my)) {
            // A press on the slider sets the value at once and starts a drag that draw continues
            // each frame.
            volDragging = true;
            setVolumeFromX(mx);
            return true;
        }
        if (volBtnSize > 0f && M3.Size.touched(volBtnX, volBtnY, volBtnSize, volBtnSize, mx, my)) {
            volBtnWasPressed = true;
            // Toggles the slider; clicking the button also cancels any drag in progress.
            volExpanded = !volExpanded;
            volDragging = false;
            return true;
        }
        if (fsBtnSize > 0f && M3.Size.touched(fsBtnX, fsBtnY, fsBtnSize, fsBtnSize, mx, my)) {
            fsBtnWasPressed = true;
            gui.openFullscreen();
            return true;
        }
        if (modeSize > 0f && M3.Size.touched(modeX, modeY, modeSize, modeSize, mx, my)) {
            modeWasPressed = true;
            gui.cyclePlayMode();
            return true;
        }
        if (heartSize > 0f && M3.Size.touched(heartX, heartY, heartSize, heartSize, mx, my)) {
            SongInfo cur = gui.currentSong();
            if (cur != null) {
                // Restarts the press pulse that drawMiniHeart eases back down.
                heartPressK = 1f;
                ProviderRegistry.forSong(cur).toggleLike(cur);
            }
            // 收藏不受 All Music 同步的传输锁限制
            return true;
        }
        // While sync is active, transport and progress clicks are consumed without acting.
        boolean synced = AllMusicSync.isActive();
        for (int i = 0; i < 3; i++) {
            if (trW[i] > 0f && M3.Size.touched(trX[i], trY[i], trW[i], trH[i], mx, my)) {
                if (synced) return true;  // 同步播放中：传输键吞掉点击
                // Holds the press visual until releasePress resets it.
                trPressed = i;
                if (i == 0) gui.playPrev();
                else if (i == 1) gui.togglePlay();
                else gui.playNext();
                return true;
            }
        }
        // 进度条点击开始拖动；同步播放中吞点击
        if (progBarW > 0f && mx >= progBarX && mx <= progBarX + progBarW
                && my >= progHitY && my <= progHitY + progHitH) {
            if (synced) return true;
            // draw keeps updating dragFrac from the pointer after this.
            gui.draggingProg = true;
            gui.dragFrac = LyricMath.clamp01((mx - progBarX) / progBarW);
            return true;
        }
        // A miss anywhere else collapses the volume slider and still reports the click as
        // unhandled.
        if (volExpanded) {  // 点到控制条其他区域时收起音量滑条
            volExpanded = false;
            volDragging = false;
        }
        return false;
    }

    /** 落在迷你卡片内 */
    boolean surfaceHit(int mx, int my) {
        // Tests the whole mini area, including the 4 px inset around the drawn card.
        return mx >= gui.miniX && mx < gui.miniX + gui.miniW
                && my >= gui.miniY && my < gui.miniY + gui.miniH;
    }

    /** 光标落在音量区（音量键，或展开后的滑条） */
    boolean volumeZoneHit(int mx, int my) {
        // No current song means no volume zone.
        if (volBtnSize <= 0) return false;
        if (M3.Size.touched(volBtnX, volBtnY, volBtnSize, volBtnSize, mx, my)) return true;
        // 滑条仅在展开过半后计入
        return volExpandK > 0.5f && volSliderW > 0
                && M3.Size.touched(volSliderX, volBtnY, volSliderW, volBtnSize, mx, my);
    }

    /** 滚轮调音量（step 0.05，并展开滑条便于看数值）。
     *  true = 已消费。 */
    boolean handleVolumeScroll(int mx, int my, double amount) {
        if (!volumeZoneHit(mx, my)) return false;
        // Any positive amount steps up and anything else steps down; e.g. 0.98 + 0.05 is clamped
        // to 1.0.
        float v = gui.audio.getMasterVolume() + (amount > 0 ? 0.05f : -0.05f);
        applyVolume(LyricMath.clamp01(v));
        // Opens the slider so the new level is visible.
        volExpanded = true;
        MusicSettings.save();
        return true;
    }

    /** 按 x 在滑条上的位置设音量 */
    private void setVolumeFromX(int mx) {
        // A collapsed slider has no width to divide by, so the call is ignored.
        if (volSliderW <= 0) return;
        // Example: slider at x 100, width 96, pointer at 148 gives volume 0.5.
        applyVolume(LyricMath.clamp01((mx - volSliderX) / volSliderW));
    }

    /** 设音量：只写内存中的设置，落盘由调用方决定（拖动时松手再保存）。 */
    private void applyVolume(float v) {
        gui.audio.setMasterVolume(v);
        // Keeps the settings value in step with the audio so a later save stores it.
        MusicSettings.volume = v;
    }

    /** 封面 / 信息区域：有当前曲时，控件行内上一首按钮左侧的部分 */
    boolean coverZoneHit(int mx, int my) {
        // Spans from the mini area's left edge to 8 px before the previous-track button.
        return gui.currentSong() != null
                && my >= miniRowY && my < miniRowY + miniRowH && mx >= gui.miniX && mx < btnPrevX - 8f;
    }

    /** 松开鼠标：传输按钮按压视觉归位；结束音量拖动时保存设置 */
    void releasePress() {
        // Clears the press, so the press spring eases back on the next frames.
        trPressed = -1;
        if (volDragging) {
            volDragging = false;
            MusicSettings.save();
        }
    }
}
