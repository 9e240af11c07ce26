/*
 * Runs ten of the registry's providers through the same checks and compares each answer with the
 * Catalog that the test server serves: search order, stream bytes, lyrics, covers and, where
 * supported, recommended playlists. It also checks the registry's size and that switching the
 * active platform is written to the settings file. Two further tests drive the kugou and bilibili
 * QR logins, one to success and one to expiry. The sign-in server's code lifetime is shortened
 * through the standin.signin.ttlMs system property, which is set for one test only and cleared in
 * a finally block.
 */
package yun.shan.musicplayer.music.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Catalog;
import standin.server.CatalogPlaylist;
import standin.server.SignIn;
import standin.server.Song;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** The platforms other than NetEase and QQ (search, play, lyrics, covers, playlists, QR logins) through ProviderRegistry
 *  against the replacement server. */
class PlatformsTest {

    @BeforeAll
    static void start() {
        // Every test below looks providers up through ProviderRegistry, so this one-time init must
        // run before any of them.
        ProviderRegistry.init();
    }

    @Test
    void searchSongUrlLyricsCoverAndRecommendedPlaylists() throws Exception {
        // The expected value is an ordered list, so each provider must return the catalog's songs
        // in the catalog's order, not just the same set.
        List<String> expected = Catalog.search("林星河").stream().map(s -> s.title).toList();
        CatalogPlaylist second = Catalog.playlists().get(1);
        for (String id : List.of("kuwo", "migu", "qianqian", "soda", "fivesing", "jamendo", "bilibili", "kugou", "joox", "apple")) {
            MusicProvider p = ProviderRegistry.byId(id);
            List<SongInfo> found = p.search("林星河").get();
            assertEquals(expected, found.stream().map(s -> s.name).toList(), id);
            // A query that matches nothing must complete with an empty list rather than null or a
            // failed future.
            assertTrue(p.search("没有这首歌zz").get().isEmpty(), id);

            SongInfo first = found.get(0);
            // Looks the first hit up again by its exact title to get the catalog song with its raw
            // mp3, lyrics and cover. This assumes a title search returns that song first.
            Song song = Catalog.search(first.name).get(0);
            // The resolved URL is opened directly, and its bytes must equal the catalog mp3 byte
            // for byte.
            try (InputStream in = URI.create(p.songUrl(first).get()).toURL().openStream()) {
                assertArrayEquals(song.mp3(), in.readAllBytes(), id);
            }
            // Takes the second LRC line and drops its 10-character timestamp prefix, so
            // "[00:03.50]text" becomes "text".
            String secondLine = song.lrc().split("\n")[1].substring(10);
            // anyMatch only requires the line to appear, so its position in the provider's list is
            // not checked.
            assertTrue(p.lyrics(first).get().stream().anyMatch(l -> secondLine.equals(l.text())), id);
            // 5sing 的搜索结果不带封面
            if (!id.equals("fivesing")) assertArrayEquals(song.cover(), p.coverBytes(first.coverUrl, first).get(), id);

            // Providers without RECOMMEND_PLAYLISTS still pass the song checks above and only skip
            // the playlist part.
            if (!p.supports(Capability.RECOMMEND_PLAYLISTS)) continue;
            List<Playlist> lists = p.recommendedPlaylists(10).get();
            assertEquals(Catalog.playlists().stream().map(l -> l.name).toList(), lists.stream().map(l -> l.name).toList(), id);
            // Uses the second playlist (index 1), matching `second` taken from the catalog before
            // the loop.
            List<SongInfo> tracks = p.playlistTracks(lists.get(1), 50).get();
            assertEquals(second.songs.stream().map(s -> s.title).toList(), tracks.stream().map(s -> s.name).toList(), id);
            // Playlist covers are fetched with a null song, so coverBytes must work from the URL
            // alone.
            assertArrayEquals(second.cover(), p.coverBytes(lists.get(1).coverUrl, null).get(), id);
        }
    }

