/*
 * Runs QQMusicProvider against the catalog server: search, recommended playlists, stream URLs
 * whose quality tier depends on sign-in, covers, and lyrics that must carry a translation and,
 * when they come from QRC, per-syllable timing. BilibiliProvider is used to show lyrics borrowed
 * through TTML for a platform that has none. The login test runs the full QR flow once per tab
 * (WeChat, then QQ), then builds new providers and calls loadSession to check that the session,
 * likes and liked playlist outlive the instance, and that logout removes them. WIND (catalog song
 * 1001) is the reference for every byte and lyric comparison.
 */
package yun.shan.musicplayer.music.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.server.Catalog;
import standin.server.SignIn;
import standin.server.Song;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;

/** The QQ Music jobs through QQMusicProvider / QQQrLogin, and TtmlLyrics for a platform without lyrics of its own. */
class QQMusicProviderTest {

    /**
     * Catalog song 1001; every expected byte array, title and lyric line below is taken from it.
     */
    private static final Song WIND = Catalog.song(1001);

    @Test
    void searchPlaylistsPlayableUrlCoverAndQrcLyricsWithTranslation() throws Exception {
        QQMusicProvider p = new QQMusicProvider();
        // Logs out so that songUrl returns the signed-out tier asserted further down.
        p.logout();
        List<SongInfo> found = p.search("林星河").get();
        assertEquals(Catalog.search("林星河").stream().map(s -> s.title).toList(), found.stream().map(s -> s.name).toList());
        assertTrue(p.search("没有这首歌zz").get().isEmpty());

        List<Playlist> lists = p.recommendedPlaylists(10).get();
        assertEquals(Catalog.playlists().stream().map(l -> l.name).toList(), lists.stream().map(l -> l.name).toList());
        assertEquals(Catalog.playlists().get(0).songs.stream().map(s -> s.title).toList(),
                p.playlistTracks(lists.get(0), 50).get().stream().map(s -> s.name).toList());

        SongInfo wind = found.get(0);
        String url = p.songUrl(wind).get();
        assertTrue(url.contains("M500"), url);   // not signed in: 128k only
        // The URL is fetched with a plain HttpClient, and its bytes must equal the catalog mp3.
        assertArrayEquals(WIND.mp3(), get(url));
        assertArrayEquals(WIND.cover(), p.coverBytes(wind.coverUrl, wind).get());

        // 改名后 TTML 两路都搜不到，走 QQ 自己按 songID 取的加密 QRC
        SongInfo renamed = new SongInfo(wind.platformId, wind.platformExtra, "qq", "zz unknown", "", "", "", wind.durationMs);
        // true: lyrics from QRC must be word-timed, so syllables are counted.
        assertLyricsOfWind(p.lyrics(renamed).get(), true);
    }

    @Test
    void bilibiliGetsLyricsThroughTtmlFromAppleOrElseQqQrc() throws Exception {
        BilibiliProvider b = new BilibiliProvider();
        // With the catalog title and artist the TTML path finds the song; false means only text,
        // translation and start time are checked.
        assertLyricsOfWind(b.lyrics(new SongInfo("BV1|1", null, "bilibili", WIND.title, WIND.artist, "", "", 0)).get(), false);
        // Apple 要求每个词都命中，UP 主名不在曲库里 → 由 QQ 的搜索（按命中词数排序）取到 QRC
        assertLyricsOfWind(b.lyrics(new SongInfo("BV1|1", null, "bilibili", WIND.title, "某UP主", "", "", 0)).get(), true);
    }

    /**
     * Finds the line whose text is the second LRC line without its 10-character timestamp. Its
     * translation must equal the first translation line, and it must start at 3500 ms. When
     * word-timed, it needs one syllable per UTF-16 unit of the text, which is one per character
     * for the CJK lines used here.
     */
    private static void assertLyricsOfWind(List<LyricsLine> lines, boolean wordTimed) {
        String[] lrc = WIND.lrc().split("\n"), tlrc = WIND.translationLrc().split("\n");
        // orElseThrow fails the test if no line has that text.
        LyricsLine second = lines.stream().filter(l -> l.text().equals(lrc[1].substring(10))).findFirst().orElseThrow();
        assertEquals(tlrc[0].substring(10), second.translation);
        assertEquals(3500, second.startMs());
        if (wordTimed) assertEquals(lrc[1].substring(10).length(), second.syllables.size());
    }

