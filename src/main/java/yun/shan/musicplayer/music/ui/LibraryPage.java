/*
 * Shows the logged-in user's playlists as a scrollable grid, or a centred QR-login button when the
 * active provider is not logged in. onShow fetches up to 200 playlists once, and only when the
 * provider supports USER_PLAYLISTS and is logged in. draw records where the login button was last
 * placed, and mouseClicked hit-tests against that position. The grid layout is computed in the
 * same way in both draw and mouseClicked.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.provider.Capability;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.render.RenderUtil;

/** 音乐库: 用户歌单网格. 需要 USER_PLAYLISTS 能力与登录态. */
@Environment(EnvType.CLIENT)
public final class LibraryPage extends MusicPage {

    private volatile List<Playlist> lists = new ArrayList<>();
    private boolean loaded = false;

    // 未登录时显示的登录按钮区域
    private float loginBtnX, loginBtnY, loginBtnW = 160f, loginBtnH = 56f;
    /**
     * Hover blend from 0 to 1 for the login button, eased each frame in drawLogin.
     */
    private float loginHoverK = 0f;

    public LibraryPage(MusicHost host) {
        super(host);
    }

    @Override
    public void onShow() {
        MusicProvider p = ProviderRegistry.active();
        // Returns before loaded is set, so a later onShow after logging in still performs the
        // fetch.
        if (!p.supports(Capability.USER_PLAYLISTS) || !p.isLoggedIn()) return;
        if (loaded) return;
        loaded = true;
        p.userPlaylists(200).thenAccept(l -> lists = l);
    }

    public void invalidate() {
        loaded = false;
        lists = new ArrayList<>();
    }

    private float contentHeight(int cols) {
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        int rows = (int) Math.ceil(lists.size() / (float) cols);
        // Adds 12 px of padding above and 12 px below the rows.
        return 24f + rows * (cardH + MusicWidgets.GAP);
    }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        // Checked before clampScroll, so the scroll limit is not updated while logged out.
        if (!ProviderRegistry.active().isLoggedIn()) {
            drawLogin(mx, my);
            return;
        }
        int cols = MusicWidgets.gridCols(cw);
        clampScroll(contentHeight(cols));

        RenderUtil.scissorStart(cx, cy, cw, ch);
        float ox = cx;
        // The grid starts 12 px below the top, matching the padding counted in contentHeight.
        float oy = cy - scrollY + 12f;
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        for (int i = 0; i < lists.size(); i++) {
            Playlist p = lists.get(i);
            float px = ox + MusicWidgets.PAD + (i % cols) * (tile + MusicWidgets.GAP);
            float py = oy + (i / cols) * (cardH + MusicWidgets.GAP);
            if (py + cardH < cy || py > cy + ch) continue;
            boolean hovered = mx >= px && mx <= px + tile && my >= py && my <= py + cardH;
            MusicWidgets.drawPlaylistCard(px, py, tile, p.name, p.trackCount, p.coverUrl,
                    hover(i, hovered), 0f, i == 0);
        }
        RenderUtil.scissorEnd();

        // Also shown when the fetch returns no playlists, since an empty list cannot be told apart
        // from one still loading.
        if (lists.isEmpty()) {
            MusicWidgets.loadingState(cx + cw / 2f, cy + ch / 2f, "加载中…");
        }
    }

    private void drawLogin(int mx, int my) {
        TrueTypeFont bf = M3.Type.bodyLarge();
        bf.drawCenteredString("登录后查看你的歌单", cx + cw / 2f, cy + ch / 2f - 36f,
                MusicWidgets.onSurfaceVariant().getRGB());
        // The button is centred horizontally, with its top at the vertical middle of the viewport,
        // below the prompt text.
        loginBtnX = cx + (cw - loginBtnW) / 2f;
        loginBtnY = cy + ch / 2f;
        boolean hovered = M3.Size.touched(loginBtnX, loginBtnY, loginBtnW, loginBtnH, mx, my);
        loginHoverK = M3.Motion.step(loginHoverK, hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        MusicWidgets.filledButton(loginBtnX, loginBtnY, loginBtnW, loginBtnH, "扫码登录", loginHoverK, 0f);
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        // While logged out, only the login button responds to clicks; everything else falls
        // through as unhandled.
        if (!ProviderRegistry.active().isLoggedIn()) {
            if (mx >= loginBtnX && mx <= loginBtnX + loginBtnW && my >= loginBtnY && my <= loginBtnY + loginBtnH) {
                host.requestLogin();
                return true;
            }
            return false;
        }
        int cols = MusicWidgets.gridCols(cw);
        float ox = cx;
        // Must match the offsets used in draw so that hits line up with the drawn cards.
        float oy = cy - scrollY + 12f;
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        for (int i = 0; i < lists.size(); i++) {
            float px = ox + MusicWidgets.PAD + (i % cols) * (tile + MusicWidgets.GAP);
            float py = oy + (i / cols) * (cardH + MusicWidgets.GAP);
            if (mx >= px && mx <= px + tile && my >= py && my <= py + cardH) {
                host.openPlaylist(lists.get(i));
                return true;
            }
        }
        return false;
    }
}
