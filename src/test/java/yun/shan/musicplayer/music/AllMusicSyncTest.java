/*
 * Drives MusicPlayerGui from an AllMusicServer over ServerConnection and checks that playback
 * follows the server only while MusicSettings.allmusicSync is on. start makes a GL context current
 * and registers AllMusicSync's receiver once for the class. join connects before each test unless
 * a game is already joined, and off stops the server's song and clears the switch afterwards. The
 * receiver's work runs only when step drains the client's tasks, so every wait goes through step.
 * tick fires the end-of-tick event by hand after the switch or connection changes.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.allmusic.AllMusicServer;
import standin.net.ServerConnection;
import standin.server.Catalog;
import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.allmusic.AllMusicSync;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.render.GlTestContext;

/** AllMusic sync: the stand-in AllMusic server drives the player through the receiver AllMusicSync registers. */
class AllMusicSyncTest {
    /**
     * Shared by both tests, so one server and one connection can serve several tests.
     */
    private static AllMusicServer server;
    private static class_310 client;
    /**
     * The same singleton the receiver drives, so its state carries over between tests unless off
     * resets it.
     */
    private final MusicPlayerGui gui = MusicPlayerGui.INSTANCE;

    @BeforeAll
    static void start() throws Exception {
        GlTestContext.makeCurrent();   // the cover is uploaded as a texture on the client thread
        client = class_310.method_1551();
        AllMusicSync.register();
        server = new AllMusicServer(0);
    }

    @BeforeEach
    void join() {
        // An existing connection is reused. After a kick drops it, the next test connects again
        // here.
        if (server.games() > 0) return;
        ServerConnection.connect("localhost:" + server.port());
        tick();
        // The server counts joined games, and exactly one means this client got in.
        await(() -> server.games() == 1, "joined the server");
    }

    @AfterEach
    void off() {
        // Stopping the song and clearing the switch leaves the gui idle, whichever order JUnit
        // runs the tests in.
        server.command("stop");
        MusicSettings.allmusicSync = false;
        tick();
    }

    @Test
    void switchOnServerPlaysCatalogSongWithLyricsCoverAndPositionAndLocalControlIsIgnored() {
        MusicSettings.allmusicSync = true;
        server.command("play 1001");
        // The cover only counts once coverTexId is positive, which needs the GL context made
        // current in start.
        await(() -> gui.isPlaying() && !gui.getLyrics().isEmpty() && gui.coverTexId > 0, "song, lyrics and cover");
        SongInfo song = gui.getCurrentSong();
        assertEquals(Catalog.song(1001).title, song.name);
        assertEquals(Catalog.song(1001).artist, song.artist);
        assertEquals(LyricsParser.parseLrc(Catalog.song(1001).lrc()).get(0).text(), gui.getLyrics().get(0).text());
        assertTrue(gui.getLyrics().stream().anyMatch(l -> l.translation != null), "translation attached");
        assertTrue(AllMusicSync.isActive());
        // The duration is awaited apart from the song, because it can arrive after the song is
        // already playing.
        await(() -> gui.getDurationMs() == Catalog.song(1001).durationMs, "duration from TIME");

        server.command("pos 15000");
        await(() -> gui.getRealtimePosMs() >= 15000, "followed the position");
        // The device files must keep growing after the seek, which shows audio is actually being
        // written, not just state changed.
        long size = soundBytes();
        await(() -> soundBytes() > size, "sound comes out");

        // While sync is active the server owns playback. Each local control below is called, and
        // the state afterwards must be unchanged.
        gui.togglePlay();
        gui.playNextPublic();
        gui.playPrevPublic();
        gui.seekFromLyricClick(0);
        assertTrue(gui.isPlaying(), "local pause ignored");
        assertSame(song, gui.getCurrentSong(), "local next/prev ignored");
        assertTrue(gui.getRealtimePosMs() >= 15000, "local seek ignored");

        server.command("stop");
        await(() -> !gui.isPlaying() && !AllMusicSync.isActive(), "stopped by the server");
        assertNull(gui.getCurrentSong());
    }

    @Test
    void switchOffIgnoresTheServerTurningItOffOrLeavingTheServerStops() {
        // off cleared the switch, so these commands must be ignored. pump runs tasks for a fixed
        // 1.5 s instead of awaiting, since nothing is meant to change.
        server.command("play 1002");
        server.command("pos 5000");
        pump(1500);
        assertFalse(gui.isPlaying(), "switch off: messages ignored");
        assertNull(gui.getCurrentSong());

        MusicSettings.allmusicSync = true;
        server.command("play 1002");
        await(gui::isPlaying, "playing with the switch on");
        MusicSettings.allmusicSync = false;
        tick();
        await(() -> !gui.isPlaying(), "turning the switch off stops it");

        MusicSettings.allmusicSync = true;
        server.command("play 1002");
        await(AllMusicSync::isActive, "playing again");
        // A kick drops the connection, and leaving the server must stop playback just as a stop
        // command does.
        server.command("kick");
        await(() -> !gui.isPlaying() && !AllMusicSync.isActive(), "leaving the server stops it");
    }

    private static long soundBytes() {
        // Total bytes in all device files, which only grows while sound is being written.
        return TestAudio.deviceFiles().stream().mapToLong(n -> new File(TestAudio.soundDir(), n).length()).sum();
    }

    private static void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** Runs the client thread's tasks (what the receiver hands over) for ms milliseconds. */
    private static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    /**
     * Polls the condition, draining client tasks between checks, and fails with the description
     * after 30 seconds.
     */
    private static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
            step();
        }
    }

    /**
     * One poll drains the queued client tasks, then sleeps 20 ms, giving about 50 polls a second.
     * An interrupt is rethrown unchecked so callers need no throws clause.
     */
    private static void step() {
        client.runTasks();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
