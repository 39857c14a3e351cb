// Stand-in for Minecraft's net.minecraft.nbt.ShortTag (plain replacement: only what redstonecircuit calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }

    @Override public ShortTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "s"; }
}
