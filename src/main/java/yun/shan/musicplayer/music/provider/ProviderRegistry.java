/*
 * Holds the client-side table of music providers keyed by id, in registration order, and tracks
 * which one is active. init fills the table once, picks the active provider from the saved setting
 * and loads its session; active, all and setActive call init themselves, so callers need no set-up
 * step. forSong and forPlaylist route by an item's source and fall back to the active provider.
 * setActive and logout change provider state and then run the switch listeners.
 */
package yun.shan.musicplayer.music.provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.data.Playlist;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.Log;

@Environment(EnvType.CLIENT)
public final class ProviderRegistry {
    private static final Map<String, MusicProvider> PROVIDERS = new LinkedHashMap<>();
    private static MusicProvider active;
    private static final List<Runnable> SWITCH_LISTENERS = new ArrayList<>();

    private ProviderRegistry() {}

    public static void init() {
        // Returns early once anything is registered, so repeated calls neither re-register nor
        // reset the active choice.
        if (!PROVIDERS.isEmpty()) return;
        // register built-ins; registration order is kept
        register(new NeteaseProvider());
        register(new QQMusicProvider());
        register(new KugouProvider());
        register(new KuwoProvider());
        register(new BilibiliProvider());
        register(new MiguProvider());
        register(new QianqianProvider());
        register(new SodaProvider());
        register(new FiveSingProvider());
        register(new JamendoProvider());
        register(new JooxProvider());
        register(new AppleMusicProvider());
        String saved = MusicSettings.activePlatform;
        active = (saved == null || saved.isBlank()) ? null : PROVIDERS.get(saved);
        // A blank saved id, or one that names no registered provider, falls back to the Netease
        // id.
        if (active == null) active = PROVIDERS.get(NeteaseProvider.ID);
        active.loadSession();
    }

    /**
     * Re-registering an id replaces the provider but keeps its original position in the order.
     */
    public static void register(MusicProvider p) { PROVIDERS.put(p.id(), p); }

    public static MusicProvider active() {
        if (active == null) init();
        return active;
    }

    public static MusicProvider forSong(SongInfo s) {
        // A null item or a missing source resolves to the active provider.
        if (s == null || s.source == null) return active();
        MusicProvider p = PROVIDERS.get(s.source);
        return p != null ? p : active();
    }

    public static MusicProvider forPlaylist(Playlist p) {
        if (p == null || p.source == null) return active();
        MusicProvider prov = PROVIDERS.get(p.source);
        return prov != null ? prov : active();
    }

    public static MusicProvider byId(String id) { return PROVIDERS.get(id); }

    /**
     * Returns a copy, so callers cannot change the registry through it.
     */
    public static List<MusicProvider> all() { init(); return new ArrayList<>(PROVIDERS.values()); }

    /** Switch the active provider, restore its login state, persist the choice, and notify listeners. */
    public static boolean setActive(String id) {
        init();
        MusicProvider p = PROVIDERS.get(id);
        if (p == null) return false;
        // Choosing the current provider again succeeds without reloading, saving or notifying.
        if (p == active) return true;
        active = p;
        p.loadSession();
        // Saving the id lets the next init restore this choice.
        MusicSettings.activePlatform = p.id();
        MusicSettings.save();
        notifySwitch();
        Log.d("active platform -> " + p.id());
        return true;
    }

    public static void onSwitch(Runnable r) { SWITCH_LISTENERS.add(r); }

    /** Clear a provider's login session and notify listeners. */
    public static void logout(String id) {
        MusicProvider p = PROVIDERS.get(id);
        if (p == null) return;
        p.logout();
        notifySwitch();
        Log.d("logged out of " + p.id());
    }

    private static void notifySwitch() {
        SWITCH_LISTENERS.forEach(r -> {
            // Each listener's exception is caught and logged, so one failure does not stop the
            // others.
            try { r.run(); } catch (Exception e) { Log.d("platform switch listener failed: " + e); }
        });
    }

}
