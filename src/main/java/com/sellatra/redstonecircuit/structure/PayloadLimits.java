package com.sellatra.redstonecircuit.structure;

import java.util.Optional;

import net.minecraft.core.Vec3i;

/**
 * The bounds a structure payload has to stay inside: its size per axis, its
 * volume, and the number of manual panel entries. Captures, previews and
 * every file or packet that is read back are held to them.
 *
 * @param maxAxis          The longest an axis may be, in blocks.
 * @param maxVolume        The most cells a payload may hold.
 * @param maxManualEntries The most entries a manual panel may hold.
 */
public record PayloadLimits(int maxAxis, int maxVolume, int maxManualEntries) {

    /** 48 blocks per axis, the whole 48x48x48 cube, and 512 panel entries. */
    public static final PayloadLimits DEFAULT = new PayloadLimits(48, 48 * 48 * 48, 512);

    /** Why a box of this size cannot be a structure, or empty when it can. */
    public Optional<String> refuseSize(Vec3i size) {
        String shown = shown(size);
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return Optional.of("a structure needs at least 1 block on every axis, got " + shown);
        }
        int longest = Math.max(size.getX(), Math.max(size.getY(), size.getZ()));
        if (longest > maxAxis) {
            return Optional.of("the selection is " + shown + ": its longest axis is " + longest
                    + " blocks, the limit is " + maxAxis);
        }
        long volume = (long) size.getX() * size.getY() * size.getZ();
        if (volume > maxVolume) {
            return Optional.of("the selection is " + shown + ": " + volume + " blocks, the limit is "
                    + maxVolume);
        }
        return Optional.empty();
    }

    /**
     * Why a payload of this shape cannot be loaded, or empty when it can: the
     * size, one palette index per cell, a palette no larger than the cells and
     * the ring around them can use, and the panel's length.
     */
    public Optional<String> refuse(Vec3i size, int paletteSize, int indexCount, int manualCount) {
        Optional<String> fromSize = refuseSize(size);
        if (fromSize.isPresent()) {
            return fromSize;
        }
        long volume = (long) size.getX() * size.getY() * size.getZ();
        if (indexCount != volume) {
            return Optional.of("a " + shown(size) + " structure has "
                    + volume + " cells, but the file indexes " + indexCount);
        }
        // Every palette entry is used by a cell or by the one-block ring around them.
        long withShell = (long) (size.getX() + 2) * (size.getY() + 2) * (size.getZ() + 2);
        if (paletteSize < 1 || paletteSize > withShell) {
            return Optional.of("a palette of " + paletteSize + " entries cannot belong to a structure of "
                    + volume + " cells");
        }
        if (manualCount < 0 || manualCount > maxManualEntries) {
            return Optional.of("the manual panel holds " + manualCount + " entries, the limit is "
                    + maxManualEntries);
        }
        return Optional.empty();
    }

    private static String shown(Vec3i size) {
        return size.getX() + "x" + size.getY() + "x" + size.getZ();
    }
}
