/*
 * Shows the search results set by the host as a clipped, scrollable song list, or a no-results
 * message when the list is empty. Clicking a row starts the host's queue from that song.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.render.RenderUtil;

/** 搜索结果列表。Host 通过 setResults 更新结果。 */
@Environment(EnvType.CLIENT)
public final class SearchPage extends MusicPage {

    private volatile List<SongInfo> results = new ArrayList<>();

    public SearchPage(MusicHost host) { super(host); }

    /**
     * Each new result set starts scrolled back to the top.
     */
    public void setResults(List<SongInfo> r) { this.results = r; scrollY = 0f; }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        // The volatile list is read once into rs, so a whole frame draws from one list even if
        // setResults runs meanwhile; mouseClicked does the same.
        List<SongInfo> rs = results;
        if (rs.isEmpty()) {
            TrueTypeFont f = M3.Type.bodyLarge();
            f.drawCenteredString("没有搜索结果", cx + cw / 2f, cy + ch / 2f, MusicWidgets.onSurfaceVariant().getRGB());
            return;
        }
        float contentH = rs.size() * MusicWidgets.ROW_H;
        clampScroll(contentH);

        RenderUtil.scissorStart(cx, cy, cw, ch);
        float oy = cy - scrollY;
        for (int i = 0; i < rs.size(); i++) {
            SongInfo s = rs.get(i);
            float ry = oy + i * MusicWidgets.ROW_H;
            if (ry + MusicWidgets.ROW_H < cy || ry > cy + ch) continue;
            boolean hovered = mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H;
            MusicWidgets.drawSongRow(cx, ry, cw, s.name, s.artist, s.coverUrl,
                    host.isPlaying(s), hover(i, hovered), 0f);
        }
        RenderUtil.scissorEnd();
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        List<SongInfo> rs = results;
        float oy = cy - scrollY;
        for (int i = 0; i < rs.size(); i++) {
            float ry = oy + i * MusicWidgets.ROW_H;
            // Row hits also require the click to lie inside the viewport, so rows scrolled out of
            // view cannot be clicked.
            if (mx >= cx && mx <= cx + cw && my >= ry && my <= ry + MusicWidgets.ROW_H
                    && my >= cy && my <= cy + ch) {
                host.playQueue(rs, i); return true;
            }
        }
        return false;
    }
}
