/*
 * Drives the music player GUI inside a running game window and checks what it draws by reading
 * pixels back from the main framebuffer. Each JUnit test hands one static method of Scenes to
 * InGame.run, and the order annotations matter because the scenes share state: the song started by
 * the search scene is still playing when the keys scene starts, and the login scene signs out at
 * its end so later scenes start signed out. The scenes feed input through Game key and mouse
 * calls, then let frames pass so the GUI can react. They read and set private GUI fields by name
 * through reflection.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import standin.game.Game;
import standin.game.Options;
import yun.shan.musicplayer.InGame;
import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.provider.QrLogin;
import yun.shan.musicplayer.music.ui.LibraryPage;
import yun.shan.musicplayer.music.ui.MusicWidgets;

/** The player screen, its keys and the floating lyrics in the stand-in game under a real GL context (run under xvfb-run). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerScreenTest {

    @Test @Order(1)
    void welcomeShowsOnceAndMOpensThePlayer() throws Throwable {
        InGame.run(Scenes.class, "welcome");
    }

    @Test @Order(2)
    void pagesDrawAndASearchedSongPlaysOnClick() throws Throwable {
        InGame.run(Scenes.class, "pagesAndSearch");
    }

    @Test @Order(3)
    void boundKeysReachThePlayerAndFloatingLyricsDrawAndDrag() throws Throwable {
        InGame.run(Scenes.class, "keysAndLyrics");
    }

    @Test @Order(4)
    void settingsSwitchSavesAndLoginScreenOpens() throws Throwable {
        InGame.run(Scenes.class, "settingsAndLogin");
    }

    @Test @Order(5)
    void aPlaylistOpensAndLateAnswersForAnEarlierPickAreDropped() throws Throwable {
        InGame.run(Scenes.class, "playlistAndEarlierPicks");
    }

    public static final class Scenes {
        /**
         * Every scene works on this one shared GUI instance, so page, scroll and playback state
         * carry over from one scene to the next.
         */
        static final MusicPlayerGui GUI = MusicPlayerGui.INSTANCE;

        public static void welcome() throws Exception {
            class_310 mc = InGame.start();
            // Clears field_1755 before the scene, so the M press below is the only thing that can
            // put the GUI there.
            mc.method_1507(null);
            // Resetting the flag and dropping the card makes the first M press show the welcome
            // card again, whatever earlier runs saved.
            MusicSettings.welcomeSeen = false;
            GUI.welcome = null;
            press(GLFW.GLFW_KEY_M);
            assertSame(GUI, mc.field_1755);
            assertTrue(GUI.welcome.isActive());
            // The first Escape closes only the card and saves welcomeSeen=true. The second Escape,
            // after 20 frames, closes the player itself.
            press(GLFW.GLFW_KEY_ESCAPE);
            assertTrue(InGame.savedSettings().contains("welcomeSeen=true"));
            InGame.frames(20);
            assertFalse(GUI.welcome.isActive());
            press(GLFW.GLFW_KEY_ESCAPE);
            assertNull(mc.field_1755);

            // a later start reads the saved choice: no card
            MusicSettings.welcomeSeen = false;
            // load() must replace the flag set to false just above with the saved true, so the
            // card that M creates stays inactive.
            MusicSettings.load();
            GUI.welcome = null;
            press(GLFW.GLFW_KEY_M);
            assertFalse(GUI.welcome.isActive());
            mc.method_1507(null);
        }

        public static void pagesAndSearch() throws Exception {
            class_310 mc = open();
            // Clicks the centre of each 48-unit rail slot, from page 4 (railY + 216) down to 0,
            // and checks the page field after each click.
            for (int page = 4; page >= 0; page--) {
                click(f("railX") + 21, f("railY") + page * 48 + 24);
                InGame.frames(20);
                assertEquals(page, ((Number) get(GUI, "page")).intValue());
            }
            click(f("searchBoxX") + f("searchBoxW") / 2, f("searchBoxY") + f("searchBoxH") / 2);
            "林星河".codePoints().forEach(Game::typed);
            press(GLFW.GLFW_KEY_ENTER);
            // If the results never arrive within the wait, an empty list is used, so the size
            // check below fails with its message instead of a cast error.
            List<?> results = waitFor(() -> !((List<?>) get(get(GUI, "searchPage"), "results")).isEmpty())
                    ? (List<?>) get(get(GUI, "searchPage"), "results") : List.of();
            assertTrue(results.size() >= 2, "results listed: " + results);
            // ctY + 36 aims at the first result row, which is why the expected current index is 0.
            click(f("ctX") + f("ctW") / 2, f("ctY") + 36);
            assertTrue(waitFor(GUI::isPlaying), "the clicked song plays");
            assertEquals(0, GUI.getCurrentIdx());
            assertSame(GUI, mc.field_1755);
            // the mini player's hero button shows its sign (pause, while playing) in the icon font
            InGame.frames(5);
            MiniPlayerView mini = GUI.miniView;
            // Index 1 of the mini view's transport boxes is the hero button. More than 20 pixels
            // that differ from its fill mean a glyph was drawn.
            assertTrue(iconPixels(mc, mini.trX[1], mini.trY[1], mini.trW[1], mini.trH[1]) > 20, "hero button icon");
        }

        public static void keysAndLyrics() throws Exception {
            class_310 mc = InGame.start();
            assertTrue(GUI.isPlaying(), "the song of the search job plays");
            InGame.world("plains-day.txt");
            mc.method_1507(null);
            Path options = Files.createTempFile("options", ".txt");
            // Binds the mod's key actions to L, K, P, B and N so the presses below go through the
            // bound keys and not through defaults.
            Files.writeString(options, String.join("\n", "key_key.musicplayer.toggle_lyrics:key.keyboard.l",
                    "key_key.musicplayer.toggle_spectrum:key.keyboard.k", "key_key.musicplayer.play_pause:key.keyboard.p",
                    "key_key.musicplayer.prev_track:key.keyboard.b", "key_key.musicplayer.next_track:key.keyboard.n"));
            Options.load(options);
            // Both overlays start off, so one press of L and one of K must each turn its overlay
            // on and show an action-bar message.
            MusicSettings.showLyrics = false;
            MusicSettings.showSpectrum = false;

            String bar = InGame.printed(() -> {
                press(GLFW.GLFW_KEY_L);
                press(GLFW.GLFW_KEY_K);
            });
            assertTrue(bar.contains("[ACTION BAR] [MusicPlayer] 浮动歌词 已开启"), bar);
            assertTrue(bar.contains("[ACTION BAR] [MusicPlayer] 频谱可视化 已开启"), bar);

            // floating lyrics drawn on the HUD where the settings place them
            assertTrue(waitFor(() -> !GUI.getLyrics().isEmpty()), "lyrics loaded");
            // Spectrum is turned off again so only the lyrics panel can change pixels in the box
            // checked at (x, y). x and y are the settings' fractions times the window size, in GUI
            // units.
            MusicSettings.showSpectrum = false;
            MusicSettings.lyricsX = 0.1f;
            MusicSettings.lyricsY = 0.5f;
            int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502();
            float x = 0.1f * w, y = 0.5f * h;
            InGame.frames(10);
            assertTrue(changedPixels(mc, x, y) > 200, "floating lyrics on the HUD");
            press(GLFW.GLFW_KEY_L);
            InGame.frames(5);
            // With lyrics toggled off, no pixel of the panel box may differ from the clear colour.
            // The next L press turns lyrics back on for the drag below.
            assertEquals(0, changedPixels(mc, x, y));
            press(GLFW.GLFW_KEY_L);

            press(GLFW.GLFW_KEY_P);
            assertTrue(GUI.isAudioPaused());
            press(GLFW.GLFW_KEY_P);
            assertFalse(GUI.isAudioPaused());
            // N must move the current index forward by one and B back by one, so idx is taken
            // after the pause checks.
            int idx = GUI.getCurrentIdx();
            press(GLFW.GLFW_KEY_N);
            assertEquals(idx + 1, GUI.getCurrentIdx());
            press(GLFW.GLFW_KEY_B);
            assertEquals(idx, GUI.getCurrentIdx());

            // dragged in the chat screen (moves of up to 15 units snap to guides)
            press(GLFW.GLFW_KEY_T);
            class_437 chat = mc.field_1755;
            assertInstanceOf(class_408.class, chat);
            InGame.frames(3);
            Game.click(x + 6, y + 6, 0);
            // Calling the chat screen's after-render listeners with the mouse at (x + 26, y - 54)
            // feeds the drag its move between press and release. The grab point was (x + 6, y +
            // 6), so the panel should move by (+20, -60).
            ScreenEvents.afterRender(chat).invoker().afterRender(chat, new class_332(), (int) x + 26, (int) y - 54, 0f);
            Game.release(x + 26, y - 54, 0);
            // The 16-unit tolerance covers the snap to guides, which may shift the panel by up to
            // 15 units.
            assertEquals((x + 20) / w, MusicSettings.lyricsX, 16f / w);
            assertEquals((y - 60) / h, MusicSettings.lyricsY, 16f / h);
            mc.method_1507(null);
        }

        public static void settingsAndLogin() throws Exception {
            class_310 mc = open();
            // Rail slot 4 is the settings page.
            click(f("railX") + 21, f("railY") + 4 * 48 + 24);
            InGame.frames(20);
            // the settings column: platform chips, the account row, then 外观's first row, 模糊背景
            float w = f("ctW") - 24;
            // Chips are laid out 140 units wide with 8 units between them. For example, ctW 424
            // gives w 400 and (408 / 140) = 2 columns, so 3 providers take 2 rows of 40 units
            // each.
            int cols = Math.max(1, (int) ((w + 8) / 140));
            int rows = (ProviderRegistry.all().size() + cols - 1) / cols;
            float blurRow = f("ctY") + 12 + MusicWidgets.sectionHeaderHeight() + rows * 40 + 4 + 64 + 16
                    + MusicWidgets.sectionHeaderHeight();
            boolean blur = MusicSettings.blur;
            // scrolled down to it (the wheel's target set to the row), then clicked
            Object page = get(GUI, "settingsPage");
            set(page, "scrollTarget", blurRow - f("ctY"));
            InGame.frames(40);
            blurRow -= ((Number) get(page, "scrollY")).floatValue();
            // Clicks 32 units below the row's top, on the switch. The second click at the same
            // spot must restore the setting.
            click(f("ctX") + f("ctW") / 2, blurRow + 32);
            assertNotEquals(blur, MusicSettings.blur);
            assertTrue(InGame.savedSettings().contains("blur=" + !blur));
            click(f("ctX") + f("ctW") / 2, blurRow + 32);
            assertEquals(blur, MusicSettings.blur);

            // the local-music directory field, at the bottom: one Backspace pressed and let go deletes one character
            set(page, "scrollTarget", 1e6f);
            InGame.frames(40);
            String dir = MusicSettings.localMusicDir;
            click(f(page, "dirX") + 40, f(page, "dirY") + f(page, "dirH") / 2);
            // The text is set after the click focuses the field, so the check below knows the
            // exact starting value. The 40 frames after Backspace would show any key repeat as
            // extra lost characters.
            MusicSettings.localMusicDir = "/music";
            press(GLFW.GLFW_KEY_BACKSPACE);
            InGame.frames(40);
            assertEquals("/musi", MusicSettings.localMusicDir);
            MusicSettings.localMusicDir = dir;
            // Restores the setting and presses Enter to leave the field.
            press(GLFW.GLFW_KEY_ENTER);

            // the library page of a platform not signed in offers the QR login
            click(f("railX") + 21, f("railY") + 48 + 24);
            InGame.frames(20);
            assertFalse(ProviderRegistry.active().isLoggedIn());
            click(f("ctX") + f("ctW") / 2, f("ctY") + f("ctH") / 2 + 28);
            assertInstanceOf(QrLoginGui.class, mc.field_1755);
            assertTrue(waitFor(() -> get(mc.field_1755, "matrix") != null), "a QR code issued");
            InGame.frames(3);
            // the drawn code, read back from the frame, is the one the login flow issued
            String qr = ((QrLogin) get(mc.field_1755, "session")).qrContent();
            assertEquals(qr, decodeFrame(mc));
            // to the phone tab, a code asked for, and back to scanning while that request is on its way: a new QR code
            class_437 login = mc.field_1755;
            // The login dialog is 240 by 320 GUI units and centred, so the tab and button offsets
            // below are taken from its top-left corner (px, py).
            float px = (login.field_22789 - 240) / 2f, py = (login.field_22790 - 320) / 2f;
            click(px + 56 + 68 + 30, py + 46);
            "13800000000".codePoints().forEach(Game::typed);
            // This click sends the code request, and the click right after it returns to the scan
            // tab before that request answers. A new matrix must still appear.
            Game.click(px + 20 + 125 + 37, py + 64 + 10 + 40 + 14, 0);
            Game.click(px + 56 + 30, py + 46, 0);
            assertTrue(waitFor(() -> get(login, "matrix") != null), "a QR code issued again");
            qr = ((QrLogin) get(login, "session")).qrContent();
            // scanned and confirmed on the phone: signed in, the player reopens on Library and lists the playlists
            String key = qr.substring(qr.indexOf("codekey=") + "codekey=".length());
            for (String action : new String[]{"scan", "confirm"}) {
                URI phone = URI.create("http://localhost:" + System.getProperty("http.proxyPort") + "/signin/" + action + "?key=" + key);
                assertEquals(200, ((HttpURLConnection) phone.toURL().openConnection()).getResponseCode());
            }
            // A successful sign-in closes the login screen. Reopening the GUI must then fetch the
            // library lists.
            assertTrue(waitFor(() -> mc.field_1755 == null), "signed in");
            mc.method_1507(GUI);
            LibraryPage library = (LibraryPage) get(GUI, "libraryPage");
            assertTrue(waitFor(() -> !((List<?>) get(library, "lists")).isEmpty()), "library fetched on open");
            press(GLFW.GLFW_KEY_ESCAPE);
            assertNull(mc.field_1755);
            // Signs out and invalidates the library so later scenes start signed out.
            ProviderRegistry.active().logout();
            library.invalidate();
        }

        public static void playlistAndEarlierPicks() throws Exception {
            open();
            // a local song picked while the remote one's address, lyrics and cover are on their way
            SongInfo remote = ProviderRegistry.active().search("林星河").get().get(0);
            Path wav = Files.createTempFile("picked", ".wav");
            TestAudio.wav(wav.toFile(), TestAudio.tone(20, 440, 0.3));
            SongInfo local = new SongInfo(wav.toString(), null, "local", "picked", "", "", null, 20000);
            local.streamUrl = "file:" + wav;
            // playQueue starts the remote song at index 0, and playSong(1) picks the local one at
            // once. After 60 frames, only the local song's state may remain: no lyrics and no
            // cover texture from the remote pick.
            GUI.playQueue(List.of(remote, local), 0);
            GUI.playSong(1);
            // a playlist opened while another one's tracks are on their way (Apple Music answers at once, with none)
            Playlist first = ProviderRegistry.byId("kuwo").recommendedPlaylists(10).get().get(0);
            // The second openPlaylist call happens while the first playlist's tracks are still
            // loading. An empty track list afterwards shows the late answer for the first pick was
            // dropped.
            GUI.openPlaylist(first);
            GUI.openPlaylist(new Playlist("1", "apple", "Apple list", 0, null));
            InGame.frames(60);
            assertSame(local, GUI.getCurrentSong());
            assertTrue(GUI.getLyrics().isEmpty(), "lyrics of the earlier song");
            assertTrue(GUI.coverTexId <= 0, "cover of the earlier song");
            Object detail = get(GUI, "detailPage");
            assertEquals(List.of(), get(detail, "tracks"));
            // opened alone, a playlist lists its tracks
            press(GLFW.GLFW_KEY_ESCAPE);
            GUI.openPlaylist(first);
            // The test waits until the detail page holds exactly the playlist's trackCount
            // entries.
            assertTrue(waitFor(() -> ((List<?>) get(detail, "tracks")).size() == first.trackCount), "tracks listed");
            press(GLFW.GLFW_KEY_ESCAPE);
            press(GLFW.GLFW_KEY_ESCAPE);
        }

        /**
         * Starts the game, marks the welcome card seen, dismisses it if active, and shows the GUI.
         * It then waits 20 frames so layout fields hold their final values.
         */
        static class_310 open() throws Exception {
            class_310 mc = InGame.start();
            MusicSettings.welcomeSeen = true;
            if (GUI.welcome != null && GUI.welcome.isActive()) GUI.welcome.dismiss();
            mc.method_1507(GUI);
            InGame.frames(20);
            return mc;
        }

        /**
         * Sends press and release with no modifiers. The 3 frames let the screen handle both
         * events before the caller checks anything.
         */
        static void press(int key) throws InterruptedException {
            Game.key(key, GLFW.GLFW_PRESS, 0);
            Game.key(key, GLFW.GLFW_RELEASE, 0);
            InGame.frames(3);
        }

        static void click(float x, float y) throws InterruptedException {
            Game.click(x, y, 0);
            Game.release(x, y, 0);
            InGame.frames(3);
        }

        /**
         * Polls for up to 600 frames and then checks once more, so the result is the condition's
         * state at the end even when the limit is reached.
         */
        static boolean waitFor(BooleanSupplier done) throws InterruptedException {
            for (int i = 0; i < 600 && !done.getAsBoolean(); i++) InGame.frames(1);
            return done.getAsBoolean();
        }

        /**
         * Reads a numeric layout field of the GUI as a float.
         */
        static float f(String field) {
            return f(GUI, field);
        }

        static float f(Object o, String field) {
            return ((Number) get(o, field)).floatValue();
        }

        /**
         * Reflection errors become unchecked errors so this can be used inside BooleanSupplier
         * lambdas.
         */
        static Object get(Object o, String field) {
            try {
                return field(o, field).get(o);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Object o, String field, float value) throws ReflectiveOperationException {
            field(o, field).setFloat(o, value);
        }

        private static Field field(Object o, String name) throws NoSuchFieldException {
            // Walks up the class chain until some class declares the field. When the chain reaches
            // Object without a match, the last NoSuchFieldException is thrown.
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) throw e;
                }
            }
        }

        /** The QR code that the main framebuffer shows, decoded. */
        static String decodeFrame(class_310 mc) throws Exception {
            // glReadPixels returns rows bottom-up, so each pixel i is moved to row h - 1 - i / w.
            // Only red, green and blue are packed into the int for the luminance source, and alpha
            // is dropped.
            int w = mc.method_1522().field_1482, h = mc.method_1522().field_1481;
            ByteBuffer px = readPixels(mc, 0, 0, w, h);
            int[] argb = new int[w * h];
            for (int i = 0; i < w * h; i++) {
                int row = h - 1 - i / w;
                argb[row * w + i % w] = (px.get(i * 4) & 0xFF) << 16 | (px.get(i * 4 + 1) & 0xFF) << 8 | (px.get(i * 4 + 2) & 0xFF);
            }
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, argb)))).getText();
        }

        /** Pixels in the middle of a button's GUI box (x, y, w, h) that differ from its fill at the left end: its icon. */
        static int iconPixels(class_310 mc, float x, float y, float w, float h) {
            // s converts GUI units to framebuffer pixels, and fy flips the box's vertical centre
            // to a bottom-origin row. The fill colour is sampled at 15% of the width, and a square
            // half the box height wide is read around the centre, with tolerance 60.
            double s = mc.method_22683().method_4495();
            int size = (int) (h * 0.5f * s), fy = mc.method_1522().field_1481 - (int) ((y + h / 2) * s);
            ByteBuffer fill = readPixels(mc, (int) ((x + w * 0.15f) * s), fy, 1, 1);
            ByteBuffer px = readPixels(mc, (int) ((x + w / 2) * s) - size / 2, fy - size / 2, size, size);
            return differing(px, fill.get(0) & 0xFF, fill.get(1) & 0xFF, fill.get(2) & 0xFF, 60);
        }

        /** Pixels of the main framebuffer, in the panel's 380×100 GUI box at (x, y), that are not the game's clear colour. */
        static int changedPixels(class_310 mc, float x, float y) {
            class_276 main = mc.method_1522();
            double s = mc.method_22683().method_4495();
            // The 380 by 100 box is scaled to pixels. Its bottom row is the framebuffer height
            // minus y * s minus the box height.
            int bw = (int) (380 * s), bh = (int) (100 * s);
            ByteBuffer px = readPixels(mc, (int) (x * s), main.field_1481 - (int) (y * s) - bh, bw, bh);
            // Tolerance 12 allows for small blending differences around the clear colour (26, 31,
            // 41).
            return differing(px, 26, 31, 41, 12);
        }

        /** How many RGBA pixels differ from the colour (r, g, b) by more than {@code tolerance}, summed over the channels. */
        static int differing(ByteBuffer px, int r, int g, int b, int tolerance) {
            int n = 0;
            // The loop steps 4 bytes per pixel over the whole buffer and ignores alpha. For
            // example, (30, 31, 41) against (26, 31, 41) differs by 4, which does not count at
            // tolerance 12.
            for (int i = 0; i < px.capacity(); i += 4) {
                if (Math.abs((px.get(i) & 0xFF) - r) + Math.abs((px.get(i + 1) & 0xFF) - g)
                        + Math.abs((px.get(i + 2) & 0xFF) - b) > tolerance) n++;
            }
            return n;
        }

        /** RGBA bytes of a w×h box of the main framebuffer, from (x, y) in framebuffer pixels (y from the bottom). */
        static ByteBuffer readPixels(class_310 mc, int x, int y, int w, int h) {
            ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
            // Binds the main framebuffer (field_1476) for reading first, so the pixels come from
            // it and not from whatever framebuffer was bound last.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mc.method_1522().field_1476);
            GL11.glReadPixels(x, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            return px;
        }
    }
}
