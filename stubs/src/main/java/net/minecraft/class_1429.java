// Stand-in for Minecraft 1.20.1's AnimalEntity (intermediary class_1429), not part of the mod.
package net.minecraft;

public abstract class class_1429 extends class_1296 {
    protected class_1429(class_1937 world) {
        super(world);
    }
}
