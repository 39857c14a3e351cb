// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (plain replacement: only what redstonecircuit calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public byte getId() { return TAG_FLOAT; }

    @Override public FloatTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "f"; }
}
