/*
 * Wraps one GL program through its life: the constructor loads both sources from the classpath,
 * compiles, binds attribute slots and links; init or initIdentity binds it and fills the matrix
 * uniforms; setUniformi/setUniformf fill named uniforms; drawQuads or drawFullscreenQuad draws;
 * unload unbinds. Uniform locations are looked up once per name and cached for this program. Each
 * bind and unbind sets the game's stored active-program id to -1 through ShaderProgramAccessor.
 * Every GL call here needs a context current on the calling thread.
 */
package yun.shan.musicplayer.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

import yun.shan.musicplayer.mixin.ShaderProgramAccessor;

/**
 * Loads and drives a GLSL shader program (a fragment file plus a vertex file,
 * {@code vertex.vsh} by default) from {@code /assets/musicplayer/shader/},
 * using raw OpenGL calls.
 *
 * <p>Binding or unbinding the program resets Minecraft's cached active
 * program, so Minecraft rebinds its own program on its next draw.
 */
@Environment(EnvType.CLIENT)
public class ShaderUtil {

    private static final Logger LOGGER = LogManager.getLogger(ShaderUtil.class);
    /**
     * Set once after linking and kept even when compiling or linking failed; such failures are
     * only logged.
     */
    private final int programID;
    /**
     * Filled lazily by getUniform and never cleared; its entries belong to this programID only.
     */
    private final Map<String, Integer> uniformCache = new HashMap<>();

    public ShaderUtil(String fragmentName) {
        this(fragmentName, "vertex.vsh");
    }

