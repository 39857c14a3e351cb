package com.sellatra.redstonecircuit.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers what the edit screen was holding when it was closed, so it can be
 * put back as the player left it.
 * <p>
 * The text fields are kept as the text that was typed, not as parsed values.
 */
@OnlyIn(Dist.CLIENT)
final class StructureScreenMemory {
	/** How many controllers are remembered; the least recently used is dropped first. */
	static final int LIMIT = 24;

	/**
	 * The map is in access order, so get counts as a use and keeps a reopened controller from
	 * being dropped.
	 */
	private static final Map<Long, Fields> FIELDS = new LinkedHashMap<>(16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Fields> eldest) {
			return size() > LIMIT;
		}
	};

	/**
	 * The text fields keep exactly what was typed, even if it does not parse. The face is kept as
	 * its ordinal.
	 */
	record Fields(
			String name,
			String offsetX,
			String offsetY,
			String offsetZ,
			String sizeX,
			String sizeY,
			String sizeZ,
			String key,
			String cellX,
			String cellY,
			String cellZ,
			String strength,
			boolean relative,
			int faceOrdinal,
			int page,
			int scroll) {
	}

	@Nullable
	static Fields get(BlockPos controller) {
		// Keys are BlockPos.asLong, so each position maps to one entry.
		return FIELDS.get(controller.asLong());
	}

	static void put(BlockPos controller, Fields fields) {
		FIELDS.put(controller.asLong(), fields);
	}

	/** Drops what was remembered for a controller. */
	static void forget(BlockPos controller) {
		FIELDS.remove(controller.asLong());
	}

	static void clear() {
		FIELDS.clear();
	}

	private StructureScreenMemory() {
	}
}
