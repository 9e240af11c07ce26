/*
 * Drives automatic background music. On each client tick it samples the surroundings through
 * EnvFeatures and turns them into a mood label with MoodDecider. A trigger fires only once that
 * label has held steady, differs from the last triggered label, the cooldown has passed and no
 * search is running. It then searches the active provider with a keyword drawn from the Mood and
 * hands the results to the player GUI. Static fields hold the debounce state, the in-flight flag
 * and a short history of chosen songs, shared by tick, triggerNow and the search callback.
 */
package yun.shan.musicplayer.ambient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

@Environment(EnvType.CLIENT)
public final class AmbientMusicController {

    /**
     * Minimum gap between two triggers, 20 seconds. tick skips triggering while now - lastSwitchMs
     * is below it, and triggerNow ignores it.
     */
    private static final long COOLDOWN_MS = 20_000L;

    private static String lastSeenLabel = null;     // 上一次采样决策
    private static long stableSinceMs = 0;          // 开始保持该标签的时刻
    private static String playingLabel = null;      // 已触发的标签
    private static long lastSwitchMs = 0;
    private static boolean searching = false;

    // 随机选歌：候选截取 + 最近播放去重，避免反复只放头首
    private static final int TOP_N = 12;
    private static final int HISTORY_MAX = 24;
    /**
     * Keys from key() of recently chosen songs, oldest first, capped at HISTORY_MAX entries;
     * pickResultIndex prefers results whose key is absent here.
     */
    private static final Deque<String> recent = new ArrayDeque<String>();

    private AmbientMusicController() {}

    /**
     * Clears the debounce and triggered labels so the next stable label can fire again;
     * lastSwitchMs and the history are kept, so the cooldown still applies.
     */
    public static void reset() {
        lastSeenLabel = null;
        stableSinceMs = 0;
        playingLabel = null;
    }

    /** 客户端 tick 调用 */
    public static void tick() {
        if (!MusicSettings.ambientAuto) return;
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        class_638 world = mc.field_1687;
        if (player == null || world == null) return;

        EnvFeatures f = EnvFeatures.extract(player, world);
        String label = MoodDecider.decide(f);
        long now = System.currentTimeMillis();

        // 防抖：标签变了就重新计时，且不触发
        if (!label.equals(lastSeenLabel)) {
            lastSeenLabel = label;
            stableSinceMs = now;
            return;
        }
        // 还没稳定够久
        if (now - stableSinceMs < MusicSettings.ambientStableMs) return;
        // 与当前正在播放的同一标签，不重复
        if (label.equals(playingLabel)) return;
        // 冷却
        if (now - lastSwitchMs < COOLDOWN_MS) return;
        // 正在搜索中
        if (searching) return;

        trigger(label, now);
    }

    /** 手动立刻采样并触发（无视防抖/冷却） */
    public static void triggerNow() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        EnvFeatures f = EnvFeatures.extract(mc.field_1724, mc.field_1687);
        String label = MoodDecider.decide(f);
        trigger(label, System.currentTimeMillis());
    }

    /**
     * Label and time are recorded before the search starts, so ticks during the request already
     * see the same-label, cooldown and searching checks.
     */
    private static void trigger(String label, long now) {
        String keyword = pickKeyword(label);
        if (keyword == null) return;
        searching = true;
        playingLabel = label;
        lastSwitchMs = now;

        ProviderRegistry.active().search(keyword).whenComplete((results, err) -> {
            // The callback's work is passed to the client instance's execute, so the shared fields
            // and the GUI are touched from there rather than from the search's completing thread.
            class_310.method_1551().execute(() -> {
                searching = false;
                // A failed or empty search clears playingLabel so the same label can be tried
                // again once the cooldown ends.
                if (err != null || results == null || results.isEmpty()) {
                    playingLabel = null;
                    return;
                }
                int idx = pickResultIndex(results);
                if (idx < 0) {
                    playingLabel = null;
                    return;
                }
                remember(results.get(idx));
                MusicPlayerGui.INSTANCE.playQueue(results, idx);
            });
        });
    }

    /** 在前 TOP_N 名中随机选一首，跳过最近播过的；全在历史里则放宽 */
    private static int pickResultIndex(List<SongInfo> results) {
        // Only the first TOP_N results are considered. With 30 results and 5 of the first 12 in
        // history, 7 candidates remain and one is picked uniformly; if all 12 are recent, any of
        // the 12 may be picked.
        int cap = Math.min(TOP_N, results.size());
        List<Integer> fresh = new ArrayList<Integer>();
        for (int i = 0; i < cap; i++) {
            if (!recent.contains(key(results.get(i)))) fresh.add(i);
        }
        if (!fresh.isEmpty()) {
            return fresh.get(ThreadLocalRandom.current().nextInt(fresh.size()));
        }
        return ThreadLocalRandom.current().nextInt(cap);
    }

    /**
     * Identity used for the history: source plus id when id is positive, otherwise name|artist
     * with nulls read as empty text.
     */
    private static String key(SongInfo s) {
        if (s.id > 0) return s.source + ":" + s.id;
        return (s.name == null ? "" : s.name) + "|" + (s.artist == null ? "" : s.artist);
    }

    /**
     * Removing first moves a repeated key to the newest end instead of storing it twice; keys past
     * HISTORY_MAX are dropped from the oldest end.
     */
    private static void remember(SongInfo s) {
        String k = key(s);
        recent.remove(k);
        recent.addLast(k);
        while (recent.size() > HISTORY_MAX) recent.pollFirst();
    }

    private static String pickKeyword(String label) {
        if (label == null || label.isBlank()) return null;
        // 复合标签形如 "下界/战斗"：随机取一侧的心情关键词，增加曲风多样性
        String[] parts = label.split("/");
        // "下界/战斗" splits into two parts and one is picked at random, while a plain label gives a
        // single part. Text that matches no Mood yields null, and trigger then does nothing.
        String side = parts[ThreadLocalRandom.current().nextInt(parts.length)].trim();
        Mood m = Mood.byDisplay(side);
        if (m == null) return null;
        // 心情内多个同义关键词随机取一个，避免每次都搜同一句
        String[] kws = m.keywords.split("\\s+");
        return kws[ThreadLocalRandom.current().nextInt(kws.length)];
    }
}
