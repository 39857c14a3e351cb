// Stand-in for Minecraft's net.minecraft.nbt.IntTag (plain replacement: only what redstonecircuit calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public byte getId() { return TAG_INT; }

    @Override public IntTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + ""; }
}
