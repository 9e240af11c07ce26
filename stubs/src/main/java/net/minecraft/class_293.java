// Stand-in for Minecraft 1.20.1's VertexFormat (intermediary class_293), not part of the mod: an ordered
// list of vertex attributes; attribute i of a draw is the i-th element.
package net.minecraft;

import java.util.List;

import org.lwjgl.opengl.GL11;

public class class_293 {
    /** One attribute: its name, component count, GL type, whether it is normalised, and its size in bytes. */
    public record Element(String name, int count, int glType, boolean normalized, int byteSize) {
        static final Element POSITION = new Element("Position", 3, GL11.GL_FLOAT, false, 12);
        static final Element COLOR = new Element("Color", 4, GL11.GL_UNSIGNED_BYTE, true, 4);
        static final Element UV0 = new Element("UV0", 2, GL11.GL_FLOAT, false, 8);
    }

    private final List<Element> elements;
    private final int vertexSize;

    class_293(Element... elements) {
        this.elements = List.of(elements);
        int size = 0;
        for (Element e : elements) size += e.byteSize();
        this.vertexSize = size;
    }

    public List<Element> elements() {
        return elements;
    }

    public int vertexSize() {
        return vertexSize;
    }

    /** VertexFormat.DrawMode */
    public enum class_5596 {
        /** TRIANGLE_FAN */
        field_27381,
        /** QUADS: drawn as two triangles each through an index buffer */
        field_27382
    }
}
