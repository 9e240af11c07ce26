/*
 * Static OpenGL helpers for the GUI layer: scissor clipping, solid rects, a soft-edged triangle
 * fan, rotation around a point, and texture loading with a per-path cache. Clip boxes and shader
 * shapes both convert GUI units to framebuffer pixels with the same scale choice, either the
 * window's scale or MusicSettings.fixedGuiScale, so they line up. Scissor and rotate calls open GL
 * state that the caller closes with scissorEnd and popMatrix, in matching order. Textures uploaded
 * here are plain GL ids that RoundedUtil's image drawing binds and clips to a rounded shape.
 */
package yun.shan.musicplayer.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.lwjgl.opengl.GL11;

import yun.shan.musicplayer.MusicSettings;

/**
 * Low-level OpenGL helpers shared by the rest of the render/ui layer.
 */
@Environment(EnvType.CLIENT)
public final class RenderUtil {

    private RenderUtil() {}

    /**
     * Enables scissor clipping in GUI-scale coordinates, using the window's
     * framebuffer height for the Y flip.
     */
    public static void scissorStart(float x, float y, float w, float h) {
        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        // Framebuffer height is needed because GL scissor boxes count Y upward from the
        // framebuffer's bottom, while GUI Y grows downward.
        int fbH = window.method_4506();

        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // s is framebuffer pixels per GUI unit; RoundedUtil.pixelScale makes the same choice, so a
        // clip box matches shapes drawn by the shaders.
        double s = MusicSettings.followGuiScale ? window.method_4495() : MusicSettings.fixedGuiScale;
        // Negative widths or heights clamp to 0, giving an empty clip instead of the GL error that
        // a negative scissor size raises.
        int sw = Math.max(0, (int) (w * s));
        int sh = Math.max(0, (int) (h * s));
        // Worked example: x=10, y=20, w=100, h=30, s=2, fbH=720 gives glScissor(20, 620, 200, 60),
        // since the bottom edge y+h=50 scales to 100 and 720-100=620. Fractions are truncated by
        // the int casts.
        GL11.glScissor((int) (x * s), fbH - (int) ((y + h) * s), sw, sh);
    }

