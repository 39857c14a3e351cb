package com.sellatra.redstonecircuit.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;

/**
 * Everything written before the cell array.
 *
 * <p>Every {@code optionalFieldOf} default below is what a payload missing that field decodes to.
 */
public record PayloadHeader(
        int formatVersion,
        UUID uuid,
        /** Sanitised by the compact constructor, so an empty input always yields the default. */
        String name,
        Vec3i size,
        BlockPos relativeOrigin,
        int nestingDepth,
        IoMode ioMode,
        boolean byCut
) {

    public static final int CURRENT_FORMAT = 1;
    public static final String DEFAULT_NAME = "structure";
    public static final int MAX_NAME_LENGTH = 64;

    /**
     * apply() passes the fields to the constructor in the order listed, so this order must match
     * the record components. format_version, uuid and size have no default, so a payload without
     * them fails to decode.
     */
    public static final Codec<PayloadHeader> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("format_version").forGetter(PayloadHeader::formatVersion),
            UUIDUtil.CODEC.fieldOf("uuid").forGetter(PayloadHeader::uuid),
            Codec.STRING.optionalFieldOf("name", DEFAULT_NAME).forGetter(PayloadHeader::name),
            Vec3i.CODEC.fieldOf("size").forGetter(PayloadHeader::size),
            BlockPos.CODEC.optionalFieldOf("relative_origin", BlockPos.ZERO)
                    .forGetter(PayloadHeader::relativeOrigin),
            Codec.INT.optionalFieldOf("nesting_depth", 0)
                    .forGetter(PayloadHeader::nestingDepth),
            IoMode.CODEC.optionalFieldOf("io_mode", IoMode.ACTIVATION_FACES)
                    .forGetter(PayloadHeader::ioMode),
            Codec.BOOL.optionalFieldOf("by_cut", false)
                    .forGetter(PayloadHeader::byCut)
    ).apply(instance, PayloadHeader::new));

    public PayloadHeader {
        // A null or empty name, whether passed in or decoded, becomes DEFAULT_NAME.
        name = name == null || name.isEmpty() ? DEFAULT_NAME : name;
        if (name.length() > MAX_NAME_LENGTH) {
            // Longer names are cut to the first 64 chars rather than rejected.
            name = name.substring(0, MAX_NAME_LENGTH);
        }
    }

    /** A header in the current format with no nesting. */
    public static PayloadHeader fresh(UUID uuid, String name, Vec3i size, BlockPos relativeOrigin,
                                      IoMode ioMode, boolean byCut) {
        // Nesting depth is always 0 here. Only the canonical constructor or the codec can set
        // another value.
        return new PayloadHeader(CURRENT_FORMAT, uuid, name, size, relativeOrigin, 0, ioMode, byCut);
    }

    /** The box's cell count, computed as a long so a large box cannot overflow. */
    public long volume() {
        // The cast comes before the first multiply. For example, 2000 on each axis is
        // 8,000,000,000 cells, which is more than an int holds.
        return (long) size.getX() * size.getY() * size.getZ();
    }

    /** Whether {@code localPos} falls inside the box. */
    public boolean contains(BlockPos localPos) {
        // Lower bounds are inclusive and upper bounds exclusive, so valid local positions run from
        // 0 to size - 1.
        return localPos.getX() >= 0 && localPos.getX() < size.getX()
                && localPos.getY() >= 0 && localPos.getY() < size.getY()
                && localPos.getZ() >= 0 && localPos.getZ() < size.getZ();
    }
}
