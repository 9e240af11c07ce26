/*
 * Feeds LyricsParser plain LRC, LRC with Kuwo word offsets, QRC and TTML, and compares results
 * through two string summaries. times lists each line's start and end in ms, and syllables lists
 * each syllable's text, start and length. Each input includes a malformed line or paragraph, and
 * the expected results show it dropped. The QRC test also calls TtmlLyrics' private attachSidecar
 * by reflection to join a translation list onto already parsed lines.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Syllable;

class LyricsParserTest {

    private static String times(List<LyricsLine> lines) {
        StringBuilder sb = new StringBuilder();
        for (LyricsLine l : lines) sb.append(l.startMs()).append('-').append(l.endMs()).append(' ');
        return sb.toString().trim();
    }

    private static String syllables(LyricsLine line) {
        StringBuilder sb = new StringBuilder();
        for (Syllable s : line.syllables) sb.append('[').append(s.text).append('@').append(s.startMs).append('+').append(s.durationMs).append(']');
        return sb.toString();
    }

    @Test
    void lrcRepeatedTagsBlankEndMarkersSameTimeTranslationAndBadLine() {
        List<LyricsLine> l = LyricsParser.parseLrc("[ti:x]\n[00:01.5][00:20.00]chorus\n[00:05.00]two words\n"
                + "[00:05.00]两个词\n[0x:12.00]bad\n[00:08.250]\n[00:30.00]last\n");
        // "[ti:x]" and "[0x:12.00]bad" yield no line. "chorus" becomes two lines, at 1500 and
        // 20000. The second line at 5000 becomes the translation of the first. The empty
        // "[00:08.250]" only ends the line before it. The last line gets 5000 ms, ending at 35000.
        assertEquals("1500-5000 5000-8250 20000-30000 30000-35000", times(l));
        assertEquals("two words", l.get(1).text());
        assertEquals("两个词", l.get(1).translation);
        assertEquals(0, l.get(0).syllables.size());
    }

    @Test
    void kuwoLrcxWordOffsetsUseTheOctalHeader() {
        // [kuwo:63] 八进制 = 51 → k1 = 5, k2 = 1；<a,b> 中 a+b = 2·k1·起点，a−b = 2·k2·时长
        List<LyricsLine> l = LyricsParser.parseLrc("[kuwo:63]\n[00:10.000]<400,-400>Hello <2600,1400>world\n"
                + "[00:10.000]<0,0>你好世界\n[00:20.000]<0,0>next\n");
        // Tracing the formula above with k1 = 5 and k2 = 1: <400,-400> gives start 0/10 = 0 and
        // length 800/2 = 400. <2600,1400> gives start 4000/10 = 400 and length 1200/2 = 600, hence
        // 10400+600.
        assertEquals("[Hello @10000+400][world@10400+600]", syllables(l.get(0)));
        assertEquals("Hello world", l.get(0).text());
        assertEquals("你好世界", l.get(0).translation);
        // The first line ends where its last syllable does, 10400 + 600 = 11000. The "next" line
        // has nothing after it and gets 5000 ms.
        assertEquals("10000-11000 20000-25000", times(l));
    }

    @Test
    void qrcSyllablesWithTranslationSidecarAttachedByTheCaller() throws Exception {
        String qrc = "<?xml version=\"1.0\" encoding=\"utf-8\"?><QrcInfos><LyricInfo LyricCount=\"1\">"
                + "<Lyric_1 LyricType=\"1\" LyricContent=\"[ti:t]\n[3000,0]再(3000,200)见(3200,300)\n"
                + "[9a,1]bad(1,1)\n[1000,1500]Hi (1000,400)&quot;you&quot;(1400,600)\n\"/></LyricInfo></QrcInfos>";
        List<LyricsLine> l = LyricsParser.parseQrc(qrc);
        // Lines come out in start order. The [3000,0] line has no length of its own and ends at
        // its last syllable, 3200 + 300 = 3500. "[9a,1]" is dropped.
        assertEquals("1000-2500 3000-3500", times(l));
        // &quot; inside the XML attribute is decoded to a plain quote mark.
        assertEquals("[Hi @1000+400][\"you\"@1400+600]", syllables(l.get(0)));
        assertEquals("Hi \"you\"", l.get(0).text());

        List<LyricsLine> trans = LyricsParser.parseQrc("[00:01.00]嗨 你\n[00:03.10]再见\n");
        Method attach = TtmlLyrics.class.getDeclaredMethod("attachSidecar", List.class, List.class, boolean.class);
        attach.setAccessible(true);
        attach.invoke(null, l, trans, true);
        assertEquals("嗨 你", l.get(0).translation);
        // The sidecar line at 3.10 s still attaches to the line that starts at 3000 ms, so the
        // match does not need equal times.
        assertEquals("再见", l.get(1).translation);
    }

    @Test
    void ttmlDuetBackgroundVocalsTranslationAndBadParagraph() {
        String ttml = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\""
                + " xmlns:itunes=\"http://music.apple.com/lyric-ttml-internal\"><head><metadata>"
                + "<ttm:agent type=\"person\" xml:id=\"v1\"/><ttm:agent type=\"person\" xml:id=\"v2\"/>"
                + "<iTunesMetadata><translations><translation><text for=\"L2\">你好</text></translation>"
                + "</translations></iTunesMetadata></metadata></head><body><div>\n"
                + "<p begin=\"1:02.5\" end=\"1:04\" itunes:key=\"L2\" ttm:agent=\"v2\"><span begin=\"62.5\" end=\"63\">Hel</span>"
                + "<span begin=\"63\" end=\"63.4\">lo</span> <span begin=\"63.4\" end=\"64\">you</span>"
                + "<span ttm:role=\"x-bg\"><span begin=\"63.5\" end=\"64.5\">(oh)</span></span></p>\n"
                + "<p begin=\"bad\" end=\"2\">broken</p>\n"
                + "<p begin=\"0.5\" end=\"2\" ttm:agent=\"v1\">First line</p>\n</div></body></tt>";
        List<LyricsLine> l = LyricsParser.parseTtml(ttml);
        // "1:02.5" reads as 62.5 s, and lines are sorted by start. The paragraph with begin "bad"
        // is dropped. The x-bg span becomes its own line, 63500 to 64500.
        assertEquals("500-2000 62500-64000 63500-64500", times(l));
        assertEquals(LyricsLine.VocalChannel.MAIN, l.get(0).vocalChannel);
        assertEquals("First line", l.get(0).text());
        assertEquals(0, l.get(0).syllables.size());
        assertNull(l.get(0).translation);
        // Agent v2 gives DUET_RIGHT while v1 gives MAIN, and the background span inside the v2
        // paragraph becomes BACKGROUND_RIGHT.
        assertEquals(LyricsLine.VocalChannel.DUET_RIGHT, l.get(1).vocalChannel);
        // Each span's length is end minus begin, as in "Hel" 63 − 62.5 = 500 ms. The space between
        // spans is kept at the end of "lo ".
        assertEquals("[Hel@62500+500][lo @63000+400][you@63400+600]", syllables(l.get(1)));
        assertEquals("Hello you", l.get(1).text());
        // The translation is found through the paragraph's itunes:key L2, not by time.
        assertEquals("你好", l.get(1).translation);
        assertEquals(LyricsLine.VocalChannel.BACKGROUND_RIGHT, l.get(2).vocalChannel);
        assertEquals("(oh)", l.get(2).text());
    }
}
