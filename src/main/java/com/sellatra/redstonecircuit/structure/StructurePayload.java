package com.sellatra.redstonecircuit.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The whole of one module — everything its {@code .nbt} file carries, in
 * memory.
 *
 * <p>Every block state appears once in the {@link #palette}, and each cell of
 * the grid refers to it by index through {@link #indices}. The activation
 * table references cells by local position instead of carrying states of its
 * own.
 *
 * @param header         Identity, size and format version.
 * @param faces          Per face: the activation entries on it.
 * @param manual         The manual activation cells, with their labels.
 * @param output         The output entries, each naming a cell and a face.
 * @param palette        Block states as CompoundTags, indexed by
 *                       {@link #indices}.
 * @param indices        A packed cell -> palette-index array over the whole grid.
 * @param contextShell   Blocks in the one-block ring around the module, as
 *                       palette indices.
 * @param slotData       NBT of slot cells, by local position.
 * @param settingData    Settings NBT of cells, by local position.
 * @param syncTorchData  Sync Torch channels, by local position.
 * @param blockEntities  Block entity NBT, by local position.
 * @param payloadHash    The first four bytes of a SHA-256 over a canonical
 *                       text form of the payload; see {@link #computeHash()}.
 */
public record StructurePayload(PayloadHeader header, Map<Direction, List<ActivationTable.FaceEntry>> faces,
                               List<ActivationTable.ManualEntry> manual, List<ActivationTable.OutputEntry> output,
                               List<CompoundTag> palette, IndexArray indices, List<ShellEntry> contextShell,
                               List<SlotEntry> slotData, List<SettingEntry> settingData,
                               List<SyncTorchEntry> syncTorchData, List<BlockEntityEntry> blockEntities,
                               int payloadHash) {

    /** Takes defensive copies of every list, map and tag, so the payload stays immutable. */
    public StructurePayload {
        Map<Direction, List<ActivationTable.FaceEntry>> copiedFaces = new HashMap<>();
        faces.forEach((direction, entries) -> copiedFaces.put(direction, List.copyOf(entries)));
        faces = Map.copyOf(copiedFaces);
        manual = List.copyOf(manual);
        output = List.copyOf(output);
        List<CompoundTag> copiedPalette = new ArrayList<>(palette.size());
        palette.forEach(tag -> copiedPalette.add(tag.copy()));
        palette = List.copyOf(copiedPalette);
        contextShell = List.copyOf(contextShell);
        slotData = List.copyOf(slotData);
        settingData = List.copyOf(settingData);
        syncTorchData = List.copyOf(syncTorchData);
        blockEntities = List.copyOf(blockEntities);
    }

    /** Convenience constructors for callers without outputs or sync torch data,
     * and in the first case without settings either. */
    public StructurePayload(PayloadHeader header, Map<Direction, List<ActivationTable.FaceEntry>> faces,
                            List<ActivationTable.ManualEntry> manual, List<CompoundTag> palette,
                            IndexArray indices, List<ShellEntry> contextShell, List<SlotEntry> slotData,
                            List<BlockEntityEntry> blockEntities, int payloadHash) {
        this(header, faces, manual, List.of(), palette, indices, contextShell, slotData, List.of(), List.of(),
                blockEntities, payloadHash);
    }

    public StructurePayload(PayloadHeader header, Map<Direction, List<ActivationTable.FaceEntry>> faces,
                            List<ActivationTable.ManualEntry> manual, List<CompoundTag> palette,
                            IndexArray indices, List<ShellEntry> contextShell, List<SlotEntry> slotData,
                            List<SettingEntry> settingData, List<BlockEntityEntry> blockEntities, int payloadHash) {
        this(header, faces, manual, List.of(), palette, indices, contextShell, slotData, settingData, List.of(),
                blockEntities, payloadHash);
    }

    /** One cell (one relative position) and its palette index. */
    public record ShellEntry(BlockPos relativePos, int paletteIndex) {
        public static final Codec<ShellEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(ShellEntry::relativePos),
                Codec.INT.fieldOf("palette").forGetter(ShellEntry::paletteIndex)
        ).apply(instance, ShellEntry::new));
    }

    /** The NBT of one slot at a local position. */
    public record SlotEntry(BlockPos localPos, CompoundTag node) {
        public SlotEntry {
            node = node.copy();
        }

        public static final Codec<SlotEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(SlotEntry::localPos),
                CompoundTag.CODEC.fieldOf("node").forGetter(SlotEntry::node)
        ).apply(instance, SlotEntry::new));
    }

    /** The settings NBT of one cell at a local position. */
    public record SettingEntry(BlockPos localPos, CompoundTag setting) {
        public SettingEntry {
            setting = setting.copy();
        }

        public static final Codec<SettingEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(SettingEntry::localPos),
                CompoundTag.CODEC.fieldOf("setting").forGetter(SettingEntry::setting)
        ).apply(instance, SettingEntry::new));
    }

    /** Minimal model of one Sync Torch: its local position and channel. */
    public record SyncTorchEntry(BlockPos localPos, int channel) {
        public static final Codec<SyncTorchEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(SyncTorchEntry::localPos),
                Codec.INT.fieldOf("channel").forGetter(SyncTorchEntry::channel)
        ).apply(instance, SyncTorchEntry::new));
    }

    /** The data of one block entity at a local position. */
    public record BlockEntityEntry(BlockPos localPos, CompoundTag nbt) {
        public BlockEntityEntry {
            nbt = nbt.copy();
        }

        public static final Codec<BlockEntityEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(BlockEntityEntry::localPos),
                CompoundTag.CODEC.fieldOf("nbt").forGetter(BlockEntityEntry::nbt)
        ).apply(instance, BlockEntityEntry::new));
    }

    /**
     * The most NBT a file or packet is read into before the limits are
     * checked: the budget Create reads a schematic with.
     */
    private static final long READ_QUOTA = 0x20000000L;

    public static final Codec<StructurePayload> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            PayloadHeader.CODEC.fieldOf("header").forGetter(StructurePayload::header),
            Codec.unboundedMap(Direction.CODEC, ActivationTable.FaceEntry.CODEC.listOf())
                    .optionalFieldOf("faces", Map.of()).forGetter(StructurePayload::faces),
            ActivationTable.ManualEntry.CODEC.listOf().optionalFieldOf("manual", List.of())
                    .forGetter(StructurePayload::manual),
            ActivationTable.OUTPUT_CODEC.optionalFieldOf("output", List.of())
                    .forGetter(StructurePayload::output),
            CompoundTag.CODEC.listOf().fieldOf("palette").forGetter(StructurePayload::palette),
            IndexArray.CODEC.fieldOf("indices").forGetter(StructurePayload::indices),
            ShellEntry.CODEC.listOf().optionalFieldOf("context_shell", List.of())
                    .forGetter(StructurePayload::contextShell),
            SlotEntry.CODEC.listOf().optionalFieldOf("slot_data", List.of())
                    .forGetter(StructurePayload::slotData),
            SettingEntry.CODEC.listOf().optionalFieldOf("setting_data", List.of())
                    .forGetter(StructurePayload::settingData),
            SyncTorchEntry.CODEC.listOf().optionalFieldOf("sync_torch_data", List.of())
                    .forGetter(StructurePayload::syncTorchData),
            BlockEntityEntry.CODEC.listOf().optionalFieldOf("block_entities", List.of())
                    .forGetter(StructurePayload::blockEntities),
            Codec.INT.optionalFieldOf("payload_hash", 0).forGetter(StructurePayload::payloadHash)
    ).apply(instance, StructurePayload::new));

    /**
     * Assembles a payload and seals it with its own checksum, so that no
     * caller has to build with a placeholder hash and then replace it.
     */
    public static StructurePayload of(PayloadHeader header,
                                      Map<Direction, List<ActivationTable.FaceEntry>> faces,
                                      List<ActivationTable.ManualEntry> manual,
                                      List<ActivationTable.OutputEntry> output,
                                      List<CompoundTag> palette,
                                      IndexArray indices,
                                      List<ShellEntry> contextShell,
                                      List<SlotEntry> slotData,
                                      List<SettingEntry> settingData,
                                      List<BlockEntityEntry> blockEntities) {
        StructurePayload withoutHash = new StructurePayload(
                header, faces, manual, output, palette, indices, contextShell, slotData,
                settingData, List.of(), blockEntities, 0);
        return withoutHash.withHash(withoutHash.computeHash());
    }

    /** Convenience when a module has no settings. */
    public static StructurePayload of(PayloadHeader header,
                                      Map<Direction, List<ActivationTable.FaceEntry>> faces,
                                      List<ActivationTable.ManualEntry> manual,
                                      List<ActivationTable.OutputEntry> output,
                                      List<CompoundTag> palette,
                                      IndexArray indices, List<ShellEntry> contextShell,
                                      List<SlotEntry> slotData,
                                      List<BlockEntityEntry> blockEntities) {
        return of(header, faces, manual, output, palette, indices, contextShell, slotData,
                List.of(), List.of(), blockEntities);
    }

    /** Convenience for callers that have no outputs. */
    public static StructurePayload of(PayloadHeader header,
                                      Map<Direction, List<ActivationTable.FaceEntry>> faces,
                                      List<ActivationTable.ManualEntry> manual,
                                      List<CompoundTag> palette,
                                      IndexArray indices, List<ShellEntry> contextShell,
                                      List<SlotEntry> slotData,
                                      List<BlockEntityEntry> blockEntities) {
        return of(header, faces, manual, List.of(), palette, indices, contextShell, slotData,
                List.of(), List.of(), blockEntities);
    }

    public static StructurePayload of(PayloadHeader header,
                                      Map<Direction, List<ActivationTable.FaceEntry>> faces,
                                      List<ActivationTable.ManualEntry> manual,
                                      List<ActivationTable.OutputEntry> output,
                                      List<CompoundTag> palette,
                                      IndexArray indices,
                                      List<ShellEntry> contextShell,
                                      List<SlotEntry> slotData,
                                      List<SettingEntry> settingData,
                                      List<SyncTorchEntry> syncTorchData,
                                      List<BlockEntityEntry> blockEntities) {
        StructurePayload withoutHash = new StructurePayload(
                header, faces, manual, output, palette, indices, contextShell, slotData,
                settingData, syncTorchData, blockEntities, 0);
        return withoutHash.withHash(withoutHash.computeHash());
    }

    /**
     * The payload is immutable, so the checksum is filled in by copying.
     */
    public StructurePayload withHash(int hash) {
        return new StructurePayload(header, faces, manual, output, palette, indices,
                contextShell, slotData, settingData, syncTorchData, blockEntities, hash);
    }

    /**
     * The checksum is taken over a stated text form rather than over
     * {@link NbtOps} output.
     *
     * <p>The text is a canonical listing of the fields in a fixed order, with
     * compound keys sorted, so that two equal modules give the same hash.
     */
    public int computeHash() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonicalText().getBytes(StandardCharsets.UTF_8));
            return (digest[0] & 0xFF) << 24
                    | (digest[1] & 0xFF) << 16
                    | (digest[2] & 0xFF) << 8
                    | (digest[3] & 0xFF);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required of every JVM", impossible);
        }
    }

    private String canonicalText() {
        StringBuilder out = new StringBuilder(1024);
        PayloadHeader head = header;
        out.append(head.formatVersion()).append('|').append(head.uuid())
                .append('|').append(head.name())
                .append('|').append(head.size().getX()).append(',')
                .append(head.size().getY()).append(',').append(head.size().getZ())
                .append('|').append(head.relativeOrigin().asLong())
                .append('|').append(head.nestingDepth())
                .append('|').append(head.ioMode().getSerializedName())
                .append('|').append(head.byCut());
        for (Direction direction : Direction.values()) {
            for (ActivationTable.FaceEntry entry : faces.getOrDefault(direction, List.of())) {
                out.append("|f").append(direction.getSerializedName())
                        .append(entry.localPos().asLong()).append(':').append(entry.strength());
            }
        }
        for (ActivationTable.ManualEntry entry : manual) {
            out.append("|m").append(entry.key()).append(entry.localPos().asLong())
                    .append(':').append(entry.strength()).append(':').append(entry.label());
        }
        for (ActivationTable.OutputEntry entry : output) {
            out.append("|o").append(entry.localPos().asLong())
                    .append(entry.face().getSerializedName()).append(':')
                    .append(entry.strength());
        }
        for (CompoundTag tag : palette) {
            appendTag(out, tag);
        }
        out.append("|i").append(indices.bitsPerIndex()).append(':')
                .append(indices.count()).append(':');
        for (int word : indices.words()) {
            out.append(word).append(',');
        }
        // Position-keyed lists are sorted, so their stored order does not change the hash.
        sortedByPosition(contextShell, ShellEntry::relativePos).forEach(entry ->
                out.append("|s").append(entry.relativePos().asLong()).append(':').append(entry.paletteIndex()));
        sortedByPosition(slotData, SlotEntry::localPos).forEach(entry -> {
            out.append("|d").append(entry.localPos().asLong());
            appendTag(out, entry.node());
        });
        sortedByPosition(settingData, SettingEntry::localPos).forEach(entry -> {
            out.append("|t").append(entry.localPos().asLong());
            appendTag(out, entry.setting());
        });
        sortedByPosition(blockEntities, BlockEntityEntry::localPos).forEach(entry -> {
            out.append("|b").append(entry.localPos().asLong());
            appendTag(out, entry.nbt());
        });
        sortedByPosition(syncTorchData, SyncTorchEntry::localPos).forEach(entry ->
                out.append("|c").append(entry.localPos().asLong()).append(':').append(entry.channel()));
        return out.toString();
    }

    private static <T> List<T> sortedByPosition(List<T> list, Function<T, BlockPos> key) {
        List<T> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparingLong(value -> key.apply(value).asLong()));
        return copy;
    }

    private static void appendTag(StringBuilder out, CompoundTag tag) {
        List<String> keys = new ArrayList<>(tag.getAllKeys());
        Collections.sort(keys);
        out.append('{');
        for (String key : keys) {
            out.append(key).append('=');
            var value = tag.get(key);
            if (value instanceof CompoundTag compound) {
                appendTag(out, compound);
            } else if (value instanceof ListTag list) {
                out.append('[');
                for (Tag element : list) {
                    if (element instanceof CompoundTag nested) {
                        appendTag(out, nested);
                    } else {
                        out.append(element);
                    }
                    out.append(',');
                }
                out.append(']');
            } else {
                out.append(value);
            }
            out.append(';');
        }
        out.append('}');
    }
    /**
     * Rejects a file rather than half-load it.
     *
     * @throws PayloadFormatException saying which guard was hit
     */
    public void validate(PayloadLimits limits) throws PayloadFormatException {
        PayloadHeader head = header;
        if (head.formatVersion() != PayloadHeader.CURRENT_FORMAT) {
            throw new PayloadFormatException(
                    "the structure file is format " + head.formatVersion() + ", this build reads format 1");
        }
        Optional<String> refused = limits.refuse(head.size(), palette.size(), indices.count(), manual.size());
        if (refused.isPresent()) {
            throw new PayloadFormatException(refused.get());
        }
        if (!indices.refersOnlyTo(palette.size())) {
            throw new PayloadFormatException(
                    "a block index points outside a palette of " + palette.size() + " entries");
        }
        for (Map.Entry<Direction, List<ActivationTable.FaceEntry>> face : faces.entrySet()) {
            for (ActivationTable.FaceEntry entry : face.getValue()) {
                if (!head.contains(entry.localPos())) {
                    throw new PayloadFormatException("activation entry " + entry.localPos()
                            + " on face " + face.getKey() + " is outside " + head.size().toShortString());
                }
            }
        }
        for (ActivationTable.ManualEntry entry : manual) {
            if (!head.contains(entry.localPos())) {
                throw new PayloadFormatException("manual entry " + entry.localPos()
                        + " is outside " + head.size().toShortString());
            }
        }
        for (ActivationTable.OutputEntry entry : output) {
            if (!head.contains(entry.localPos())) {
                throw new PayloadFormatException("output entry " + entry.localPos()
                        + " is outside " + head.size().toShortString());
            }
        }
        for (BlockEntityEntry entry : blockEntities) {
            if (!head.contains(entry.localPos())) {
                throw new PayloadFormatException("block entity data at " + entry.localPos()
                        + " is outside " + head.size().toShortString());
            }
        }
        for (SlotEntry entry : slotData) {
            if (!head.contains(entry.localPos())) {
                throw new PayloadFormatException("slot data at " + entry.localPos()
                        + " is outside " + head.size().toShortString());
            }
        }
        for (SettingEntry entry : settingData) {
            if (!head.contains(entry.localPos())) {
                throw new PayloadFormatException("clock settings at " + entry.localPos()
                        + " is outside " + head.size().toShortString());
            }
        }
        for (ShellEntry entry : contextShell) {
            if (!insideShell(head, entry.relativePos())) {
                throw new PayloadFormatException("shell data at " + entry.relativePos()
                        + " is not in the ring around " + head.size().toShortString());
            }
            if (entry.paletteIndex() < 0 || entry.paletteIndex() >= palette.size()) {
                throw new PayloadFormatException("shell data at " + entry.relativePos()
                        + " points outside a palette of " + palette.size() + " entries");
            }
        }
    }

    public static boolean insideShell(PayloadHeader header, BlockPos relative) {
        int limitX = header.size().getX();
        int limitY = header.size().getY();
        int limitZ = header.size().getZ();
        if (relative.getX() < -1 || relative.getX() > limitX
                || relative.getY() < -1 || relative.getY() > limitY
                || relative.getZ() < -1 || relative.getZ() > limitZ) {
            return false;
        }
        return relative.getX() == -1 || relative.getX() == limitX
                || relative.getY() == -1 || relative.getY() == limitY
                || relative.getZ() == -1 || relative.getZ() == limitZ;
    }

    /** The palette codec, isolated so that the rest of the class does not
     * depend on how a block state is spelled on disk. */
    public static CompoundTag paletteEntry(BlockState state) {
        return NbtUtils.writeBlockState(state);
    }

    /** Reads a palette entry back. */
    public BlockState resolvePalette(HolderGetter<Block> blocks, int index) {
        return NbtUtils.readBlockState(blocks, palette.get(index));
    }

    /**
     * The whole payload as compressed NBT bytes.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(toTag(), out);
        return out.toByteArray();
    }

    /**
     * The inverse of {@link #toBytes()}.
     *
     * @throws PayloadFormatException when the bytes are not a payload, or fail
     *                                validation
     */
    public static StructurePayload fromBytes(byte[] bytes, PayloadLimits limits) throws PayloadFormatException {
        CompoundTag tag;
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            tag = NbtIo.readCompressed(in, NbtAccounter.create(READ_QUOTA));
        } catch (IOException | RuntimeException corrupt) {
            throw new PayloadFormatException("these bytes are not a readable structure file: " + corrupt, corrupt);
        }
        return fromTag(tag, limits);
    }

    /** Loads a file written by {@link #writeTo}. */
    public static StructurePayload readFrom(Path file, PayloadLimits limits) throws IOException {
        // Opened outside the try, so a file that cannot be opened fails with the plain IOException.
        InputStream opened = Files.newInputStream(file);
        CompoundTag tag;
        try (InputStream in = opened) {
            tag = NbtIo.readCompressed(in, NbtAccounter.create(READ_QUOTA));
        } catch (IOException | RuntimeException corrupt) {
            throw new PayloadFormatException(file + " is not a readable structure file: " + corrupt, corrupt);
        }
        return fromTag(tag, limits);
    }

    public void writeTo(Path file) throws IOException {
        NbtIo.writeCompressed(toTag(), file);
    }

    private static StructurePayload fromTag(CompoundTag tag, PayloadLimits limits) throws PayloadFormatException {
        StructurePayload payload = CODEC.parse(NbtOps.INSTANCE, tag)
                .result()
                .orElseThrow(() -> new PayloadFormatException("the structure file is not in this mod's format"));
        payload.validate(limits);
        return payload;
    }

    private CompoundTag toTag() {
        Tag tag = CODEC.encodeStart(NbtOps.INSTANCE, this)
                .result()
                .orElseThrow(() -> new IllegalStateException("this payload cannot be written"));
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IllegalStateException("a payload must write as a compound tag, got " + tag);
    }

    /** SHA-256 of raw bytes, as lowercase hex. */
    public static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder text = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                text.append(Character.forDigit(value >> 4 & 0xF, 16));
                text.append(Character.forDigit(value & 0xF, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required of every JVM", impossible);
        }
    }
}
