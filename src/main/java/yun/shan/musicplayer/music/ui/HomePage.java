/*
 * Shows the home page: a time-of-day greeting, a grid of recommended playlists and a list of daily
 * recommended songs. onShow starts the asynchronous fetches once, and the callbacks replace the
 * volatile lists wholesale. draw and mouseClicked each recompute the same layout from scroll
 * position and column count. A click on a card opens that playlist, and a click on a song row
 * plays the daily list starting at that row. invalidate clears everything so that the next onShow
 * fetches again.
 */
package yun.shan.musicplayer.music.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.provider.QQMusicProvider;
import yun.shan.musicplayer.render.RenderUtil;

/** 首页: 推荐歌单网格 + 每日推荐. */
@Environment(EnvType.CLIENT)
public final class HomePage extends MusicPage {

    /**
     * Replaced by future callbacks on other threads and read on the render thread, which is why
     * the fields are volatile.
     */
    private volatile List<Playlist> recPlaylists = new ArrayList<>();
    private volatile List<SongInfo> dailySongs = new ArrayList<>();
    /**
     * Read and written only from onShow and invalidate; it keeps a page that is shown again from
     * refetching.
     */
    private boolean loaded = false;

    /** 当前登录用户的 VIP 等级文案 (空串 = 非 VIP / 未登录). */
    private volatile String vipTier = "";

    private static final float GREET_H = 76f;
    /**
     * Offset for the song rows' hover keys, so they do not collide with card indices 0, 1, 2, … as
     * long as there are fewer than 512 cards.
     */
    private static final int ROW_HOVER_BASE = 512;

    public HomePage(MusicHost host) {
        super(host);
    }

    @Override
    public void onShow() {
        if (loaded) return;
        loaded = true;
        MusicProvider p = ProviderRegistry.active();
        p.recommendedPlaylists(12).thenAccept(l -> recPlaylists = l);
        p.dailyRecommend().thenAccept(l -> dailySongs = l);
        // Leaves vipTier empty unless the provider is a logged-in QQMusicProvider.
        fetchVipTier(p);
    }

    /** 查用户 VIP: 仅 QQ 音乐且已登录时查询. 异步, 不卡 UI. */
    private void fetchVipTier(MusicProvider p) {
        if (p instanceof QQMusicProvider qq && qq.isLoggedIn()) {
            CompletableFuture.supplyAsync(qq::getVipInfo).thenAccept(v -> {
                if (v == null) vipTier = "";
                else if (!v.isVip) vipTier = "";
                else vipTier = v.isLuxury ? "豪华绿钻" : v.isYearVip ? "年费绿钻" : "绿钻";
            });
        }
    }

    /**
     * Resets the state so the next onShow fetches again.
     */
    public void invalidate() {
        loaded = false;
        recPlaylists = new ArrayList<>();
        dailySongs = new ArrayList<>();
        vipTier = "";
    }

    private static String greeting() {
        // Uses the local system clock. Hours 0–5, 6–11, 12–13, 14–17 and 18–23 map to the five
        // greetings; for example, 13:00 gives the midday one.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 6) return "夜深了";
        if (h < 12) return "早上好";
        if (h < 14) return "中午好";
        if (h < 18) return "下午好";
        return "晚上好";
    }

    private float contentHeight(int cols) {
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        // Rounds up so a partial last row still counts. For example, 12 playlists in 5 columns
        // makes 3 rows.
        int recRows = (int) Math.ceil(recPlaylists.size() / (float) cols);
        float gridH = recRows * (cardH + MusicWidgets.GAP);
        float dailyHdr = dailySongs.isEmpty() ? 0f : MusicWidgets.sectionHeaderHeight();
        // The section header counts only when there are daily songs; each song row is 72 px, with
        // 12 px of bottom padding.
        return GREET_H + gridH + 4f + dailyHdr + dailySongs.size() * MusicWidgets.ROW_H + 12f;
    }