    public ShaderUtil(String fragmentName, String vertexName) {
        // Created first so attaching and linking always have a target, even when a source file is
        // missing.
        final int program = GL20.glCreateProgram();

        try {
            // A missing file yields null and that stage is simply not attached.
            InputStream frag = load(fragmentName);
            InputStream vert = load(vertexName);

            if (vert != null) GL20.glAttachShader(program, compile(vert, GL20.GL_VERTEX_SHADER));
            if (frag != null) GL20.glAttachShader(program, compile(frag, GL20.GL_FRAGMENT_SHADER));
        } catch (IOException e) {
            LOGGER.error("Shader load failed", e);
        }

        // Fixed attribute locations matching the vertex format used by drawQuads
        GL20.glBindAttribLocation(program, 0, "Position");
        GL20.glBindAttribLocation(program, 1, "UV0");

        // Attribute bindings take effect only when the program links, so they must precede
        // glLinkProgram.
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("Shader link failed: {}", GL20.glGetProgramInfoLog(program, 4096));
        }
        this.programID = program;
    }

    private static InputStream load(String name) {
        // Names resolve under one fixed folder, so callers pass bare file names such as
        // "squircle.frag".
        return ShaderUtil.class.getResourceAsStream("/assets/musicplayer/shader/" + name);
    }

    /**
     * Returns the shader id even when compilation fails, after logging, and GL then fails the link
     * of any program it is attached to.
     */
    private static int compile(InputStream is, int type) throws IOException {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, read(is));
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("Shader compile failed ({}): {}", type, GL20.glGetShaderInfoLog(id, 4096));
        }
        return id;
    }

    /**
     * Resets Minecraft's record of the active program, since a raw
     * {@code glUseProgram} changes the bound program behind its back.
     */
    private static void invalidateMcProgramCache() {
        ShaderProgramAccessor.musicplayer$setActiveProgramGlRef(-1);
    }

    /**
     * Binds this program and uploads the current model-view/projection
     * matrices into its {@code ModelViewMat}/{@code ProjMat} uniforms, where
     * present.
     */
    public void init() {
        // Cleared before glUseProgram, so the stored id is already stale once this program becomes
        // current.
        invalidateMcProgramCache();
        GL20.glUseProgram(programID);

        // MemoryStack gives a 16-float buffer freed when the try block ends, avoiding a heap
        // buffer on every bind.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            int mvLoc = GL20.glGetUniformLocation(programID, "ModelViewMat");
            if (mvLoc >= 0) {
                // Matrices are read at call time, so a RenderUtil.pushRotate must come before init
                // to affect this draw.
                RenderSystem.getModelViewMatrix().get(fb);
                GL20.glUniformMatrix4fv(mvLoc, false, fb);
            }
            int pLoc = GL20.glGetUniformLocation(programID, "ProjMat");
            if (pLoc >= 0) {
                // clear resets position and limit so the same buffer is reused for the projection
                // matrix.
                fb.clear();
                RenderSystem.getProjectionMatrix().get(fb);
                GL20.glUniformMatrix4fv(pLoc, false, fb);
            }
        }
    }

    public void unload() {
        GL20.glUseProgram(0);
        // Clearing again after unbinding means the game can't skip rebinding a program it still
        // thinks is current.
        invalidateMcProgramCache();
    }

    public int getUniform(String name) {
        // Note: GL20.glGetUniformLocation already returns -1 for an optimized-out uniform,
        // so negative results are safe to cache.
        return uniformCache.computeIfAbsent(name, n -> GL20.glGetUniformLocation(programID, n));
    }

    /**
     * One int goes through glUniform1i; two or more use glUniform2i with only the first two
     * values.
     */
    public void setUniformi(String name, int... v) {
        int loc = getUniform(name);
        if (v.length > 1) GL20.glUniform2i(loc, v[0], v[1]);
        else GL20.glUniform1i(loc, v[0]);
    }

    /**
     * Arrays of 1 to 4 floats map to glUniform1f through glUniform4f; any other length sets
     * nothing.
     */
    public void setUniformf(String name, float... v) {
        int loc = getUniform(name);
        switch (v.length) {
            case 1 -> GL20.glUniform1f(loc, v[0]);
            case 2 -> GL20.glUniform2f(loc, v[0], v[1]);
            case 3 -> GL20.glUniform3f(loc, v[0], v[1], v[2]);
            case 4 -> GL20.glUniform4f(loc, v[0], v[1], v[2], v[3]);
            default -> { }
        }
    }

    /**
     * Binds this program with identity {@code ModelViewMat}/{@code ProjMat}
     * uniforms, for passes drawn directly in normalized device coordinates.
     */
    public void initIdentity() {
        invalidateMcProgramCache();
        GL20.glUseProgram(programID);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            // A fresh Matrix4f is identity, so one buffer serves both uniforms and vertex
            // positions pass through unchanged as clip space.
            new Matrix4f().get(fb);
            int mvLoc = GL20.glGetUniformLocation(programID, "ModelViewMat");
            if (mvLoc >= 0) GL20.glUniformMatrix4fv(mvLoc, false, fb);
            int pLoc = GL20.glGetUniformLocation(programID, "ProjMat");
            if (pLoc >= 0) GL20.glUniformMatrix4fv(pLoc, false, fb);
        }
    }

    /**
     * Draws a quad covering normalized device coordinates -1..1 with UVs
     * 0..1, through the currently bound program.
     */
    public static void drawFullscreenQuad() {
        // Positions are given directly in -1..1, so this pairs with initIdentity; after init they
        // would be transformed by the GUI matrices.
        var buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382,
                class_290.field_1585);
        buf.method_22912(-1, -1, 0).method_22913(0f, 0f).method_1344();
        buf.method_22912(1, -1, 0).method_22913(1f, 0f).method_1344();
        buf.method_22912(1, 1, 0).method_22913(1f, 1f).method_1344();
        buf.method_22912(-1, 1, 0).method_22913(0f, 1f).method_1344();
        // Draws through whichever raw program is bound rather than setting a game shader.
        class_286.method_43437(buf.method_1326());
    }

    /**
     * Draws a GUI-space rectangle at ({@code x}, {@code y}) with size
     * ({@code w}, {@code h}) through the currently bound program, with UVs
     * running 0..1 from the top-left corner.
     */
    public static void drawQuads(float x, float y, float w, float h) {
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        // Corners go top-left, bottom-left, bottom-right, top-right, with v=0 at the top edge y
        // and v=1 at y+h.
        buf.method_22912(x, y, 0).method_22913(0f, 0f).method_1344();
        buf.method_22912(x, y + h, 0).method_22913(0f, 1f).method_1344();
        buf.method_22912(x + w, y + h, 0).method_22913(1f, 1f).method_1344();
        buf.method_22912(x + w, y, 0).method_22913(1f, 0f).method_1344();
        class_286.method_43437(buf.method_1326());
    }

    /**
     * Each line gets a trailing newline so GLSL directives such as #version stay on their own
     * line; an error mid-read is logged and the text read so far is returned.
     */
    private static String read(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        } catch (Exception e) {
            LOGGER.error("read failed", e);
        }
        return sb.toString();
    }
}
