// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (plain replacement: only what redstonecircuit calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    /**
     * Allocates a new tag per call; the game reuses cached tags per byte.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public ByteTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "b"; }
}
