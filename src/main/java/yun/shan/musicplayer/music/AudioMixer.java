/*
 * Plays tracks on two AudioPlayer decks and swaps which one is active, so a new track fades in on
 * the idle deck while the old one fades out. Listeners set here only hear the active deck's
 * progress and end events. play and automixPlay switch at once, while armIncoming stages a deck
 * that fireArmed later starts. prepareSwitch raises a flag that drops progress reports until a
 * transition, cancelSwitch or stop clears it. MusicSettings decides whether the outgoing source is
 * handed to the incoming deck for transport.
 */
package yun.shan.musicplayer.music;

import java.util.function.LongConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;

@Environment(EnvType.CLIENT)
public final class AudioMixer {

    /**
     * Crossfade length for play(), and the tail length used to seed transport when the old deck
     * has stopped.
     */
    private static final float XFADE_MS = 2200.0f;

    /**
     * Fade length for automixPlay and armed transitions.
     */
    private static final float AUTOMIX_MS = 4000.0f;

    private final AudioPlayer deckA = new AudioPlayer();
    private final AudioPlayer deckB = new AudioPlayer();
    /**
     * The deck that pause, seek, volume reads and position queries act on. stop and dispose reset
     * it to deckA.
     */
    private volatile AudioPlayer active = deckA;

    private volatile LongConsumer onProgress;
    private volatile Runnable onEnd;

    /**
     * While true, progress updates are dropped but end events still pass through.
     */
    private volatile boolean switching = false;

    /**
     * Each listener compares its deck with active at call time, so a deck that is fading out stops
     * reporting once the other deck takes over.
     */
    public AudioMixer() {
        deckA.setOnProgress(ms -> {
            if (active == deckA) fireProgress(ms);
        });
        deckB.setOnProgress(ms -> {
            if (active == deckB) fireProgress(ms);
        });
        deckA.setOnEnd(() -> {
            if (active == deckA) fireEnd();
        });
        deckB.setOnEnd(() -> {
            if (active == deckB) fireEnd();
        });
    }

    private void fireProgress(long ms) {
        if (switching) return;
        LongConsumer c = onProgress;
        if (c != null) c.accept(ms);
    }

    private void fireEnd() {
        Runnable r = onEnd;
        if (r != null) r.run();
    }

    public void setOnProgress(LongConsumer cb) { this.onProgress = cb; }
    public void setOnEnd(Runnable cb) { this.onEnd = cb; }

    /**
     * With crossfade and audioTransport both off, the current deck stops immediately. Otherwise
     * the switch is only marked, and only if something is playing, so play can blend the old track
     * out.
     */
    public void prepareSwitch() {
        if (!MusicSettings.crossfade && !MusicSettings.audioTransport) {
            active.stop();
            return;
        }

        if (active.isPlaying()) switching = true;
    }

    public void cancelSwitch() {
        this.switching = false;
    }

    public void play(String url) {

        // Stops any armed idle deck before choosing which deck is idle.
        cancelArmed();
        boolean blend = active.isPlaying()
                && (MusicSettings.crossfade || MusicSettings.audioTransport);
        if (blend) {

            AudioPlayer outgoing = active;
            AudioPlayer incoming = (active == deckA) ? deckB : deckA;
            active.fadeOutToIdle(XFADE_MS);
            incoming.setFeedsStatics(true);

            stageTransport(outgoing, incoming, XFADE_MS);
            incoming.playFadeIn(url, XFADE_MS);
            active = incoming;
        } else if (MusicSettings.audioTransport && active.source != null) {

            // Nothing is playing, but the last source is kept for transport. For example, duration
            // 10000 seeks to 7800 and duration 1000 seeks to 0. A duration of 0 or less skips
            // seeding but still switches decks.
            AudioPlayer incoming = (active == deckA) ? deckB : deckA;
            long dur = active.getDurationMs();
            long pos = Math.max(0L, dur - (long) XFADE_MS);
            if (dur > 0 && pos < dur) {
                incoming.pendingTransportSrcA = active.source;
                incoming.pendingTransportMs = XFADE_MS;
                incoming.pendingTransportSrcASeekMs = pos;
            }
            incoming.setFeedsStatics(true);
            incoming.play(url);
            active = incoming;
        } else {

            // Without blending or transport, the same deck simply plays the new url.
            active.setFeedsStatics(true);
            active.play(url);
        }
        switching = false;
    }

