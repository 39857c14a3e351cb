// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (plain replacement: only what redstonecircuit calls).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** A netty ByteBuf (delegating to {@code source}) with Minecraft's read/write helpers. */
public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value);
        return this;
    }

    public int readVarInt() { return VarInt.read(source); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        Utf8String.write(source, text, maxLength);
        return this;
    }

    public String readUtf(int maxLength) { return Utf8String.read(source, maxLength); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    /** Writes a tag (or nothing, for null) in the unnamed network form. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try {
            if (tag == null) source.writeByte(Tag.TAG_END);
            else NbtIo.writeAnyTag(tag, new ByteBufOutputStream(source));
        } catch (IOException failed) {
            throw new EncoderException(failed);
        }
        return this;
    }

    public CompoundTag readNbt() {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(source), NbtAccounter.unlimitedHeap());
            if (tag == null || tag instanceof CompoundTag) return (CompoundTag) tag;
            throw new DecoderException("Not a compound tag: " + tag);
        } catch (IOException failed) {
            throw new DecoderException(failed);
        }
    }

    @Override public int capacity() { return source.capacity(); }
    @Override public FriendlyByteBuf capacity(int p0) { source.capacity(p0); return this; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(ByteOrder p0) { return source.order(p0); }
    @Override public ByteBuf unwrap() { return source.unwrap(); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return source.asReadOnly(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public FriendlyByteBuf readerIndex(int p0) { source.readerIndex(p0); return this; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public FriendlyByteBuf writerIndex(int p0) { source.writerIndex(p0); return this; }
    @Override public FriendlyByteBuf setIndex(int p0, int p1) { source.setIndex(p0, p1); return this; }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int p0) { return source.isReadable(p0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int p0) { return source.isWritable(p0); }
    @Override public FriendlyByteBuf clear() { source.clear(); return this; }
    @Override public FriendlyByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public FriendlyByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public FriendlyByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public FriendlyByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public FriendlyByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public FriendlyByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public FriendlyByteBuf ensureWritable(int p0) { source.ensureWritable(p0); return this; }
    @Override public int ensureWritable(int p0, boolean p1) { return source.ensureWritable(p0, p1); }
    @Override public boolean getBoolean(int p0) { return source.getBoolean(p0); }
    @Override public byte getByte(int p0) { return source.getByte(p0); }
    @Override public short getUnsignedByte(int p0) { return source.getUnsignedByte(p0); }
    @Override public short getShort(int p0) { return source.getShort(p0); }
    @Override public short getShortLE(int p0) { return source.getShortLE(p0); }
    @Override public int getUnsignedShort(int p0) { return source.getUnsignedShort(p0); }
    @Override public int getUnsignedShortLE(int p0) { return source.getUnsignedShortLE(p0); }
    @Override public int getMedium(int p0) { return source.getMedium(p0); }
    @Override public int getMediumLE(int p0) { return source.getMediumLE(p0); }
    @Override public int getUnsignedMedium(int p0) { return source.getUnsignedMedium(p0); }
    @Override public int getUnsignedMediumLE(int p0) { return source.getUnsignedMediumLE(p0); }
    @Override public int getInt(int p0) { return source.getInt(p0); }
    @Override public int getIntLE(int p0) { return source.getIntLE(p0); }
    @Override public long getUnsignedInt(int p0) { return source.getUnsignedInt(p0); }
    @Override public long getUnsignedIntLE(int p0) { return source.getUnsignedIntLE(p0); }
    @Override public long getLong(int p0) { return source.getLong(p0); }
    @Override public long getLongLE(int p0) { return source.getLongLE(p0); }
    @Override public char getChar(int p0) { return source.getChar(p0); }
    @Override public float getFloat(int p0) { return source.getFloat(p0); }
    @Override public double getDouble(int p0) { return source.getDouble(p0); }
    @Override public FriendlyByteBuf getBytes(int p0, ByteBuf p1) { source.getBytes(p0, p1); return this; }
    @Override public FriendlyByteBuf getBytes(int p0, ByteBuf p1, int p2) { source.getBytes(p0, p1, p2); return this; }
    @Override public FriendlyByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) { source.getBytes(p0, p1, p2, p3); return this; }
    @Override public FriendlyByteBuf getBytes(int p0, byte[] p1) { source.getBytes(p0, p1); return this; }
    @Override public FriendlyByteBuf getBytes(int p0, byte[] p1, int p2, int p3) { source.getBytes(p0, p1, p2, p3); return this; }
    @Override public FriendlyByteBuf getBytes(int p0, ByteBuffer p1) { source.getBytes(p0, p1); return this; }
    @Override public FriendlyByteBuf getBytes(int p0, OutputStream p1, int p2) throws IOException { source.getBytes(p0, p1, p2); return this; }
    @Override public int getBytes(int p0, GatheringByteChannel p1, int p2) throws IOException { return source.getBytes(p0, p1, p2); }
    @Override public int getBytes(int p0, FileChannel p1, long p2, int p3) throws IOException { return source.getBytes(p0, p1, p2, p3); }
    @Override public CharSequence getCharSequence(int p0, int p1, Charset p2) { return source.getCharSequence(p0, p1, p2); }
    @Override public FriendlyByteBuf setBoolean(int p0, boolean p1) { source.setBoolean(p0, p1); return this; }
    @Override public FriendlyByteBuf setByte(int p0, int p1) { source.setByte(p0, p1); return this; }
    @Override public FriendlyByteBuf setShort(int p0, int p1) { source.setShort(p0, p1); return this; }
    @Override public FriendlyByteBuf setShortLE(int p0, int p1) { source.setShortLE(p0, p1); return this; }
    @Override public FriendlyByteBuf setMedium(int p0, int p1) { source.setMedium(p0, p1); return this; }
    @Override public FriendlyByteBuf setMediumLE(int p0, int p1) { source.setMediumLE(p0, p1); return this; }
    @Override public FriendlyByteBuf setInt(int p0, int p1) { source.setInt(p0, p1); return this; }
    @Override public FriendlyByteBuf setIntLE(int p0, int p1) { source.setIntLE(p0, p1); return this; }
    @Override public FriendlyByteBuf setLong(int p0, long p1) { source.setLong(p0, p1); return this; }
    @Override public FriendlyByteBuf setLongLE(int p0, long p1) { source.setLongLE(p0, p1); return this; }
    @Override public FriendlyByteBuf setChar(int p0, int p1) { source.setChar(p0, p1); return this; }
    @Override public FriendlyByteBuf setFloat(int p0, float p1) { source.setFloat(p0, p1); return this; }
    @Override public FriendlyByteBuf setDouble(int p0, double p1) { source.setDouble(p0, p1); return this; }
    @Override public FriendlyByteBuf setBytes(int p0, ByteBuf p1) { source.setBytes(p0, p1); return this; }
    @Override public FriendlyByteBuf setBytes(int p0, ByteBuf p1, int p2) { source.setBytes(p0, p1, p2); return this; }
    @Override public FriendlyByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) { source.setBytes(p0, p1, p2, p3); return this; }
    @Override public FriendlyByteBuf setBytes(int p0, byte[] p1) { source.setBytes(p0, p1); return this; }
    @Override public FriendlyByteBuf setBytes(int p0, byte[] p1, int p2, int p3) { source.setBytes(p0, p1, p2, p3); return this; }
    @Override public FriendlyByteBuf setBytes(int p0, ByteBuffer p1) { source.setBytes(p0, p1); return this; }
    @Override public int setBytes(int p0, InputStream p1, int p2) throws IOException { return source.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, ScatteringByteChannel p1, int p2) throws IOException { return source.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, FileChannel p1, long p2, int p3) throws IOException { return source.setBytes(p0, p1, p2, p3); }
    @Override public FriendlyByteBuf setZero(int p0, int p1) { source.setZero(p0, p1); return this; }
    @Override public int setCharSequence(int p0, CharSequence p1, Charset p2) { return source.setCharSequence(p0, p1, p2); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int p0) { return source.readBytes(p0); }
    @Override public ByteBuf readSlice(int p0) { return source.readSlice(p0); }
    @Override public ByteBuf readRetainedSlice(int p0) { return source.readRetainedSlice(p0); }
    @Override public FriendlyByteBuf readBytes(ByteBuf p0) { source.readBytes(p0); return this; }
    @Override public FriendlyByteBuf readBytes(ByteBuf p0, int p1) { source.readBytes(p0, p1); return this; }
    @Override public FriendlyByteBuf readBytes(ByteBuf p0, int p1, int p2) { source.readBytes(p0, p1, p2); return this; }
    @Override public FriendlyByteBuf readBytes(byte[] p0) { source.readBytes(p0); return this; }
    @Override public FriendlyByteBuf readBytes(byte[] p0, int p1, int p2) { source.readBytes(p0, p1, p2); return this; }
    @Override public FriendlyByteBuf readBytes(ByteBuffer p0) { source.readBytes(p0); return this; }
    @Override public FriendlyByteBuf readBytes(OutputStream p0, int p1) throws IOException { source.readBytes(p0, p1); return this; }
    @Override public int readBytes(GatheringByteChannel p0, int p1) throws IOException { return source.readBytes(p0, p1); }
    @Override public CharSequence readCharSequence(int p0, Charset p1) { return source.readCharSequence(p0, p1); }
    @Override public int readBytes(FileChannel p0, long p1, int p2) throws IOException { return source.readBytes(p0, p1, p2); }
    @Override public FriendlyByteBuf skipBytes(int p0) { source.skipBytes(p0); return this; }
    @Override public FriendlyByteBuf writeBoolean(boolean p0) { source.writeBoolean(p0); return this; }
    @Override public FriendlyByteBuf writeByte(int p0) { source.writeByte(p0); return this; }
    @Override public FriendlyByteBuf writeShort(int p0) { source.writeShort(p0); return this; }
    @Override public FriendlyByteBuf writeShortLE(int p0) { source.writeShortLE(p0); return this; }
    @Override public FriendlyByteBuf writeMedium(int p0) { source.writeMedium(p0); return this; }
    @Override public FriendlyByteBuf writeMediumLE(int p0) { source.writeMediumLE(p0); return this; }
    @Override public FriendlyByteBuf writeInt(int p0) { source.writeInt(p0); return this; }
    @Override public FriendlyByteBuf writeIntLE(int p0) { source.writeIntLE(p0); return this; }
    @Override public FriendlyByteBuf writeLong(long p0) { source.writeLong(p0); return this; }
    @Override public FriendlyByteBuf writeLongLE(long p0) { source.writeLongLE(p0); return this; }
    @Override public FriendlyByteBuf writeChar(int p0) { source.writeChar(p0); return this; }
    @Override public FriendlyByteBuf writeFloat(float p0) { source.writeFloat(p0); return this; }
    @Override public FriendlyByteBuf writeDouble(double p0) { source.writeDouble(p0); return this; }
    @Override public FriendlyByteBuf writeBytes(ByteBuf p0) { source.writeBytes(p0); return this; }
    @Override public FriendlyByteBuf writeBytes(ByteBuf p0, int p1) { source.writeBytes(p0, p1); return this; }
    @Override public FriendlyByteBuf writeBytes(ByteBuf p0, int p1, int p2) { source.writeBytes(p0, p1, p2); return this; }
    @Override public FriendlyByteBuf writeBytes(byte[] p0) { source.writeBytes(p0); return this; }
    @Override public FriendlyByteBuf writeBytes(byte[] p0, int p1, int p2) { source.writeBytes(p0, p1, p2); return this; }
    @Override public FriendlyByteBuf writeBytes(ByteBuffer p0) { source.writeBytes(p0); return this; }
    @Override public int writeBytes(InputStream p0, int p1) throws IOException { return source.writeBytes(p0, p1); }
    @Override public int writeBytes(ScatteringByteChannel p0, int p1) throws IOException { return source.writeBytes(p0, p1); }
    @Override public int writeBytes(FileChannel p0, long p1, int p2) throws IOException { return source.writeBytes(p0, p1, p2); }
    @Override public FriendlyByteBuf writeZero(int p0) { source.writeZero(p0); return this; }
    @Override public int writeCharSequence(CharSequence p0, Charset p1) { return source.writeCharSequence(p0, p1); }
    @Override public int indexOf(int p0, int p1, byte p2) { return source.indexOf(p0, p1, p2); }
    @Override public int bytesBefore(byte p0) { return source.bytesBefore(p0); }
    @Override public int bytesBefore(int p0, byte p1) { return source.bytesBefore(p0, p1); }
    @Override public int bytesBefore(int p0, int p1, byte p2) { return source.bytesBefore(p0, p1, p2); }
    @Override public int forEachByte(ByteProcessor p0) { return source.forEachByte(p0); }
    @Override public int forEachByte(int p0, int p1, ByteProcessor p2) { return source.forEachByte(p0, p1, p2); }
    @Override public int forEachByteDesc(ByteProcessor p0) { return source.forEachByteDesc(p0); }
    @Override public int forEachByteDesc(int p0, int p1, ByteProcessor p2) { return source.forEachByteDesc(p0, p1, p2); }
    @Override public ByteBuf copy() { return source.copy(); }
    @Override public ByteBuf copy(int p0, int p1) { return source.copy(p0, p1); }
    @Override public ByteBuf slice() { return source.slice(); }
    @Override public ByteBuf retainedSlice() { return source.retainedSlice(); }
    @Override public ByteBuf slice(int p0, int p1) { return source.slice(p0, p1); }
    @Override public ByteBuf retainedSlice(int p0, int p1) { return source.retainedSlice(p0, p1); }
    @Override public ByteBuf duplicate() { return source.duplicate(); }
    @Override public ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int p0, int p1) { return source.nioBuffer(p0, p1); }
    @Override public ByteBuffer internalNioBuffer(int p0, int p1) { return source.internalNioBuffer(p0, p1); }
    @Override public ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int p0, int p1) { return source.nioBuffers(p0, p1); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(Charset p0) { return source.toString(p0); }
    @Override public String toString(int p0, int p1, Charset p2) { return source.toString(p0, p1, p2); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object p0) { return source.equals(p0); }
    @Override public int compareTo(ByteBuf p0) { return source.compareTo(p0); }
    @Override public String toString() { return source.toString(); }
    @Override public FriendlyByteBuf retain(int p0) { source.retain(p0); return this; }
    @Override public FriendlyByteBuf retain() { source.retain(); return this; }
    @Override public FriendlyByteBuf touch() { source.touch(); return this; }
    @Override public FriendlyByteBuf touch(Object p0) { source.touch(p0); return this; }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int p0) { return source.release(p0); }
}
