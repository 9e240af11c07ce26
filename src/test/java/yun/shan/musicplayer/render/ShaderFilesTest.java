package yun.shan.musicplayer.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Each shader file compiles with vertex.vsh and links as ShaderUtil builds it, and uses every uniform its caller sets. */
class ShaderFilesTest {

    private static final String RECT = "location rectSize radius ";
    private static final Map<String, String> CALLER_UNIFORMS = Map.ofEntries(
            Map.entry("blit.frag", "inTexture"),
            Map.entry("kawaseDown.frag", "inTexture offset halfpixel"),
            Map.entry("kawaseUp.frag", "inTexture textureToCheck check offset halfpixel"),
            Map.entry("liquidGlass.frag", "uTex uRes uTexSize uBlob uHeight uRefract uHlAmt uAb uDpr uTint uAlpha uMouse uMouseAmt"),
            Map.entry("lyricBlur.frag", "inTexture halfpixel dir scale"),
            Map.entry("lyricBlurComposite.frag", "sharpTex blurTex bandTop bandBot ramp"),
            Map.entry("squircle.frag", RECT + "power color"),
            Map.entry("squircleOutline.frag", RECT + "power outlineWidth color"),
            Map.entry("roundRectTexture.frag", RECT + "textureIn alpha"),
            Map.entry("roundedRectGradient.frag", RECT + "colorTL colorBL colorTR colorBR power"),
            Map.entry("wavyProgress.frag", "rectSize halfThick centerY amp waveK phase activeStart activeEnd"
                    + " trackStart trackEnd stopCx stopR activeColor trackColor"));

    @Test
    void everyShaderCompilesLinksAndUsesItsCallersUniforms() throws IOException {
        GlTestContext.makeCurrent();
        for (var e : CALLER_UNIFORMS.entrySet()) {
            int program = GL20.glCreateProgram();
            GL20.glAttachShader(program, compile("vertex.vsh", GL20.GL_VERTEX_SHADER));
            GL20.glAttachShader(program, compile(e.getKey(), GL20.GL_FRAGMENT_SHADER));
            GL20.glBindAttribLocation(program, 0, "Position");
            GL20.glBindAttribLocation(program, 1, "UV0");
            GL20.glLinkProgram(program);
            assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS),
                    e.getKey() + ": " + GL20.glGetProgramInfoLog(program));
            for (String u : (e.getValue() + " ModelViewMat ProjMat").split(" ")) {
                assertTrue(GL20.glGetUniformLocation(program, u) >= 0, e.getKey() + " does not use " + u);
            }
            GL20.glDeleteProgram(program);
        }
    }

    private static int compile(String name, int type) throws IOException {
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
