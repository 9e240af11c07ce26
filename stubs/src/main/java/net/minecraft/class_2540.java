// Stand-in for Minecraft 1.20.1's PacketByteBuf (intermediary class_2540, a netty ByteBuf), not part of the
// mod: a custom payload's bytes with netty's big-endian reads and reader index.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_2540 {
    private final ByteBuffer buf;

    public class_2540(byte[] payload) {
        this.buf = ByteBuffer.wrap(payload);
    }

    public byte readByte() {
        return buf.get();
    }

    public int readInt() {
        return buf.getInt();
    }

    public long readLong() {
        return buf.getLong();
    }

    public class_2540 readBytes(byte[] dst) {
        buf.get(dst);
        return this;
    }
}
