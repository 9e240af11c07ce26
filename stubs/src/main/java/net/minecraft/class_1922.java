// Stand-in for Minecraft 1.20.1's BlockView (intermediary class_1922), not part of the mod.
package net.minecraft;

public interface class_1922 {
    /** getBlockState */
    class_2680 method_8320(class_2338 pos);
}
