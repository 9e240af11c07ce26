/*
 * Keeps one platform's login cookie on disk under musicplayer/<name>.cookie, one name=value per
 * line. write splits a header into those lines and readAsHeader joins them back, so write("a=1;
 * b=2; HttpOnly") stores a=1 and b=2 and reads back as a=1; b=2, while writeRaw stores the header
 * as one line that reads back unchanged.
 */
package yun.shan.musicplayer.thirdparty.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.class_310;

/**
 * 平台登录 Cookie 的落盘文件：游戏目录下 musicplayer/&lt;name&gt;.cookie。
 * 文件里每行一个 name=value；{@link #readAsHeader()} 把它们拼回 Cookie 请求头。
 */
public class CookieFile {
    /**
     * Base of the file name; file() rebuilds the path on each call.
     */
    private final String name;

    public CookieFile(String name) {
        this.name = name;
    }

    private File file() {
        return new File(class_310.method_1551().field_1697, "musicplayer/" + name + ".cookie");
    }

    /** 读出 Cookie 请求头；文件不存在时为空串。 */
    public String readAsHeader() throws IOException {
        File f = file();
        if (!f.exists()) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            // Joins the non-blank lines with '; ' and leaves no trailing separator.
            if (sb.length() > 0) sb.append("; ");
            sb.append(line.trim());
        }
        return sb.toString();
    }

    /** 按 "a=1; b=2" 拆成逐行的 name=value 写入；空串即清空。 */
    public void write(String cookie) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String part : cookie.split(";")) {
            // Parts without '=' such as HttpOnly are dropped; an empty cookie writes an empty
            // file, which reads back as an empty header.
            if (part.contains("=")) sb.append(part.trim()).append('\n');
        }
        store(sb.toString());
    }

    /** 原样保存抓到的 Cookie 头。 */
    public void writeRaw(String header) {
        try {
            store(header == null ? "" : header.trim());
        } catch (IOException e) {
            // Unlike write, wraps the IOException so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    private void store(String text) throws IOException {
        File f = file();
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
    }
}
