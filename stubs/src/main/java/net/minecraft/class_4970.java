// Stand-in for Minecraft 1.20.1's AbstractBlock (intermediary class_4970) and its AbstractBlockState
// (class_4970.class_4971), not part of the mod: a block's state answers from the block's two properties.
package net.minecraft;

public abstract class class_4970 {
    final boolean air;
    final boolean opaqueFullCube;

    protected class_4970(boolean air, boolean opaqueFullCube) {
        this.air = air;
        this.opaqueFullCube = opaqueFullCube;
    }

    public abstract static class class_4971 {
        private final class_2248 block;

        protected class_4971(class_2248 block) {
            this.block = block;
        }

        /** getBlock */
        public class_2248 method_26204() {
            return block;
        }

        /** isAir */
        public boolean method_26215() {
            return block.air;
        }

        /** isOpaqueFullCube */
        public boolean method_26216(class_1922 world, class_2338 pos) {
            return block.opaqueFullCube;
        }

        @Override
        public String toString() {
            return "Block{" + block + "}";
        }
    }
}
