/*
 * Maps each MusicProvider call onto a static NeteaseApi call, mostly one to one; user-scoped
 * lookups first resolve the login uid and return an empty list when it is not positive. On top of
 * that it keeps a local like cache: likedSet holds liked song ids and favPlaylistId the first of
 * the user's playlists, both filled asynchronously by refreshLiked after loadSession or a finished
 * QR login and cleared by logout. toggleLike decides like or unlike from that cache and changes it
 * only after the server reports success.
 */
package yun.shan.musicplayer.music.provider;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import yun.shan.musicplayer.music.NeteaseApi;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/**
 * 网易云 provider — 把 {@link NeteaseApi} 的能力映射到 {@link MusicProvider}。
 *
 * Like 实现细节
 * --------------
 * 先调 like 接口；失败时把歌加入/移出 uid 名下第一个歌单（即"喜欢的音乐"）。
 */
@Environment(EnvType.CLIENT)
public final class NeteaseProvider implements MusicProvider {

    public static final String ID = "netease";

    /**
     * Read and written from caller threads and from NeteaseApi callbacks, so every access
     * synchronizes on the set itself.
     */
    private final Set<Long> likedSet = new HashSet<>();
    private volatile long cachedUid   = 0;
    /**
     * 0 means not yet known and disables the playlist fallback in toggleLike; volatile because
     * refreshLiked's callback writes it.
     */
    private volatile long favPlaylistId = 0;   // 喜欢的音乐歌单 ID

    @Override public String id()          { return ID; }
    @Override public String displayName() { return "网易云音乐"; }

    @Override public boolean supports(Capability capability) { return true; } // 网易云全能力

    @Override public CompletableFuture<List<SongInfo>> search(String keyword) {
        return NeteaseApi.search(keyword);
    }

    @Override public CompletableFuture<List<Playlist>> recommendedPlaylists(int limit) {
        return NeteaseApi.personalizedPlaylists(limit);
    }

    @Override public CompletableFuture<List<SongInfo>> dailyRecommend() {
        return NeteaseApi.recommendSongs();
    }

    @Override public CompletableFuture<List<Playlist>> userPlaylists(int limit) {
        // A uid of 0 or below, meaning no login, returns an empty list without asking for
        // playlists.
        return NeteaseApi.loginUid().thenCompose(uid ->
                uid > 0
                ? NeteaseApi.userPlaylists(uid, limit)
                : CompletableFuture.completedFuture(List.of()));
    }

    @Override public CompletableFuture<List<SongInfo>> playlistTracks(Playlist p, int limit) {
        return NeteaseApi.playlistTracks(p.id, limit);
    }

    @Override public CompletableFuture<List<SongInfo>> recentPlayed() {
        return NeteaseApi.loginUid().thenCompose(uid ->
                uid > 0
                ? NeteaseApi.userRecord(uid, 1)
                : CompletableFuture.completedFuture(List.of()));
    }

    @Override public CompletableFuture<String> songUrl(SongInfo s) {
        return NeteaseApi.getSongUrl(s.id);
    }

    @Override public CompletableFuture<List<LyricsLine>> lyrics(SongInfo s) {
        return NeteaseApi.getLyrics(s.id);
    }

    @Override public CompletableFuture<byte[]> coverBytes(String coverUrl, SongInfo s) {
        // With a song, its id is passed along with the URL; a null song uses the URL-only
        // overload.
        return s != null ? NeteaseApi.getCoverBytes(coverUrl, s.id)
                         : NeteaseApi.getCoverBytes(coverUrl);
    }

    /* ============ 鉴权 ============ */

    @Override public boolean isLoggedIn()    { return NeteaseApi.isLoggedIn(); }
    @Override public void    loadSession()    {
        NeteaseApi.loadSession(sessionFile());
        // The like cache is refreshed only when the loaded session reports a login; otherwise it
        // keeps its current contents.
        if (NeteaseApi.isLoggedIn()) refreshLiked();
    }
    @Override public void    saveSession()    { NeteaseApi.saveSession(sessionFile()); }
    @Override public void    logout()         {
        // Clears the stored session, then the like cache and both ids, so a later toggleLike
        // cannot fall back to the previous account's playlist.
        NeteaseApi.clearSession(sessionFile());
        synchronized (likedSet) { likedSet.clear(); }
        cachedUid = 0; favPlaylistId = 0;
    }

