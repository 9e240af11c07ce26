// Stand-in for Minecraft 1.20.1's GameRenderer (intermediary class_757), not part of the mod:
// the one built-in program the mod asks for, position-colour, as a real GL program.
package net.minecraft;

public class class_757 {
    private static final class_5944 POSITION_COLOR = new class_5944("position_color", class_290.field_1576, """
            #version 150
            in vec3 Position;
            in vec4 Color;
            uniform mat4 ModelViewMat;
            uniform mat4 ProjMat;
            out vec4 vertexColor;
            void main() {
                gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                vertexColor = Color;
            }
            """, """
            #version 150
            in vec4 vertexColor;
            uniform vec4 ColorModulator;
            out vec4 fragColor;
            void main() {
                fragColor = vertexColor * ColorModulator;
            }
            """);

    /** getPositionColorProgram */
    public static class_5944 method_34540() {
        return POSITION_COLOR;
    }
}
