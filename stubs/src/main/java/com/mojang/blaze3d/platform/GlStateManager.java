// Stand-in for Blaze3D's GlStateManager (com.mojang.blaze3d.platform), not part of the mod:
// the members the mod calls, each a plain GL call.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _pixelStore(int pname, int param) {
        GL11.glPixelStorei(pname, param);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        GL30.glFramebufferTexture2D(target, attachment, texTarget, texture, level);
    }

    /** One overload only, so a call with a null buffer is not ambiguous. */
    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, IntBuffer pixels) {
        GL11.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    /** SrcFactor */
    public enum class_4535 {
        ONE(GL11.GL_ONE);

        public final int value;

        class_4535(int value) {
            this.value = value;
        }
    }

    /** DstFactor */
    public enum class_4534 {
        ONE(GL11.GL_ONE),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        class_4534(int value) {
            this.value = value;
        }
    }
}
