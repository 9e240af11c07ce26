// Stand-in for Minecraft 1.20.1's MobEntity (intermediary class_1308), not part of the mod.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    protected class_1308(class_1937 world) {
        super(world);
    }
}
