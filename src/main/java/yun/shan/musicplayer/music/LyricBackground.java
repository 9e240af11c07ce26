/*
 * Keeps one GL texture for the current cover and draws it as a moving background. setCover and
 * draw meet only through the volatile pending image. setCover writes it after decoding; draw takes
 * it, clears it and passes it with the current id to RenderUtil.uploadTexture, keeping the
 * returned id in tex.
 */
package yun.shan.musicplayer.music;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;
import yun.shan.musicplayer.util.Log;

/**
 * 歌词视图的流体背景:封面缩成 24×24 小图,放大后线性过滤成柔和色块;一层铺满的方块加两块圆斑,
 * 各以不同速度旋转、漂移,随 beat(0 表示不律动)整体微微放大。
 * setCover 可在任意线程调用:解码与缩小在调用线程完成,GL 上传推迟到 draw(渲染线程)。
 */
@Environment(EnvType.CLIENT)
class LyricBackground {
    private static final int SMALL = 24;

    private volatile BufferedImage pending;
    private volatile String trackKey;
    private int tex = 0;

    void setCover(byte[] imageBytes, String trackKey) {
        // A repeat call for the same trackKey is ignored; a null key never matches, so it always
        // decodes.
        if (imageBytes == null || (trackKey != null && trackKey.equals(this.trackKey))) return;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes));
            if (img == null) return;
            BufferedImage small = new BufferedImage(SMALL, SMALL, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(img.getScaledInstance(SMALL, SMALL, Image.SCALE_SMOOTH), 0, 0, null);
            g.dispose();
            pending = small;
            // The key is recorded only after a successful decode, so a failed image for a track
            // can be retried with a later call.
            this.trackKey = trackKey;
        } catch (Exception e) {
            Log.error("背景封面解码失败", e);
        }
    }

    void draw(float x, float y, float w, float h, long nanoTime) {
        draw(x, y, w, h, nanoTime, 0f);
    }

    void draw(float x, float y, float w, float h, long nanoTime, float beat) {
        BufferedImage p = pending;
        if (p != null) {
            // Cleared before uploading so each pending image is uploaded once.
            pending = null;
            tex = RenderUtil.uploadTexture(tex, p);
        }
        // Nothing is drawn until an upload has produced a positive id.
        if (tex <= 0) return;
        double t = nanoTime / 1e9;
        float cx = x + w / 2f, cy = y + h / 2f;
        // For a 200×100 area, base is 300; a beat of 1 makes it 8% larger, 324.
        float base = Math.max(w, h) * 1.5f * (1f + 0.08f * beat);
        // 底层:以中心旋转的方块,边长 1.5 倍长边,转到任何角度都盖住整个区域。
        RenderUtil.pushRotate(cx, cy, (float) (t * 4.0 % 360.0));
        RoundedUtil.drawRoundImage(tex, cx - base / 2f, cy - base / 2f, base, base, 0f);
        RenderUtil.popMatrix();
        // 两块半透明圆斑,反向旋转并绕中心漂移。
        for (int i = 1; i <= 2; i++) {
            // Blob sizes are 0.7 and 0.5 of base for i = 1 and 2.
            float s = base * (0.9f - 0.2f * i);
            float bx = cx + (float) Math.sin(t * (0.11 + 0.05 * i) + i * 2.1) * w * 0.25f;
            float by = cy + (float) Math.cos(t * (0.09 + 0.04 * i) + i * 1.3) * h * 0.25f;
            // Blob 1 turns at −10°/s and blob 2 at 14°/s.
            RenderUtil.pushRotate(bx, by, (float) (t * (6.0 + 4.0 * i) * (i == 1 ? -1 : 1) % 360.0));
            RoundedUtil.drawRoundImage(tex, bx - s / 2f, by - s / 2f, s, s, s / 2f, 0.6f);
            RenderUtil.popMatrix();
        }
    }
}
