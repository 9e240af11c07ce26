/*
 * Loads each fragment shader from the mod's resources, compiles it with vertex.vsh, binds
 * attribute 0 to Position and 1 to UV0, links it, and checks that every uniform its caller sets is
 * an active uniform in the program. A second test draws squircle.frag into a 64×64 offscreen
 * target from GlTestContext and samples the red channel at chosen pixels to check where the shape
 * is filled. The GL context is made current lazily by the first link or offscreen call.
 */
package yun.shan.musicplayer.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Each shader file compiles with vertex.vsh and links as ShaderUtil builds it, and uses every uniform its caller sets. */
class ShaderFilesTest {

    /**
     * The trailing space keeps the names separate when RECT is joined with the next shader's
     * uniforms.
     */
    private static final String RECT = "location rectSize radius ";
    /**
     * Maps each shader file to its caller's uniform names, separated by spaces; ModelViewMat and
     * ProjMat are added to every entry when the names are checked.
     */
    private static final Map<String, String> CALLER_UNIFORMS = Map.ofEntries(
            Map.entry("blit.frag", "inTexture"),
            Map.entry("kawaseDown.frag", "inTexture offset texelSize"),
            Map.entry("kawaseUp.frag", "inTexture textureToCheck check offset texelSize"),
            Map.entry("liquidGlass.frag", "uTex uRes uTexSize uBlob uHeight uRefract uHlAmt uAb uDpr uTint uAlpha uMouse uMouseAmt"),
            Map.entry("lyricBlur.frag", "inTexture texelSize dir scale"),
            Map.entry("lyricBlurComposite.frag", "sharpTex blurTex bandTop bandBot ramp"),
            Map.entry("squircle.frag", RECT + "power color"),
            Map.entry("squircleOutline.frag", RECT + "power outlineWidth color"),
            Map.entry("roundRectTexture.frag", RECT + "textureIn alpha"),
            Map.entry("roundedRectGradient.frag", RECT + "colorTL colorBL colorTR colorBR power"),
            Map.entry("wavyProgress.frag", "rectSize halfThick centerY amp waveK phase activeStart activeEnd"
                    + " trackStart trackEnd stopCx stopR activeColor trackColor"));

    @Test
    void everyShaderCompilesLinksAndUsesItsCallersUniforms() throws IOException {
        for (var e : CALLER_UNIFORMS.entrySet()) {
            int program = link(e.getKey());
            for (String u : (e.getValue() + " ModelViewMat ProjMat").split(" ")) {
                // The linker drops uniforms the shader never uses and reports -1 for them, so a
                // uniform the caller sets but the shader ignores fails here.
                assertTrue(GL20.glGetUniformLocation(program, u) >= 0, e.getKey() + " does not use " + u);
            }
            GL20.glDeleteProgram(program);
        }
    }

    /** squircle.frag's location is the bottom-left corner in framebuffer pixels, as RoundedUtil computes it. */
    @Test
    void squircleFillsItsRectangleOnly() throws IOException {
        // Called before link, so this is also what makes the context current for this test.
        GlTestContext.offscreen(64, 64);
        int program = link("squircle.frag");
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        GL20.glUseProgram(program);
        // Identity matrices leave the quad's positions as they are, so location and rectSize act
        // in framebuffer pixels.
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ModelViewMat"), false, identity);
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ProjMat"), false, identity);
        // The rectangle spans x 16–48 and y 8–24 from the bottom-left, with corner radius 6.
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "location"), 16, 8);
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "rectSize"), 32, 16);
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "radius"), 6);
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "power"), 2.2f);
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "color"), 1, 0, 0, 1);
        ShaderUtil.drawFullscreenQuad();
        GL20.glUseProgram(0);
        int[] red = GlTestContext.red(64, 64);
        // The index is row × 64 + column with row 0 at the bottom. Row 16, column 32 is the
        // centre; row 9 lies just inside the bottom edge at 8; rows 4 and 28 lie outside; and row
        // 8, column 16 is the exact bottom-left corner that the rounding cuts away.
        assertEquals(255, red[16 * 64 + 32], "centre");
        assertEquals(255, red[9 * 64 + 32], "near the bottom edge");
        assertEquals(0, red[4 * 64 + 32], "below");
        assertEquals(0, red[28 * 64 + 32], "above");
        assertEquals(0, red[8 * 64 + 16], "cut corner");
    }

    private static int link(String frag) throws IOException {
        GlTestContext.makeCurrent();
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, compile("vertex.vsh", GL20.GL_VERTEX_SHADER));
        GL20.glAttachShader(program, compile(frag, GL20.GL_FRAGMENT_SHADER));
        // Attribute bindings only take effect at link time, so they must come before
        // glLinkProgram.
        GL20.glBindAttribLocation(program, 0, "Position");
        GL20.glBindAttribLocation(program, 1, "UV0");
        GL20.glLinkProgram(program);
        assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS), frag + ": " + GL20.glGetProgramInfoLog(program));
        return program;
    }

    private static int compile(String name, int type) throws IOException {
        // Shaders are read from the classpath, and a missing file gives a null stream, which the
        // assert reports by name.
        try (InputStream in = ShaderFilesTest.class.getResourceAsStream("/assets/musicplayer/shader/" + name)) {
            assertNotNull(in, name);
            int id = GL20.glCreateShader(type);
            GL20.glShaderSource(id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            GL20.glCompileShader(id);
            assertEquals(GL11.GL_TRUE, GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS), name + ": " + GL20.glGetShaderInfoLog(id));
            return id;
        }
    }
}
