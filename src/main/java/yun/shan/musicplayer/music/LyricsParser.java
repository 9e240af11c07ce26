/*
 * Turns LRC, QRC and TTML lyric text into time-ordered LyricsLine lists through a shared
 * intermediate Raw record. Each parser builds Raw entries with a start, an optional end and any
 * syllables, then sorts them by start. LRC and QRC lines without syllables take the next later
 * start as their end. finish then fills any remaining end from the last syllable or a fixed
 * display time. parseQrc falls back to parseLrc when it finds no QRC lines, and parseTtml throws
 * IllegalArgumentException when the XML as a whole cannot be parsed.
 */
package yun.shan.musicplayer.music;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import yun.shan.musicplayer.music.data.LyricsLine;
import yun.shan.musicplayer.music.data.Syllable;

/**
 * 歌词解析：LRC（含酷我 LRCX 逐字）、QQ 的 QRC、Apple 的 TTML。
 * 返回按开始时间排好的行，endMs 总大于 startMs（格式里没有结束时间时补出来），syllables 不为 null，
 * 词间空格留在 Syllable.text 里。坏行跳过，不影响整份歌词。
 */
@Environment(EnvType.CLIENT)
public final class LyricsParser {
    private LyricsParser() {}

    /** 最后一行没有结束时间时的显示时长。 */
    private static final long LAST_LINE_MS = 5000;

    /**
     * Two-digit fractions are read as hundredths by padding to three digits: [01:23.45] gives
     * 60000 + 23000 + 450 = 83450 ms, and [01:23.5] gives 83500.
     */
    private static final Pattern LRC_TIME = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    private static final Pattern KUWO_HEADER = Pattern.compile("\\[kuwo:(\\d+)]");
    /**
     * These tags are stripped from the display text whether or not a kuwo header is present.
     */
    private static final Pattern KUWO_WORD = Pattern.compile("<(-?\\d+),(-?\\d+)>");
    /**
     * Matches only a line that starts with two comma-separated numbers in brackets, so tag lines
     * such as [ti:...] are not QRC lines.
     */
    private static final Pattern QRC_LINE = Pattern.compile("\\[(\\d+),(\\d+)](.*)");
    private static final Pattern QRC_WORD = Pattern.compile("\\((\\d+),(\\d+)\\)");
    private static final Pattern QRC_CONTENT = Pattern.compile("LyricContent=\"(.*?)\"", Pattern.DOTALL);

    /** 解析中的一行；end 为 -1 表示格式没给结束时间。 */
    private static final class Raw {
        final long start;
        long end = -1;
        final String text;
        final List<Syllable> syllables;
        String translation;
        LyricsLine.VocalChannel channel = LyricsLine.VocalChannel.MAIN;

        Raw(long start, String text, List<Syllable> syllables) {
            this.start = start;
            this.text = text;
            this.syllables = syllables;
        }
    }

    // ── LRC ─────────────────────────────────────────────────────────

