package com.sellatra.redstonecircuit.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Vec3i;

import org.jetbrains.annotations.Nullable;

/// The policy of the live viewport: sampling rates, the slide animation, packet batching and
/// the merging of samples, all as pure functions of numbers.
public final class StructureLiveView {
  private StructureLiveView() {
  }

  /// The most changed cells one packet carries.
  public static final int MAX_CHANGES_PER_PACKET = 512;

  /// The most block movements one packet carries.
  public static final int MAX_MOVES_PER_PACKET = 64;

  /// How many ticks a slide animation takes.
  public static final int MOVE_TICKS = 2;

  /// Above this many cells a structure is sampled half as often.
  public static final int LARGE_STRUCTURE_CELLS = 8192;

  /// Above this many cells a structure is sampled a quarter as often.
  public static final int HUGE_STRUCTURE_CELLS = 32768;

  /// How much the sampling interval is stretched for a structure of `cells` cells.
  public static int sampleIntervalScale(int cells) {
    // Both thresholds are strict: 8192 cells gives 1, 8193 gives 2, and 32769 gives 4.
    if (cells > HUGE_STRUCTURE_CELLS) {
      return 4;
    }
    return cells > LARGE_STRUCTURE_CELLS ? 2 : 1;
  }

  /// A burst length scaled down with the sampling interval, never below 2 ticks.
  public static int burstTicks(int cells, int fullBurst) {
    // For example, fullBurst 10 at 40000 cells gives 10 / 4 = 2. fullBurst 6 gives 1, which is
    // raised to 2.
    return Math.max(2, fullBurst / sampleIntervalScale(cells));
  }

  /// How far a slide has come, from 0 to 1, over [#MOVE_TICKS] ticks.
  public static float slideProgress(long startTick, long nowTick, float partialTick) {
    // For example, start 100, now 101 and partial 0.5 give 1.5 / 2 = 0.75. The clamp keeps early
    // or late frames within 0..1.
    float done = (nowTick - startTick + partialTick) / MOVE_TICKS;
    return Math.min(1.0F, Math.max(0.0F, done));
  }

  /// Packs a unit offset (each axis -1, 0 or 1) into two bits per axis.
  public static int packFrom(int dx, int dy, int dz) {
    // Adding 1 puts each axis in 0..2, which fits in two bits. For example, (1,0,-1) gives 2 | 4 |
    // 0 = 6. Values outside -1..1 spill into the next axis's bits.
    return (dx + 1) | ((dy + 1) << 2) | ((dz + 1) << 4);
  }

  public static int fromX(int packed) {
    return (packed & 3) - 1;
  }

  public static int fromY(int packed) {
    return ((packed >> 2) & 3) - 1;
  }

  public static int fromZ(int packed) {
    return ((packed >> 4) & 3) - 1;
  }

  /// The flat index of a local cell: x fastest, then z, then y.
  public static int index(int x, int y, int z, Vec3i size) {
    // For example, size (4,3,5) and cell (1,2,3) give 1 + 4 * (3 + 5 * 2) = 53. Every sample must
    // use this same order.
    return x + size.getX() * (z + size.getZ() * y);
  }

  public static int count(Vec3i size) {
    return size.getX() * size.getY() * size.getZ();
  }

