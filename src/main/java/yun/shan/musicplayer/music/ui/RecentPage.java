/*
 * Lists the active provider's recently played songs on one scrollable page. draw picks one of
 * three states each frame: a notice when the provider lacks Capability.RECENT_PLAYED, a login
 * prompt with a button when the user is not logged in, or the song list. mouseClicked checks the
 * same conditions in the same order, so clicks match what was drawn. Songs are fetched in onShow
 * at most once, until invalidate clears the flag and the list.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.Capability;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.render.RenderUtil;

/**
 * 最近播放 — 列表(仅支持 RECENT_PLAYED 的平台显示),未登录时显示登录按钮。
 *
 * <p>单页铺完,不走分页器。
 */
@Environment(EnvType.CLIENT)
public final class RecentPage extends MusicPage {

    private volatile List<SongInfo> songs = new ArrayList<>();
    private boolean loaded = false;

    // 登录按钮(未登录时显示)
    private float loginBtnX, loginBtnY, loginBtnW = 160f, loginBtnH = 56f;
    private float loginHoverK = 0f;

    public RecentPage(MusicHost host) { super(host); }

    @Override
    public void onShow() {
        MusicProvider p = ProviderRegistry.active();
        // loaded is set before the reply arrives, so repeated onShow calls do not start a second
        // request; when the provider is unsupported or logged out, nothing is marked, so a later
        // show after login still fetches.
        if (p.supports(Capability.RECENT_PLAYED) && p.isLoggedIn() && !loaded) {
            loaded = true;   // 只拉取一次,直到 invalidate
            p.recentPlayed().thenAccept(l -> songs = l);
        }
    }

    /** 强制下次显示时重新拉数据 */
    public void invalidate() { loaded = false; songs = new ArrayList<>(); }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        MusicProvider p = ProviderRegistry.active();

        // 不支持时提示
        if (!p.supports(Capability.RECENT_PLAYED)) {
            drawUnsupported(p.displayName());
            return;
        }

        // 未登录 → 显示登录提示 + 按钮
        if (!p.isLoggedIn()) {
            drawLogin(mx, my);
            return;
        }

        // 列表(无分页器)
        float contentH = songs.size() * MusicWidgets.ROW_H + 24f;   // 24 = pad 12 top + 12 bottom
        clampScroll(contentH);
        RenderUtil.scissorStart(cx, cy, cw, ch);
        // The 12 px offset matches the top pad counted in contentH, and mouseClicked uses the same
        // origin, so the drawn rows and the hit rows line up.
        float oy = cy - scrollY + 12f;
        for (int i = 0; i < songs.size(); i++) {
            SongInfo s = songs.get(i);
            float ry = oy + i * MusicWidgets.ROW_H;
            if (ry + MusicWidgets.ROW_H < cy || ry > cy + ch) continue;
            boolean hovered = mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H;
            MusicWidgets.drawSongRow(cx, ry, cw, s.name, s.artist, s.coverUrl,
                    host.isPlaying(s), hover(i, hovered), 0f);
        }
        RenderUtil.scissorEnd();
        // The empty message also shows while a fetch is still pending, because songs stays empty
        // until the reply is assigned.
        if (songs.isEmpty()) {
            TrueTypeFont ef = M3.Type.bodyLarge();
            ef.drawCenteredString("暂无最近播放", cx + cw / 2f, cy + ch / 2f, MusicWidgets.onSurfaceVariant().getRGB());
        }
    }

    private void drawUnsupported(String platform) {
        M3.Type.bodyLarge().drawCenteredString(platform + " 不支持最近播放",
                cx + cw / 2f, cy + ch / 2f, MusicWidgets.onSurfaceVariant().getRGB());
    }

    private void drawLogin(int mx, int my) {
        // 文案
        TrueTypeFont bf = M3.Type.bodyLarge();
        bf.drawCenteredString("登录后查看最近播放", cx + cw / 2f, cy + ch / 2f - 36f,
                MusicWidgets.onSurfaceVariant().getRGB());
        // 登录按钮(M3 filled button)
        loginBtnX = cx + (cw - loginBtnW) / 2f; loginBtnY = cy + ch / 2f;
        // The button is centered horizontally with its top at the page's vertical middle, 36 px
        // below the prompt's y, and its bounds are stored for mouseClicked.
        boolean hovered = M3.Size.touched(loginBtnX, loginBtnY, loginBtnW, loginBtnH, mx, my);
        loginHoverK = M3.Motion.step(loginHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        MusicWidgets.filledButton(loginBtnX, loginBtnY, loginBtnW, loginBtnH, "", loginHoverK, 0f);
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        MusicProvider prov = ProviderRegistry.active();
        if (!prov.supports(Capability.RECENT_PLAYED)) return false;
        // 未登录点登录按钮
        if (!prov.isLoggedIn()) {
            // Uses the bounds from the last drawLogin; until that has run, the fields still hold
            // their defaults, so the tested area starts at zero coordinates.
            if (mx >= loginBtnX && mx <= loginBtnX + loginBtnW
                    && my >= loginBtnY && my <= loginBtnY + loginBtnH) {
                host.requestLogin();
                return true;
            }
            return false;
        }
        // 列表点击
        float oy = cy - scrollY + 12f;
        for (int i = 0; i < songs.size(); i++) {
            float ry = oy + i * MusicWidgets.ROW_H;
            // The cy..cy+ch terms reject clicks on rows scrolled outside the clipped viewport.
            if (mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H
                    && my >= cy && my <= cy + ch) {
                host.playQueue(songs, i); return true;
            }
        }
        return false;
    }
}
