/*
 * Holds the summary of a stored structure: its id, name, size, I/O mode, nesting depth, face,
 * manual and output tables, and an optional preview. It also defines a map-style CODEC and a byte
 * STREAM_CODEC for it. Every constructor, both codecs and the two of factories end in the compact
 * constructor, so a built record has a non-empty name and immutable tables. The stream format is
 * one fixed field order that read must consume exactly as write produces it, with the manual and
 * output counts checked against PayloadLimits.DEFAULT before any list is allocated.
 */
package com.sellatra.redstonecircuit.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * Summary of a stored structure - the header plus the configured profiles
 * plus an optional cross-section preview.
 */
public record StructureProductData(
        UUID id,
        String name,
        Vec3i size,
        IoMode ioMode,
        int nestingDepth,
        Map<Direction, List<ActivationTable.FaceEntry>> faces,
        List<ActivationTable.ManualEntry> manual,
        List<ActivationTable.OutputEntry> output,
        @Nullable StructurePreview preview
) {
    /**
     * Falls back to the default name when none is given and stores
     * immutable copies of the tables, treating null as empty.
     */
    public StructureProductData {
        // A null or empty name becomes "structure", the same default CODEC uses for a missing
        // name, so no instance holds an empty name.
        name = name == null || name.isEmpty() ? "structure" : name;
        // Map.copyOf and List.copyOf make immutable copies, so later changes to the caller's
        // collections do not reach the record; they also reject null keys, values and elements.
        faces = faces == null ? Map.of() : Map.copyOf(faces);
        manual = manual == null ? List.of() : List.copyOf(manual);
        output = output == null ? List.of() : List.copyOf(output);
    }

    /** Header-only data with empty tables and no preview. */
    public StructureProductData(UUID id, String name, Vec3i size, IoMode ioMode,
                                int nestingDepth) {
        // Empty tables and a null preview, for callers that only have the header.
        this(id, name, size, ioMode, nestingDepth, Map.of(), List.of(), List.of(), null);
    }

    /** Data with activation faces only and no preview. */
    public StructureProductData(UUID id, String name, Vec3i size, IoMode ioMode,
                                int nestingDepth, Map<Direction, List<ActivationTable.FaceEntry>> faces) {
        // Only the manual and output tables are empty here, and there is no preview.
        this(id, name, size, ioMode, nestingDepth, faces, List.of(), List.of(), null);
    }

    /** Data without an output table. */
    public StructureProductData(UUID id, String name, Vec3i size, IoMode ioMode,
                                int nestingDepth, Map<Direction, List<ActivationTable.FaceEntry>> faces,
                                List<ActivationTable.ManualEntry> manual, @Nullable StructurePreview preview) {
        // The output table is left empty.
        this(id, name, size, ioMode, nestingDepth, faces, manual, List.of(), preview);
    }

    /**
     * Only id and size are required. A missing io_mode decodes to ACTIVATION_FACES, nesting_depth
     * to 0, and any missing table to empty. The preview goes through Optional: null is left out on
     * encode, and an absent field becomes null on decode.
     */
    public static final Codec<StructureProductData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(StructureProductData::id),
            Codec.STRING.optionalFieldOf("name", "structure").forGetter(StructureProductData::name),
            Vec3i.CODEC.fieldOf("size").forGetter(StructureProductData::size),
            IoMode.CODEC.optionalFieldOf("io_mode", IoMode.ACTIVATION_FACES)
                    .forGetter(StructureProductData::ioMode),
            Codec.INT.optionalFieldOf("nesting_depth", 0).forGetter(StructureProductData::nestingDepth),
            ActivationTable.TABLE_CODEC.optionalFieldOf("faces", Map.of())
                    .forGetter(StructureProductData::faces),
            ActivationTable.ManualEntry.CODEC.listOf().optionalFieldOf("manual", List.of())
                    .forGetter(StructureProductData::manual),
            ActivationTable.OUTPUT_CODEC.optionalFieldOf("output", List.of())
                    .forGetter(StructureProductData::output),
            StructurePreview.CODEC.optionalFieldOf("preview").forGetter(d ->
                    Optional.ofNullable(d.preview))
    ).apply(i, (id, name, size, ioMode, nesting, faces, manual, output, preview) ->
            new StructureProductData(id, name, size, ioMode, nesting, faces, manual, output,
                    preview.orElse(null))));

    /**
     * Each axis is written as a VarInt, so a 3x2x5 size takes three bytes. The reader must take x,
     * y and z in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, Vec3i> SIZE_STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeVarInt(v.getX());
                buf.writeVarInt(v.getY());
                buf.writeVarInt(v.getZ());
            },
            buf -> new Vec3i(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );

    /**
     * Delegates to write and read below, which must stay in step field for field.
     */
    public static final StreamCodec<FriendlyByteBuf, StructureProductData> STREAM_CODEC =
            StreamCodec.of(StructureProductData::write, StructureProductData::read);

    /**
     * Field order here is the wire format. Any field added, removed or reordered must be changed
     * in read as well.
     */
    private static void write(FriendlyByteBuf buf, StructureProductData v) {
        UUIDUtil.STREAM_CODEC.encode(buf, v.id);
        // writeUtf with a limit of 64 fails on a longer name, and read applies the same limit.
        buf.writeUtf(v.name, 64);
        SIZE_STREAM_CODEC.encode(buf, v.size);
        IoMode.STREAM_CODEC.encode(buf, v.ioMode);
        buf.writeVarInt(v.nestingDepth);
        ActivationTable.TABLE_STREAM_CODEC.encode(buf, v.faces);
        // Each list is prefixed with its size so read knows how many entries follow. For example,
        // two manual entries write 2 and then two encoded entries.
        buf.writeVarInt(v.manual.size());
        for (ActivationTable.ManualEntry e : v.manual) {
            ActivationTable.MANUAL_STREAM_CODEC.encode(buf, e);
        }
        buf.writeVarInt(v.output.size());
        for (ActivationTable.OutputEntry e : v.output) {
            ActivationTable.OUTPUT_STREAM_CODEC.encode(buf, e);
        }
        // A one-byte presence flag stands in for the nullable preview.
        buf.writeBoolean(v.preview != null);
        if (v.preview != null) {
            StructurePreview.STREAM_CODEC.encode(buf, v.preview);
        }
    }

    private static StructureProductData read(FriendlyByteBuf buf) {
        UUID id = UUIDUtil.STREAM_CODEC.decode(buf);
        String name = buf.readUtf(64);
        Vec3i size = SIZE_STREAM_CODEC.decode(buf);
        IoMode ioMode = IoMode.STREAM_CODEC.decode(buf);
        int nesting = buf.readVarInt();
        Map<Direction, List<ActivationTable.FaceEntry>> faces = ActivationTable.TABLE_STREAM_CODEC.decode(buf);
        int manualCount = buf.readVarInt();
        // The count is checked before the ArrayList is sized. A negative or oversized value stops
        // decoding instead of forcing a huge allocation or a long loop.
        if (manualCount < 0 || manualCount > PayloadLimits.DEFAULT.maxManualEntries()) {
            throw new DecoderException(
                    "a manual panel cannot hold " + manualCount + " entries");
        }
        List<ActivationTable.ManualEntry> manual = new ArrayList<>(manualCount);
        for (int i = 0; i < manualCount; i++) {
            manual.add(ActivationTable.MANUAL_STREAM_CODEC.decode(buf));
        }
        // The output table is bounded by the maximum structure volume.
        int outputCount = buf.readVarInt();
        // With a 4x4x4 maximum, a count of 65 would be rejected here.
        if (outputCount < 0 || outputCount > PayloadLimits.DEFAULT.maxVolume()) {
            throw new DecoderException(
                    "an output table cannot hold " + outputCount + " entries");
        }
        List<ActivationTable.OutputEntry> output = new ArrayList<>(outputCount);
        for (int i = 0; i < outputCount; i++) {
            output.add(ActivationTable.OUTPUT_STREAM_CODEC.decode(buf));
        }
        // The preview is decoded only when the presence flag read here is true.
        StructurePreview preview = buf.readBoolean() ? StructurePreview.STREAM_CODEC.decode(buf) : null;
        // Going through the canonical constructor copies the freshly built lists into immutable
        // ones and applies the name default.
        return new StructureProductData(id, name, size, ioMode, nesting, faces, manual, output, preview);
    }

    /** Builds the data from a full payload, including its preview. */
    public static StructureProductData of(StructurePayload payload, int previewBytes, int previewCells) {
        // Header fields come from the payload, and the tables come straight from the payload. The
        // preview is built with the given byte and cell limits.
        PayloadHeader h = payload.header();
        return new StructureProductData(h.uuid(), h.name(), h.size(), h.ioMode(), h.nestingDepth(),
                payload.faces(), payload.manual(), payload.output(),
                StructurePreview.ofPayload(payload, previewBytes, previewCells));
    }

    /** Builds header-only data from a payload header. */
    public static StructureProductData of(PayloadHeader h) {
        // Uses the header-only constructor, so the tables are empty and the preview is null.
        return new StructureProductData(h.uuid(), h.name(), h.size(), h.ioMode(), h.nestingDepth());
    }
}
