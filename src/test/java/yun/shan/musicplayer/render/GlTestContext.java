package yun.shan.musicplayer.render;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** A hidden GLFW window with a 3.2 core context, as the game opens, made current once per test JVM. */
public final class GlTestContext {
    private static long window;

    private GlTestContext() {}

    public static synchronized void makeCurrent() {
        if (window != 0) return;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed (no display? run under xvfb-run)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(64, 64, "test", 0, 0);
        if (window == 0) throw new IllegalStateException("no OpenGL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }
}
