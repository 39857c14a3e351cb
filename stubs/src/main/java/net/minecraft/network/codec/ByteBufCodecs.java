// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs (plain replacement: only what redstonecircuit calls).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, text) -> Utf8String.write(buffer, text, 32767), buffer -> Utf8String.read(buffer, 32767));

    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buffer, tag) -> {
                try {
                    NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buffer));
                } catch (IOException failed) {
                    throw new EncoderException("Failed to encode: " + failed + " " + tag);
                }
            },
            buffer -> {
                try {
                    // Reading has no size limit in this stub, where Minecraft's COMPOUND_TAG caps
                    // the tag at 2097152 bytes through NbtAccounter.create.
                    Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(buffer), NbtAccounter.unlimitedHeap());
                    if (tag instanceof CompoundTag compound) return compound;
                    throw new DecoderException("Expected a compound tag, got " + tag);
                } catch (IOException failed) {
                    throw new DecoderException("Failed to decode: " + failed);
                }
            });
}
