// Stand-in for Minecraft 1.20.1's GameRenderer (intermediary class_757), not part of the mod:
// the one built-in program the mod asks for.
package net.minecraft;

public class class_757 {
    private static final class_5944 POSITION_COLOR = new class_5944("position_color");

    /** getPositionColorProgram */
    public static class_5944 method_34540() {
        return POSITION_COLOR;
    }
}
