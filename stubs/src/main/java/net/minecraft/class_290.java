// Stand-in for Minecraft 1.20.1's VertexFormats (intermediary class_290), not part of the mod.
package net.minecraft;

public class class_290 {
    /** POSITION_COLOR */
    public static final class_293 field_1576 = new class_293(class_293.Element.POSITION, class_293.Element.COLOR);
    /** POSITION_TEXTURE */
    public static final class_293 field_1585 = new class_293(class_293.Element.POSITION, class_293.Element.UV0);
}
