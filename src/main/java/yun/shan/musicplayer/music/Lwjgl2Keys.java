/*
 * Maps a GLFW key code to its LWJGL2 counterpart: letters through the LETTERS table, digits 1 to 9
 * by offset, and a fixed set of other keys through a switch. Any other key gives 0.
 */
package yun.shan.musicplayer.music;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** GLFW 键码 → LWJGL2 键码（页面的 keyTyped 沿用旧键码：1=Esc，14=退格，28=回车，47=V）。 */
@Environment(EnvType.CLIENT)
final class Lwjgl2Keys {
    private Lwjgl2Keys() {}

    /** 依次对应 A~Z 的 LWJGL2 键码。 */
    private static final int[] LETTERS = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50,
            49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44};

    /** 没有对应键时返回 0。 */
    static int map(int glfwKey) {
        // Relies on GLFW's A to Z codes being consecutive, so the offset from A indexes the table.
        if (glfwKey >= GLFW.GLFW_KEY_A && glfwKey <= GLFW.GLFW_KEY_Z) return LETTERS[glfwKey - GLFW.GLFW_KEY_A];
        // Digits 1 to 9 land on 2 to 10; for example, GLFW_KEY_5 gives 2 + 4 = 6. The 0 key is
        // handled separately because it maps to 11, after 9.
        if (glfwKey >= GLFW.GLFW_KEY_1 && glfwKey <= GLFW.GLFW_KEY_9) return 2 + glfwKey - GLFW.GLFW_KEY_1;
        return switch (glfwKey) {
            case GLFW.GLFW_KEY_0 -> 11;
            case GLFW.GLFW_KEY_ESCAPE -> 1;
            case GLFW.GLFW_KEY_BACKSPACE -> 14;
            case GLFW.GLFW_KEY_TAB -> 15;
            case GLFW.GLFW_KEY_ENTER -> 28;
            case GLFW.GLFW_KEY_KP_ENTER -> 156;
            case GLFW.GLFW_KEY_SPACE -> 57;
            case GLFW.GLFW_KEY_LEFT_CONTROL -> 29;
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> 157;
            case GLFW.GLFW_KEY_LEFT_SHIFT -> 42;
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> 54;
            case GLFW.GLFW_KEY_HOME -> 199;
            case GLFW.GLFW_KEY_UP -> 200;
            case GLFW.GLFW_KEY_LEFT -> 203;
            case GLFW.GLFW_KEY_RIGHT -> 205;
            case GLFW.GLFW_KEY_END -> 207;
            case GLFW.GLFW_KEY_DOWN -> 208;
            case GLFW.GLFW_KEY_DELETE -> 211;
            default -> 0;
        };
    }
}
