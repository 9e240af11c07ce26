// Stand-in for Minecraft 1.20.1's Window (intermediary class_1041), not part of the mod: the GLFW window's
// handle (0 when there is none), its framebuffer size and the GUI scale.
package net.minecraft;

public class class_1041 {
    private final long handle;
    private int framebufferWidth;
    private int framebufferHeight;
    private double scaleFactor;
    private int scaledWidth;
    private int scaledHeight;

    public class_1041(long handle, int framebufferWidth, int framebufferHeight, int guiScale) {
        this.handle = handle;
        onResize(framebufferWidth, framebufferHeight, guiScale);
    }

    /**
     * Takes a new framebuffer size and GUI scale (0 = auto: the largest scale that keeps at least
     * 320x240 scaled pixels, as Minecraft's calculateScaleFactor does).
     */
    public void onResize(int width, int height, int guiScale) {
        framebufferWidth = Math.max(1, width);
        framebufferHeight = Math.max(1, height);
        int scale = 1;
        while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        scaleFactor = scale;
        scaledWidth = (int) Math.ceil(framebufferWidth / scaleFactor);
        scaledHeight = (int) Math.ceil(framebufferHeight / scaleFactor);
    }

    /** getScaledWidth */
    public int method_4486() {
        return scaledWidth;
    }

    /** getScaledHeight */
    public int method_4502() {
        return scaledHeight;
    }

    /** getFramebufferWidth */
    public int method_4489() {
        return framebufferWidth;
    }

    /** getFramebufferHeight */
    public int method_4506() {
        return framebufferHeight;
    }

    /** getScaleFactor */
    public double method_4495() {
        return scaleFactor;
    }

    /** getHandle */
    public long method_4490() {
        return handle;
    }
}
