// Stand-in for Minecraft 1.20.1's ShaderProgram (intermediary class_5944), not part of the mod: a GL program
// built from the two sources it is given, compiled and linked on first use. Drawing with it (Tessellator.draw)
// binds it unless it is the active one, and fills its ModelViewMat, ProjMat and ColorModulator uniforms from
// RenderSystem; vertex attribute i is the vertex format's i-th element, as BufferRenderer lays them out.
package net.minecraft;

import java.nio.FloatBuffer;

import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

public class class_5944 {
    /** activeProgramGlRef: the GL program Minecraft last bound; the mod resets it through a mixin. */
    private static int field_29486;

    private final String name;
    private final class_293 format;
    private final String vertexSource;
    private final String fragmentSource;
    private int program;
    private int modelViewLoc, projLoc, colorLoc;

    public class_5944(String name, class_293 format, String vertexSource, String fragmentSource) {
        this.name = name;
        this.format = format;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /** Binds the program (compiled on the first call) and uploads the matrices and the shader colour. */
    void bind() {
        if (program == 0) program = link();
        if (field_29486 != program) {
            GL20.glUseProgram(program);
            field_29486 = program;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            GL20.glUniformMatrix4fv(modelViewLoc, false, RenderSystem.getModelViewMatrix().get(fb));
            GL20.glUniformMatrix4fv(projLoc, false, RenderSystem.getProjectionMatrix().get(fb));
        }
        GL20.glUniform4fv(colorLoc, RenderSystem.getShaderColor());
    }

    private int link() {
        int id = GL20.glCreateProgram();
        GL20.glAttachShader(id, compile(GL20.GL_VERTEX_SHADER, vertexSource));
        GL20.glAttachShader(id, compile(GL20.GL_FRAGMENT_SHADER, fragmentSource));
        for (int i = 0; i < format.elements().size(); i++) {
            GL20.glBindAttribLocation(id, i, format.elements().get(i).name());
        }
        GL20.glLinkProgram(id);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(this + " does not link: " + GL20.glGetProgramInfoLog(id));
        }
        modelViewLoc = GL20.glGetUniformLocation(id, "ModelViewMat");
        projLoc = GL20.glGetUniformLocation(id, "ProjMat");
        colorLoc = GL20.glGetUniformLocation(id, "ColorModulator");
        return id;
    }

    private int compile(int type, String source) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(this + " does not compile: " + GL20.glGetShaderInfoLog(id));
        }
        return id;
    }

    @Override
    public String toString() {
        return "ShaderProgram[" + name + "]";
    }
}
