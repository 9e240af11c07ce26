// Stand-in for Minecraft 1.20.1's BufferBuilder (intermediary class_287), not part of the mod: packs the
// vertices into a byte buffer laid out by the vertex format.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Minecraft's builder writes every element its vertex formats use, but this one writes only
 * Position, UV0 and Color and throws IllegalStateException on any other element, such as a normal.
 */
public class class_287 implements class_4588 {
    private ByteBuffer buffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
    private class_293 format;
    private class_293.class_5596 drawMode;
    private int vertexCount;
    private boolean building;
    private double x, y, z;
    private float u, v;
    private int red = 255, green = 255, blue = 255, alpha = 255;

    /** begin */
    public void method_1328(class_293.class_5596 mode, class_293 format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.drawMode = mode;
        this.format = format;
        this.vertexCount = 0;
        buffer.clear();
    }

    @Override
    public class_4588 method_22912(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public class_4588 method_22915(float r, float g, float b, float a) {
        red = (int) (r * 255f);
        green = (int) (g * 255f);
        blue = (int) (b * 255f);
        alpha = (int) (a * 255f);
        return this;
    }

    /** next: writes the vertex's attributes in the format's order. */
    @Override
    public void method_1344() {
        if (!building) throw new IllegalStateException("Not building!");
        if (buffer.remaining() < format.vertexSize()) {
            ByteBuffer bigger = ByteBuffer.allocateDirect(buffer.capacity() * 2).order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        for (class_293.Element e : format.elements()) {
            switch (e.name()) {
                case "Position" -> buffer.putFloat((float) x).putFloat((float) y).putFloat((float) z);
                case "UV0" -> buffer.putFloat(u).putFloat(v);
                case "Color" -> buffer.put((byte) red).put((byte) green).put((byte) blue).put((byte) alpha);
                default -> throw new IllegalStateException("Unknown vertex element " + e.name());
            }
        }
        vertexCount++;
    }

    /** end: the built vertices, valid until this builder begins again. */
    public class_7433 method_1326() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        ByteBuffer data = buffer.duplicate().order(ByteOrder.nativeOrder());
        data.flip();
        return new class_7433(data, format, drawMode, vertexCount);
    }

    /** BufferBuilder.BuiltBuffer */
    public static final class class_7433 {
        final ByteBuffer data;
        final class_293 format;
        final class_293.class_5596 drawMode;
        final int vertexCount;

        class_7433(ByteBuffer data, class_293 format, class_293.class_5596 drawMode, int vertexCount) {
            this.data = data;
            this.format = format;
            this.drawMode = drawMode;
            this.vertexCount = vertexCount;
        }
    }
}
