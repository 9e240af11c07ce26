/*
 * Base for scrollable content pages: layout stores the content rectangle, and each draw should
 * start with stepScroll, which measures the frame time into dt that hover and other easing steps
 * then use.
 */
package yun.shan.musicplayer.music.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public abstract class MusicPage {

    protected final MusicHost host;

    protected float cx, cy, cw, ch;

    protected float scrollY = 0, scrollTarget = 0;
    private long scrollLastNs = 0;

    private static final float SCROLL_STEP = 120f;
    private static final float SCROLL_TAU  = 0.075f;

    protected MusicPage(MusicHost host) {
        this.host = host;
    }

    public void layout(float x, float y, float w, float h) {
        cx = x;
        cy = y;
        cw = w;
        ch = h;
    }

    protected double dt = 0;
    private float[] hoverK = new float[0];

    protected float hover(int i, boolean hovered) {
        if (i < 0) return 0f;
        if (i >= hoverK.length) {
            // Grows to at least i + 1 and at least double plus 8, so index 0 on an empty array
            // gives 8 slots and index 8 then gives 24.
            float[] grown = new float[Math.max(i + 1, hoverK.length * 2 + 8)];
            System.arraycopy(hoverK, 0, grown, 0, hoverK.length);
            hoverK = grown;
        }
        hoverK[i] = M3.Motion.step(hoverK[i], hovered ? 1f : 0f, M3.Motion.TAU_EFFECTS, dt);
        return hoverK[i];
    }

    protected void stepScroll() {
        long now = System.nanoTime();
        // The first call has no previous timestamp, so dt is 0 and the fixed 0.14 factor below is
        // used.
        double dt = scrollLastNs == 0 ? 0 : (now - scrollLastNs) / 1e9;
        scrollLastNs = now;
        if (dt > 0.05) dt = 0.05;
        this.dt = dt;
        float k = dt > 0 ? (float)(1.0 - Math.exp(-dt / SCROLL_TAU)) : 0.14f;
        scrollY += (scrollTarget - scrollY) * k;
        // Snaps the last half unit so scrolling ends exactly on target.
        if (Math.abs(scrollTarget - scrollY) < 0.5f) scrollY = scrollTarget;
    }

    public void onShow() {}

    public abstract void draw(int mx, int my);

    public boolean mouseClicked(int mx, int my, int btn) { return false; }

    public void mouseReleased(int mx, int my, int btn) {}

    /**
     * Positive dir lowers the target by 120 per notch; clampScroll then keeps it in range.
     */
    public void scroll(int mx, int my, int dir) {
        scrollTarget -= dir * SCROLL_STEP;
    }

    public boolean keyTyped(char c, int key) { return false; }

    protected void clampScroll(float contentH) {
        float max = Math.max(0, contentH - ch);
        if (scrollTarget < 0) scrollTarget = 0;
        if (scrollTarget > max) scrollTarget = max;
        if (scrollY < 0) scrollY = 0;
        if (scrollY > max) scrollY = max;
    }
}
