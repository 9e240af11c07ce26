// Stand-in for Minecraft 1.20.1's Keyboard (intermediary class_309), not part of the mod: the clipboard.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    /** getClipboard: the GLFW clipboard, or "" without a window. */
    public String method_1460() {
        long handle = client.method_22683().method_4490();
        if (handle == 0) return "";
        String text = GLFW.glfwGetClipboardString(handle);
        return text == null ? "" : text;
    }
}
