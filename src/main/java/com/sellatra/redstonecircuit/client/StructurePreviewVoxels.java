package com.sellatra.redstonecircuit.client;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/**
 * The pure rules behind the kept structure miniature, with no renderer and no
 * world.
 */
final class StructurePreviewVoxels {
	private StructurePreviewVoxels() {
	}

	/** Flat index of a cell: x fastest, then z, then y. */
	static int index(int x, int y, int z, Vec3i size) {
		// Example for size 4 by any by 3: cell (1, 2, 1) maps to 1 + 4 * (1 + 3 * 2) = 29.
		return x + size.getX() * (z + size.getZ() * y);
	}

	/**
	 * A cell whose six neighbours all block is hidden. A neighbour outside the
	 * volume does not block.
	 */
	static boolean hidden(int x, int y, int z, Vec3i size, boolean[] blocking) {
		// A cell on the volume's edge is never hidden, because its outside neighbour does not
		// block.
		return blockingAt(x - 1, y, z, size, blocking)
				&& blockingAt(x + 1, y, z, size, blocking)
				&& blockingAt(x, y - 1, z, size, blocking)
				&& blockingAt(x, y + 1, z, size, blocking)
				&& blockingAt(x, y, z - 1, size, blocking)
				&& blockingAt(x, y, z + 1, size, blocking);
	}

	/** One bit per {@link Direction}, set where that neighbour blocks. */
	static int faces(int x, int y, int z, Vec3i size, boolean[] blocking) {
		int mask = 0;
		for (Direction side : Direction.values()) {
			if (blockingAt(x + side.getStepX(), y + side.getStepY(), z + side.getStepZ(), size, blocking)) {
				// The bit position is the Direction ordinal.
				mask |= 1 << side.ordinal();
			}
		}
		return mask;
	}

	/** Fits the longest axis into a unit budget with half a unit of slack. */
	static float miniatureScale(Vec3i size) {
		int longest = Math.max(size.getX(), Math.max(size.getY(), size.getZ()));
		// Example: a longest axis of 7 gives 1 / 7.5, so the structure spans about 0.93 of the
		// unit.
		return 1.0F / (longest + 0.5F);
	}

	/** Centres on x and z, and rests on y. */
	static float[] miniatureCorner(Vec3i size, int x, int y, int z) {
		float scale = miniatureScale(size);
		// Example: size x 4 puts cell x 0 at 0.5 - 2 * scale, so the middle sits at 0.5.
		return new float[] {
				0.5F + scale * (x - size.getX() / 2.0F),
				scale * y,
				0.5F + scale * (z - size.getZ() / 2.0F)
		};
	}

	/** The cells the miniature draws, by index; with culling, hidden cells are left out. */
	static boolean[] kept(Vec3i size, boolean[] blocking, boolean culling) {
		// blocking must use the same size and index order as index().
		boolean[] kept = new boolean[size.getX() * size.getY() * size.getZ()];
		for (int y = 0; y < size.getY(); y++) {
			for (int z = 0; z < size.getZ(); z++) {
				for (int x = 0; x < size.getX(); x++) {
					kept[index(x, y, z, size)] = !culling || !hidden(x, y, z, size, blocking);
				}
			}
		}
		return kept;
	}

	private static boolean blockingAt(int x, int y, int z, Vec3i size, boolean[] blocking) {
		if (x < 0 || y < 0 || z < 0 || x >= size.getX() || y >= size.getY() || z >= size.getZ()) {
			return false;
		}
		return blocking[index(x, y, z, size)];
	}
}
