package com.sellatra.redstonecircuit.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Previews inside previews: a block entity that carries its own preview brings it along.
 * <p>
 * Each nested preview is parked under {@link #KEY} on a copy of the palette entry of the
 * cell it belongs to. Nesting is one level deep and bounded by a share of the byte limit.
 */
public final class NestedPreviews {
	/** One {@link StructurePreview#CODEC} tag, parked on the entry it depicts. */
	public static final String KEY = "rc_nested";

	/** The most previews nested into one preview. */
	private static final int MAX_ENTRIES = 32;

	/** The preview nested in a palette entry by {@link #expand}, or null when there is none. */
	@Nullable
	public static StructurePreview inside(CompoundTag fullTag) {
		if (!fullTag.contains(KEY)) return null;

		// A nested tag that fails to parse counts as no nested preview.
		return StructurePreview.CODEC.parse(NbtOps.INSTANCE, fullTag.getCompound(KEY))
				.result().orElse(null);
	}

	/** The palette entry without its nested preview, as a plain block-state tag. */
	public static CompoundTag stateTag(CompoundTag fullTag) {
		// Without the key the same tag is returned, not a copy, so changing the result changes the
		// entry.
		if (!fullTag.contains(KEY)) return fullTag;

		CompoundTag state = fullTag.copy();
		state.remove(KEY);
		return state;
	}

	/** An encoded nested preview and its wire size. */
	private record Picture(CompoundTag tag, int wireBytes) {
	}

	/**
	 * The palette and cells with nested previews folded in.
	 *
	 * @param palette the input palette, plus one entry per nested preview
	 * @param cells   the cell indices into {@code palette}
	 */
	public record Expanded(List<CompoundTag> palette, IndexArray cells) {
	}

	/**
	 * Gives every cell whose block entity carries a preview its own palette entry with that
	 * preview nested in it, within the byte budget.
	 */
	public static Expanded expand(StructurePayload payload, int limitBytes) {
		Map<Integer, Picture> pictures = nestedTags(payload, limitBytes);
		// With no pictures the payload's own palette and cells are returned as they are.
		if (pictures.isEmpty()) return new Expanded(payload.palette(), payload.indices());

		int[] cells = payload.indices().toIntArray();
		List<CompoundTag> palette = new ArrayList<>(payload.palette());

		// Nested pictures share at most a quarter of the byte limit, never less than 512 bytes.
		int spent = 0;
		// Example: a limit of 8192 bytes gives a budget of 2048; a limit of 1000 gives 250, raised
		// to 512.
		int budget = Math.max(512, limitBytes / 4);

		// Which pictures fit the budget follows the map's iteration order, not cell order.
		for (Map.Entry<Integer, Picture> found : pictures.entrySet()) {
			int cell = found.getKey();
			// The budget is checked before a picture is added, so the last one may overshoot it:
			// at 500 of 512 spent, a 300-byte picture still goes in.
			if (cell < 0 || cell >= cells.length || spent >= budget) continue;

			// A copy of the cell's own entry, so other cells sharing that entry keep it without
			// the preview.
			CompoundTag entry = payload.palette().get(cells[cell]).copy();
			entry.put(KEY, found.getValue().tag());
			spent += found.getValue().wireBytes();

			palette.add(entry);
			cells[cell] = palette.size() - 1;
		}

		// The palette grew, so the cells are repacked and may need a wider width.
		return new Expanded(List.copyOf(palette), IndexArray.of(cells, palette.size()));
	}

	private static Map<Integer, Picture> nestedTags(StructurePayload payload, int limitBytes) {
		Map<Integer, Picture> pictures = new HashMap<>();
		if (payload.blockEntities().isEmpty()) return pictures;

		Vec3i size = payload.header().size();

		// Each nested preview may take an eighth of the limit, never less than 256 bytes.
		int share = Math.max(256, limitBytes / 8);

		for (StructurePayload.BlockEntityEntry entry : payload.blockEntities()) {
			// Counts previews kept, not block entities seen.
			if (pictures.size() >= MAX_ENTRIES) break;

			CompoundTag source = entry.nbt().getCompound("preview");
			if (source.isEmpty()) continue;

			StructurePreview preview = StructurePreview.CODEC.parse(NbtOps.INSTANCE, source)
					.result().orElse(null);
			if (preview == null || preview.cellCount() == 0) continue;

			// Too large for its share: rebuilt within it.
			if (preview.wireBytes() > share) {
				preview = StructurePreview.of(preview.size(), preview.palette(), preview.cells(), share);
			}

			Tag encoded = StructurePreview.CODEC.encodeStart(NbtOps.INSTANCE, preview).result().orElse(null);
			if (encoded instanceof CompoundTag tag) {
				// Positions outside the structure are kept here and dropped in expand; a second
				// preview at the same cell replaces the first.
				pictures.put(flat(entry.localPos(), size), new Picture(tag, preview.wireBytes()));
			}
		}

		return pictures;
	}

	/** Cell index with X varying fastest, then Z, then Y. */
	private static int flat(BlockPos pos, Vec3i size) {
		// Example: in a structure 4 wide and 3 deep, position (1, 2, 2) is 1 + 4 * (2 + 3 * 2) =
		// 33.
		return pos.getX() + size.getX() * (pos.getZ() + size.getZ() * pos.getY());
	}

	private NestedPreviews() {
	}
}
