// Stand-in for Minecraft 1.20.1's Monster (intermediary class_1569), not part of the mod: a marker.
package net.minecraft;

public interface class_1569 {
}
