package com.sellatra.redstonecircuit.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What the outside world sees of a structure: where power goes in and where it comes out.
 * <p>
 * {@code ACTIVATION_FACES} mode uses a table of entries per face; {@code MANUAL} mode uses a
 * list of keyed entries, each naming an interior cell, the strength it emits and a label.
 */
public final class ActivationTable {
	public static final int MIN_STRENGTH = 0;
	public static final int MAX_STRENGTH = 15;

	public static final int MAX_KEY_LENGTH = 64;
	public static final int MAX_LABEL_LENGTH = 64;

	// -------------------------------------------------------------- entry types

	/** Automatic mode: one cell listed on a face of the table, with its signal strength. */
	public record FaceEntry(BlockPos localPos, int strength) {
		public static final Codec<FaceEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				BlockPos.CODEC.fieldOf("pos").forGetter(FaceEntry::localPos),
				Codec.intRange(MIN_STRENGTH, MAX_STRENGTH).fieldOf("strength").forGetter(FaceEntry::strength))
				.apply(instance, FaceEntry::new));

		public FaceEntry {
			// Clamped here, so code that builds an entry with 20 gets 15; the map codec instead
			// refuses out-of-range values while decoding.
			strength = Math.clamp(strength, MIN_STRENGTH, MAX_STRENGTH);
		}
	}

	/**
	 * Manual mode: the entry pressed as {@code key}, the interior cell it drives, the
	 * {@code strength} it emits and the {@code label} shown for it.
	 */
	public record ManualEntry(String key, BlockPos localPos, int strength, String label) {
		public static final Codec<ManualEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.fieldOf("key").forGetter(ManualEntry::key),
				BlockPos.CODEC.fieldOf("pos").forGetter(ManualEntry::localPos),
				Codec.intRange(MIN_STRENGTH, MAX_STRENGTH).fieldOf("strength").forGetter(ManualEntry::strength),
				Codec.STRING.optionalFieldOf("label", "").forGetter(ManualEntry::label))
				.apply(instance, ManualEntry::new));

		public ManualEntry {
			// Null key or label becomes the empty string, so the codecs and the length checks
			// never see null.
			key = key == null ? "" : key;
			label = label == null ? "" : label;
			strength = Math.clamp(strength, MIN_STRENGTH, MAX_STRENGTH);
		}
	}

	/** An interior cell that can be read from the outside, and the face it is read through. */
	public record OutputEntry(BlockPos localPos, Direction face, int strength) {
		public static final Codec<OutputEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				BlockPos.CODEC.fieldOf("pos").forGetter(OutputEntry::localPos),
				Direction.CODEC.fieldOf("face").forGetter(OutputEntry::face),
				Codec.intRange(MIN_STRENGTH, MAX_STRENGTH).fieldOf("strength").forGetter(OutputEntry::strength))
				.apply(instance, OutputEntry::new));

		/**
		 * Strength is clamped, but a null face fails construction immediately rather than at
		 * encode time.
		 */
		public OutputEntry {
			strength = Math.clamp(strength, MIN_STRENGTH, MAX_STRENGTH);
			Objects.requireNonNull(face, "an output entry has to name a face");
		}
	}

	// ------------------------------------------------------------------ codecs

	public static final Codec<List<OutputEntry>> OUTPUT_CODEC = OutputEntry.CODEC.listOf();

	public static final StreamCodec<FriendlyByteBuf, OutputEntry> OUTPUT_STREAM_CODEC = StreamCodec.of(
			(buffer, entry) -> {
				BlockPos.STREAM_CODEC.encode(buffer, entry.localPos());
				buffer.writeEnum(entry.face());
				buffer.writeVarInt(entry.strength());
			},
			buffer -> {
				BlockPos pos = BlockPos.STREAM_CODEC.decode(buffer);
				Direction face = buffer.readEnum(Direction.class);
				int strength = buffer.readVarInt();
				// Rejected as read rather than clamped.
				if (strength < MIN_STRENGTH || strength > MAX_STRENGTH) {
					throw new DecoderException("an output entry cannot emit " + strength);
				}
				return new OutputEntry(pos, face, strength);
			});

	public static final StreamCodec<FriendlyByteBuf, ManualEntry> MANUAL_STREAM_CODEC = StreamCodec.of(
			(buffer, entry) -> {
				ByteBufCodecs.STRING_UTF8.encode(buffer, entry.key());
				BlockPos.STREAM_CODEC.encode(buffer, entry.localPos());
				buffer.writeVarInt(entry.strength());
				ByteBufCodecs.STRING_UTF8.encode(buffer, entry.label());
			},
			buffer -> {
				String key = ByteBufCodecs.STRING_UTF8.decode(buffer);
				BlockPos pos = BlockPos.STREAM_CODEC.decode(buffer);
				int strength = buffer.readVarInt();
				// Checked before the label is read, so a bad strength stops decoding early.
				if (strength < MIN_STRENGTH || strength > MAX_STRENGTH) {
					throw new DecoderException("a manual entry cannot push " + strength);
				}
				String label = ByteBufCodecs.STRING_UTF8.decode(buffer);
				// Lengths count UTF-16 chars: a key of 65 chars is refused, one of 64 passes.
				if (key.length() > MAX_KEY_LENGTH || label.length() > MAX_LABEL_LENGTH) {
					throw new DecoderException("a manual entry's key or label is too long");
				}
				return new ManualEntry(key, pos, strength, label);
			});

	/** Face table: each face's list of entries. */
	public static final Codec<Map<Direction, List<FaceEntry>>> TABLE_CODEC =
			Codec.unboundedMap(Direction.CODEC, FaceEntry.CODEC.listOf());

	/**
	 * Strength goes through unchecked here and the FaceEntry constructor clamps it, so a face
	 * entry with 20 on the wire decodes as 15.
	 */
	public static final StreamCodec<FriendlyByteBuf, FaceEntry> FACE_STREAM_CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, FaceEntry::localPos,
			ByteBufCodecs.VAR_INT, FaceEntry::strength,
			FaceEntry::new);

	public static final StreamCodec<FriendlyByteBuf, Map<Direction, List<FaceEntry>>> TABLE_STREAM_CODEC = StreamCodec.of(
			ActivationTable::writeTable, ActivationTable::readTable);

	/**
	 * Refusal over clipping: a message when {@code entries} holds more than {@code limit}
	 * entries, empty otherwise.
	 */
	public static Optional<String> refuse(List<?> entries, int limit, String what) {
		// A list exactly at the limit passes.
		if (entries.size() <= limit) return Optional.empty();
		return Optional.of(what + " has " + entries.size() + " entries, the limit is " + limit);
	}

	// ------------------------------------------------------------------ network

	/** One face's entries. A null table, an absent face and an empty list are the same. */
	public static List<FaceEntry> entries(Map<Direction, List<FaceEntry>> table, Direction face) {
		if (table == null) return List.of();
		return table.getOrDefault(face, List.of());
	}

	private static void writeTable(FriendlyByteBuf buffer, Map<Direction, List<FaceEntry>> table) {
		Map<Direction, List<FaceEntry>> safe = table == null ? Map.of() : table;

		// The face count precedes the faces on the wire, so it has to be known first. Empty faces
		// are left out, so an empty list and an absent face encode the same.
		int faces = 0;
		for (Direction face : Direction.values()) {
			if (!entries(safe, face).isEmpty()) faces++;
		}
		buffer.writeVarInt(faces);

		// Faces are written in Direction order, so equal tables encode to the same bytes whatever
		// the map's iteration order.
		for (Direction face : Direction.values()) {
			List<FaceEntry> entries = entries(safe, face);
			if (entries.isEmpty()) continue;

			buffer.writeEnum(face);
			buffer.writeVarInt(entries.size());

			for (FaceEntry entry : entries) {
				FACE_STREAM_CODEC.encode(buffer, entry);
			}
		}
	}

	private static Map<Direction, List<FaceEntry>> readTable(FriendlyByteBuf buffer) {
		int faces = buffer.readVarInt();
		// Bounded by the six directions before anything is read or allocated.
		if (faces < 0 || faces > Direction.values().length) {
			throw new DecoderException("a face table has at most 6 faces, got " + faces);
		}

		Map<Direction, List<FaceEntry>> table = new EnumMap<>(Direction.class);

		for (int i = 0; i < faces; i++) {
			// A face sent twice keeps only its last list.
			Direction face = buffer.readEnum(Direction.class);

			int count = buffer.readVarInt();
			// Checked against the payload volume limit before the list is sized, so a forged count
			// cannot reserve a huge list.
			if (count < 0 || count > PayloadLimits.DEFAULT.maxVolume()) {
				throw new DecoderException("a face table cannot hold " + count + " entries");
			}

			List<FaceEntry> entries = new ArrayList<>(count);
			for (int j = 0; j < count; j++) {
				entries.add(FACE_STREAM_CODEC.decode(buffer));
			}
			table.put(face, List.copyOf(entries));
		}

		// Both levels are copied into unmodifiable collections, so a decoded table cannot be
		// changed by its receiver.
		return Map.copyOf(table);
	}

	private ActivationTable() {
	}
}
