/*
 * Plays generated tones through AudioMixer and reads back what reached the sound device files
 * listed by TestAudio, checking duration, level, pitch and spectrum. Each test snapshots
 * deviceFiles before playing, so newDeviceFiles returns only the lines that test opened.
 * End-of-song callbacks are counted on a semaphore that mixer wires to setOnEnd. play returns at
 * once, so sleeps give the playback threads time to write. Tests that switch
 * MusicSettings.crossfade or audioTransport on set it back in finally, because those are shared
 * static fields.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import yun.shan.musicplayer.MusicSettings;

/** Playback through AudioMixer/AudioPlayer into the ALSA sound-device stand-in (stubs/sound). */
class AudioPlaybackTest {
    @TempDir Path dir;

    /**
     * Gets one permit per end callback. tryAcquire waits for the first one, and availablePermits
     * afterwards catches any extra.
     */
    private final Semaphore ended = new Semaphore(0);

    private AudioMixer mixer() {
        AudioMixer m = new AudioMixer();
        m.setOnEnd(ended::release);
        return m;
    }

    @Test
    void mp3PlaysToTheDeviceFeedsTheSpectrumAndEndsOnce() throws Exception {
        File mp3 = TestAudio.mp3(dir.resolve("a.mp3").toFile(), TestAudio.tone(1.5, 440, 0.5));
        Set<String> before = TestAudio.deviceFiles();
        AudioMixer m = mixer();
        m.play("file:" + mp3);
        assertTrue(m.isPlaying(), "play returns at once, already playing");
        Thread.sleep(700);
        File out = TestAudio.newDeviceFiles(before).get(0);
        int top = 0;
        // Finds the strongest of bins 0 to 179. The assertion treats bin k as k·SR/1024 Hz, so a
        // 440 Hz tone should peak at 440·1024/SR, within one bin.
        for (int k = 1; k < 180; k++) if (AudioPlayer.VISUALIZER_SMOOTH[k] > AudioPlayer.VISUALIZER_SMOOTH[top]) top = k;
        assertEquals(440.0 * 1024 / TestAudio.SR, top, 1.0, "spectrum peak bin");
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS), "end callback");
        // The pause gives a second callback time to arrive, which would leave a permit behind.
        Thread.sleep(500);
        assertEquals(0, ended.availablePermits(), "exactly one end callback");
        assertFalse(m.isPlaying());

        // Trimming silence from the left channel measures only the tone. Taking the peak between
        // 0.2 and 1.2 s keeps away from the start and end edges.
        float[] s = TestAudio.trimSilence(TestAudio.left(out));
        assertEquals(1.5, s.length / (double) TestAudio.SR, 0.15, "seconds played");
        assertEquals(0.5, TestAudio.peak(s, 0.2, 1.2), 0.05);
        assertEquals(440, TestAudio.hz(s), 10);
    }

    @Test
    void pauseSeekVolumeAndStopChangeWhatComesOut() throws Exception {
        File wav = TestAudio.wav(dir.resolve("b.wav").toFile(), TestAudio.tone(4, 440, 0.8));
        Set<String> before = TestAudio.deviceFiles();
        AudioMixer m = mixer();
        m.setMasterVolume(0.25f);
        m.play("file:" + wav);
        Thread.sleep(400);
        m.pause();
        assertFalse(m.isPlaying());
        // After pausing, the file may still grow by audio already queued. The size is taken after
        // that drain and must then stay fixed for 700 ms.
        Thread.sleep(900); // what was already queued drains first
        File out = TestAudio.newDeviceFiles(before).get(0);
        long size = out.length();
        Thread.sleep(700);
        assertEquals(size, out.length(), "nothing comes out while paused");
        m.resume();
        // Seeking to 3.5 s of a 4 s tone leaves 0.5 s. With about 0.4 s played before the pause
        // plus what drained, the output stays under 2.5 s.
        m.seek(3500);
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS), "end callback");
        Thread.sleep(300);
        float[] s = TestAudio.trimSilence(TestAudio.left(out));
        assertTrue(s.length < 2.5 * TestAudio.SR, "seeking to 3.5 s skipped most of the 4 s: " + s.length);
        // A 0.8 tone at master volume 0.25 peaks at 0.25 × 0.8 = 0.2.
        assertEquals(0.2, TestAudio.peak(s, 0, 1), 0.02, "volume 0.25 of a 0.8 tone");

        // stop() never counts as the end of the song
        m.play("file:" + wav);
        Thread.sleep(300);
        m.stop();
        // Waits a full 4 s, so an end callback fired late by the stopped song would still be
        // caught.
        assertFalse(ended.tryAcquire(4, TimeUnit.SECONDS), "no end callback after stop()");
    }

    @Test
    void crossfadeHandsFromOneDeckToTheOther() throws Exception {
        File a = TestAudio.wav(dir.resolve("a.wav").toFile(), TestAudio.tone(5, 440, 0.5));
        File b = TestAudio.wav(dir.resolve("b.wav").toFile(), TestAudio.tone(3, 660, 0.5));
        Set<String> before = TestAudio.deviceFiles();
        MusicSettings.crossfade = true;
        try {
            AudioMixer m = mixer();
            m.play("file:" + a);
            Thread.sleep(800);
            TestAudio.newDeviceFiles(before);
            m.play("file:" + b);
            assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS), "end callback");
            Thread.sleep(1500);
            // Song A is faded out by the second play rather than reaching its end. Its deck must
            // not fire the callback, so the only permit is B's.
            assertEquals(0, ended.availablePermits(), "only the incoming song ends");
        } finally {
            MusicSettings.crossfade = false;
        }
        List<File> files = TestAudio.newDeviceFiles(before);
        assertEquals(2, files.size(), "each deck opened its own line");
        float[] outA = TestAudio.trimSilence(TestAudio.left(files.get(0)));
        float[] outB = TestAudio.trimSilence(TestAudio.left(files.get(1)));
        assertEquals(440, TestAudio.hz(outA), 10);
        assertEquals(660, TestAudio.hz(outB), 10);
        double secA = outA.length / (double) TestAudio.SR;
        // A was cut 0.8 s in and faded out, so it lasts between 2.6 and 4.2 s rather than its full
        // 5 s.
        assertTrue(secA > 2.6 && secA < 4.2, "A faded out over 2.2 s instead of playing 5 s: " + secA);
        assertTrue(TestAudio.peak(outA, secA - 0.3, secA) < 0.1f, "A ends faded");
        assertTrue(TestAudio.peak(outB, 0, 0.2) < 0.1f, "B starts faded in");
        assertEquals(0.5, TestAudio.peak(outB, 2.3, 2.9), 0.05, "B at full level after the fade");
    }

    @Test
    void automixArmsTheIncomingSongSilentlyThenPlaysItAtTheTempoFromTheLanding() throws Exception {
        // A: silent, then from 2.4 s a tone at B's played pitch; the transport copy of A in B's stream shows where it starts
        byte[] pcmA = new byte[4 * TestAudio.SR * 4], toneA = TestAudio.tone(1.6, 660 * 1.25, 0.9);
        System.arraycopy(toneA, 0, pcmA, pcmA.length - toneA.length, toneA.length);
        File a = TestAudio.wav(dir.resolve("a.wav").toFile(), pcmA);
        File b = TestAudio.wav(dir.resolve("b.wav").toFile(), TestAudio.tone(3, 660, 0.5));
        Set<String> before = TestAudio.deviceFiles();
        AudioMixer m = mixer();
        m.play("file:" + a);
        Thread.sleep(300);
        MusicSettings.audioTransport = true;
        try {
            // B is armed at tempo 1.25 with landing 1000. The assertion below reads 1000 as the ms
            // in B where playback starts.
            assertTrue(m.armIncoming("file:" + b, 1.25f, 1000));
        } finally {
            MusicSettings.audioTransport = false;
        }
        Thread.sleep(1000);
        // skip(1) drops A's own file, so only lines opened for the armed deck are summed, and they
        // must hold nothing.
        long armedBytes = TestAudio.newDeviceFiles(before).stream().skip(1).mapToLong(File::length).sum();
        assertEquals(0, armedBytes, "the armed deck stays silent");
        long atRelease = m.getPositionMs();
        m.fireArmed();
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS), "end callback");
        Thread.sleep(1500);   // what the line took is still on its way through the device stand-in's pipe
        float[] outB = TestAudio.trimSilence(TestAudio.left(TestAudio.newDeviceFiles(before).get(1)));
        // B is 3 s long. Landing at 1 s leaves 2 s, and at 1.25× that plays in 2 / 1.25 = 1.6 s.
        assertEquals(1.6, outB.length / (double) TestAudio.SR, 0.1, "2 s from the landing at 1.25x");
        assertEquals(660 * 1.25, TestAudio.hz(outB), 12);
        int on = 0;   // B's own fade-in stays under 0.2 here, so the first louder sample is A's tone in the copy
        while (on < outB.length && Math.abs(outB[on]) < 0.3f) on++;
        // A's tone starts 2.4 s into A and appears `on` samples into B's output. A's position at
        // release is therefore 2.4 − on/SR seconds, within half a second.
        assertEquals(atRelease / 1000.0, 2.4 - on / (double) TestAudio.SR, 0.5,
                "the transport copy starts where A is at the release, not where it was when B was armed");
    }
}
