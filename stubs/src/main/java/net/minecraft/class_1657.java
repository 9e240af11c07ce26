// Stand-in for Minecraft 1.20.1's PlayerEntity (intermediary class_1657), not part of the mod.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    protected class_1657(class_1937 world) {
        super(world);
    }

    /** sendMessage: shown over the hotbar when actionBar, else in chat. */
    public abstract void method_7353(class_2561 message, boolean actionBar);
}
