// Stand-in for Minecraft 1.20.1's Biome (intermediary class_1959), not part of the mod:
// a plain value; what the mod reads of a biome is its key, raw id and tags (see class_6880).
package net.minecraft;

public class class_1959 {
}
