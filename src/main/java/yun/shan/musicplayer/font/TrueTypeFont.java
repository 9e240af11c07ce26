/*
 * Text is drawn in the GL context from glyphs rasterized with java.awt. Each code point is
 * rasterized and measured lazily on first lookup. Its image is uploaded into a single-channel
 * atlas page only on the first draw that uses it. Glyphs are drawn as textured quads through one
 * static shader program shared by all instances; the shader uses the red channel as coverage for
 * the tint colour. Metrics are kept in raster pixels and halved to GUI units. `drawString` saves
 * the current program, active unit and unit-0 texture binding, and restores them afterwards.
 */
package yun.shan.musicplayer.font;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * 一个字号的字体。字形用 java.awt 按 size 像素抗锯齿光栅化,放进 1024×1024 的单通道图集,按需添加;
 * 绘制时以 0.5 倍缩放画成带纹理的四边形(故字高约 size/2 GUI 单位),经 RenderSystem 的
 * model-view / 投影矩阵,用本类自己的 GL 程序,画完恢复原先绑定的程序与纹理。
 * 所有字体都没有的字形(如图标码位)留空。y 为文字行顶;宽高均为 GUI 单位。绘制须在渲染线程。
 */
@Environment(EnvType.CLIENT)
public class TrueTypeFont {
    /**
     * Each page is ATLAS×ATLAS one-byte texels, so 1 MiB of texture per page.
     */
    private static final int ATLAS = 1024;
    /**
     * A transparent border around each glyph image, so linear filtering at a quad's edge samples
     * empty texels rather than a neighbouring glyph in the atlas.
     */
    private static final int PAD = 2;
    /**
     * Identity transform, antialiased, fractional metrics; used both for measuring and for
     * rasterizing, so advances and pixel bounds agree.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private static final String VERTEX = """
            #version 150
            in vec3 Position;
            in vec2 UV0;
            uniform mat4 ModelViewMat;
            uniform mat4 ProjMat;
            out vec2 texCoord;
            void main() {
                gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                texCoord = UV0;
            }
            """;
    private static final String FRAGMENT = """
            #version 150
            uniform sampler2D Sampler0;
            uniform vec4 ColorModulator;
            in vec2 texCoord;
            out vec4 fragColor;
            void main() {
                fragColor = vec4(ColorModulator.rgb, ColorModulator.a * texture(Sampler0, texCoord).r);
            }
            """;
    /**
     * GL handles shared by every instance; a `program` of 0 means the program is not linked yet.
     */
    private static int program, mvLoc, projLoc, samplerLoc, colorLoc;

    private final Font font;
    private final Font fallback;
    private final float size;
    /** 光栅像素:基线到行顶、行高、行顶到 "H" 墨迹顶、"H" 墨迹高。 */
    private final float ascent, lineHeight, inkTop, inkHeight;
    /**
     * Keyed by code point. The map is concurrent, so width queries may add glyphs outside the
     * drawing code path.
     */
    private final Map<Integer, Glyph> glyphs = new ConcurrentHashMap<>();
    /**
     * Texture names of the atlas pages in allocation order; only the last page receives new
     * glyphs.
     */
    private final List<Integer> pages = new ArrayList<>();
    /**
     * Packing cursor within the last page. `penX` starts at ATLAS, so the first upload wraps the
     * row, and then allocates page 0 because `pages` is empty.
     */
    private int penX = ATLAS, penY, rowH;

    private static final class Glyph {
        final float advance;
        /** 字形图像(尚未上传时非空);空白字形为 null。 */
        BufferedImage image;
        /**
         * `page` stays -1 for blank glyphs and glyphs not yet uploaded, so the per-page loop in
         * `drawString` never emits a quad for them; their advance still moves the pen.
         */
        int page = -1, w, h;
        /**
         * `xOff` and `yOff` place the padded image relative to the pen and the line top, in raster
         * pixels; `u0`..`v1` are its atlas coordinates.
         */
        float xOff, yOff, u0, v0, u1, v1;

        Glyph(float advance) {
            this.advance = advance;
        }
    }

    TrueTypeFont(Font font, Font fallback, float size) {
        this.font = font;
        this.fallback = fallback;
        this.size = size;
        // "Hg" gives both an ascender and a descender; `lineHeight` is ascent plus descent, with
        // no leading.
        LineMetrics lm = font.getLineMetrics("Hg", FRC);
        ascent = lm.getAscent();
        lineHeight = lm.getAscent() + lm.getDescent();
        Rectangle2D ink = font.createGlyphVector(FRC, "H").getVisualBounds();
        // The visual bounds' y is relative to the baseline (negative above it), so adding ascent
        // gives the distance from the line top to the top of the H. Example: ascent 15 and y -11
        // give `inkTop` 4.
        inkTop = ascent + (float) ink.getY();
        inkHeight = (float) ink.getHeight();
    }

    public float getSize() { return size; }

    /** 行高。 */
    public float getHeight() { return lineHeight * 0.5f; }

