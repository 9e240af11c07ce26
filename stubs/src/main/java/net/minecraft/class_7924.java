// Stand-in for Minecraft 1.20.1's RegistryKeys (intermediary class_7924), not part of the mod.
package net.minecraft;

public final class class_7924 {
    private class_7924() {}

    /** BIOME */
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.method_29180(new class_2960("worldgen/biome"));
}
