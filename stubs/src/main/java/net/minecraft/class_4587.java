// Stand-in for Minecraft 1.20.1's MatrixStack (intermediary class_4587), not part of the mod:
// a stack of position matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Each entry here holds only a position matrix, whereas Minecraft's entries also carry a normal
 * matrix that scale and multiply update.
 */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.add(new class_4665(new Matrix4f()));
    }

    /** push */
    public void method_22903() {
        stack.addLast(new class_4665(new Matrix4f(stack.getLast().position)));
    }

    /** pop */
    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Matrix stack underflow");
        stack.removeLast();
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        stack.getLast().position.scale(x, y, z);
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        stack.getLast().position.translate(x, y, z);
    }

    /** multiply */
    public void method_22907(Quaternionf rotation) {
        stack.getLast().position.rotate(rotation);
    }

    /** loadIdentity */
    public void method_34426() {
        stack.getLast().position.identity();
    }

    /** peek */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** MatrixStack.Entry */
    public static final class class_4665 {
        private final Matrix4f position;

        class_4665(Matrix4f position) {
            this.position = position;
        }

        /** getPositionMatrix */
        public Matrix4f method_23761() {
            return position;
        }
    }
}
