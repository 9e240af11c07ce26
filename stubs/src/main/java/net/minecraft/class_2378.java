// Stand-in for Minecraft 1.20.1's Registry (intermediary class_2378), not part of the mod:
// only the raw-id lookup the mod calls.
package net.minecraft;

public interface class_2378<T> extends class_2359<T> {
}
