/*
 * Shows one playlist's tracks under a header that holds a back button and the playlist name. open
 * resets the page and requests the tracks asynchronously. draw lays out the header and a clipped,
 * scrollable list, and stores the back button's bounds for isBackHit and mouseClicked. Clicking a
 * track passes the whole list and that row's index to the host's playQueue, while a back click is
 * returned unhandled so the host can leave the page.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.render.RenderUtil;

/** 歌单详情 — 标题 + 曲目行 + 返回键。Host 处理“回上一页”与播放队列。 */
@Environment(EnvType.CLIENT)
public final class PlaylistDetailPage extends MusicPage {

    private volatile List<SongInfo> tracks = new ArrayList<>();
    private String title = "";
    private boolean loading = false;
    private volatile Playlist shown;   // the playlist whose tracks may land here

    // 返回按钮(顶部 48×48,M3 icon-button)
    private float backX, backY, backSize = 48f, backHoverK = 0f;

    private static final float HEADER_H = 56f;

    public PlaylistDetailPage(MusicHost host) { super(host); }

    /**
     * Clears the tracks and scroll first so the old list never shows under the new title; the
     * reference check in the callback drops a reply that arrives after another playlist was
     * opened, and only an accepted reply clears loading.
     */
    public void open(Playlist p) {
        this.title = p.name;
        this.shown = p;
        this.tracks = new ArrayList<>();
        this.scrollY = 0f;
        this.loading = true;
        // 用 forPlaylist 按歌单选择对应平台的 provider
        ProviderRegistry.forPlaylist(p)
                .playlistTracks(p, 1000)
                .thenAccept(l -> { if (shown == p) { this.tracks = l; this.loading = false; } });
    }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        // 返回按钮
        backX = cx; backY = cy + (HEADER_H - backSize) / 2f;
        // Back button bounds are recomputed every frame and kept in fields, so clicks are tested
        // against where the button was last drawn.
        boolean backHovered = M3.Size.touched(backX, backY, backSize, backSize, mx, my);
        backHoverK = M3.Motion.step(backHoverK, backHovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        MusicWidgets.iconButton(backX, backY, backSize, -1, "", backHoverK, 0f, false,
                backHovered ? MusicWidgets.primary() : MusicWidgets.onSurface());

        // 标题(M3 title-large emphasised)
        TrueTypeFont tf = M3.Type.titleLargeEmph();
        float tx = backX + backSize + 8f;
        tf.drawString(MusicWidgets.trim(title, (int)(cx + cw - tx - 16f), tf),
                tx, MusicWidgets.centerY(tf, cy, HEADER_H), MusicWidgets.onSurface().getRGB());

        float listY = cy + HEADER_H;
        float listH = ch - HEADER_H;
        float contentH = tracks.size() * MusicWidgets.ROW_H;
        clampScrollList(contentH, listH);

        RenderUtil.scissorStart(cx, listY, cw, listH);
        float oy = listY - scrollY;
        for (int i = 0; i < tracks.size(); i++) {
            SongInfo s = tracks.get(i);
            float ry = oy + i * MusicWidgets.ROW_H;
            if (ry + MusicWidgets.ROW_H < listY || ry > listY + listH) continue;
            // The my >= listY term stops rows scrolled up under the header from reacting to hover.
            boolean hovered = mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H && my >= listY;
            MusicWidgets.drawSongRow(cx, ry, cw, s.name, s.artist, s.coverUrl,
                    host.isPlaying(s), hover(i, hovered), 0f);
        }
        RenderUtil.scissorEnd();

        if (loading && tracks.isEmpty()) {
            MusicWidgets.loadingState(cx + cw / 2f, listY + listH / 2f, "");
        }
    }

    /**
     * Passes clampScroll the track list height plus ch − listH, which equals HEADER_H, so the
     * header's share of the page is counted along with the rows.
     */
    private void clampScrollList(float contentH, float listH) {
        clampScroll(contentH + ch - listH);
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        // 返回键点击交给外层处理,这里只处理曲目行点击,点歌整张列表入队。
        if (isBackHit(mx, my)) return false;   // 让主框架处理(pop)— 本页面不主动关
        float listY = cy + HEADER_H;
        float oy = listY - scrollY;
        for (int i = 0; i < tracks.size(); i++) {
            float ry = oy + i * MusicWidgets.ROW_H;
            // Clicks on the header or below the page bottom never select a row, even when a
            // scrolled row's bounds reach there.
            if (my < listY || my > cy + ch) continue;
            if (mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H) {
                host.playQueue(tracks, i);   // 设歌单队列并从这首播起
                return true;
            }
        }
        return false;
    }

    /** 鼠标是否点在返回键上;由外层 handler 处理 pop。 */
    public boolean isBackHit(int mx, int my) {
        return M3.Size.touched(backX, backY, backSize, backSize, mx, my);
    }
}
