// Stand-in for Minecraft 1.20.1's Tessellator (intermediary class_289), not part of the mod.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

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

    /** draw: with the program set through RenderSystem.setShader (none set: the vertices are dropped). */
    public void method_1350() {
        class_287.class_7433 built = buffer.method_1326();
        class_5944 program = RenderSystem.getShader();
        if (program == null) return;
        program.bind();
        class_286.method_43437(built);
    }
}
