// Stand-in for Blaze3D's RenderSystem (com.mojang.blaze3d.systems), not part of the mod: the model-view
// stack and matrices, the projection, the shader colour and supplier, and GL state toggles.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class RenderSystem {
    private static final class_4587 modelViewStack = new class_4587();
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static Supplier<class_5944> shader;

    private RenderSystem() {}

    public static void enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** Minecraft's default: SRC_ALPHA, ONE_MINUS_SRC_ALPHA for colour, ONE, ZERO for alpha. */
    public static void defaultBlendFunc() {
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {
        GL11.glBlendFunc(src.value, dst.value);
    }

    public static void enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    /** Keeps the supplier of the program that Tessellator.draw draws with. */
    public static void setShader(Supplier<class_5944> supplier) {
        shader = supplier;
    }

    public static class_5944 getShader() {
        return shader == null ? null : shader.get();
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static class_4587 getModelViewStack() {
        return modelViewStack;
    }

    /** Copies the top of the model-view stack into the model-view matrix. */
    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack.method_23760().method_23761());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        projectionMatrix.set(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }
}
