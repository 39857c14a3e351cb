package com.sellatra.redstonecircuit.structure;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/// What a controller's output table makes the faces carry, as a pure function of which local
/// positions read a signal.
public final class StructureOutput {
  private StructureOutput() {
  }

  /// The face strengths the table produces now, indexed by [Direction] ordinal: for each face,
  /// the strongest row on that face whose cell reads a signal.
  public static int[] faceStrengths(List<ActivationTable.OutputEntry> table,
                                    ToIntFunction<BlockPos> signalAt) {
    // Every face starts at 0, and a face with no active row stays there.
    int[] strengths = new int[Direction.values().length];
    if (table == null || table.isEmpty()) {
      return strengths;
    }
    for (ActivationTable.OutputEntry entry : table) {
      // Null rows and rows without a position are passed over rather than failing the whole table.
      if (entry == null || entry.localPos() == null || entry.strength() <= 0) {
        continue;
      }
      // Rows without a strength are skipped above, so their cell is never read.
      if (signalAt.applyAsInt(entry.localPos()) > 0) {
        int face = entry.face().ordinal();
        // The strongest row wins; strengths are not added. Rows of 5 and 9 on one face, both
        // signalled, give 9.
        strengths[face] = Math.max(strengths[face], entry.strength());
      }
    }
    return strengths;
  }
}