    /* ============ Like ============ */

    @Override public boolean canLike(SongInfo s) {
        // The source check keeps songs from other providers, such as Migu results, from offering a
        // like here.
        return s != null && ID.equals(s.source) && isLoggedIn();
    }
    @Override public boolean isLiked(SongInfo s) {
        if (s == null) return false;
        synchronized (likedSet) { return likedSet.contains(s.id); }
    }
    @Override public CompletableFuture<Boolean> toggleLike(SongInfo s) {
        if (s == null || s.id == 0) return CompletableFuture.completedFuture(false);
        final long songId = s.id;
        final boolean target;
        // The target is the opposite of the cached state: a song already in likedSet is unliked,
        // any other is liked.
        synchronized (likedSet) { target = !likedSet.contains(songId); }
        return NeteaseApi.like(songId, target)
                .thenCompose(ok -> {
                    if (ok) return CompletableFuture.completedFuture(true);
                    // When the like call fails and no favorite playlist is known yet, the toggle
                    // fails without a second request.
                    if (favPlaylistId == 0) return CompletableFuture.completedFuture(false);
                    return NeteaseApi.manipulateFavoritePlaylist(favPlaylistId, songId, target);
                })
                .thenApply(ok -> {
                    // The cache changes only when the final result is true, so a failed toggle
                    // leaves isLiked as it was.
                    if (ok) synchronized (likedSet) {
                        if (target) likedSet.add(songId); else likedSet.remove(songId);
                    }
                    return ok;
                });
    }

    /** 会话加载后调，同步云端喜欢列表。 */
    public void refreshLiked() {
        // Returns at once; a uid of 0 leaves both caches untouched. The liked-id fetch and the
        // playlist fetch then run independently, so either may finish first.
        NeteaseApi.loginUid().thenAccept(uid -> {
            if (uid == 0) return;
            cachedUid = uid;
            NeteaseApi.likedSongIds(uid).thenAccept(ids -> {
                // The fetched ids replace the set wholesale rather than merging into it.
                synchronized (likedSet) { likedSet.clear(); likedSet.addAll(ids); }
            });
            NeteaseApi.userPlaylists(uid, 200).thenAccept(lists -> {
                // The first of up to 200 playlists becomes the fallback target; an empty list
                // keeps the previous id.
                if (!lists.isEmpty()) favPlaylistId = lists.get(0).id;
            });
        });
    }

    /* ============ helpers ============ */

    private static File sessionFile() {
        // Load, save, clear and QR finish all use this one path.
        return new File(class_310.method_1551().field_1697, "netease_session.json");
    }

    /* ============ QR 登录句柄 ============ */

    @Environment(EnvType.CLIENT)
    private final class NeteaseQrLogin implements QrLogin {
        private final String unikey;
        /**
         * join() blocks the caller of beginQrLogin until the key arrives and throws
         * CompletionException if that request failed.
         */
        NeteaseQrLogin() { this.unikey = NeteaseApi.qrKey().join(); }

        @Override public String qrContent() {
            return "https://music.163.com/login?codekey=" + unikey;
        }
        @Override public int poll() {
            // Each poll blocks on one status request; a null code counts as FAILED.
            Integer code = NeteaseApi.qrCheck(unikey).join();
            if (code == null) return FAILED;
            // Any code outside 800 to 803 counts as FAILED.
            return switch (code) {
                case 801 -> WAITING;
                case 802 -> SCANNED;
                case 803 -> SUCCESS;
                case 800 -> EXPIRED;
                default  -> FAILED;
            };
        }
        @Override public void finish() {
            // Persists the new session first, then starts the like cache refresh for that account.
            NeteaseApi.saveSession(sessionFile());
            refreshLiked();
        }
    }

    /**
     * Every call makes a new handle and fetches a fresh key.
     */
    @Override public QrLogin beginQrLogin() { return new NeteaseQrLogin(); }
}