    /** 大写字母墨迹高。 */
    public float getInkHeight() { return inkHeight * 0.5f; }

    /** 让墨迹顶落在 inkTop 的 drawString y。 */
    public float drawYForInkTop(float inkTopY) { return inkTopY - inkTop * 0.5f; }

    /** 让墨迹在 [y, y+h) 里垂直居中的 drawString y。 */
    public float centerYIn(float y, float h) { return drawYForInkTop(y + (h - getInkHeight()) / 2f); }

    /**
     * Looks up the single UTF-16 unit as a code point and returns half its raster advance.
     */
    public float getCharWidth(char c) { return glyph(c).advance * 0.5f; }

    public float getStringWidthF(String text) {
        float w = 0;
        // Steps by code points, so a supplementary character counts once. Advances are summed in
        // raster pixels and halved at the end: advances 10 and 12 give 11.0.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += glyph(cp).advance;
            i += Character.charCount(cp);
        }
        return w * 0.5f;
    }

    /**
     * Rounded up: 10.2 becomes 11.
     */
    public int getStringWidth(String text) { return (int) Math.ceil(getStringWidthF(text)); }

    public void drawCenteredString(String text, float cx, float y, int argb) {
        drawString(text, cx - getStringWidthF(text) / 2f, y, argb);
    }

    /** 以 (cx, cy) 为中心画一个图标字形。 */
    public void drawIconCentered(String glyph, float cx, float cy, int argb) {
        // Centres the line box, not the ink: y is `cy` minus half the line height.
        drawString(glyph, cx - getStringWidthF(glyph) / 2f, cy - getHeight() / 2f, argb);
    }

    /**
     * Rasterization happens here even when only measuring; the image is held until the first draw
     * uploads it.
     */
    private Glyph glyph(int cp) {
        return glyphs.computeIfAbsent(cp, this::rasterize);
    }

    private Glyph rasterize(int cp) {
        // The primary font is used when it can show `cp`, otherwise the fallback. The advance
        // comes from the chosen font, so a code point neither font can show still takes the
        // fallback's width but gets no image.
        Font f = font.canDisplay(cp) ? font : fallback;
        String s = new String(Character.toChars(cp));
        Glyph g = new Glyph((float) f.getStringBounds(s, FRC).getWidth());
        if (!f.canDisplay(cp)) return g;
        GlyphVector gv = f.createGlyphVector(FRC, s);
        Rectangle pb = gv.getPixelBounds(FRC, 0, 0);
        // Empty pixel bounds, as for a space, leave `image` null and `page` -1: the glyph
        // contributes only its advance.
        if (pb.isEmpty()) return g;
        g.w = pb.width + 2 * PAD;
        g.h = pb.height + 2 * PAD;
        g.xOff = pb.x - PAD;
        // Pixel bounds are relative to the baseline, and adding ascent converts them to an offset
        // from the line top.
        g.yOff = ascent + pb.y - PAD;
        BufferedImage img = new BufferedImage(g.w, g.h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setColor(Color.WHITE);
        // Shifts the drawing so the glyph's pixel bounds start at (PAD, PAD) inside the image.
        g2.drawGlyphVector(gv, PAD - pb.x, PAD - pb.y);
        g2.dispose();
        g.image = img;
        return g;
    }

    /** 把字形图像放进图集(满一行换行,满一页开新页),上传它的 alpha。纹理单元 0 须为活动单元。 */
    private void upload(Glyph g) {
        // Shelf packing: when the glyph does not fit in the rest of the row, start a new row below
        // the tallest glyph of the current row.
        if (penX + g.w > ATLAS) {
            penX = 0;
            penY += rowH;
            rowH = 0;
        }
        // A new page is created when none exists or the next row would overflow vertically. It is
        // allocated from a zero-filled buffer so untouched texels stay blank. The unused space
        // left on the previous page is abandoned.
        if (pages.isEmpty() || penY + g.h > ATLAS) {
            int tex = GL11.glGenTextures();
            GlStateManager._bindTexture(tex);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // The single R8 channel is what the fragment shader reads as `.r` coverage.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, ATLAS, ATLAS, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE,
                    BufferUtils.createByteBuffer(ATLAS * ATLAS));
            pages.add(tex);
            penX = 0;
            penY = 0;
            rowH = 0;
        }
        // The glyph was painted white, so only the alpha byte carries coverage; one byte per pixel
        // is sent.
        int[] argb = g.image.getRGB(0, 0, g.w, g.h, null, 0, g.w);
        ByteBuffer alpha = BufferUtils.createByteBuffer(argb.length);
        for (int p : argb) alpha.put((byte) (p >>> 24));
        alpha.flip();
        GlStateManager._bindTexture(pages.get(pages.size() - 1));
        // Unpack settings are global GL state and are reset before the upload. Alignment must be 1
        // because each row is `g.w` bytes, which need not be a multiple of 4. Alignment is set
        // back to 4, the GL default, afterwards.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, penX, penY, g.w, g.h, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, alpha);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        g.page = pages.size() - 1;
        // The coordinates include the padding; `drawString` draws a quad covering the same padded
        // rectangle.
        g.u0 = penX / (float) ATLAS;
        g.v0 = penY / (float) ATLAS;
        g.u1 = (penX + g.w) / (float) ATLAS;
        g.v1 = (penY + g.h) / (float) ATLAS;
        penX += g.w;
        rowH = Math.max(rowH, g.h);
        // Clearing the image marks the glyph as uploaded; `drawString` uploads only glyphs whose
        // image is non-null.
        g.image = null;
    }

    /** 以 (x, y) 为左上角画 text;argb 高字节为 alpha。 */
    public void drawString(String text, float x, float y, int argb) {
        // Alpha comes from the top byte, e.g. 0x80FFFFFF gives about 0.502; an alpha of zero draws
        // nothing.
        float a = (argb >>> 24) / 255f;
        if (text == null || text.isEmpty() || a <= 0f) return;
        // Linked once, on the first draw, which therefore needs a current GL context.
        if (program == 0) {
            program = link();
            mvLoc = GL20.glGetUniformLocation(program, "ModelViewMat");
            projLoc = GL20.glGetUniformLocation(program, "ProjMat");
            samplerLoc = GL20.glGetUniformLocation(program, "Sampler0");
            colorLoc = GL20.glGetUniformLocation(program, "ColorModulator");
        }

        // Unit 0 is made active before reading the 2D binding, so `prevTex` is unit 0's texture;
        // that is the unit `upload` and the draw loop bind on.
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        // Uploads run here, before the blend and program setup, because `upload` rebinds textures
        // on unit 0.
        List<Glyph> line = new ArrayList<>();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Glyph g = glyph(cp);
            if (g.image != null) upload(g);
            line.add(g);
            i += Character.charCount(cp);
        }

        RenderSystem.enableBlend();
        // 透明度也按 "over" 叠加:相邻字形的四边形有重叠,透明的留边不可抹掉前一字形的 alpha(画进透明 FBO 时)。
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL20.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            // One stack buffer is reused: each `get` fills it before the following upload call
            // reads it.
            GL20.glUniformMatrix4fv(mvLoc, false, RenderSystem.getModelViewMatrix().get(fb));
            GL20.glUniformMatrix4fv(projLoc, false, RenderSystem.getProjectionMatrix().get(fb));
        }
        GL20.glUniform1i(samplerLoc, 0);
        // The RenderSystem shader colour multiplies each channel of `argb`.
        float[] tint = RenderSystem.getShaderColor();
        GL20.glUniform4f(colorLoc, ((argb >> 16) & 0xFF) / 255f * tint[0], ((argb >> 8) & 0xFF) / 255f * tint[1],
                (argb & 0xFF) / 255f * tint[2], a * tint[3]);

        // One batch per page, so a string whose glyphs span several pages costs one draw per page.
        // The pen advances for every glyph whatever its page, so positions match across batches.
        for (int page = 0; page < pages.size(); page++) {
            class_287 buf = class_289.method_1348().method_1349();
            buf.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
            float pen = 0;
            for (Glyph g : line) {
                if (g.page == page) {
                    // Raster offsets are halved into GUI units: with x=10, pen 20 and xOff -2,
                    // `gx` is 10 + 18×0.5 = 19.
                    float gx = x + (pen + g.xOff) * 0.5f, gy = y + g.yOff * 0.5f;
                    float gw = g.w * 0.5f, gh = g.h * 0.5f;
                    // Corners are emitted top-left, bottom-left, bottom-right, top-right, each
                    // with its matching texture coordinate.
                    buf.method_22912(gx, gy, 0).method_22913(g.u0, g.v0).method_1344();
                    buf.method_22912(gx, gy + gh, 0).method_22913(g.u0, g.v1).method_1344();
                    buf.method_22912(gx + gw, gy + gh, 0).method_22913(g.u1, g.v1).method_1344();
                    buf.method_22912(gx + gw, gy, 0).method_22913(g.u1, g.v0).method_1344();
                }
                pen += g.advance;
            }
            GlStateManager._bindTexture(pages.get(page));
            class_286.method_43437(buf.method_1326());
        }

        // Restores the default blend function; blending itself is left enabled.
        RenderSystem.defaultBlendFunc();
        GL20.glUseProgram(prevProgram);
        GlStateManager._bindTexture(prevTex);
        GlStateManager._activeTexture(prevUnit);
    }

    private static int link() {
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, compile(VERTEX, GL20.GL_VERTEX_SHADER));
        GL20.glAttachShader(p, compile(FRAGMENT, GL20.GL_FRAGMENT_SHADER));
        // Attribute locations take effect only if bound before linking: Position at 0, UV0 at 1.
        GL20.glBindAttribLocation(p, 0, "Position");
        GL20.glBindAttribLocation(p, 1, "UV0");
        GL20.glLinkProgram(p);
        return p;
    }

    private static int compile(String src, int type) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, src);
        GL20.glCompileShader(id);
        return id;
    }
}
