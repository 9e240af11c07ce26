// Stand-in for Minecraft 1.20.1's BufferRenderer (intermediary class_286), not part of the mod: draws
// built vertices with whatever GL program is bound, through one vertex array whose attribute i is the
// format's i-th element.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Every draw is streamed through one vertex array and buffer pair, made on the first non-empty
 * draw, and the program is left to the caller. Only the first four elements get attributes here,
 * whereas Minecraft sets up each element of the format.
 */
public class class_286 {
    private static final int MAX_ATTRIBUTES = 4;
    private static int vao;
    private static int vbo;
    private static int ebo;

    /** draw */
    public static void method_43437(class_287.class_7433 built) {
        if (built.vertexCount == 0) return;
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
            ebo = GL15.glGenBuffers();
        }
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, built.data, GL15.GL_STREAM_DRAW);
        List<class_293.Element> elements = built.format.elements();
        long offset = 0;
        for (int i = 0; i < MAX_ATTRIBUTES; i++) {
            if (i < elements.size()) {
                class_293.Element e = elements.get(i);
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, e.count(), e.glType(), e.normalized(), built.format.vertexSize(), offset);
                offset += e.byteSize();
            } else {
                GL20.glDisableVertexAttribArray(i);
            }
        }
        if (built.drawMode == class_293.class_5596.field_27382) {
            int quads = built.vertexCount / 4;
            IntBuffer indices = ByteBuffer.allocateDirect(quads * 6 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for (int q = 0; q < quads; q++) {
                int b = q * 4;
                indices.put(b).put(b + 1).put(b + 2).put(b + 2).put(b + 3).put(b);
            }
            indices.flip();
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STREAM_DRAW);
            GL11.glDrawElements(GL11.GL_TRIANGLES, quads * 6, GL11.GL_UNSIGNED_INT, 0L);
        } else {
            GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, built.vertexCount);
        }
        GL30.glBindVertexArray(0);
    }
}