    /** Disables scissor clipping. Must always be paired with {@link #scissorStart}. */
    public static void scissorEnd() {
        // Scissor boxes do not nest: an inner scissorStart replaces the outer box, and this call
        // turns clipping off for both.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * {@link #scissorStart}, but taking explicit left/right edges instead of
     * an {@code x} plus a width. A right edge left of the left edge gives an
     * empty clip width.
     */
    public static void scissorStartLR(float xLeft, float xRight, float y, float h) {
        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        int fbH = window.method_4506();
        double s = MusicSettings.followGuiScale ? window.method_4495() : MusicSettings.fixedGuiScale;

        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // Each edge is scaled and truncated on its own, so the width is the difference of
        // truncated edges; xLeft=10.3 and xRight=20.3 at s=1 give l=10, r=20, width 10.
        int l = (int) (xLeft * s);
        int r = (int) (xRight * s);
        if (r < l) r = l;
        GL11.glScissor(l, fbH - (int) ((y + h) * s), r - l, (int) (h * s));
    }

    /**
     * Draws a plain solid rect in the given ARGB color through the
     * position+color shader. An alpha of 0 is treated as fully opaque.
     */
    public static void drawRect(float x, float y, float w, float h, int color) {
        float a, r, g, b;
        // Channels are unpacked from ARGB bits; 0x80FF0000 gives a of about 0.502, r=1, g=0, b=0.
        a = ((color >> 24) & 0xFF) / 255f;
        r = ((color >> 16) & 0xFF) / 255f;
        g = ((color >> 8) & 0xFF) / 255f;
        b = (color & 0xFF) / 255f;
        if (a == 0f) a = 1f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The white shader color keeps a tint left by an earlier draw from scaling the vertex
        // colors.
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_1349();
        // Vertices go top-left, bottom-left, bottom-right, top-right, each with its own copy of
        // the color.
        buf.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        buf.method_22912(x, y, 0).method_22915(r, g, b, a).method_1344();
        buf.method_22912(x, y + h, 0).method_22915(r, g, b, a).method_1344();
        buf.method_22912(x + w, y + h, 0).method_22915(r, g, b, a).method_1344();
        buf.method_22912(x + w, y, 0).method_22915(r, g, b, a).method_1344();
        tess.method_1350();
    }

    /** Resets the shader color to opaque white. */
    public static void resetColor() {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Pushes a Z-axis rotation of {@code degrees} around the point ({@code cx},
     * {@code cy}) onto the model-view matrix stack. Must always be paired with
     * a matching {@link #popMatrix()}.
     */
    public static void pushRotate(float cx, float cy, float degrees) {
        // Later operations apply to vertices first, so each vertex is shifted by (-cx, -cy),
        // rotated, then shifted back, turning it around (cx, cy) rather than the GUI origin.
        RenderSystem.getModelViewStack().method_22903();
        RenderSystem.getModelViewStack().method_46416(cx, cy, 0f);
        RenderSystem.getModelViewStack().method_22907(class_7833.field_40718.rotationDegrees(degrees));
        RenderSystem.getModelViewStack().method_46416(-cx, -cy, 0f);
        // The stack change reaches shaders only after this upload; ShaderUtil.init reads the
        // current model-view matrix, so shader-drawn shapes are rotated too.
        RenderSystem.applyModelViewMatrix();
    }

    /** Pops a matrix pushed by {@link #pushRotate}. */
    public static void popMatrix() {
        // Re-uploading after the pop restores the matrix that was current before the matching
        // pushRotate.
        RenderSystem.getModelViewStack().method_22909();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Fills a triangle fan from the hub {@code (hubX, hubY)} through the given
     * perimeter points in a solid color, then draws a thin band along each
     * perimeter edge that fades to transparent away from the hub, softening
     * the outline. Does nothing with fewer than two points or mismatched lists.
     */
    public static void fillTriangleFan(float hubX, float hubY, List<Float> xs, List<Float> ys, Color c) {
        // Two points are the minimum for one edge; with exactly two the fill is the single
        // triangle hub, p0, p1 and one feathered edge is drawn.
        if (xs.size() < 2 || xs.size() != ys.size()) return;
        float r = c.getRed() / 255f, g = c.getGreen() / 255f, b = c.getBlue() / 255f, a = c.getAlpha() / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling disabled so the fan renders whichever winding the perimeter uses.
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        // Pass 1: the solid fill, with the hub as the shared fan vertex.
        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_1349();
        buf.method_1328(class_293.class_5596.field_27381, class_290.field_1576);
        // The hub is sent first; each later consecutive pair of perimeter points forms a triangle
        // with it, so n points give n-1 triangles, closed only if the last point repeats the
        // first.
        buf.method_22912(hubX, hubY, 0).method_22915(r, g, b, a).method_1344();
        for (int i = 0; i < xs.size(); i++) {
            buf.method_22912(xs.get(i), ys.get(i), 0).method_22915(r, g, b, a).method_1344();
        }
        tess.method_1350();

        // Pass 2: an outward fade along each perimeter edge. The edge normal is
        // flipped to point away from the hub, so any vertex ordering works.
        // The band is about one framebuffer pixel wide.
        float feather = 1f / RoundedUtil.pixelScale();
        int n = xs.size();
        buf = tess.method_1349();
        buf.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        // Consecutive pairs give n-1 edges; no band joins the last point back to the first.
        for (int i = 0; i < n - 1; i++) {
            float x0 = xs.get(i), y0 = ys.get(i);
            float x1 = xs.get(i + 1), y1 = ys.get(i + 1);
            float dx = x1 - x0, dy = y1 - y0;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Coincident points would make the normal divide by zero, so their edge is skipped.
            if (len < 1e-5f) continue;
            // (-dy, dx)/len is the edge's unit normal; edge (0,0) to (10,0) gives (0, 1).
            float nx = -dy / len, ny = dx / len;
            float mx = (x0 + x1) * 0.5f - hubX, my = (y0 + y1) * 0.5f - hubY;
            // The sign test uses the vector from the hub to the edge midpoint: for that edge with
            // the hub at (5,-5) the offset is (0,5), the dot product is 5, and the normal is kept.
            if (nx * mx + ny * my < 0) { nx = -nx; ny = -ny; }
            buf.method_22912(x0, y0, 0).method_22915(r, g, b, a).method_1344();
            buf.method_22912(x1, y1, 0).method_22915(r, g, b, a).method_1344();
            // The two outer vertices carry alpha 0, so blending fades the band from full color on
            // the edge to nothing one feather out.
            buf.method_22912(x1 + nx * feather, y1 + ny * feather, 0).method_22915(r, g, b, 0f).method_1344();
            buf.method_22912(x0 + nx * feather, y0 + ny * feather, 0).method_22915(r, g, b, 0f).method_1344();
        }
        tess.method_1350();
        // Culling is switched on unconditionally, not restored to whatever it was before the call.
        RenderSystem.enableCull();
        resetColor();
    }

    /**
     * Draws {@code texId} clipped to a rounded rectangle with the given corner
     * {@code radius}, via {@link RoundedUtil#drawRoundImage}.
     */
    public static void drawRoundImage(int texId, float x, float y, float w, float h, float radius, boolean ignored) {
        // The flag is unused.
        drawRoundImage(texId, x, y, w, h, radius);
    }

    /**
     * The texture must already be uploaded, for example by loadTexture or uploadTexture.
     */
    public static void drawRoundImage(int texId, float x, float y, float w, float h, float radius) {
        RoundedUtil.drawRoundImage(texId, x, y, w, h, radius);
    }

    /** Resets GL pixel-unpack state to defaults. */
    public static void resetPixelStore() {
        // Zero row length and skip counts make GL read the buffer as tightly packed rows from its
        // first byte; alignment 4 is GL's default and fits 4-byte RGBA pixels.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    /**
     * Loads a classpath image as a GL texture (no mipmaps), cached by resource
     * path so repeat loads reuse the same texture. Returns -1 if the image
     * can't be loaded; that result is cached too.
     */
    public static int loadTexture(String resourcePath) {
        // A cached -1 marks an earlier failed load and is returned without retrying.
        Integer cached = TEXTURE_CACHE.get(resourcePath);
        if (cached != null) return cached;
        int id = -1;
        // A missing resource gives a null stream and an unreadable image makes ImageIO.read return
        // null; both leave id at -1.
        try (InputStream in = RenderUtil.class.getResourceAsStream(resourcePath)) {
            if (in != null) {
                BufferedImage img = ImageIO.read(in);
                if (img != null) id = uploadTexture(-1, img);
            }
        } catch (Exception ignored) {
        }
        TEXTURE_CACHE.put(resourcePath, id);
        return id;
    }

    /**
     * Keys are the exact path strings given to loadTexture; values are GL texture ids or -1.
     */
    private static final Map<String, Integer> TEXTURE_CACHE = new ConcurrentHashMap<>();

    /**
     * Uploads a BufferedImage as a GL texture. Reuses {@code existingId} if positive,
     * otherwise allocates a new one. Returns the texture id.
     */
    public static int uploadTexture(int existingId, BufferedImage img) {
        // Any id of 0 or below allocates a new texture, so loadTexture's -1 always does; a reused
        // id keeps its name and has its image replaced.
        int id = existingId > 0 ? existingId : GL11.glGenTextures();
        GlStateManager._bindTexture(id);
        // Called after binding so unpack settings left by earlier uploads don't change how this
        // buffer is read.
        resetPixelStore();
        // No mipmaps; linear filtering both ways.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        int w = img.getWidth(), h = img.getHeight();
        // getRGB returns packed ARGB ints row by row, top row first, which glTexImage2D stores as
        // texture row t=0.
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        // LWJGL passes the buffer's address straight to GL, so it must be direct; 4 bytes per
        // pixel means a 64x64 image needs 16384 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(4 * px.length);
        for (int p : px) {
            buf.put((byte) ((p >> 16) & 0xFF)); // R
            buf.put((byte) ((p >> 8) & 0xFF));  // G
            buf.put((byte) (p & 0xFF));          // B
            buf.put((byte) ((p >> 24) & 0xFF)); // A
        }
        // flip sets the limit to the bytes written and the position back to 0, so GL reads from
        // the start.
        buf.flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        // Unbinding keeps later texture calls from changing this texture.
        GlStateManager._bindTexture(0);
        return id;
    }
}
