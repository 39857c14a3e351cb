// Stand-in for Minecraft's net.minecraft.network.VarInt (plain replacement: only what redstonecircuit calls).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** LEB128-style variable-length ints: 7 bits a byte, high bit set while more follow. */
public final class VarInt {
    private VarInt() {}

    public static int read(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}
