package yun.shan.musicplayer.music.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Catalog;
import standin.server.ReplacementServer;
import standin.server.SignIn;
import standin.server.Song;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.SongInfo;

/** KuGou, JOOX, Apple Music and the Bilibili QR login, through ProviderRegistry against the replacement server. */
class FourPlatformsTest {

    @BeforeAll
    static void start() throws Exception {
        if (System.getProperty("standin.runDir") == null)
            System.setProperty("standin.runDir", Files.createTempDirectory("p7").toString());
        ReplacementServer.startForTests();
        ProviderRegistry.init();
    }

    @Test
    void registryHoldsTwelvePlatformsAndSwitchingIsSaved() throws Exception {
        assertEquals(12, ProviderRegistry.all().size());
        File settings = new File(class_310.method_1551().field_1697, "musicplayer/settings.properties");
        for (String id : List.of("kugou", "joox", "apple", "bilibili")) {
            assertTrue(ProviderRegistry.setActive(id));
            assertEquals(id, ProviderRegistry.active().id());
            assertTrue(Files.readString(settings.toPath()).contains("activePlatform=" + id));
        }
        ProviderRegistry.setActive("netease");
    }

    @Test
    void searchGivesCatalogSongsWithPlayableUrlLyricsAndCover() throws Exception {
        List<String> expected = Catalog.search("林星河").stream().map(s -> s.title).toList();
        for (String id : List.of("kugou", "joox", "apple")) {
            MusicProvider p = ProviderRegistry.byId(id);
            List<SongInfo> found = p.search("林星河").get();
            assertEquals(expected, found.stream().map(s -> s.name).toList(), id);

            SongInfo first = found.get(0);
            Song song = Catalog.search(first.name).get(0);
            byte[] audio = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(p.songUrl(first).get())).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            assertArrayEquals(song.mp3(), audio, id);

            String secondLine = song.lrc().split("\n")[1].substring(10);
            List<LyricsLine> lyrics = p.lyrics(first).get();
            assertTrue(lyrics.stream().anyMatch(l -> secondLine.equals(l.text())), id);

            assertArrayEquals(song.cover(), p.coverBytes(first.coverUrl, first).get(), id);
        }
    }

    @Test
    void kugouAndJooxFallBackToTheirOwnLyricsWhenTmllFindsNone() throws Exception {
        Song song = Catalog.search("Neon Tide").get(0);
        String firstLine = song.lrc().split("\n")[0].substring(10);
        for (String id : List.of("kugou", "joox")) {
            MusicProvider p = ProviderRegistry.byId(id);
            SongInfo hit = p.search("Neon Tide").get().get(0);
            // 改名后 TMLL 搜不到，只能靠平台自己的歌词接口
            SongInfo renamed = new SongInfo(hit.platformId, null, id, "zz unknown", "", "", "", hit.durationMs);
            List<LyricsLine> lyrics = p.lyrics(renamed).get();
            assertEquals(firstLine, lyrics.get(0).text(), id);
        }
    }

    @Test
    void kugouAndBilibiliQrLoginsSucceedAfterScanAndConfirm() {
        for (String id : List.of("kugou", "bilibili")) {
            MusicProvider p = ProviderRegistry.byId(id);
            p.logout();
            QrLogin login = p.beginQrLogin();
            String key = key(login);
            assertEquals(QrLogin.WAITING, login.poll(), id);
            SignIn.scan(key);
            assertEquals(QrLogin.SCANNED, login.poll(), id);
            SignIn.confirm(key);
            assertEquals(QrLogin.SUCCESS, login.poll(), id);
            login.finish();
            assertTrue(p.isLoggedIn(), id);

            MusicProvider restarted = id.equals("kugou") ? new KugouProvider() : new BilibiliProvider();
            restarted.loadSession();
            assertTrue(restarted.isLoggedIn(), id);
        }
    }

    @Test
    void unscannedQrLoginsExpire() throws Exception {
        System.setProperty("standin.signin.ttlMs", "1500");
        try {
            List<MusicProvider> providers = List.of(ProviderRegistry.byId("kugou"), ProviderRegistry.byId("bilibili"));
            providers.forEach(MusicProvider::logout);
            List<QrLogin> logins = providers.stream().map(MusicProvider::beginQrLogin).toList();
            for (QrLogin login : logins) assertEquals(QrLogin.WAITING, login.poll());
            Thread.sleep(1700);
            for (QrLogin login : logins) {
                assertEquals(QrLogin.EXPIRED, login.poll());
                login.finish();
            }
            providers.forEach(p -> assertFalse(p.isLoggedIn(), p.id()));
        } finally {
            System.clearProperty("standin.signin.ttlMs");
        }
    }

    /** The sign-in key inside the QR content (KuGou: qrcode=, Bilibili: qrcode_key=). */
    private static String key(QrLogin login) {
        Matcher m = Pattern.compile("qrcode(?:_key)?=([0-9a-f]+)").matcher(login.qrContent());
        assertTrue(m.find(), login.qrContent());
        return m.group(1);
    }
}
