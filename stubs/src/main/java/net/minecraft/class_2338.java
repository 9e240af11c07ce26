// Stand-in for Minecraft 1.20.1's BlockPos (intermediary class_2338), not part of the mod.
package net.minecraft;

public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** add */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this
                : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    /** up */
    public class_2338 method_10084() {
        return method_10069(0, 1, 0);
    }
}
