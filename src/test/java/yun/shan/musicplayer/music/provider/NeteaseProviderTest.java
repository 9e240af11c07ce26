/*
 * Runs NeteaseProvider and NeteaseApi against a local server whose Catalog and SignIn supply the
 * expected songs, playlists, bytes and SMS codes. Setup shortens the sign-in key lifetime to 2000
 * ms and signs out, so each test starts without a session file. The tests cover search, playlists
 * and media bytes; QR login, session save and reload, and likes across provider instances; and key
 * expiry plus SMS login. phone plays the part of the phone by calling the server's scan and
 * confirm addresses.
 */
package yun.shan.musicplayer.music.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Catalog;
import standin.server.ReplacementServer;
import standin.server.SignIn;
import standin.server.Song;
import yun.shan.musicplayer.music.NeteaseApi;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** The NetEase jobs through NeteaseProvider against the replacement server. */
class NeteaseProviderTest {
    private static ReplacementServer server;
    private static File sessionFile;

    @BeforeAll
    static void start() throws Exception {
        // The lifetime is set before the server starts, so the third test's 2.3 s wait is enough
        // for an unscanned key to expire.
        System.setProperty("standin.signin.ttlMs", "2000");
        server = ReplacementServer.startForTests();
        File gameDir = class_310.method_1551().field_1697;
        gameDir.mkdirs();
        sessionFile = new File(gameDir, "netease_session.json");
        // Signing out first removes any session left by an earlier run.
        new NeteaseProvider().logout();
    }

    @AfterAll
    static void end() {
        System.clearProperty("standin.signin.ttlMs");
        new NeteaseProvider().logout();
    }

    @Test
    void searchPlaylistsSongUrlLyricsAndCover() throws Exception {
        NeteaseProvider p = new NeteaseProvider();
        List<SongInfo> found = p.search("林星河").get();
        // Names must match the catalog's titles in the same order, and an unknown term returns an
        // empty list.
        assertEquals(Catalog.search("林星河").stream().map(s -> s.title).toList(), found.stream().map(s -> s.name).toList());
        assertTrue(p.search("没有这首歌zz").get().isEmpty());

        List<Playlist> lists = p.recommendedPlaylists(10).get();
        assertEquals(Catalog.playlists().size(), lists.size());
        List<SongInfo> tracks = p.playlistTracks(lists.get(1), 50).get();
        assertEquals(Catalog.playlists().get(1).songs.stream().map(s -> s.title).toList(), tracks.stream().map(s -> s.name).toList());

        SongInfo first = found.get(0);
        Song song = Catalog.song((int) first.id);
        try (var in = URI.create(p.songUrl(first).get()).toURL().openStream()) {
            assertArrayEquals(song.mp3(), in.readAllBytes());
        }
        List<LyricsLine> lyrics = p.lyrics(first).get();
        // The provider's second lyric line must equal the second LRC line with its first 10
        // characters removed. Its translation comes from the first line of the translation LRC.
        assertEquals(song.lrc().split("\n")[1].substring(10), lyrics.get(1).text());
        assertEquals(song.translationLrc().split("\n")[0].substring(10), lyrics.get(1).translation);
        assertArrayEquals(song.cover(), p.coverBytes(first.coverUrl, first).get());
        // Also fetches the cover by song id alone, with an empty URL.
        assertArrayEquals(song.cover(), NeteaseApi.getCoverBytes("", first.id).get());
    }

    @Test
    void qrLoginThenDailyPicksPlaylistsLikesAndLogout() throws Exception {
        NeteaseProvider p = new NeteaseProvider();
        // Before login, daily picks and user playlists come back empty, not as errors.
        assertTrue(p.dailyRecommend().get().isEmpty());
        assertTrue(p.userPlaylists(10).get().isEmpty());

        QrLogin login = p.beginQrLogin();
        // The key is the text after "codekey=", which is 8 characters long. Each poll must report
        // the state the phone calls have moved it to.
        String key = login.qrContent().substring(login.qrContent().indexOf("codekey=") + 8);
        assertEquals(QrLogin.WAITING, login.poll());
        phone("scan", key);
        assertEquals(QrLogin.SCANNED, login.poll());
        phone("confirm", key);
        assertEquals(QrLogin.SUCCESS, login.poll());
        login.finish();
        assertTrue(sessionFile.isFile());

        // Loading a session file that does not exist clears the signed-in state, so
        // p.loadSession() must restore it from the file that finish() wrote.
        NeteaseApi.loadSession(new File(sessionFile.getParentFile(), "absent.json"));   // a fresh start
        assertFalse(p.isLoggedIn());
        p.loadSession();
        assertTrue(p.isLoggedIn());
        assertEquals(Catalog.songs().size(), p.dailyRecommend().get().size());
        List<Playlist> mine = p.userPlaylists(10).get();
        assertTrue(mine.get(0).name.endsWith("喜欢的音乐"));

        NeteaseProvider fresh = new NeteaseProvider();
        SongInfo s = p.search("Neon Tide").get().get(0);
        // Likes toggled through a separate provider instance must show in the first playlist of
        // the user's lists. A provider that only loaded the session must pick up the like within
        // waitFor's 5 seconds.
        assertTrue(fresh.toggleLike(s).get());
        assertTrue(fresh.isLiked(s));
        assertEquals(List.of(s.name), p.playlistTracks(mine.get(0), 50).get().stream().map(t -> t.name).toList());
        NeteaseProvider restarted = new NeteaseProvider();
        restarted.loadSession();
        waitFor(() -> restarted.isLiked(s));
        assertTrue(fresh.toggleLike(s).get());
        assertFalse(fresh.isLiked(s));
        // After the second toggle, the account's liked ids must be empty on the server too, not
        // just in the provider.
        assertTrue(NeteaseApi.likedSongIds(NeteaseApi.loginUid().get()).get().isEmpty());

        p.logout();
        assertFalse(p.isLoggedIn());
        // Logout must delete the session file, and user playlists are empty again afterwards.
        assertFalse(sessionFile.exists());
        assertTrue(p.userPlaylists(10).get().isEmpty());
    }

    @Test
    void unscannedKeyExpiresAndSmsLoginTakesOnlyTheSentCode() throws Exception {
        QrLogin login = new NeteaseProvider().beginQrLogin();
        assertEquals(QrLogin.WAITING, login.poll());
        Thread.sleep(2300);
        assertEquals(QrLogin.EXPIRED, login.poll());

        String phone = "13800000000";
        assertTrue(NeteaseApi.sendCaptcha(phone).get());
        String code = SignIn.smsCode(phone);
        assertNotNull(code);
        // The wrong code is whichever of 123456 and 654321 differs from the code sent, so it can
        // never match by chance. Rejecting it must leave the session signed out.
        assertFalse(NeteaseApi.loginWithCaptcha(phone, code.equals("123456") ? "654321" : "123456").get());
        assertFalse(NeteaseApi.isLoggedIn());
        assertTrue(NeteaseApi.loginWithCaptcha(phone, code).get());
        assertTrue(NeteaseApi.loginUid().get() > 0);
        new NeteaseProvider().logout();
    }

    /** What the phone does: calls the sign-in stand-in's scan or confirm address. */
    private static void phone(String action, String key) throws Exception {
        var c = (java.net.HttpURLConnection) URI.create("http://localhost:" + server.port() + "/signin/" + action + "?key=" + key)
                .toURL().openConnection();
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Checks the condition every 50 ms for up to 100 tries (5 s), then asserts it.
     */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(cond.getAsBoolean());
    }
}