    @Override
    public void draw(int mx, int my) {
        stepScroll();
        int cols = MusicWidgets.gridCols(cw);
        // The scroll limit is recomputed every frame, because the lists can arrive or be cleared
        // at any time.
        clampScroll(contentHeight(cols));

        RenderUtil.scissorStart(cx, cy, cw, ch);
        float ox = cx;
        float oy = cy - scrollY;

        // 问候
        TrueTypeFont gf = M3.Type.displaySmallEmph();
        String greet = greeting();
        float greetX = ox + 16f;
        gf.drawString(greet, greetX, MusicWidgets.centerY(gf, oy, GREET_H),
                MusicWidgets.onSurface().getRGB());

        // 推荐歌单网格
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        for (int i = 0; i < recPlaylists.size(); i++) {
            Playlist p = recPlaylists.get(i);
            // The grid starts 12 px from the left with an 8 px gutter. For example, with 4 columns
            // index 5 sits in column 1, row 1.
            float px = ox + MusicWidgets.PAD + (i % cols) * (tile + MusicWidgets.GAP);
            float py = oy + GREET_H + (i / cols) * (cardH + MusicWidgets.GAP);
            // Skips cards lying entirely outside the visible viewport.
            if (py + cardH < cy || py > cy + ch) continue;
            boolean hovered = mx >= px && mx <= px + tile && my >= py && my <= py + cardH;
            MusicWidgets.drawPlaylistCard(px, py, tile, p.name, p.trackCount, p.coverUrl,
                    hover(i, hovered), 0f, i == 0);
        }

        // 每日推荐列表
        int recRows = (int) Math.ceil(recPlaylists.size() / (float) cols);
        float gridH = recRows * (cardH + MusicWidgets.GAP);
        float dailyHdrY = oy + GREET_H + gridH + 4f;
        if (!dailySongs.isEmpty()) {
            MusicWidgets.sectionHeader(ox + 16f, dailyHdrY + 8f, "每日推荐");
            float rowsTop = dailyHdrY + MusicWidgets.sectionHeaderHeight();
            for (int i = 0; i < dailySongs.size(); i++) {
                SongInfo s = dailySongs.get(i);
                float ry = rowsTop + i * MusicWidgets.ROW_H;
                if (ry + MusicWidgets.ROW_H < cy || ry > cy + ch) continue;
                boolean hovered = mx >= ox && mx <= ox + cw && my >= ry && my <= ry + MusicWidgets.ROW_H;
                MusicWidgets.drawSongRow(ox, ry, cw, s.name, s.artist, s.coverUrl, host.isPlaying(s),
                        hover(ROW_HOVER_BASE + i, hovered), 0f);
            }
        }
        RenderUtil.scissorEnd();

        // Drawn after the scissor ends, so it stays centred in the viewport regardless of scroll.
        if (recPlaylists.isEmpty() && dailySongs.isEmpty()) {
            MusicWidgets.loadingState(cx + cw / 2f, cy + ch / 2f, "加载中…");
        }
    }

    @Override
    public boolean mouseClicked(int mx, int my, int btn) {
        // The layout maths must stay identical to draw, or clicks will land on the wrong items.
        int cols = MusicWidgets.gridCols(cw);
        float ox = cx;
        float oy = cy - scrollY;
        float tile = MusicWidgets.tileW(cw, cols);
        float cardH = MusicWidgets.cardH(tile);
        for (int i = 0; i < recPlaylists.size(); i++) {
            float px = ox + MusicWidgets.PAD + (i % cols) * (tile + MusicWidgets.GAP);
            float py = oy + GREET_H + (i / cols) * (cardH + MusicWidgets.GAP);
            if (mx >= px && mx <= px + tile && my >= py && my <= py + cardH) {
                host.openPlaylist(recPlaylists.get(i));
                return true;
            }
        }
        int recRows = (int) Math.ceil(recPlaylists.size() / (float) cols);
        float gridH = recRows * (cardH + MusicWidgets.GAP);
        // Adds the header height unconditionally; when dailySongs is empty the loop below does
        // nothing anyway.
        float rowsTop = oy + GREET_H + gridH + 4f + MusicWidgets.sectionHeaderHeight();
        for (int i = 0; i < dailySongs.size(); i++) {
            float ry = rowsTop + i * MusicWidgets.ROW_H;
            if (mx >= ox && mx <= ox + cw && my >= ry && my <= ry + MusicWidgets.ROW_H) {
                // Passes the whole daily list with the clicked index as the start position.
                host.playQueue(dailySongs, i);
                return true;
            }
        }
        return false;
    }
}
