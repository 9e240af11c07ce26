/*
 * Lists local songs by walking a directory on a background thread. It keeps files whose extension
 * is known and which AudioPlayer.openPcm can open, and turns each into a SongInfo. Duration comes
 * from opening the decoder briefly, and title and artist come from the file name.
 */
package yun.shan.musicplayer.music;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.music.data.SongInfo;
import yun.shan.musicplayer.util.Log;

/**
 * 本地音乐：在目录（含子目录）里找解码器读得了的文件，列成歌曲，播放地址为 "file:" + 路径。
 */
@Environment(EnvType.CLIENT)
public final class LocalLibrary {
    private LocalLibrary() {}

    private static final String[] EXTS = {".mp3", ".wav", ".aiff", ".aif", ".au"};

    /** 默认扫描目录：用户主目录下的 Music。 */
    public static String defaultDir() {
        return Paths.get(System.getProperty("user.home"), "Music").toString();
    }

    /** 后台扫描 dir，完成后（在后台线程）把按路径排序的歌曲表交给 onDone；目录不存在时为空表。 */
    public static void scan(String dir, Consumer<List<SongInfo>> onDone) {
        CompletableFuture.runAsync(() -> {
            List<SongInfo> out = new ArrayList<>();
            Path root = Paths.get(dir);
            if (Files.isDirectory(root)) {
                // Walks at most 8 levels below root; the try-with-resources closes the walk
                // stream.
                try (Stream<Path> files = Files.walk(root, 8)) {
                    // Paths are sorted before any file is probed, so the list comes out in path
                    // order.
                    files.filter(Files::isRegularFile).sorted().forEach(p -> {
                        SongInfo s = song(p.toFile());
                        if (s != null) out.add(s);
                    });
                } catch (IOException | RuntimeException e) {
                    // A walk or probe error is logged, and onDone still receives the list as it
                    // stands because it runs after the try.
                    Log.error("扫描本地音乐失败: " + dir, e);
                }
            }
            onDone.accept(out);
        });
    }

    /** 扩展名不对或解码器打不开的文件返回 null。文件名 "歌手 - 歌名" 拆成两项。 */
    private static SongInfo song(File f) {
        String name = f.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        String ext = null;
        for (String e : EXTS) if (lower.endsWith(e)) ext = e;
        if (ext == null) return null;
        String url = "file:" + f.getPath();
        long dur;
        PcmSource pcm = null;
        try {
            pcm = AudioPlayer.openPcm(url);
            dur = AudioPlayer.durationOf(pcm);
        } catch (IOException | RuntimeException e) {
            Log.d("跳过无法解码的文件 " + f + ": " + e);
            return null;
        } finally {
            // Closed in finally so a probe that fails after opening does not leave the source
            // open.
            if (pcm != null) pcm.close();
        }
        String title = name.substring(0, name.length() - ext.length());
        String artist = "";
        int dash = title.indexOf(" - ");
        // dash > 0 requires an artist before the separator: "Singer - Song.mp3" gives artist
        // "Singer" and title "Song", while " - Song.mp3" keeps " - Song" as the whole title.
        if (dash > 0) {
            artist = title.substring(0, dash).trim();
            title = title.substring(dash + 3).trim();
        }
        // An unknown (negative) duration is stored as 0.
        SongInfo s = new SongInfo(f.getPath(), null, "local", title, artist, "", null, Math.max(0, dur));
        s.streamUrl = url;
        return s;
    }
}
