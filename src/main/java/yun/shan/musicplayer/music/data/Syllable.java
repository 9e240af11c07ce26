/*
 * Holds an immutable syllable timing. endMs adds the duration to the start, so 1200 plus 300 gives
 * 1500.
 */
package yun.shan.musicplayer.music.data;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** 逐字歌词的一个音节；startMs 为歌曲内的绝对时间，空格留在 text 里。 */
@Environment(EnvType.CLIENT)
public class Syllable {
    public final String text;
    public final long startMs;
    public final long durationMs;

    public Syllable(String text, long startMs, long durationMs) {
        this.text = text;
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    public long endMs() {
        return startMs + durationMs;
    }
}