    /**
     * [mm:ss.xx] 行（一行可带多个时间标签）；空行只作为上一行的结束时间；
     * 与上一行同一时刻的行是它的翻译。带 [kuwo:N] 头时，行内 &lt;a,b&gt; 是酷我的逐字时间：
     * N 按八进制读，k1 = N/10、k2 = N%10，字起点 = 行起点 + (a+b)/(2·k1)，时长 = (a−b)/(2·k2)。
     */
    public static List<LyricsLine> parseLrc(String lrc) {
        int k1 = 0, k2 = 0;
        Matcher header = KUWO_HEADER.matcher(lrc);
        if (header.find()) {
            try {
                // The header digits are read in base 8: [kuwo:31] is 25, giving k1 = 2 and k2 = 5.
                // Digits 8 or 9 fail the parse and leave both at 0, which turns word timing off.
                int n = Integer.parseInt(header.group(1), 8);
                k1 = n / 10;
                k2 = n % 10;
            } catch (NumberFormatException ignored) {}
        }
        List<Raw> raws = new ArrayList<>();
        for (String line : lrc.split("\r\n|\r|\n")) {
            line = line.strip();
            Matcher m = LRC_TIME.matcher(line);
            List<Long> starts = new ArrayList<>();
            int pos = 0;
            // Only tags packed at the very start of the line count: [00:10.00][01:20.00]Hi gives
            // two starts with body Hi, while a tag after text stays in the body.
            while (m.find(pos) && m.start() == pos) {
                String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                starts.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(frac));
                pos = m.end();
            }
            // A line with no leading tag has no starts, so it adds no Raw.
            String body = line.substring(pos);
            for (long start : starts) {
                List<Syllable> syl = new ArrayList<>();
                String text = KUWO_WORD.matcher(body).replaceAll("");
                // Word timing needs both factors positive; otherwise the line keeps an empty
                // syllable list and is treated as plain LRC.
                if (k1 > 0 && k2 > 0) kuwoWords(body, start, k1, k2, syl);
                raws.add(new Raw(start, text.strip(), syl));
            }
        }
        // The sort is stable, so lines sharing a timestamp keep file order and the first of them
        // becomes the main line.
        raws.sort(Comparator.comparingLong(r -> r.start));
        List<Raw> kept = new ArrayList<>();
        for (int i = 0; i < raws.size(); i++) {
            Raw r = raws.get(i);
            // Empty and "//" lines are dropped from the output but stay in raws, so the loop below
            // can still use them as the end of the line before.
            if (r.text.isEmpty() || r.text.equals("//")) continue;
            Raw prev = kept.isEmpty() ? null : kept.get(kept.size() - 1);
            if (prev != null && prev.start == r.start) {
                // Only the first same-time line becomes the translation; any further ones are
                // discarded.
                if (prev.translation == null) prev.translation = r.text;
                continue;
            }
            // 没有逐字时间的行，下一个更晚的时间标签（含空行）就是它的结束
            for (int j = i + 1; j < raws.size() && r.end < 0 && r.syllables.isEmpty(); j++)
                if (raws.get(j).start > r.start) r.end = raws.get(j).start;
            // A line with syllables keeps end -1 here, leaving finish to end it at its last
            // syllable.
            kept.add(r);
        }
        return finish(kept);
    }

    /**
     * Each <a,b> tag owns the text up to the next tag or the end of body. With k1 = 2, k2 = 5, a
     * line at 1000 ms and <300,100>, the word starts at 1000 + 400/4 = 1100 ms and lasts 200/10 =
     * 20 ms.
     */
    private static void kuwoWords(String body, long lineStart, int k1, int k2, List<Syllable> out) {
        Matcher w = KUWO_WORD.matcher(body);
        if (!w.find()) return;
        while (true) {
            long a = Long.parseLong(w.group(1)), b = Long.parseLong(w.group(2));
            int textStart = w.end();
            boolean more = w.find();
            String text = body.substring(textStart, more ? w.start() : body.length());
            // Empty text, as between two adjacent tags, yields no syllable.
            if (!text.isEmpty()) out.add(new Syllable(text, lineStart + (a + b) / (2L * k1), (a - b) / (2L * k2)));
            if (!more) return;
        }
    }

    // ── QRC ─────────────────────────────────────────────────────────

    /**
     * QRC：XML 的 LyricContent 里是 [行起点,行时长]字(起点,时长)… 的行，时间都是歌曲内绝对毫秒。
     * 没有这种行时（QQ 的翻译层就是逐行的 LRC）按 LRC 解析。
     */
    public static List<LyricsLine> parseQrc(String qrc) {
        String content = qrc;
        Matcher c = QRC_CONTENT.matcher(qrc);
        // The lines sit in the LyricContent attribute and must be unescaped; without that
        // attribute the whole input is scanned as is.
        if (c.find()) content = unescapeXml(c.group(1));
        List<Raw> raws = new ArrayList<>();
        for (String line : content.split("\r\n|\r|\n")) {
            Matcher m = QRC_LINE.matcher(line.strip());
            if (!m.matches()) continue;
            try {
                long start = Long.parseLong(m.group(1)), dur = Long.parseLong(m.group(2));
                String body = m.group(3);
                List<Syllable> syl = new ArrayList<>();
                StringBuilder text = new StringBuilder();
                Matcher w = QRC_WORD.matcher(body);
                int pos = 0;
                // Each (start,duration) tag closes the text since the previous tag:
                // [1000,800]Hel(1000,300)lo(1300,500) gives Hel at 1000 for 300 ms and lo at 1300
                // for 500 ms, with text Hello.
                while (w.find()) {
                    String t = body.substring(pos, w.start());
                    pos = w.end();
                    if (t.isEmpty()) continue;
                    syl.add(new Syllable(t, Long.parseLong(w.group(1)), Long.parseLong(w.group(2))));
                    text.append(t);
                }
                // A line with no word tags keeps its body as plain text.
                Raw r = new Raw(start, (syl.isEmpty() ? body : text.toString()).strip(), syl);
                // A zero duration leaves end unset for the gap filling below or for finish.
                if (dur > 0) r.end = start + dur;
                raws.add(r);
            } catch (NumberFormatException ignored) {
                // 时间溢出的坏行跳过
            }
        }
        if (raws.isEmpty()) return parseLrc(content);
        raws.sort(Comparator.comparingLong(r -> r.start));
        // Only untimed lines take the next start as their end; the last line is left to finish.
        for (int i = 0; i < raws.size(); i++)
            if (raws.get(i).end < 0 && raws.get(i).syllables.isEmpty() && i + 1 < raws.size()) raws.get(i).end = raws.get(i + 1).start;
        return finish(raws);
    }

    private static String unescapeXml(String s) {
        // Handles the five named XML entities and decimal or hex character references: &#65; and
        // &#x41; both become A.
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|quot|amp|lt|gt|apos);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "quot" -> "\"";
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "apos" -> "'";
                default -> Character.toString(e.startsWith("#x")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1)));
            };
            // quoteReplacement keeps a replacement such as $ or \ from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    // ── TTML ────────────────────────────────────────────────────────

    /**
     * Apple Music 的 TTML：每个 &lt;p begin end&gt; 是一行，其中带 begin/end 的 &lt;span&gt; 是音节，
     * span 之间的空格并进前一个音节。ttm:role="x-bg" 的和声另成一行（BACKGROUND）；
     * 第一个 person 之外的 person agent 唱的行靠右（DUET_RIGHT / BACKGROUND_RIGHT）。
     * 翻译取 head 里 &lt;text for="行 key"&gt; 或行内 x-translation span。
     */
    public static List<LyricsLine> parseTtml(String ttml) {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Any document with a DOCTYPE declaration is rejected here and reported as
            // unparseable.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The factory is not namespace-aware by default, so names keep their prefixes and
            // local() strips them.
            root = f.newDocumentBuilder().parse(new InputSource(new StringReader(ttml))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("TTML 无法解析", e);
        }
        Set<String> rightAgents = new HashSet<>();
        String firstPerson = null;
        Map<String, String> translations = new HashMap<>();
        List<Element> paragraphs = new ArrayList<>();
        // Returns all descendants in document order, so the first person agent is the earliest in
        // the file and paragraphs keep file order.
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            switch (local(e)) {
                case "agent" -> {
                    if (!"person".equals(attr(e, "type"))) break;
                    // The first person agent stays on the main side; every later person id is
                    // marked right.
                    if (firstPerson == null) firstPerson = attr(e, "id");
                    else rightAgents.add(attr(e, "id"));
                }
                case "text" -> {
                    // Only text elements inside a translation element count; the first one per key
                    // wins, and its whitespace runs collapse to single spaces.
                    if (attr(e, "for") != null && "translation".equals(local(e.getParentNode())))
                        translations.putIfAbsent(attr(e, "for"), e.getTextContent().strip().replaceAll("\\s+", " "));
                }
                case "p" -> paragraphs.add(e);
                default -> {}
            }
        }
        List<Raw> raws = new ArrayList<>();
        for (Element p : paragraphs) {
            try {
                boolean right = rightAgents.contains(attr(p, "agent"));
                List<Syllable> main = new ArrayList<>(), bg = new ArrayList<>();
                StringBuilder plain = new StringBuilder();
                String translation = collectSpans(p, main, bg, plain);
                // Untimed text becomes the line only when the paragraph has no timed spans.
                Raw r = ttmlLine(p, main, main.isEmpty() ? plain.toString() : null);
                if (r == null) continue;
                r.channel = right ? LyricsLine.VocalChannel.DUET_RIGHT : LyricsLine.VocalChannel.MAIN;
                String key = attr(p, "key");
                // A head translation for the line's key takes precedence over an inline
                // x-translation span.
                r.translation = key != null && translations.containsKey(key) ? translations.get(key) : translation;
                raws.add(r);
                // Passing a null element makes the background line take both start and end from
                // its own syllables.
                Raw b = ttmlLine(null, bg, null);
                if (b != null) {
                    b.channel = right ? LyricsLine.VocalChannel.BACKGROUND_RIGHT : LyricsLine.VocalChannel.BACKGROUND;
                    raws.add(b);
                }
            } catch (NumberFormatException ignored) {
                // 时间写坏的行跳过
            }
        }
        raws.sort(Comparator.comparingLong(r -> r.start));
        return finish(raws);
    }

    /** 把 p（或和声 span）下的音节收进 out / bg，无时间的文字收进 plain；返回行内翻译。 */
    private static String collectSpans(Element parent, List<Syllable> out, List<Syllable> bg, StringBuilder plain) {
        String translation = null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text between spans is always added to plain, and to the previous syllable only as
            // inter-word spacing.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                String t = n.getNodeValue();
                plain.append(t);
                // Text before the first syllable, and any text containing a newline, is not merged
                // into a syllable.
                if (out.isEmpty() || t.contains("\n")) continue;
                Syllable last = out.get(out.size() - 1);
                String add = t.isBlank() ? " " : t;
                // Any whitespace run becomes one space, and no space is added to a syllable
                // already ending with one: Hel, " ", lo gives syllables "Hel " and lo.
                if (!last.text.endsWith(" ") || !add.equals(" "))
                    out.set(out.size() - 1, new Syllable(last.text + add, last.startMs, last.durationMs));
            } else if (n instanceof Element e) {
                String role = attr(e, "role");
                // Inside the recursive call bg is null, so an x-bg nested in x-bg falls to the
                // role check and is skipped; the inner plain text is discarded.
                if ("x-bg".equals(role) && bg != null) {
                    int before = bg.size();
                    collectSpans(e, bg, null, new StringBuilder());
                    // 和声 span 自己带时间、里面直接是文字
                    if (bg.size() == before && attr(e, "begin") != null && attr(e, "end") != null) {
                        long s = time(attr(e, "begin"));
                        bg.add(new Syllable(e.getTextContent().strip(), s, time(attr(e, "end")) - s));
                    }
                }
                else if ("x-translation".equals(role)) translation = e.getTextContent().strip();
                else if (role != null) continue;
                else if (attr(e, "begin") != null && attr(e, "end") != null) {
                    long s = time(attr(e, "begin"));
                    // The span text is kept unstripped so spaces written inside a span stay in the
                    // syllable.
                    out.add(new Syllable(e.getTextContent(), s, time(attr(e, "end")) - s));
                } else plain.append(e.getTextContent());
            }
        }
        return translation;
    }

    /** p 为 null 时（和声）时间取自音节；没有任何时间或文字时返回 null。 */
    private static Raw ttmlLine(Element p, List<Syllable> syl, String plainText) {
        String text;
        if (!syl.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Syllable s : syl) sb.append(s.text);
            text = sb.toString().strip();
        } else {
            text = plainText == null ? "" : plainText.strip();
        }
        if (text.isEmpty()) return null;
        String begin = p == null ? null : attr(p, "begin");
        String end = p == null ? null : attr(p, "end");
        // The begin attribute wins, otherwise the first syllable's start; with neither, the line
        // is dropped.
        long start = begin != null ? time(begin) : syl.isEmpty() ? -1 : syl.get(0).startMs;
        if (start < 0) return null;
        Raw r = new Raw(start, text, syl);
        long last = syl.isEmpty() ? -1 : syl.get(syl.size() - 1).endMs();
        // An end attribute wins, otherwise the last syllable's endMs(); with neither, -1 is left
        // for finish.
        r.end = end != null ? time(end) : last;
        return r;
    }

    /** TTML 时间："h:mm:ss.fff"、"m:ss.fff"、"ss.fff"，可带 s 后缀。 */
    private static long time(String t) {
        t = t.strip();
        if (t.endsWith("s")) t = t.substring(0, t.length() - 1);
        double secs = 0;
        // Each colon part multiplies the running total by 60: "1:02.5" is 62.5 s, or 62500 ms, and
        // "12.3s" is 12300 ms.
        for (String part : t.split(":")) secs = secs * 60 + Double.parseDouble(part);
        // This exception makes parseTtml skip the whole paragraph.
        if (Double.isNaN(secs) || secs < 0) throw new NumberFormatException(t);
        return Math.round(secs * 1000);
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** 按本地名取属性（忽略前缀），没有时为 null。 */
    private static String attr(Element e, String localName) {
        // Returns the first attribute whose local name matches, so ttm:agent and agent are read
        // alike.
        var attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            if (local(attrs.item(i)).equals(localName)) return attrs.item(i).getNodeValue();
        return null;
    }

    // ── 收尾 ────────────────────────────────────────────────────────

    /** raws 已按开始时间排好；没给结束时间的逐字行以最后一个音节结束，仍没有的补 LAST_LINE_MS。 */
    private static List<LyricsLine> finish(List<Raw> raws) {
        List<LyricsLine> out = new ArrayList<>(raws.size());
        for (Raw r : raws) {
            long end = r.end;
            if (end < 0 && !r.syllables.isEmpty()) end = r.syllables.get(r.syllables.size() - 1).endMs();
            // Also catches ends at or before the start: a line at 1000 ms with end 1000 shows
            // until 6000.
            if (end <= r.start) end = r.start + LAST_LINE_MS;
            LyricsLine line = new LyricsLine(r.start, end, r.text, r.syllables);
            line.translation = r.translation;
            line.vocalChannel = r.channel;
            out.add(line);
        }
        return out;
    }
}
