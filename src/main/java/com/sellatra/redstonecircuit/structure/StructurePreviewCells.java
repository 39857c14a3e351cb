package com.sellatra.redstonecircuit.structure;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.core.Vec3i;

/**
 * The sampling steps behind {@link StructurePreview}: how a preview coordinate and a raw cell
 * index map to each other, which raw cells count as exterior, and which representative block a tile
 * gets from the raw cells it summarises.
 */
public final class StructurePreviewCells {
    private StructurePreviewCells() {
    }

    /** The preview coordinate a raw coordinate falls in, clamped to the preview's extent. */
    public static int previewCoordinate(int raw, int scale, int limit) {
        int coordinate = raw / Math.max(1, scale);
        // Out-of-range raw coordinates are clamped into the preview. With scale 4 and limit 3, raw
        // 13 gives 3 and is held at 2. The max with 1 keeps a zero limit from producing -1.
        return Math.min(Math.max(1, limit) - 1, Math.max(0, coordinate));
    }

    /** The preview cell index that a raw cell index falls in. */
    public static int previewIndex(int rawIndex, Vec3i rawSize, int scale, Vec3i previewSize) {
        return StructureLiveView.index(previewCoordinate(rawX(rawIndex, rawSize), scale, previewSize.getX()),
                previewCoordinate(rawY(rawIndex, rawSize), scale, previewSize.getY()),
                previewCoordinate(rawZ(rawIndex, rawSize), scale, previewSize.getZ()), previewSize);
    }

    public static int rawX(int rawIndex, Vec3i rawSize) {
        // These three invert x + X * (z + Z * y). With X = 4 and Z = 3, index 33 gives x = 1, z =
        // 2, y = 2. The max with 1 avoids dividing by zero.
        return rawIndex % Math.max(1, rawSize.getX());
    }

    public static int rawY(int rawIndex, Vec3i rawSize) {
        return rawIndex / Math.max(1, rawSize.getX() * Math.max(1, rawSize.getZ()));
    }

    public static int rawZ(int rawIndex, Vec3i rawSize) {
        return rawIndex / Math.max(1, rawSize.getX()) % Math.max(1, rawSize.getZ());
    }

    /// Reads the raw palette index at a position.
    @FunctionalInterface
    public interface RawCells {
        int at(int x, int y, int z);
    }

    /// Orders two palette indices; ties are broken by the index itself in {@link #order}.
    @FunctionalInterface
    public interface Rank {
        int compare(int left, int right);
    }

    private static final Rank NUMBERS = Integer::compare;

    /**
     * The block a tile shows: the most common block on the structure's outer skin within the tile,
     * else the most common exposed block, else the most common block at all, else {@code emptyValue}.
     */
    public static int representative(
            Vec3i size, RawCells cells, IntPredicate empty, int emptyValue,
            int px, int py, int pz, int scale, Rank rank
    ) {
        int fromX = px * scale;
        int fromY = py * scale;
        int fromZ = pz * scale;
        // The tile is clipped to the structure, so the last tile on an axis may be partial. With
        // size 10 and scale 4, tile 2 covers 8 and 9.
        int toX = Math.min(fromX + scale, size.getX());
        int toY = Math.min(fromY + scale, size.getY());
        int toZ = Math.min(fromZ + scale, size.getZ());
        // The tiers run from outer skin, to exposed cells, to all cells. This way a tile shows the
        // block visible from outside before any buried block.
        int skin = mostCommon(size, cells, empty, fromX, fromY, fromZ, toX, toY, toZ, Tile.SKIN, rank);
        if (skin >= 0) {
            return skin;
        }
        int seen = mostCommon(size, cells, empty, fromX, fromY, fromZ, toX, toY, toZ, Tile.EXPOSED, rank);
        if (seen >= 0) {
            return seen;
        }
        int whole = mostCommon(size, cells, empty, fromX, fromY, fromZ, toX, toY, toZ, Tile.WHOLE, rank);
        return whole >= 0 ? whole : emptyValue;
    }

    static int representative(
            Vec3i size, RawCells cells, IntPredicate empty, int emptyValue,
            int px, int py, int pz, int scale
    ) {
        return representative(size, cells, empty, emptyValue, px, py, pz, scale, NUMBERS);
    }

    private enum Tile { SKIN, EXPOSED, WHOLE }

