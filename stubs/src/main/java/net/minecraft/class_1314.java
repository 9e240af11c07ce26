// Stand-in for Minecraft 1.20.1's PathAwareEntity (intermediary class_1314), not part of the mod.
package net.minecraft;

public abstract class class_1314 extends class_1308 {
    protected class_1314(class_1937 world) {
        super(world);
    }
}
