package com.sellatra.redstonecircuit.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The cell grid itself: one palette index per cell, packed to the bit width the palette needs.
 * <p>
 * Cell {@code i} takes bits [i*bits, i*bits+bits) counted from the lowest bit of word
 * {@code i*bits >>> 5}, and continues into the next word when it does not fit.
 * <p>
 * Immutable by construction and validated outward: a wrong width, a negative count or a
 * word array of the wrong length is rejected rather than clamped.
 */
public record IndexArray(int bitsPerIndex, int count, int[] words) {
	public static final Codec<IndexArray> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.fieldOf("bits").forGetter(IndexArray::bitsPerIndex),
			Codec.INT.fieldOf("count").forGetter(IndexArray::count),
			Codec.INT_STREAM.fieldOf("words").forGetter(array -> IntStream.of(array.words())))
			.apply(instance, (bits, cells, stream) -> new IndexArray(bits, cells, stream.toArray())));

	public static final StreamCodec<FriendlyByteBuf, IndexArray> STREAM_CODEC = StreamCodec.of(
			(buffer, array) -> {
				buffer.writeVarInt(array.bitsPerIndex);
				buffer.writeVarInt(array.count);
				buffer.writeVarInt(array.words.length);
				for (int word : array.words) {
					buffer.writeInt(word);
				}
			},
			buffer -> {
				int bits = buffer.readVarInt();
				int count = buffer.readVarInt();

				int words = buffer.readVarInt();
				// Each word takes 4 bytes, so a length beyond readableBytes / 4 cannot be real and
				// is refused before the array is allocated.
				if (words < 0 || words > wordCount(count, bits) + 1 || words > buffer.readableBytes() / 4) {
					throw new DecoderException("an index array of " + count + " cell(s) at " + bits
							+ " bit(s) cannot have " + words + " word(s)");
				}

				int[] data = new int[words];
				for (int i = 0; i < words; i++) {
					data[i] = buffer.readInt();
				}

				return new IndexArray(bits, count, data);
			});

	public IndexArray {
		if (bitsPerIndex < 1 || bitsPerIndex > 32) {
			throw new IllegalArgumentException("bits per index out of range: " + bitsPerIndex);
		}

		if (count < 0) {
			throw new IllegalArgumentException("negative cell count: " + count);
		}

		// Exact, and stricter than the stream decoder's bound.
		int expected = wordCount(count, bitsPerIndex);
		if (words.length != expected) {
			throw new IllegalArgumentException("expected " + expected + " word(s) for " + count
					+ " cells at " + bitsPerIndex + " bit(s), got " + words.length);
		}

		// Defensive copy, so the caller's array cannot change this one.
		words = words.clone();
	}

	/**
	 * Packs a palette-index list.
	 *
	 * @throws IllegalArgumentException when an index is negative or outside the palette
	 */
	public static IndexArray of(int[] indices, int paletteSize) {
		if (paletteSize < 1) {
			throw new IllegalArgumentException("palette size must be positive, got " + paletteSize);
		}

		int bits = bitsFor(paletteSize);
		// The words start zeroed, which put relies on.
		int[] words = new int[wordCount(indices.length, bits)];

		for (int i = 0; i < indices.length; i++) {
			int index = indices[i];
			if (index < 0 || index >= paletteSize) {
				throw new IllegalArgumentException("index " + index + " at cell " + i
						+ " is outside a palette of " + paletteSize);
			}
			put(words, i, bits, index);
		}

		return new IndexArray(bits, indices.length, words);
	}

	/** A valid empty array: zero cells cannot contradict any palette. */
	public static IndexArray empty() {
		return new IndexArray(1, 0, new int[0]);
	}

	/** The narrowest width that represents {@code paletteSize} indices; never less than 1. */
	public static int bitsFor(int paletteSize) {
		// Example: a palette of 5 needs indices 0..4, and 32 - numberOfLeadingZeros(4) = 3 bits; a
		// palette of 4 needs 2 bits.
		return paletteSize <= 1 ? 1 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
	}

	private static int wordCount(int count, int bits) {
		// In long so that count * bits cannot overflow. Example: 10 cells at 3 bits are 30 bits,
		// one word; 11 cells are 33 bits, two words.
		return (int) (((long) count * bits + 31L) / 32L);
	}

	private static void put(int[] words, int index, int bits, int value) {
		long bit = (long) index * bits;
		// bit >>> 5 is bit / 32 and bit & 31 is bit % 32. Example: cell 11 at 3 bits starts at bit
		// 33, word 1, shift 1.
		int word = (int) (bit >>> 5);
		int shift = (int) (bit & 31L);

		words[word] |= value << shift;

		// A width that is not a power of two can continue into the next word. Every index is
		// written into zeroed words, so the overflow needs a bare OR, never a read-modify-write.
		if (shift + bits > 32) {
			// Example: cell 10 at 3 bits starts at bit 30; two bits fit in word 0, and value >>> 2
			// puts the top bit at bit 0 of word 1.
			words[word + 1] |= value >>> (32 - shift);
		}
	}

	/** The palette index of cell {@code cell}, or -1 when it is outside the array. */
	public int get(int cell) {
		if (cell < 0 || cell >= count) return -1;

		long bit = (long) cell * bitsPerIndex;
		int word = (int) (bit >>> 5);
		int shift = (int) (bit & 31L);

		// Masked to an unsigned long so that a set sign bit does not spread ones when shifted.
		long value = (words[word] & 0xFFFFFFFFL) >>> shift;

		if (shift + bitsPerIndex > 32 && word + 1 < words.length) {
			value |= (words[word + 1] & 0xFFFFFFFFL) << (32 - shift);
		}

		// In long so that a 32-bit width gets a full mask; in int, 1 << 32 would be 1.
		return (int) (value & ((1L << bitsPerIndex) - 1L));
	}

	/** Unpacked copy, for code that needs the flat view rather than a random access. */
	public int[] toIntArray() {
		int[] out = new int[count];
		for (int i = 0; i < count; i++) {
			out[i] = get(i);
		}
		return out;
	}

	/** The packed size in bytes. */
	public int byteSize() {
		return words.length * 4;
	}

	/** Every cell indexes a real palette entry. */
	public boolean refersOnlyTo(int paletteSize) {
		for (int i = 0; i < count; i++) {
			// A 3-bit width can hold 7 while the palette has only 5 entries, so a decoded array
			// can point past its palette.
			if (get(i) >= paletteSize) return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object other) {
		// Overridden because a record's default equals compares the array by identity, not by
		// content.
		return other instanceof IndexArray array
				&& bitsPerIndex == array.bitsPerIndex
				&& count == array.count
				&& Arrays.equals(words, array.words);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bitsPerIndex, count, Arrays.hashCode(words));
	}

	@Override
	public String toString() {
		return "IndexArray[" + count + " cell(s), " + bitsPerIndex + " bit(s), " + byteSize() + " byte(s)]";
	}
}
