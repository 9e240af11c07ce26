package yun.shan.musicplayer.music.provider;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Optional operations a {@link MusicProvider} declares it supports.
 */
@Environment(EnvType.CLIENT)
public enum Capability {
    /** Free-text song search. */
    SEARCH,
    /** Recommended / discover playlists. */
    RECOMMEND_PLAYLISTS,
    /** Daily-recommended tracks. */
    DAILY_RECOMMEND,
    /** The signed-in user's own playlists. */
    USER_PLAYLISTS,
    /** Recently-played songs. */
    RECENT_PLAYED,
    /** QR-code login flow. */
    QR_LOGIN,
    /** Playlist category browsing. */
    PLAYLIST_CATEGORIES
}
