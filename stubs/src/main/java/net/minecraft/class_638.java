// Stand-in for Minecraft 1.20.1's ClientWorld (intermediary class_638), not part of the mod:
// the world the stand-in game shows, filled from a world file (standin.world.WorldFile).
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> registryKey, class_5455 registryManager, class_6880<class_1959> biome) {
        super(registryKey, registryManager, biome);
    }
}
