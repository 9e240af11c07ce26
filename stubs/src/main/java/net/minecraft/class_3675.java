// Stand-in for Minecraft 1.20.1's InputUtil (intermediary class_3675), not part of the mod:
// a key is a type and a GLFW code.
package net.minecraft;

public class class_3675 {
    /** UNKNOWN_KEY */
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    /** InputUtil.Key */
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        public class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        /** getCode */
        public int method_1444() {
            return code;
        }

        public class_307 type() {
            return type;
        }
    }

    /** InputUtil.Type: KEYSYM (GLFW key codes) and MOUSE (GLFW mouse buttons). */
    public enum class_307 {
        field_1668,
        field_1672
    }
}
