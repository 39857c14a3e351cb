// Stand-in for Minecraft's net.minecraft.nbt.LongTag (plain replacement: only what redstonecircuit calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public byte getId() { return TAG_LONG; }

    @Override public LongTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "L"; }
}