    @Test
    void wechatAndQqTabLoginsThenLikesUserPlaylistsVipAndLogout() throws Exception {
        // false drives the WeChat tab and true the QQ tab; the cookie check below tells the two
        // flows apart.
        for (boolean qqTab : new boolean[]{false, true}) {
            QQMusicProvider p = new QQMusicProvider();
            p.logout();
            p.setLoginWithQQ(qqTab);
            QrLogin login = p.beginQrLogin();
            String key = key(login);
            assertEquals(QrLogin.WAITING, login.poll());
            SignIn.scan(key);
            assertEquals(QrLogin.SCANNED, login.poll());
            SignIn.confirm(key);
            assertEquals(QrLogin.SUCCESS, login.poll());
            login.finish();
            assertTrue(p.isLoggedIn(), "qqTab=" + qqTab);
            // The musickey prefix shows which tab's flow issued the session: Q_H_L_ for the QQ
            // tab, W_X_ for WeChat.
            assertTrue(p.getCookie().contains(qqTab ? "musickey=Q_H_L_" : "musickey=W_X_"), p.getCookie());

            QQMusicProvider restarted = new QQMusicProvider();
            restarted.loadSession();
            assertTrue(restarted.isLoggedIn());
            SongInfo wind = restarted.search(WIND.title).get().get(0);
            assertTrue(restarted.songUrl(wind).get().contains("M800"));   // signed-in (VIP) user: 320k
            assertTrue(restarted.getVipInfo().isVip);
            // toggleLike completes true both when liking here and when unliking below, so its
            // value reports success, not the new liked state.
            assertTrue(restarted.toggleLike(wind).get());
            assertTrue(restarted.isLiked(wind));
            // The first user playlist is the liked list, which after one like holds only WIND.
            Playlist liked = restarted.userPlaylists(20).get().get(0);
            assertEquals(List.of(WIND.title), restarted.playlistTracks(liked, 50).get().stream().map(s -> s.name).toList());
            QQMusicProvider third = new QQMusicProvider();
            third.loadSession();   // the liked set is read back from the server
            // The new instance learns the liked set asynchronously, so this polls until isLiked
            // turns true.
            waitFor(() -> third.isLiked(wind));
            assertTrue(third.toggleLike(wind).get());
            assertFalse(third.isLiked(wind));
            // After the unlike, the liked list reports zero tracks.
            assertEquals(0, third.userPlaylists(20).get().get(0).trackCount);

            third.logout();
            assertFalse(third.isLoggedIn());
            QQMusicProvider after = new QQMusicProvider();
            after.loadSession();
            // A new instance after logout finds no stored session, and its userPlaylists completes
            // with an empty list rather than failing.
            assertFalse(after.isLoggedIn());
            assertTrue(after.userPlaylists(20).get().isEmpty());
        }
    }

    @Test
    void unscannedQrCodesOfBothTabsExpire() throws Exception {
        System.setProperty("standin.signin.ttlMs", "1500");
        try {
            QQMusicProvider p = new QQMusicProvider();
            p.logout();
            // Both codes come from one provider, and setLoginWithQQ before each beginQrLogin picks
            // that code's tab.
            List<QrLogin> logins = new java.util.ArrayList<>();
            for (boolean qqTab : new boolean[]{false, true}) {
                p.setLoginWithQQ(qqTab);
                logins.add(p.beginQrLogin());
            }
            for (QrLogin login : logins) assertEquals(QrLogin.WAITING, login.poll());
            Thread.sleep(1700);
            for (QrLogin login : logins) {
                assertEquals(QrLogin.EXPIRED, login.poll());
                login.finish();
            }
            // Neither expired code may leave the provider logged in.
            assertFalse(p.isLoggedIn());
        } finally {
            System.clearProperty("standin.signin.ttlMs");
        }
    }

    /** The sign-in key in the QR content (WeChat: confirm?uuid=, QQ: the ptqrshow image's k=). */
    private static String key(QrLogin login) {
        // String.valueOf turns a null qrContent into "null", so find fails with a message instead
        // of a NullPointerException. "uuid=3fa9" and "k=3fa9" both yield "3fa9".
        Matcher m = Pattern.compile("(?:uuid|k)=([0-9a-f]+)").matcher(String.valueOf(login.qrContent()));
        assertTrue(m.find(), login.qrContent());
        return m.group(1);
    }

    private static byte[] get(String url) throws Exception {
        // Returns the body bytes whatever the status code, so an error page fails at the byte
        // comparison.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 s), then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
