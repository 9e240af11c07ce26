/*
 * Each shared instance pairs a family name with an AWT style. `get` resolves that family's base
 * font once, then builds and caches one `TrueTypeFont` per requested size. The base font comes
 * from a bundled TrueType resource when one exists; otherwise it is the logical Dialog font in the
 * same style. The per-size cache is a concurrent map, so repeated calls with one size return the
 * same object and share its glyph atlas.
 */
package yun.shan.musicplayer.font;

import java.awt.Font;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.util.Log;

/**
 * 字体族。每族读取 {@code /assets/musicplayer/font/<族名>.ttf}(jar 里有时);没有时用 Java 的逻辑字体
 * Dialog(经 fontconfig 找到系统字体,包括 CJK)的同字重。{@link #get} 按字号缓存 {@link TrueTypeFont}。
 */
@Environment(EnvType.CLIENT)
public final class FontLoaders {
    public static final FontLoaders gsf = new FontLoaders("gsf", Font.PLAIN);
    public static final FontLoaders gsfEmphasized = new FontLoaders("gsfEmphasized", Font.BOLD);
    public static final FontLoaders bold = new FontLoaders("bold", Font.BOLD);
    public static final FontLoaders sfui = new FontLoaders("sfui", Font.PLAIN);
    public static final FontLoaders sfpro = new FontLoaders("sfpro", Font.PLAIN);
    public static final FontLoaders sfproBold = new FontLoaders("sfproBold", Font.BOLD);
    public static final FontLoaders symbols = new FontLoaders("symbols", Font.PLAIN);
    public static final FontLoaders symbolsFilled = new FontLoaders("symbolsFilled", Font.PLAIN);

    private final String name;
    private final int style;
    private volatile Font base;
    private final Map<Float, TrueTypeFont> bySize = new ConcurrentHashMap<>();

    private FontLoaders(String name, int style) {
        this.name = name;
        this.style = style;
    }

    /** 光栅字号 size 的字体;画出的字高约 size/2 个 GUI 单位。 */
    public TrueTypeFont get(float size) {
        // The primary font and the Dialog fallback are both derived at the same raster size; the
        // fallback supplies glyphs the primary cannot display. For example, `get(18f)` builds an
        // 18-pixel raster font that draws about 9 GUI units tall.
        return bySize.computeIfAbsent(size, s -> {
            Font fallback = new Font(Font.DIALOG, style, 1).deriveFont(s);
            return new TrueTypeFont(base().deriveFont(s), fallback, s);
        });
    }

    private Font base() {
        // `base` is assigned only after loading finishes. If the resource stream is null or
        // `createFont` throws, the Dialog font in this style stays as the base, and a throw is
        // logged.
        if (base == null) {
            Font f = new Font(Font.DIALOG, style, 1);
            try (InputStream in = FontLoaders.class.getResourceAsStream("/assets/musicplayer/font/" + name + ".ttf")) {
                if (in != null) f = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                Log.error("字体加载失败: " + name, e);
            }
            base = f;
        }
        return base;
    }
}
