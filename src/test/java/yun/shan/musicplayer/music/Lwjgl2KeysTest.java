/*
 * Checks that Lwjgl2Keys.map turns the GLFW codes for Escape, Backspace, Enter, V and A into the
 * numbers asserted, and that an unmapped key such as F5 gives 0.
 */
package yun.shan.musicplayer.music;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class Lwjgl2KeysTest {

    @Test
    void mapsTheKeysTheTextFieldsTestAndNothingElseToThem() {
        assertEquals(1, Lwjgl2Keys.map(GLFW.GLFW_KEY_ESCAPE));
        assertEquals(14, Lwjgl2Keys.map(GLFW.GLFW_KEY_BACKSPACE));
        assertEquals(28, Lwjgl2Keys.map(GLFW.GLFW_KEY_ENTER));
        assertEquals(47, Lwjgl2Keys.map(GLFW.GLFW_KEY_V));
        assertEquals(30, Lwjgl2Keys.map(GLFW.GLFW_KEY_A));
        assertEquals(0, Lwjgl2Keys.map(GLFW.GLFW_KEY_F5));
    }
}
