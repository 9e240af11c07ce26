package yun.shan.musicplayer.render;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** A hidden GLFW window with a 3.2 core context, as the game opens, made current once per test JVM unless a context already is. */
public final class GlTestContext {
    private static long window;

    private GlTestContext() {}

    public static synchronized void makeCurrent() {
        if (window != 0 || GLFW.glfwGetCurrentContext() != 0) return;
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

    /** Binds a new cleared w×h RGBA framebuffer (viewport set) and returns its colour texture. */
    public static int offscreen(int w, int h) {
        makeCurrent();
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, GL30.glGenFramebuffers());
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
        GL11.glViewport(0, 0, w, h);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        return tex;
    }

    /** The bound framebuffer's red channel, row 0 at the bottom as GL counts. */
    public static int[] red(int w, int h) {
        ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        int[] red = new int[w * h];
        for (int i = 0; i < red.length; i++) red[i] = px.get(i * 4) & 0xFF;
        return red;
    }
}
