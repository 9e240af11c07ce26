/*
 * Declares what every music backend offers: data lookups that all return CompletableFuture, a
 * supports() check keyed by Capability, session hooks and a QR login handle. logout and the three
 * like methods have defaults that do nothing or report false, so a provider without accounts, such
 * as MiguProvider, only implements the abstract members.
 */
package yun.shan.musicplayer.music.provider;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/**
 * 音乐后端入口。具体平台（网易云、咪咕...）实现此接口即可接入。
 *
 * 设计要点
 * --------
 * 1. 平台相关逻辑放在各实现里。
 * 2. 能力由 Capability 声明；调用方通过 supports() 判断。
 * 3. 异步统一用 CompletableFuture。
 */
@Environment(EnvType.CLIENT)
public interface MusicProvider {

    /** 稳定标识，如 "netease"、"migu"。 */
    String id();

    /** 给玩家看的名字，如 "网易云音乐"。 */
    String displayName();

    /** 该平台是否支持某项能力。 */
    boolean supports(Capability capability);

    /* ============ 数据获取 ============ */

    /** 搜索歌曲。 */
    CompletableFuture<List<SongInfo>> search(String keyword);

    /** 推荐歌单。 */
    CompletableFuture<List<Playlist>> recommendedPlaylists(int limit);

    /** 每日推荐。 */
    CompletableFuture<List<SongInfo>> dailyRecommend();

    /** 用户歌单。 */
    CompletableFuture<List<Playlist>> userPlaylists(int limit);

    /** 某个歌单的歌。 */
    CompletableFuture<List<SongInfo>> playlistTracks(Playlist playlist, int limit);

    /** 最近播放。 */
    CompletableFuture<List<SongInfo>> recentPlayed();

    /** 解析试听 URL。 */
    CompletableFuture<String> songUrl(SongInfo song);

    /** 拉歌词。 */
    CompletableFuture<List<LyricsLine>> lyrics(SongInfo song);

    /** 拉封面字节。 */
    CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo song);

    /* ============ 鉴权 ============ */

    boolean isLoggedIn();
    /**
     * MiguProvider leaves both empty; NeteaseProvider reads and writes a session file through
     * NeteaseApi.
     */
    void    loadSession();
    void    saveSession();
    /** 登出 / 注销本地会话（无登录的平台可留空）。 */
    default void logout() {}

    /**
     * 启动一次登录流程；返回句柄。如果该 provider 不提供登录（咪咕），返回 null。
     */
    QrLogin beginQrLogin();

    /* ============ Like ============ */

    /** 是否可点爱心（已登录 + 同平台）。 */
    default boolean canLike(SongInfo s) { return false; }
    /** 当前是否已喜欢。 */
    default boolean isLiked(SongInfo s) { return false; }
    /** 切换喜欢状态；返回成功与否。 */
    default CompletableFuture<Boolean> toggleLike(SongInfo s) {
        // The default reports failure at once without any network call.
        return CompletableFuture.completedFuture(false);
    }
}
