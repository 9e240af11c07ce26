// Stand-in for Minecraft 1.20.1's ShaderProgram (intermediary class_5944), not part of the mod:
// Minecraft's own programs are not rebuilt, so a program here is only a name; drawing with one
// (Tessellator.draw) shows nothing.
package net.minecraft;

public class class_5944 {
    /** activeProgramGlRef: the GL program Minecraft last bound; the mod resets it through a mixin. */
    private static int field_29486;

    private final String name;

    public class_5944(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ShaderProgram[" + name + "]";
    }
}
