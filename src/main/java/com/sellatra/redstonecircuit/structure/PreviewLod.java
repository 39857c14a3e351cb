/*
 * Shrinks a cell box to half resolution for coarse previews. The size overload rounds each odd
 * side up. The array overload fills that reduced size, choosing one value per two-block cube
 * through StructurePreviewCells.representative and indexing both arrays with
 * StructureLiveView.index.
 */
package com.sellatra.redstonecircuit.structure;

import net.minecraft.core.Vec3i;

/** Half-resolution reduction for coarse 3D previews. */
public final class PreviewLod {

    public static Vec3i half(Vec3i size) {
        // A side of 5 gives 3, and a side of 0 is kept at 1.
        return new Vec3i(Math.max(1, (size.getX() + 1) / 2), Math.max(1, (size.getY() + 1) / 2), Math.max(1, (size.getZ() + 1) / 2));
    }

    public static int[] half(int[] cells, int emptyValue, Vec3i size, Vec3i halfSize) {
        int[] reduced = new int[halfSize.getX() * halfSize.getY() * halfSize.getZ()];
        for (int y = 0; y < halfSize.getY(); y++) {
            for (int z = 0; z < halfSize.getZ(); z++) {
                for (int x = 0; x < halfSize.getX(); x++) {
                    int value = StructurePreviewCells.representative(size,
                            (cx, cy, cz) -> cells[StructureLiveView.index(cx, cy, cz, size)],
                            candidate -> candidate == emptyValue, emptyValue, x, y, z, 2);
                    reduced[StructureLiveView.index(x, y, z, halfSize)] = value;
                }
            }
        }
        return reduced;
    }

    private PreviewLod() {
    }
}
