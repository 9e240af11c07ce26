// Stand-in for Minecraft 1.20.1's IndexedIterable (intermediary class_2359), not part of the mod.
package net.minecraft;

public interface class_2359<T> {
    /** getRawId: the value's number, -1 when absent. */
    int method_10206(T value);
}