  /// The flat cell indices whose values differ between two samples of the same size.
  public static int[] changed(int[] before, int[] after) {
    // Samples of different lengths come from different sizes, so the same index would not name the
    // same cell.
    if (before.length != after.length) {
      throw new IllegalArgumentException(
          "samples of different sizes: " + before.length + " and " + after.length);
    }
    // Indices are collected in ascending order, so each batch taken from the front sends the
    // lowest indices first.
    List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < before.length; i++) {
      if (before[i] != after[i]) {
        indices.add(i);
      }
    }
    int[] result = new int[indices.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = indices.get(i);
    }
    return result;
  }

  /// At most [#MAX_CHANGES_PER_PACKET] of the changed `indices`, from the front.
  public static int[] firstBatch(int[] indices) {
    // When the indices fit, the same array is returned rather than a copy.
    return indices.length <= MAX_CHANGES_PER_PACKET
        ? indices : java.util.Arrays.copyOf(indices, MAX_CHANGES_PER_PACKET);
  }

  /// How many changed cells did not fit into [#firstBatch].
  public static int remaining(int[] indices) {
    // For example, 1300 changes means 512 are sent and 788 remain.
    return Math.max(0, indices.length - MAX_CHANGES_PER_PACKET);
  }

  /// A resend of every cell index below `total`, walked one packet at a time.
  public static final class Resend {
    private final int total;
    private int cursor;

    public Resend(int total) {
      this.total = total;
    }

    /// Whether the next batch is the first.
    public boolean first() {
      return cursor == 0;
    }

    public boolean done() {
      return cursor >= total;
    }

    /// The next batch of at most [#MAX_CHANGES_PER_PACKET] consecutive cell indices.
    public int[] next() {
      // For example, total 1100 gives 0..511, then 512..1023, then 1024..1099, and then done() is
      // true. With total 0, done() is true at once and next() gives an empty batch.
      int to = Math.min(total, cursor + MAX_CHANGES_PER_PACKET);
      int[] batch = new int[Math.max(0, to - cursor)];
      for (int i = 0; i < batch.length; i++) {
        batch[i] = cursor + i;
      }
      cursor = to;
      return batch;
    }
  }

  /// A cell that sampled as the placeholder keeps its previous value, when there is one.
  public static int[] believe(int[] sampled, int placeholderId, int[] previous) {
    int[] believed = new int[sampled.length];
    believeInto(sampled, placeholderId, previous, believed);
    return believed;
  }

  /// As [#believe], writing into a buffer the caller owns; `target` must be exactly the
  /// sample's length.
  public static void believeInto(int[] sampled, int placeholderId, @Nullable int[] previous,
                                 int[] target) {
    if (target.length != sampled.length) {
      throw new IllegalArgumentException(
          "a sample of " + sampled.length + " cell(s) does not fit a buffer of " + target.length);
    }
    for (int i = 0; i < sampled.length; i++) {
      // The placeholder is replaced only when there is a previous sample, which is read at the
      // same index and must be at least as long.
      target[i] = sampled[i] == placeholderId && previous != null ? previous[i] : sampled[i];
    }
  }

  /// Whether a remembered sample (or none) fits a structure of `cells` cells.
  public static boolean sampleMatches(@Nullable int[] sample, int cells) {
    // Having nothing remembered does not count as a mismatch.
    return sample == null || sample.length == cells;
  }

  /// Copies the sent cells of `now` into `previous` and returns it; a missing or differently
  /// sized `previous` is replaced by a copy of `now`.
  public static int[] remember(int[] now, int[] sent, @Nullable int[] previous) {
    if (previous == null || previous.length != now.length) {
      // A copy is returned, so later writes to `now` do not change the remembered sample.
      return now.clone();
    }
    if (previous == now) {
      // The remembered sample has to be a separate array from the live one it is merged from.
      throw new IllegalArgumentException("a sample cannot be merged into itself");
    }
    // Only sent cells are updated. Unsent changes therefore still differ from `now`, and the next
    // changed() finds them again.
    for (int index : sent) {
      previous[index] = now[index];
    }
    return previous;
  }

  /// Does somebody watching still lack the whole picture?
  ///
  /// `retainAll` prunes `pictureHolders` in place to those still watching.
  public static boolean needsWholePicture(Set<UUID> pictureHolders,
                                          Set<UUID> watching) {
    // This changes the caller's set: holders who stopped watching are dropped, so if they come
    // back they get the whole picture again.
    pictureHolders.retainAll(watching);
    // True when at least one watcher is not among the holders.
    return !pictureHolders.containsAll(watching);
  }
}
