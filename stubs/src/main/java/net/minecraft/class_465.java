// Stand-in for Minecraft 1.20.1's HandledScreen (intermediary class_465), not part of the mod:
// the mod only tests screens against it with instanceof.
package net.minecraft;

public abstract class class_465<T> extends class_437 {
    protected class_465(class_2561 title) {
        super(title);
    }
}
