package com.sellatra.redstonecircuit.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * A scaled-down copy of a structure. Each cube of {@code scale}³ raw cells becomes one preview cell
 * holding a representative block of that cube, or air when the cube holds no block.
 * <p>
 * The {@code scale} is the smallest one at which the preview stays within the given cell count and
 * fits in the given number of bytes, checked by actually encoding it.
 */
public record StructurePreview(Vec3i size, int scale, List<CompoundTag> palette, IndexArray cells, int hash) {
    /** The largest scale ever used; a preview is built at this scale even if it still does not fit. */
    public static final int MAX_SCALE = 8;

    /** A one-cell preview holding only air. */
    public static final StructurePreview EMPTY = new StructurePreview(new Vec3i(1, 1, 1), 1,
            List.of(airTag()), IndexArray.of(new int[]{0}, 1), 0);

    /// The block names that count as air and are not kept as blocks in the preview.
    private static final List<String> AIR_NAMES = List.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    private static CompoundTag airTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", "minecraft:air");
        return tag;
    }

    public static final Codec<StructurePreview> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Vec3i.CODEC.fieldOf("size").forGetter(StructurePreview::size),
                    Codec.INT.optionalFieldOf("scale", 1).forGetter(StructurePreview::scale),
                    CompoundTag.CODEC.listOf().fieldOf("palette").forGetter(StructurePreview::palette),
                    IndexArray.CODEC.fieldOf("cells").forGetter(StructurePreview::cells)
            )
            .apply(instance, (size, scale, palette, cells) -> new StructurePreview(size, scale, palette, cells, 0)));

    public static final StreamCodec<FriendlyByteBuf, StructurePreview> STREAM_CODEC = StreamCodec.of(
            (buffer, preview) -> {
                writeSize(buffer, preview.size());
                buffer.writeVarInt(preview.scale());
                buffer.writeVarInt(preview.palette().size());
                for (CompoundTag entry : preview.palette()) {
                    ByteBufCodecs.COMPOUND_TAG.encode(buffer, entry);
                }
                IndexArray.STREAM_CODEC.encode(buffer, preview.cells());
            },
            buffer -> {
                Vec3i size = readSize(buffer);
                int scale = buffer.readVarInt();
                int paletteSize = buffer.readVarInt();
                // A palette needs at least the air entry at index 0. The count is bounded before
                // it sizes the list, so a huge count read from the wire never reserves capacity.
                if (paletteSize < 1 || paletteSize > PayloadLimits.DEFAULT.maxVolume()) {
                    throw new DecoderException("a preview palette cannot hold " + paletteSize + " entries");
                }
                List<CompoundTag> palette = new ArrayList<>(paletteSize);
                for (int i = 0; i < paletteSize; i++) {
                    palette.add(ByteBufCodecs.COMPOUND_TAG.decode(buffer));
                }
                IndexArray cells = IndexArray.STREAM_CODEC.decode(buffer);
                if (cells.count() > PayloadLimits.DEFAULT.maxVolume()) {
                    throw new DecoderException("a preview cannot hold " + cells.count() + " cells");
                }
                // A scale below 1 read from the wire is raised to 1, so a decoded preview never
                // carries a zero or negative scale.
                return new StructurePreview(size, Math.max(1, scale), palette, cells, 0);
            }
    );

    public StructurePreview {
        // This copy is unmodifiable and throws on null entries.
        palette = List.copyOf(palette);
        // Any hash passed in is discarded and recomputed from the other four components, so the
        // codecs and build pass 0. Equal previews get equal hashes however they were made.
        hash = Objects.hash(size, scale, palette, cells);
    }

    /** How many cells the preview holds. */
    public int cellCount() {
        return cells.count();
    }

    /** Where a preview cell is, laid out like a structure's cells. */
    public int index(int x, int y, int z) {
        // The x coordinate varies fastest, then z, then y. For a 4-wide, 3-deep preview, (1, 2, 2)
        // gives 1 + 4 * (2 + 3 * 2) = 33.
        return x + size.getX() * (z + size.getZ() * y);
    }

    /** How many bytes the preview takes when written with {@link #STREAM_CODEC}. */
    public int wireBytes() {
        // This encodes the whole preview on every call. Both describe and each scale tried in of
        // pay that cost.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        STREAM_CODEC.encode(buffer, this);
        return buffer.readableBytes();
    }

    /** How many cells hold a block other than air. */
    public int filledCells() {
        int filled = 0;
        for (int i = 0; i < cells.count(); i++) {
            int index = cells.get(i);
            // Indices outside the palette are not counted as filled.
            if (index >= 0 && index < palette.size() && !isAir(palette.get(index))) {
                filled++;
            }
        }
        return filled;
    }

    /** A one-line summary of the preview's size, scale, fill and encoded size. */
    public String describe() {
        return size.getX() + "x" + size.getY() + "x" + size.getZ() + " at scale " + scale
                + ", " + filledCells() + "/" + cells.count() + " cell(s) filled"
                + ", palette " + palette.size() + ", " + wireBytes() + " byte(s) on the wire";
    }

    /** Whether a palette entry names one of the air blocks. */
    public static boolean isAir(CompoundTag entry) {
        return AIR_NAMES.contains(entry.getString("Name"));
    }

    /**
     * Shrink a structure to the preview at the smallest scale that holds at most {@code maxCells}
     * cells and encodes to at most {@code maxBytes} bytes, falling back to {@link #MAX_SCALE}.
     */
    public static StructurePreview of(Vec3i size, List<CompoundTag> palette, IndexArray source, int maxBytes) {
        // Only the byte limit applies; the cell count is left unbounded.
        return of(size, palette, source, maxBytes, Integer.MAX_VALUE);
    }

    public static StructurePreview of(Vec3i size, List<CompoundTag> palette, IndexArray source, int maxBytes, int maxCells) {
        // Only scales 1 to MAX_SCALE - 1 are tried. A scale whose cell count is over maxCells is
        // skipped before anything is built or encoded.
        for (int scale = 1; scale < MAX_SCALE; scale++) {
            if (cellCountAt(size, scale) > maxCells) {
                continue;
            }

            StructurePreview candidate = build(size, palette, source, scale);
            if (candidate.wireBytes() <= maxBytes) {
                return candidate;
            }
        }
        // This fallback is built without checking either maxBytes or maxCells.
        return build(size, palette, source, MAX_SCALE);
    }

    /** How many cells a preview of {@code size} made at {@code scale} holds. */
    public static int cellCountAt(Vec3i size, int scale) {
        // Partial tiles round up. A 10x5x3 structure at scale 4 gives 3 * 2 * 1 = 6 cells.
        return ceilDiv(size.getX(), scale) * ceilDiv(size.getY(), scale) * ceilDiv(size.getZ(), scale);
    }

    /**
     * Build the preview at one scale: every tile of {@code scale}³ raw cells gets its representative
     * block, and the palette is rebuilt from the blocks that are actually used, with air first.
     */
    static StructurePreview build(Vec3i size, List<CompoundTag> palette, IndexArray source, int scale) {
        // Only the first air entry becomes airIndex. It stays -1 when the palette has none.
        int airIndex = -1;
        for (int i = 0; i < palette.size(); i++) {
            if (isAir(palette.get(i))) {
                airIndex = i;
                break;
            }
        }

        int sideX = ceilDiv(size.getX(), scale);
        int sideY = ceilDiv(size.getY(), scale);
        int sideZ = ceilDiv(size.getZ(), scale);

        /// A tile shows its most common block; ties are broken by block name, and then by palette
        /// index, so the same block wins every time.
        StructurePreviewCells.RawCells raw = (x, y, z) -> source.get(x + size.getX() * (z + size.getZ() * y));
        int air = airIndex;
        // Empty covers out-of-range indices, the chosen air index, and any other air-named entry
        // at a different index.
        IntPredicate empty = index -> index < 0 || index >= palette.size() || index == air || isAir(palette.get(index));
        StructurePreviewCells.Rank byName =
                (left, right) -> palette.get(left).getString("Name").compareTo(palette.get(right).getString("Name"));

        int[] chosen = new int[sideX * sideY * sideZ];
        for (int y = 0; y < sideY; y++) {
            for (int z = 0; z < sideZ; z++) {
                for (int x = 0; x < sideX; x++) {
                    chosen[x + sideX * (z + sideZ * y)] = StructurePreviewCells.representative(
                            size, raw, empty, airIndex, x, y, z, scale, byName);
                }
            }
        }

        /// The palette is rebuilt from the tiles that are used, so the preview sends only the
        /// blocks it still shows.
        List<CompoundTag> previewPalette = new ArrayList<>();
        // Entry 0 of the preview palette is always air: the source's own air tag, or a plain one.
        previewPalette.add(airIndex >= 0 ? palette.get(airIndex) : airTag());

        int[] remap = new int[palette.size()];
        Arrays.fill(remap, -1);
        for (int index : chosen) {
            if (index != airIndex && remap[index] < 0) {
                // New indices follow the first appearance of each block in the y, z, x tile scan,
                // so the palette order does not vary between builds.
                remap[index] = previewPalette.size();
                previewPalette.add(palette.get(index));
            }
        }

        int[] cells = new int[chosen.length];
        for (int i = 0; i < chosen.length; i++) {
            cells[i] = chosen[i] == airIndex ? 0 : remap[chosen[i]];
        }

        return new StructurePreview(new Vec3i(sideX, sideY, sideZ), scale, previewPalette,
                IndexArray.of(cells, previewPalette.size()), 0);
    }

    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    private static void writeSize(FriendlyByteBuf buffer, Vec3i size) {
        buffer.writeVarInt(size.getX());
        buffer.writeVarInt(size.getY());
        buffer.writeVarInt(size.getZ());
    }

    private static Vec3i readSize(FriendlyByteBuf buffer) {
        int x = buffer.readVarInt();
        int y = buffer.readVarInt();
        int z = buffer.readVarInt();
        // The product is taken as a long so three large sides cannot overflow before the check.
        // For example, 2000³ is 8,000,000,000, which is past the int range.
        if (x < 1 || y < 1 || z < 1 || (long) x * y * z > PayloadLimits.DEFAULT.maxVolume()) {
            throw new DecoderException("a preview of " + x + "x" + y + "x" + z + " is not a structure");
        }
        return new Vec3i(x, y, z);
    }

    /**
     * The preview of a payload, or {@code null} when there is no payload. It is built from the
     * payload's expanded cells at the size in the payload's header.
     */
    @Nullable
    public static StructurePreview ofPayload(@Nullable StructurePayload payload, int maxBytes, int maxCells) {
        if (payload == null) {
            return null;
        }
        NestedPreviews.Expanded expanded = NestedPreviews.expand(payload, maxBytes);
        return of(payload.header().size(), expanded.palette(), expanded.cells(), maxBytes, maxCells);
    }
}
