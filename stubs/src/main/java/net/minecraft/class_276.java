// Stand-in for Minecraft 1.20.1's Framebuffer (intermediary class_276), not part of the mod: a real GL
// framebuffer with a colour texture and, when asked, a depth texture.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public abstract class class_276 {
    /** textureWidth */
    public int field_1482;
    /** textureHeight */
    public int field_1481;
    /** viewportWidth */
    public int field_1480;
    /** viewportHeight */
    public int field_1477;
    /** useDepthAttachment */
    public final boolean field_1478;
    /** fbo */
    public int field_1476 = -1;
    /** colorAttachment */
    protected int field_1475 = -1;
    /** depthAttachment */
    protected int field_1474 = -1;
    /** clearColor */
    private final float[] field_1479 = {1f, 1f, 1f, 0f};
    /** texFilter */
    public int field_1483;

    protected class_276(boolean useDepth) {
        this.field_1478 = useDepth;
    }

    /** resize: deletes the GL objects and makes them again at the new size. */
    public void method_1234(int width, int height, boolean getError) {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        if (field_1476 >= 0) method_1238();
        method_1231(width, height, getError);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** delete */
    public void method_1238() {
        GlStateManager._bindTexture(0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (field_1474 > -1) {
            GL11.glDeleteTextures(field_1474);
            field_1474 = -1;
        }
        if (field_1475 > -1) {
            GL11.glDeleteTextures(field_1475);
            field_1475 = -1;
        }
        if (field_1476 > -1) {
            GL30.glDeleteFramebuffers(field_1476);
            field_1476 = -1;
        }
    }

    /** initFbo: makes the framebuffer, its colour texture and its depth texture, then clears it. */
    public void method_1231(int width, int height, boolean getError) {
        // Unlike Minecraft's initFbo, which throws for a zero size or one above the largest
        // supported texture size, this stub accepts any size.
        field_1480 = width;
        field_1477 = height;
        field_1482 = width;
        field_1481 = height;
        field_1476 = GL30.glGenFramebuffers();
        field_1475 = GL11.glGenTextures();
        if (field_1478) {
            field_1474 = GL11.glGenTextures();
            GlStateManager._bindTexture(field_1474);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, 0);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL14.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL14.GL_CLAMP_TO_EDGE);
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, null);
        }
        method_1232(GL11.GL_NEAREST);
        GlStateManager._bindTexture(field_1475);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL14.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL14.GL_CLAMP_TO_EDGE);
        GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, field_1475, 0);
        if (field_1478) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, field_1474, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        method_1230(getError);
        GlStateManager._bindTexture(0);
    }

    /** setTexFilter */
    public void method_1232(int filter) {
        field_1483 = filter;
        GlStateManager._bindTexture(field_1475);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GlStateManager._bindTexture(0);
    }

    /** beginWrite: binds the framebuffer and, if asked, sets the viewport to it. */
    public void method_1235(boolean setViewport) {
        // Binds at once on whatever thread calls it, while Minecraft's beginWrite queues the bind
        // for the render thread when called from another thread.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        if (setViewport) GL11.glViewport(0, 0, field_1480, field_1477);
    }

    /** endWrite */
    public void method_1240() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** setClearColor */
    public void method_1236(float r, float g, float b, float a) {
        field_1479[0] = r;
        field_1479[1] = g;
        field_1479[2] = b;
        field_1479[3] = a;
    }

    /** clear: colour and, with a depth attachment, depth; leaves the framebuffer unbound. */
    public void method_1230(boolean getError) {
        method_1235(true);
        GL11.glClearColor(field_1479[0], field_1479[1], field_1479[2], field_1479[3]);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        if (field_1478) {
            GL11.glClearDepth(1.0);
            mask |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        // getError is ignored here, while Minecraft's clear passes it on to its GL clear call,
        // which then fetches the pending GL error.
        GL11.glClear(mask);
        method_1240();
    }

    /** getColorAttachment */
    public int method_30277() {
        return field_1475;
    }
}
