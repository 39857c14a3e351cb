package com.sellatra.redstonecircuit.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/// Where a controller's indicators sit, as a pure function of the region's size: the middle
/// of each face wall, plus each watched cell.
public final class StructureIndicator {
  private StructureIndicator() {
  }

  /// Six local cell positions, one per face in [Direction] order: the middle of the region's
  /// wall on that side. The far walls are clamped to 0 so an empty axis gives no negative
  /// position.
  public static List<BlockPos> faceCentres(Vec3i size) {
    // Always six cells, one per face.
    List<BlockPos> cells = new ArrayList<>(6);
    // Integer halving: a size of 5 gives 2, the true middle. A size of 4 also gives 2, the upper
    // of the two middle cells.
    int midX = size.getX() / 2;
    int midY = size.getY() / 2;
    int midZ = size.getZ() / 2;
    for (Direction face : Direction.values()) {
      int x = midX;
      int y = midY;
      int z = midZ;
      switch (face) {
        case DOWN -> y = 0;
        // With a size of 0 on an axis, the far wall would be -1 without the clamp.
        case UP -> y = Math.max(0, size.getY() - 1);
        case NORTH -> z = 0;
        case SOUTH -> z = Math.max(0, size.getZ() - 1);
        case WEST -> x = 0;
        case EAST -> x = Math.max(0, size.getX() - 1);
        // Direction has exactly these six values, so this branch is never taken.
        default -> throw new IllegalStateException("unreachable: " + face);
      }
      cells.add(new BlockPos(x, y, z));
    }
    return cells;
  }

  /// Every cell the controller carries an indicator for: the six face cells first, then each
  /// table cell not already among them, in the table's order. Null table cells are skipped.
  public static List<BlockPos> watchedCells(Vec3i size, List<BlockPos> tableCells) {
    // faceCentres builds a new list on each call, so appending to it changes nothing shared.
    List<BlockPos> cells = faceCentres(size);
    for (BlockPos cell : tableCells) {
      // Duplicates in the table, and cells that are already face centres, appear only once, at
      // their first position.
      if (cell != null && !cells.contains(cell)) {
        cells.add(cell);
      }
    }
    return cells;
  }
}
