// Stand-in for Minecraft 1.20.1's CommandRegistryAccess (intermediary class_7157), not part of the mod:
// handed to command registration; the mod's commands read nothing from it.
package net.minecraft;

public interface class_7157 {
}
