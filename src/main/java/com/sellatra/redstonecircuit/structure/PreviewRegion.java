package com.sellatra.redstonecircuit.structure;

import io.netty.handler.codec.DecoderException;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * An axis-aligned selection of whole cells.
 *
 * @param min  the low corner
 * @param size the size on each axis, every axis at least one
 */
public record PreviewRegion(BlockPos min, Vec3i size) {

    /** The largest size per axis accepted when decoding from the network. */
    public static final int MAX_AXIS = 512;

    public static final StreamCodec<RegistryFriendlyByteBuf, PreviewRegion> STREAM_CODEC =
            StreamCodec.of(PreviewRegion::encode, PreviewRegion::decode);

    public PreviewRegion {
        // Every axis is raised to at least 1, so a region always has at least one cell.
        size = new Vec3i(Math.max(1, size.getX()), Math.max(1, size.getY()), Math.max(1, size.getZ()));
    }

    /** A region of one cell. */
    public static PreviewRegion one(BlockPos at) {
        return new PreviewRegion(at, new Vec3i(1, 1, 1));
    }

    /** The box spanned by two corners, whichever one is which. */
    public static PreviewRegion of(BlockPos a, BlockPos b) {
        int minX = Math.min(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        // Both corners are inclusive, hence the +1. Equal corners give 1x1x1.
        return new PreviewRegion(new BlockPos(minX, minY, minZ), new Vec3i(
                Math.abs(a.getX() - b.getX()) + 1,
                Math.abs(a.getY() - b.getY()) + 1,
                Math.abs(a.getZ() - b.getZ()) + 1));
    }

    /** The high corner, inclusive. */
    public BlockPos max() {
        // Inclusive. For example, min 0 with size 4 gives max 3.
        return min.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
    }

    public int volume() {
        // Decoded regions are at most 512 per axis, and 512 cubed is 134,217,728 cells, which fits
        // in an int.
        return size.getX() * size.getY() * size.getZ();
    }

    /** The same size carried to another low corner. */
    public PreviewRegion movedTo(BlockPos newMin) {
        return new PreviewRegion(newMin, size);
    }

    /** The same low corner carried to another size. */
    public PreviewRegion resized(Vec3i newSize) {
        return new PreviewRegion(min, newSize);
    }

    /** The same box as a scanner window. */
    public StructureCapture.Box box() {
        return new StructureCapture.Box(min, max(), size);
    }

    /**
     * Why this box cannot be used in a world with buildable height {@code minY} (inclusive) to
     * {@code maxY} (exclusive), or empty when it can.
     */
    public Optional<String> refusal(PayloadLimits limits, int minY, int maxY) {
        // Size is checked first, so an oversized selection reports that reason rather than the
        // height one.
        Optional<String> fromSize = limits.refuseSize(size);
        if (fromSize.isPresent()) {
            return fromSize;
        }
        // maxY is exclusive, so max().getY() must be below it.
        if (min.getY() >= minY && max().getY() < maxY) {
            return Optional.empty();
        }
        return Optional.of("the selection reaches from y=" + min.getY() + " to y=" + max().getY()
                + ", and this world's buildable area is y=" + minY + " to y=" + (maxY - 1));
    }

    /** "17x9x24 at -4,64,2". */
    public String describe() {
        return size.getX() + "x" + size.getY() + "x" + size.getZ()
                + " at " + min.getX() + "," + min.getY() + "," + min.getZ();
    }

    /** The region as a tag. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // If encoding fails, "min" is left out, and load() then returns null.
        BlockPos.CODEC.encodeStart(NbtOps.INSTANCE, min).result().ifPresent(encoded -> tag.put("min", encoded));
        tag.putInt("size_x", size.getX());
        tag.putInt("size_y", size.getY());
        tag.putInt("size_z", size.getZ());
        return tag;
    }

    /** Parses what {@link #save} wrote, or null when the tag is missing or has no valid low corner. */
    public static PreviewRegion load(CompoundTag tag) {
        if (tag == null || !tag.contains("min")) {
            return null;
        }
        // An unparsable low corner returns null instead of throwing.
        BlockPos min = BlockPos.CODEC.parse(NbtOps.INSTANCE, tag.get("min")).result().orElse(null);
        if (min == null) {
            return null;
        }
        // Missing size keys read as 0, which the constructor raises to 1.
        return new PreviewRegion(min, new Vec3i(
                tag.getInt("size_x"), tag.getInt("size_y"), tag.getInt("size_z")));
    }

    private static void encode(RegistryFriendlyByteBuf buffer, PreviewRegion region) {
        // The write order must mirror decode(): position first, then x, y and z.
        buffer.writeBlockPos(region.min());
        buffer.writeVarInt(region.size().getX());
        buffer.writeVarInt(region.size().getY());
        buffer.writeVarInt(region.size().getZ());
    }

    private static PreviewRegion decode(RegistryFriendlyByteBuf buffer) {
        BlockPos min = buffer.readBlockPos();
        // Each axis must be in 1 to MAX_AXIS. The constructor only raises values, so it alone
        // would let large network values through.
        int x = axis(buffer.readVarInt(), "x");
        int y = axis(buffer.readVarInt(), "y");
        int z = axis(buffer.readVarInt(), "z");
        return new PreviewRegion(min, new Vec3i(x, y, z));
    }

    private static int axis(int value, String name) {
        if (value < 1 || value > MAX_AXIS) {
            // Throwing DecoderException makes decoding fail rather than build the region.
            throw new DecoderException("a preview region cannot be " + value + " blocks on its " + name + " axis");
        }
        return value;
    }
}
