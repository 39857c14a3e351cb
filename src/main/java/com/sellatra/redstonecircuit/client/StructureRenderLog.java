package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.structure.StructurePreview;

import java.util.HashSet;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Says, once, that a structure is being drawn at all, and how.
 */
@OnlyIn(Dist.CLIENT)
final class StructureRenderLog {
	/** The seen set is emptied once it grows past this. */
	private static final int SEEN_LIMIT = 1024;
	private static final Set<Long> SEEN = new HashSet<>();

	/** Logs once per preview hash and drawing path, when debug logging is on. */
	static void drew(StructurePreview preview, int cells, String where) {
		// The whole hash is shifted into a long, and only the low 8 bits of where's hash code are
		// kept. Two paths whose codes share those bits share one key.
		long key = ((long) preview.hash() << 8) | (where.hashCode() & 0xFFL);
		// Nothing is recorded while debug logging is off.
		if (!RCConfig.debugLog() || !SEEN.add(key)) {
			return;
		}
		if (SEEN.size() > SEEN_LIMIT) {
			// The whole set is emptied, so every preview may log once more.
			SEEN.clear();
		}
		RCConfig.LOGGER.info("[redstonecircuit] structure preview: drawing {} cell(s) of {}x{}x{} at scale {} {} "
						+ "(palette {}, {} byte(s) on the wire, {} preview cell(s))",
				cells, preview.size().getX(), preview.size().getY(), preview.size().getZ(),
				preview.scale(), where, preview.palette().size(),
				preview.wireBytes(), preview.cellCount());
	}

	private StructureRenderLog() {
	}
}
