// Stand-in for Minecraft's net.minecraft.util.Unit (plain replacement: only what redstonecircuit calls).
package net.minecraft.util;

import com.mojang.serialization.Codec;

public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
