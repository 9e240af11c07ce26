// Stand-in for Minecraft 1.20.1's Tessellator (intermediary class_289), not part of the mod.
package net.minecraft;

public class class_289 {
    private static final class_289 INSTANCE = new class_289();

    private final class_287 buffer = new class_287();

    /** getInstance */
    public static class_289 method_1348() {
        return INSTANCE;
    }

    /** getBuffer */
    public class_287 method_1349() {
        return buffer;
    }

    /**
     * draw: Minecraft draws with the program set through RenderSystem.setShader; those programs are not
     * rebuilt here, so the built vertices are dropped and nothing is drawn.
     */
    public void method_1350() {
        buffer.method_1326();
    }
}
