// Stand-in for Minecraft's net.minecraft.util.StringRepresentable (plain replacement: only what redstonecircuit calls).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    // A codec writing an enum constant as its serialized name.
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        return Codec.STRING.xmap(name -> {
            for (E e : all) if (e.getSerializedName().equals(name)) return e;
            throw new IllegalArgumentException("Unknown value: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
