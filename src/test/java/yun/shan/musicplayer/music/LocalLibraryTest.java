/*
 * Fills a temp directory with one MP3, one WAV in a subfolder, a text file, and two files with
 * audio extensions but no audio inside. It then runs LocalLibrary.scan and waits up to 10 s for
 * the list handed to the callback. Only the two real audio files may come back, the MP3 first,
 * with name, artist, file URL and duration.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import yun.shan.musicplayer.music.data.SongInfo;

class LocalLibraryTest {
    @TempDir Path dir;

    @Test
    void scanListsThePlayableFilesAndSkipsTheRest() throws Exception {
        byte[] pcm = TestAudio.tone(2, 440, 0.3);
        TestAudio.mp3(dir.resolve("Singer - Song.mp3").toFile(), pcm);
        Files.createDirectories(dir.resolve("sub"));
        TestAudio.wav(dir.resolve("sub/b.wav").toFile(), pcm);
        Files.writeString(dir.resolve("notes.txt"), "not audio");
        // These two files have audio extensions but content that cannot be read as audio. The scan
        // must drop them, not fail or list them.
        Files.writeString(dir.resolve("broken.mp3"), "not audio either");
        Files.writeString(dir.resolve("broken.wav"), "RIFF but no more");

        CompletableFuture<List<SongInfo>> done = new CompletableFuture<>();
        // scan delivers its result through a callback. Completing a future lets the test block on
        // it with a timeout.
        LocalLibrary.scan(dir.toString(), done::complete);
        List<SongInfo> songs = done.get(10, TimeUnit.SECONDS);

        assertEquals(2, songs.size(), songs.toString());
        SongInfo mp3 = songs.get(0), wav = songs.get(1);
        // The file name "Singer - Song" is split at " - " into artist and title.
        assertEquals("Song", mp3.name);
        assertEquals("Singer", mp3.artist);
        assertEquals("file:" + dir.resolve("Singer - Song.mp3"), mp3.streamUrl);
        assertEquals("file:" + dir.resolve("sub/b.wav"), wav.streamUrl);
        // The MP3 duration gets 150 ms of slack against 5 ms for the WAV.
        assertEquals(2000, mp3.durationMs, 150);
        assertEquals(2000, wav.durationMs, 5);
    }
}
