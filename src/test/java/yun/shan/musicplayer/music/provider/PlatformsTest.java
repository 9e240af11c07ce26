package yun.shan.musicplayer.music.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.ReplacementServer;
import standin.server.Song;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** KuWo, Migu, Qianqian, Soda, 5sing, Jamendo and Bilibili jobs through ProviderRegistry against the replacement server. */
class SevenPlatformsTest {

    @BeforeAll
    static void start() throws Exception {
        if (System.getProperty("standin.runDir") == null)
            System.setProperty("standin.runDir", Files.createTempDirectory("rp").toString());
        ReplacementServer.startForTests();
        ProviderRegistry.init();
    }

    @Test
    void searchSongUrlLyricsCoverAndRecommendedPlaylists() throws Exception {
        List<String> expected = Catalog.search("林星河").stream().map(s -> s.title).toList();
        CatalogPlaylist second = Catalog.playlists().get(1);
        for (String id : List.of("kuwo", "migu", "qianqian", "soda", "fivesing", "jamendo", "bilibili")) {
            MusicProvider p = ProviderRegistry.byId(id);
            List<SongInfo> found = p.search("林星河").get();
            assertEquals(expected, found.stream().map(s -> s.name).toList(), id);
            assertTrue(p.search("没有这首歌zz").get().isEmpty(), id);

            SongInfo first = found.get(0);
            Song song = Catalog.search(first.name).get(0);
            try (InputStream in = URI.create(p.songUrl(first).get()).toURL().openStream()) {
                assertArrayEquals(song.mp3(), in.readAllBytes(), id);
            }
            String secondLine = song.lrc().split("\n")[1].substring(10);
            assertTrue(p.lyrics(first).get().stream().anyMatch(l -> secondLine.equals(l.text())), id);
            // 5sing 的搜索结果不带封面
            if (!id.equals("fivesing")) assertArrayEquals(song.cover(), p.coverBytes(first.coverUrl, first).get(), id);

            if (!p.supports(Capability.RECOMMEND_PLAYLISTS)) continue;
            List<Playlist> lists = p.recommendedPlaylists(10).get();
            assertEquals(Catalog.playlists().stream().map(l -> l.name).toList(), lists.stream().map(l -> l.name).toList(), id);
            List<SongInfo> tracks = p.playlistTracks(lists.get(1), 50).get();
            assertEquals(second.songs.stream().map(s -> s.title).toList(), tracks.stream().map(s -> s.name).toList(), id);
            assertArrayEquals(second.cover(), p.coverBytes(lists.get(1).coverUrl, null).get(), id);
        }
    }

    @Test
    void ownLyricsWhenTmllFindsNone() throws Exception {
        Song song = Catalog.search("山海之间").get(0);
        String firstLine = song.lrc().split("\n")[0].substring(10);
        for (String id : List.of("kuwo", "migu", "qianqian", "soda", "fivesing")) {
            MusicProvider p = ProviderRegistry.byId(id);
            SongInfo hit = p.search("山海之间").get().get(0);
            // 改名后 TMLL 搜不到，只能靠平台自己的歌词接口（酷我：newlyric 的编码）
            SongInfo renamed = new SongInfo(hit.platformId, hit.platformExtra, id, "zz unknown", "", "", "", hit.durationMs);
            assertEquals(firstLine, p.lyrics(renamed).get().get(0).text(), id);
        }
    }
}
