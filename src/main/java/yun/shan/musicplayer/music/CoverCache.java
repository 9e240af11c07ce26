/*
 * Maps cover image URLs to GL texture ids. get returns a cached id or starts one background fetch
 * per URL and returns -1; fetched bytes are decoded with ImageIO off-thread, then uploaded through
 * the executor from class_310.method_1551() before put records the id. tex is access-ordered and
 * guarded by the instance lock; once it holds more than MAX entries, the least recently used one
 * is dropped and its texture deleted on the same executor. A URL stays in inflight until it is
 * evicted, so a URL whose fetch or decode fails keeps returning -1 without being fetched again.
 */
package yun.shan.musicplayer.music;

import com.mojang.blaze3d.platform.GlStateManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;

import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.render.RenderUtil;

/**
 * Cover art fetched + uploaded on demand, with a bounded LRU. Fetch happens
 * off-thread; the texture upload happens on the render thread. Returns -1
 * (no texture) until the cover is ready, so callers fall back to a placeholder
 * and never crash.
 */
@Environment(EnvType.CLIENT)
public final class CoverCache {

    private static final int MAX = 200;

    /**
     * The access-order flag makes get move an entry to the end, so iteration starts at the least
     * recently used URL.
     */
    private final LinkedHashMap<String, Integer> tex = new LinkedHashMap<>(64, 0.75f, true);
    private final Set<String> inflight = ConcurrentHashMap.newKeySet();

    private static final CoverCache INSTANCE = new CoverCache();

    public static CoverCache instance() {
        return INSTANCE;
    }

    /** -1 == no cover / still loading / failed. Never blocks. */
    public synchronized int get(String url) {
        if (url == null || url.isBlank()) return -1;
        Integer id = tex.get(url);
        if (id != null) return id;
        // add is true only for the first request, so each URL triggers one load until eviction
        // clears it.
        if (inflight.add(url)) load(url);
        return -1;
    }

    private void load(String url) {
        ProviderRegistry.active().coverBytes(url, null).thenAccept(data -> {
            if (data == null) return;
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img == null) return;
                // The upload is queued onto that executor because GL calls must run on the thread
                // that owns the context.
                class_310.method_1551().execute(() -> {
                    int id = uploadImage(img);
                    // uploadImage returns 0 on failure, and 0 is not a generated texture name, so
                    // only real ids are cached.
                    if (id > 0) put(url, id);
                });
            } catch (Exception ignored) {}
        });
    }

    private static int uploadImage(BufferedImage img) {
        try {
            int id = GL11.glGenTextures();
            GlStateManager._bindTexture(id);
            RenderUtil.resetPixelStore();
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            int w = img.getWidth();
            int h = img.getHeight();
            // getRGB returns packed ARGB ints row by row, with scan width w.
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            ByteBuffer buf = ByteBuffer.allocateDirect(4 * px.length);
            // ARGB ints -> RGBA bytes
            for (int p : px) {
                buf.put((byte) ((p >> 16) & 0xFF));
                buf.put((byte) ((p >> 8) & 0xFF));
                buf.put((byte) (p & 0xFF));
                // Alpha moves last to build RGBA, e.g. 0x80FF0000 becomes bytes FF, 00, 00, 80.
                buf.put((byte) ((p >> 24) & 0xFF));
            }
            // flip resets the position to 0 so glTexImage2D reads from the start of the buffer.
            buf.flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            GlStateManager._bindTexture(0);
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * After eviction the URL also leaves inflight, so a later get fetches it again; deleting the
     * texture is deferred to the executor because it is a GL call.
     */
    private synchronized void put(String url, int id) {
        tex.put(url, id);
        if (tex.size() > MAX) {
            Iterator<Map.Entry<String, Integer>> it = tex.entrySet().iterator();
            if (it.hasNext()) {
                Map.Entry<String, Integer> eldest = it.next();
                it.remove();
                inflight.remove(eldest.getKey());
                int eid = eldest.getValue();
                class_310.method_1551().execute(() -> GL11.glDeleteTextures(eid));
            }
        }
    }
}
