// Stand-in for Mojang's Brigadier com.mojang.brigadier.Message (not part of the mod).
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
