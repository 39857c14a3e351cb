package com.sellatra.redstonecircuit.blueprint;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * The limits above which a blueprint carries no components: size per axis, volume, number of
 * entries, and distance of the selection from its author.
 */
public record BlueprintLimits(int maxAxis, int maxVolume, int maxEntries, int maxDistance) {

    /**
     * 512 blocks per axis, a volume of 2,000,000 blocks, 16,384 entries, and 256 blocks from the
     * author.
     */
    public static final BlueprintLimits DEFAULT = new BlueprintLimits(512, 2_000_000, 16_384, 256);

    public Optional<String> refuse(Vec3i size) {
        int longest = Math.max(size.getX(), Math.max(size.getY(), size.getZ()));
        // Checked before the volume, so a zero or negative side never reaches the volume test.
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return Optional.of("a blueprint needs a size of at least 1 on every axis, got "
                    + size.getX() + "x" + size.getY() + "x" + size.getZ());
        }
        // Multiplied in long because three int sides can exceed the int range before the
        // comparison.
        long volume = (long) size.getX() * size.getY() * size.getZ();
        if (longest > maxAxis || volume > maxVolume) {
            return Optional.of("the selection is " + size.getX() + "x" + size.getY() + "x"
                    + size.getZ() + " (" + volume + " blocks), the limit is " + maxAxis
                    + " per axis and " + maxVolume + " blocks");
        }
        return Optional.empty();
    }

    /** Refuses when the box's nearest point is farther than {@link #maxDistance} from the player. */
    public Optional<String> refuseDistance(BlockPos playerPos, BlockPos min, Vec3i size) {
        int dx = outside(playerPos.getX(), min.getX(), size.getX());
        int dy = outside(playerPos.getY(), min.getY(), size.getY());
        int dz = outside(playerPos.getZ(), min.getZ(), size.getZ());
        // Compared as squares in long. With the default of 256, dx=200, dy=0, dz=200 gives 80,000,
        // which is above 65,536, so the selection is refused.
        long squared = (long) dx * dx + (long) dy * dy + (long) dz * dz;
        if (squared > (long) maxDistance * maxDistance) {
            return Optional.of("the selection is not within " + maxDistance + " blocks of its author"
                    + " (" + dx + "/" + dy + "/" + dz + ")");
        }
        return Optional.empty();
    }

    /** 0 inside the interval, otherwise the magnitude by which {@code value} misses it. */
    private static int outside(int value, int start, int span) {
        if (value < start) {
            return start - value;
        }
        // The end is inclusive: start 10 with span 3 covers 10 to 12, and a value of 15 misses by
        // 3.
        int end = start + span - 1;
        return value > end ? value - end : 0;
    }

    public boolean refusesEntries(int entries) {
        return entries > maxEntries;
    }
}