    private static int mostCommon(
            Vec3i size, RawCells cells, IntPredicate empty,
            int fromX, int fromY, int fromZ, int toX, int toY, int toZ, Tile tier, Rank rank
    ) {
        Map<Integer, Integer> count = new HashMap<>();
        // A result of -1 means no cell qualified. A real value of -1 would therefore look the same
        // as none, so the empty predicate should reject negatives.
        int best = -1;
        int bestCount = 0;
        for (int y = fromY; y < toY; y++) {
            for (int z = fromZ; z < toZ; z++) {
                for (int x = fromX; x < toX; x++) {
                    int value = cells.at(x, y, z);
                    if (empty.test(value)
                            || (tier == Tile.SKIN && !skinned(size, x, y, z))
                            || (tier == Tile.EXPOSED && !exposed(size, cells, empty, x, y, z))) {
                        continue;
                    }

                    int n = count.merge(value, 1, Integer::sum);
                    // Among values tied for the highest count, the one first in order wins,
                    // whatever the scan order.
                    if (n > bestCount || n == bestCount && (best < 0 || order(value, best, rank) < 0)) {
                        best = value;
                        bestCount = n;
                    }
                }
            }
        }

        return best;
    }

    /// Order by the rank, with the index as a tie-break, so the result never depends on scan order.
    private static int order(int left, int right, Rank rank) {
        int byRank = rank.compare(left, right);
        return byRank != 0 ? byRank : Integer.compare(left, right);
    }

    /**
     * The distinct non-zero values sorted by rank, and for each input cell its 1-based place among
     * them; 0 stands for a zero value.
     */
    public record Numbering(int[] cells, int[] values) {
        public int value(int place) {
            // Place 0, or a place past the end, reads as 0.
            return place > 0 && place <= values.length ? values[place - 1] : 0;
        }
    }

    public static Numbering numbering(int[] values, Rank rank) {
        // Zero is never added, so it keeps place 0. For example, [5, 0, 3, 5] numbers to values
        // [3, 5] and cells [2, 0, 1, 2].
        int[] distinct = new int[values.length];
        int found = 0;
        for (int value : values) {
            if (value != 0 && placeOf(distinct, found, value) == 0) {
                distinct[found++] = value;
            }
        }

        // An insertion sort by order. Values are distinct, so order gives a total ordering.
        for (int i = 1; i < found; i++) {
            int value = distinct[i];
            int at = i - 1;
            while (at >= 0 && order(value, distinct[at], rank) < 0) {
                distinct[at + 1] = distinct[at];
                at--;
            }
            distinct[at + 1] = value;
        }

        int[] cells = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            cells[i] = placeOf(distinct, found, values[i]);
        }
        return new Numbering(cells, Arrays.copyOf(distinct, found));
    }

    private static int placeOf(int[] values, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Whether any of the six neighbours of a cell is empty or outside the structure. */
    public static boolean exposed(Vec3i size, RawCells cells, IntPredicate empty, int x, int y, int z) {
        // A neighbour outside the structure counts as exposed.
        return outside(size, cells, empty, x - 1, y, z)
                || outside(size, cells, empty, x + 1, y, z)
                || outside(size, cells, empty, x, y - 1, z)
                || outside(size, cells, empty, x, y + 1, z)
                || outside(size, cells, empty, x, y, z - 1)
                || outside(size, cells, empty, x, y, z + 1);
    }

    private static boolean outside(Vec3i size, RawCells cells, IntPredicate empty, int x, int y, int z) {
        return x < 0 || y < 0 || z < 0 || x >= size.getX() || y >= size.getY() || z >= size.getZ()
                || empty.test(cells.at(x, y, z));
    }

    /** Whether a cell lies on the outer boundary of the structure. */
    public static boolean skinned(Vec3i size, int x, int y, int z) {
        // This is true for any cell on a face of the bounding box. When a side is 1 or 2 long,
        // every cell is on the skin.
        return x - 1 < 0 || y - 1 < 0 || z - 1 < 0
                || x + 1 >= size.getX() || y + 1 >= size.getY() || z + 1 >= size.getZ();
    }

    /** Copies {@code now} into {@code previous} for every raw cell covered by the given preview cells. */
    public static void claim(int[] now, int[] previous, int[] previews, Vec3i size, Vec3i preview, int scale) {
        int width = Math.max(1, preview.getX());
        int depth = Math.max(1, preview.getZ());
        for (int tile : previews) {
            // Tile indices are decoded with x fastest, then z, then y.
            int px = tile % width;
            int pz = tile / width % depth;
            int py = tile / (width * depth);
            int fromX = px * scale;
            int fromY = py * scale;
            int fromZ = pz * scale;
            int toX = Math.min(fromX + scale, size.getX());
            int toY = Math.min(fromY + scale, size.getY());
            int toZ = Math.min(fromZ + scale, size.getZ());
            for (int y = fromY; y < toY; y++) {
                for (int z = fromZ; z < toZ; z++) {
                    for (int x = fromX; x < toX; x++) {
                        int at = StructureLiveView.index(x, y, z, size);
                        // Raw cells outside the listed tiles keep their previous values.
                        previous[at] = now[at];
                    }
                }
            }
        }
    }
}
