/*
 * Holds one lyric line with line-level timing and optional per-syllable timing. Translation,
 * romaji and vocal channel are mutable and are set after construction. Two static script checks
 * classify text for font choice.
 */
package yun.shan.musicplayer.music.data;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** 一行歌词。syllables 为空表示只有行级时间；translation / romaji 由调用方挂上。 */
@Environment(EnvType.CLIENT)
public class LyricsLine {

    /** 演唱声部：对唱的右侧声部与和声靠右显示。 */
    public enum VocalChannel { MAIN, BACKGROUND, DUET_RIGHT, BACKGROUND_RIGHT }

    private final long startMs;
    private final long endMs;
    private final String text;
    public final List<Syllable> syllables;
    public String translation;
    public String romaji;
    public VocalChannel vocalChannel = VocalChannel.MAIN;

    public LyricsLine(long startMs, long endMs, String text, List<Syllable> syllables) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
        // A null list becomes a new mutable list, so callers can always iterate syllables.
        this.syllables = syllables != null ? syllables : new ArrayList<>();
    }

    public long startMs() { return startMs; }
    public long endMs() { return endMs; }
    public String text() { return text; }

    /** 含非拉丁文字（中日韩等）时用 Google Sans 系字体，纯拉丁文字用 SF 系。 */
    public boolean preferGoogleSans() {
        return preferGoogleSans(text);
    }

    public static boolean preferGoogleSans(String s) {
        if (s == null) return false;
        // Only letters count, and one non-Latin letter is enough: "Hello 世界" gives true, while
        // "Hello!", "123" and null give false.
        return s.codePoints().anyMatch(cp -> Character.isLetter(cp)
                && Character.UnicodeScript.of(cp) != Character.UnicodeScript.LATIN);
    }

    /** 至少有一个字母，且字母全是拉丁字母。 */
    public static boolean isLatinWord(String s) {
        if (s == null) return false;
        boolean letter = false;
        // The result is false for a non-Latin letter or for no letters at all. For example, "café"
        // is true, "123" is false and "aб" is false.
        for (int cp : s.codePoints().toArray()) {
            if (!Character.isLetter(cp)) continue;
            if (Character.UnicodeScript.of(cp) != Character.UnicodeScript.LATIN) return false;
            letter = true;
        }
        return letter;
    }
}
