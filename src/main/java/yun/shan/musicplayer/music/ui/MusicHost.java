/*
 * Callbacks pages use to reach their container: queue playback from a list index, open playlists,
 * query what plays, request login, search, and report directory changes.
 */
package yun.shan.musicplayer.music.ui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

@Environment(EnvType.CLIENT)
public interface MusicHost {

    void playQueue(List<SongInfo> songs, int index);

    void openPlaylist(Playlist playlist);

    boolean isPlaying(SongInfo song);

    void requestLogin();

    void runSearch(String query);

    void onLocalDirChanged();
}
