package com.sellatra.redstonecircuit.structure;

import com.mojang.serialization.Codec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * How a structure is driven from the outside.
 * <p>
 * {@code ACTIVATION_FACES} is the automatic mode, driven through the faces of the exterior.
 * {@code MANUAL} is the pressable one, driven by keys the player presses.
 */
public enum IoMode implements StringRepresentable {
	/**
	 * The stream codec sends ordinals and the map codec sends these names, so reordering or
	 * renaming changes what is decoded.
	 */
	ACTIVATION_FACES("activation_faces"),
	MANUAL("manual");

	public static final Codec<IoMode> CODEC = StringRepresentable.fromEnum(IoMode::values);

	// Unknown ordinals fall back to ACTIVATION_FACES.
	public static final StreamCodec<FriendlyByteBuf, IoMode> STREAM_CODEC = StreamCodec.of(
			(buffer, mode) -> buffer.writeByte(mode.ordinal()),
			buffer -> {
				// Read unsigned, so the ordinal is 0..255 and only the upper bound can fail.
				int ordinal = buffer.readUnsignedByte();
				IoMode[] values = values();
				return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ACTIVATION_FACES;
			});

	private final String name;

	IoMode(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}
}
