// Stand-in for Minecraft 1.20.1's DynamicRegistryManager (intermediary class_5455), not part of the mod.
package net.minecraft;

public interface class_5455 {
    /** get: the registry named by the key. */
    <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key);
}
