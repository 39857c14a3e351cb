package com.sellatra.redstonecircuit.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * A scan region as an offset and a size, the offset either relative to a controller or absolute.
 *
 * <p>Offset and size are clamped in the compact constructor, and the clamped values are what get
 * stored.
 */
public record RegionEditor(boolean relative, Vec3i offset, Vec3i size) {

    public static final int MIN_SIZE = 1;

    public static final int MAX_SIZE = 512;

    public static final int MAX_OFFSET = 30_000_000;

    public RegionEditor {
        // Each axis is clamped to within 30,000,000 of zero.
        offset = new Vec3i(
                clampOffset(offset.getX()), clampOffset(offset.getY()), clampOffset(offset.getZ()));
        // Each axis is clamped to 1 to 512, the same range PreviewRegion.decode accepts.
        size = new Vec3i(clampSize(size.getX()), clampSize(size.getY()), clampSize(size.getZ()));
    }

    /** An editor over a controller-relative selection. */
    public static RegionEditor relative(Vec3i offset, Vec3i size) {
        return new RegionEditor(true, offset, size);
    }

    /** An editor over a world-absolute selection. */
    public static RegionEditor absolute(Vec3i offset, Vec3i size) {
        return new RegionEditor(false, offset, size);
    }

    /** The controller-relative editor for a region. */
    public static RegionEditor of(BlockPos controller, PreviewRegion region) {
        // The offset is min minus controller, so resolve() with the same controller gives back min
        // unless clamping changed the offset.
        return relative(region.min().subtract(controller), region.size());
    }

    /** The absolute editor for a region. */
    public static RegionEditor absoluteOf(PreviewRegion region) {
        return absolute(new Vec3i(region.min().getX(), region.min().getY(), region.min().getZ()), region.size());
    }

    /** The region in world coordinates; the controller is used only when the offset is relative. */
    public PreviewRegion resolve(BlockPos controller) {
        // The controller is ignored when the offset is absolute.
        return new PreviewRegion(relative ? controller.offset(offset) : new BlockPos(offset), size);
    }

    /** The same offset and size, read in the given frame. */
    public RegionEditor withRelative(boolean nowRelative) {
        // The numbers are kept, not converted, so the region moves. For example, offset (5, 0, 0)
        // from a controller at (100, 64, 0) resolves to (105, 64, 0) when relative and to (5, 0,
        // 0) when absolute.
        return new RegionEditor(nowRelative, offset, size);
    }

    /** The world position of a controller-relative cell. */
    public static BlockPos cell(BlockPos controller, Vec3i local) {
        return controller.offset(local);
    }

    /** The world position of a cell local to {@code region}. */
    public static BlockPos cellIn(PreviewRegion region, Vec3i local) {
        return region.min().offset(local);
    }

    public RegionEditor withOffset(Vec3i newOffset) {
        return new RegionEditor(relative, newOffset, size);
    }

    public RegionEditor withSize(Vec3i newSize) {
        return new RegionEditor(relative, offset, newSize);
    }

    private static int clampSize(int value) {
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, value));
    }

    private static int clampOffset(int value) {
        return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
    }
}