    /**
     * Copies the outgoing source, its position and a hand-off length into the incoming deck's
     * pending fields. Under 500 ms remaining, nothing is staged. With less than ms left, the
     * length shrinks to the remaining time: position 8000 of 9200 with ms 2200 gives 1200.
     */
    private void stageTransport(AudioPlayer outgoing, AudioPlayer incoming, float ms) {
        if (!MusicSettings.audioTransport) return;
        String srcA = outgoing.source;
        if (srcA == null) return;
        long pos = outgoing.getPositionMs();
        long dur = outgoing.getDurationMs();
        long remaining = dur - pos;

        if (remaining < 500L) return;
        float actualMs = ms;
        if (remaining < ms) {
            actualMs = Math.max(500L, remaining);
        }
        incoming.pendingTransportSrcA = srcA;
        incoming.pendingTransportMs = actualMs;
        incoming.pendingTransportSrcASeekMs = Math.max(0L, pos);
    }

    /**
     * If nothing is playing, url starts on the active deck with no fade, and tempo and startMs are
     * ignored. Unlike play, this blends regardless of the crossfade setting. With audioTransport
     * on, the track starts at 0 instead of startMs.
     */
    public void automixPlay(String url, float tempo, long startMs) {
        if (!active.isPlaying()) {
            active.setFeedsStatics(true);
            active.play(url);
            switching = false;
            return;
        }
        AudioPlayer outgoing = active;
        AudioPlayer incoming = (active == deckA) ? deckB : deckA;
        active.fadeOutToIdle(AUTOMIX_MS);
        incoming.setFeedsStatics(true);
        stageTransport(outgoing, incoming, AUTOMIX_MS);
        long actualStartMs = MusicSettings.audioTransport ? 0L : startMs;

        incoming.playFadeIn(url, AUTOMIX_MS, tempo, actualStartMs);
        active = incoming;
        switching = false;
    }

    private volatile AudioPlayer armedDeck = null;

    /**
     * Stages transport and a fade-in on the idle deck without swapping decks. Returns false and
     * stages nothing when the active deck is not playing.
     */
    public boolean armIncoming(String url, float tempo, long startMs) {
        if (!active.isPlaying()) return false;
        cancelArmed();
        AudioPlayer incoming = (active == deckA) ? deckB : deckA;

        stageTransport(active, incoming, AUTOMIX_MS);

        incoming.armFadeIn(url, AUTOMIX_MS, tempo, startMs);
        armedDeck = incoming;
        return true;
    }

    public boolean hasArmed() { return armedDeck != null; }

    /**
     * armedDeck is cleared first, so a repeated call does nothing.
     */
    public void fireArmed() {
        AudioPlayer deck = armedDeck;
        armedDeck = null;
        // If another transition already made this deck active, there is nothing to swap.
        if (deck == null || deck == active) return;
        active.fadeOutToIdle(AUTOMIX_MS);
        deck.releaseArmed();
        active = deck;
        switching = false;
    }

    /**
     * A deck that has already become active keeps playing.
     */
    public void cancelArmed() {
        AudioPlayer deck = armedDeck;
        armedDeck = null;
        if (deck != null && deck != active) deck.stop();
    }

    public void pause() { active.pause(); }
    public void resume() { active.resume(); }
    public void seek(long ms) { active.seek(ms); }

    public float getMasterVolume() { return active.getMasterVolume(); }
    /**
     * Both decks get the volume so the idle deck matches when it takes over. The getter reads only
     * the active deck.
     */
    public void setMasterVolume(float v) { deckA.setMasterVolume(v); deckB.setMasterVolume(v); }

    /**
     * Clears the switch flag and the armed deck, stops both decks and makes deckA active again.
     */
    public void stop() {
        switching = false;
        armedDeck = null;
        deckA.stop();
        deckB.stop();
        active = deckA;
    }

    public void dispose() {
        switching = false;
        armedDeck = null;
        deckA.dispose();
        deckB.dispose();
        active = deckA;
    }

    public boolean isPlaying() { return active.isPlaying(); }
    public long getPositionMs() { return active.getPositionMs(); }
    public long getDurationMs() { return active.getDurationMs(); }
}