    @Test
    void ownLyricsWhenTtmlFindsNone() throws Exception {
        Song song = Catalog.search("山海之间").get(0);
        String firstLine = song.lrc().split("\n")[0].substring(10);
        for (String id : List.of("kuwo", "migu", "qianqian", "soda", "fivesing", "kugou", "joox")) {
            MusicProvider p = ProviderRegistry.byId(id);
            SongInfo hit = p.search("山海之间").get().get(0);
            // 改名后 TTML 搜不到，只能靠平台自己的歌词接口（酷我：newlyric 的编码）
            SongInfo renamed = new SongInfo(hit.platformId, hit.platformExtra, id, "zz unknown", "", "", "", hit.durationMs);
            // get(0) requires the provider's list to start with the song's first lyric line;
            // renaming the song to "zz unknown" with empty fields leaves only platformId and
            // platformExtra to find it by.
            assertEquals(firstLine, p.lyrics(renamed).get().get(0).text(), id);
        }
    }

    @Test
    void registryHoldsTwelvePlatformsAndSwitchingIsSaved() throws Exception {
        assertEquals(12, ProviderRegistry.all().size());
        File settings = new File(class_310.method_1551().field_1697, "musicplayer/settings.properties");
        assertTrue(ProviderRegistry.setActive("kugou"));
        assertEquals("kugou", ProviderRegistry.active().id());
        // The file is read right after setActive returns, so the choice must already be saved by
        // then.
        assertTrue(Files.readString(settings.toPath()).contains("activePlatform=kugou"));
        // Sets the active platform back to netease so the saved setting does not stay on kugou;
        // the return value is not checked.
        ProviderRegistry.setActive("netease");
    }

    @Test
    void kugouAndBilibiliQrLoginsSucceedAfterScanAndConfirm() {
        for (String id : List.of("kugou", "bilibili")) {
            MusicProvider p = ProviderRegistry.byId(id);
            // Logs out first so that isLoggedIn afterwards reflects only this QR flow.
            p.logout();
            QrLogin login = p.beginQrLogin();
            String key = key(login);
            // Each poll reports the server's state at that moment: WAITING before scan, SCANNED
            // after SignIn.scan, SUCCESS after SignIn.confirm.
            assertEquals(QrLogin.WAITING, login.poll(), id);
            SignIn.scan(key);
            assertEquals(QrLogin.SCANNED, login.poll(), id);
            SignIn.confirm(key);
            assertEquals(QrLogin.SUCCESS, login.poll(), id);
            // finish is called after SUCCESS and before the login state is checked.
            login.finish();
            assertTrue(p.isLoggedIn(), id);

            // A new instance that calls loadSession and is logged in shows that the session
            // outlived the provider object that signed in.
            MusicProvider restarted = id.equals("kugou") ? new KugouProvider() : new BilibiliProvider();
            restarted.loadSession();
            assertTrue(restarted.isLoggedIn(), id);
        }
    }

    @Test
    void unscannedQrLoginsExpire() throws Exception {
        // A 1500 ms lifetime and the 1700 ms sleep below leave a 200 ms margin for the codes to
        // expire.
        System.setProperty("standin.signin.ttlMs", "1500");
        try {
            List<MusicProvider> providers = List.of(ProviderRegistry.byId("kugou"), ProviderRegistry.byId("bilibili"));
            providers.forEach(MusicProvider::logout);
            List<QrLogin> logins = providers.stream().map(MusicProvider::beginQrLogin).toList();
            for (QrLogin login : logins) assertEquals(QrLogin.WAITING, login.poll());
            Thread.sleep(1700);
            for (QrLogin login : logins) {
                // finish is still called on an expired login, and neither provider may end up
                // logged in.
                assertEquals(QrLogin.EXPIRED, login.poll());
                login.finish();
            }
            providers.forEach(p -> assertFalse(p.isLoggedIn(), p.id()));
        } finally {
            // Cleared so that codes created by later tests use the server's default lifetime.
            System.clearProperty("standin.signin.ttlMs");
        }
    }

    /** The sign-in key inside the QR content (KuGou: qrcode=, Bilibili: qrcode_key=). */
    private static String key(QrLogin login) {
        // Matches "qrcode=" or "qrcode_key=" followed by lowercase hex, so "...qrcode_key=ab12"
        // yields "ab12". The assert shows the whole content on failure.
        Matcher m = Pattern.compile("qrcode(?:_key)?=([0-9a-f]+)").matcher(login.qrContent());
        assertTrue(m.find(), login.qrContent());
        return m.group(1);
    }
}
