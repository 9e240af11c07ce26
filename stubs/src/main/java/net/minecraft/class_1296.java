// Stand-in for Minecraft 1.20.1's PassiveEntity (intermediary class_1296), not part of the mod.
package net.minecraft;

public abstract class class_1296 extends class_1314 {
    protected class_1296(class_1937 world) {
        super(world);
    }
}
