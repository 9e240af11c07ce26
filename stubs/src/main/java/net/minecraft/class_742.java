// Stand-in for Minecraft 1.20.1's AbstractClientPlayerEntity (intermediary class_742), not part of the mod.
package net.minecraft;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 world) {
        super(world);
    }
}
