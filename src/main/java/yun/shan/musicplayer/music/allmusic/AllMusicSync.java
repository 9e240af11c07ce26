/*
 * Turns frames from the server's allmusic:channel into calls on the player's external playback
 * methods while MusicSettings.allmusicSync is on. The network receiver decodes each frame at once
 * into a Runnable with read and hands it to the client thread. Every player call and the
 * pendingInfo and coverUrl state live on that thread. An INFO frame waits in pendingInfo until the
 * next PLAY takes it, and PLAY sets driving. LYRIC, IMG, POS and TIME act only while isActive
 * holds, and release clears driving on STOP, on disconnect, or on the first tick after the setting
 * is turned off.
 */
package yun.shan.musicplayer.music.allmusic;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import yun.shan.musicplayer.MusicSettings;
import yun.shan.musicplayer.music.LyricsParser;
import yun.shan.musicplayer.music.MusicPlayerGui;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.Log;

/**
 * AllMusic 服务器同步：服务端 AllMusic 插件在 allmusic:channel 上发来的消息，
 * 在开关 MusicSettings.allmusicSync 打开时交给播放器的外部播放接口；服务器主导播放期间本地控制让出。
 * 关掉开关或离开服务器即停止。
 */
@Environment(EnvType.CLIENT)
public final class AllMusicSync {
    public static final class_2960 CHANNEL = new class_2960("allmusic", "channel");

    /**
     * 消息类型（本实现采用的一版协议）：帧的第一个字节是序号，其后是各自的字段，字符串为 int 长度 + UTF-8。
     * 一首歌开始时服务端按 INFO、PLAY、LYRIC、IMG、TIME 的顺序发送。
     */
    public enum CommandType {
        /** 播放地址 */
        PLAY,
        /**
         * The first byte of a frame is a constant's ordinal, so this order must match the sender:
         * PLAY is 0, INFO is 5, TIME is 9.
         */
        STOP,
        /** 清掉歌词和待用的歌曲信息 */
        CLEAR,
        /** lyric, tlyric（同一时间标签的翻译）, klyric */
        LYRIC,
        LYRIC_KTV,
        /** 下一首 PLAY 的歌曲信息：第一行歌名，第二行歌手 */
        INFO,
        /** 封面地址 */
        IMG,
        /** int：跳到该毫秒 */
        POS,
        HUD_DATA,
        /** long 总时长 ms, long 服务端当前位置 ms */
        TIME
    }

    /** 服务器正在主导播放（收到 PLAY 之后、STOP/离开服务器/关开关之前）。 */
    private static volatile boolean driving = false;
    /** 以下只在客户端线程读写。 */
    private static String pendingInfo = null;
    /**
     * Holds the URL of the latest fetchCover call. A download that finishes after a newer IMG, or
     * after play reset this to null, no longer matches and is dropped.
     */
    private static String coverUrl = null;

    private AllMusicSync() {}

    public static void register() {
        // 接收器在网络线程上调用：在这里读完缓冲区，再到客户端线程上动播放器
        ClientPlayNetworking.registerGlobalReceiver(CHANNEL, (client, handler, buf, sender) -> {
            Runnable action;
            try {
                // A short or malformed frame, such as one with a string length that is negative or
                // longer than the bytes left, throws here. It is logged and the frame is skipped
                // with no state changed.
                action = read(buf);
            } catch (RuntimeException e) {
                Log.error("AllMusic 消息解析失败", e);
                return;
            }
            if (action != null) client.execute(action);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(AllMusicSync::release));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Turning the setting off mid-song stops external playback within one tick, even if no
            // STOP ever arrives.
            if (driving && !MusicSettings.allmusicSync) release();
        });
    }

    public static boolean isActive() {
        // Between the setting going off and the next tick's release, driving can still be true.
        // Checking both makes frame actions ignore that window.
        return driving && MusicSettings.allmusicSync;
    }

    private static Runnable read(class_2540 buf) {
        int type = buf.readByte();
        // readByte is signed, so bytes 128 to 255 arrive negative. Those, and any value above
        // TIME's ordinal 9, queue nothing.
        if (type < 0 || type >= CommandType.values().length) return null;
        switch (CommandType.values()[type]) {
            case PLAY: {
                String url = string(buf);
                return () -> play(url);
            }
            case STOP:
                return AllMusicSync::release;
            case CLEAR:
                return () -> {
                    pendingInfo = null;
                    if (isActive()) gui().setExternalLyrics(null);
                };
            case LYRIC: {
                String lyric = string(buf), tlyric = string(buf);
                // 翻译与原文时间标签相同，拼在后面由 parseLrc 挂到对应行
                List<LyricsLine> lines = lyric.isBlank() ? List.of() : LyricsParser.parseLrc(lyric + "\n" + tlyric);
                return () -> { if (isActive()) gui().setExternalLyrics(lines); };
            }
            case INFO: {
                String text = string(buf);
                // This is not gated on isActive, because INFO arrives before the PLAY that sets
                // driving.
                return () -> pendingInfo = text;
            }
            case IMG: {
                String url = string(buf);
                return () -> { if (isActive()) fetchCover(url); };
            }
            case POS: {
                int ms = buf.readInt();
                return () -> { if (isActive()) gui().seekExternal(ms); };
            }
            case TIME: {
                long all = buf.readLong(), now = buf.readLong();
                return () -> {
                    if (!isActive()) return;
                    gui().setExternalDuration(all);
                    gui().syncExternalPosition(now);
                };
            }
            default:
                return null;
        }
    }

    private static MusicPlayerGui gui() {
        return MusicPlayerGui.INSTANCE;
    }

    private static String string(class_2540 buf) {
        byte[] b = new byte[buf.readInt()];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void play(String url) {
        String info = pendingInfo;
        // It is cleared before the setting check, so a skipped PLAY still uses up its INFO.
        pendingInfo = null;
        if (!MusicSettings.allmusicSync) return;
        SongInfo song = null;
        if (info != null && !info.isBlank()) {
            // Two lines give the name and artist, and a single line leaves the artist empty. With
            // no usable INFO, song stays null.
            String[] lines = info.split("\n");
            song = new SongInfo(null, null, "allmusic", lines[0].strip(),
                    lines.length > 1 ? lines[1].strip() : "", "", null, 0);
        }
        coverUrl = null;
        driving = true;
        gui().playExternal(song, url);
    }

    private static void fetchCover(String url) {
        coverUrl = url;
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
                return r.statusCode() == 200 ? r.body() : null;
            } catch (Exception e) { return null; }
        }).thenAccept(bytes -> class_310.method_1551().execute(() -> {
            // The bytes are applied only if the fetch succeeded, the server still drives, and no
            // newer cover URL has replaced this one.
            if (bytes != null && isActive() && url.equals(coverUrl)) gui().setExternalCover(bytes);
        }));
    }

    /** 服务器不再主导：停掉外部播放。 */
    private static void release() {
        pendingInfo = null;
        // pendingInfo is cleared even when idle. This guard means repeated STOP, disconnect or
        // tick calls reach stopExternal at most once per driving period.
        if (!driving) return;
        driving = false;
        gui().stopExternal();
    }
}
