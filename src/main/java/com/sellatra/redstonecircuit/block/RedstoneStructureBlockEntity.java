/*
 * Holds a circuit box's settings: capture/release mode, tier, IO mode, name, an optional selection
 * with a separate particle flag, a pending product snapshot, and the face, manual and output port
 * tables. Each setter replaces a field and then calls markDirtyAndSync, which saves the change
 * and, on the server, resends the block to clients. Each edit rebuilds the tables as immutable
 * snapshots, so the getters return the fields directly. Selection changes are mirrored into
 * StructurePreviews. The setLevel and setRemoved overrides keep that registration tied to the
 * entity's lifetime.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.network.StructurePreviews;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PreviewRegion;
import com.sellatra.redstonecircuit.structure.StructureProductData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** 红石电路盒的方块实体：模式、档位、IO 模式、选区、名称、当前待放置产物快照。 */
public class RedstoneStructureBlockEntity extends BlockEntity {

    public enum Mode { CAPTURE, RELEASE }

    /** 两档模式。 */
    public enum Tier { CUT, COPY }

    /**
     * These defaults equal the fallbacks in loadAdditional, readEnum and readIoMode, so a tag with
     * missing or unknown values loads to the same state as a newly placed box.
     */
    private Mode mode = Mode.CAPTURE;
    private Tier tier = Tier.CUT;
    private IoMode ioMode = IoMode.ACTIVATION_FACES;
    @Nullable
    private PreviewRegion preview;  // null = 未选区
    // 是否已请求粒子可视化；设置选区并不自动触发
    private boolean previewArmed;
    private String name = "structure";
    @Nullable
    private StructureProductData pending;  // 当前待放置产物快照

    /** 每面的激活物-端口映射。 */
    private Map<Direction, List<ActivationTable.FaceEntry>> faces = Map.of();

    /** 手动快捷启动列表（每条含人类名）。 */
    private List<ActivationTable.ManualEntry> manual = List.of();

    /** 手动输出端口（内部格+朝向→输出强度）。 */
    private List<ActivationTable.OutputEntry> output = List.of();

    public RedstoneStructureBlockEntity(BlockPos pos, BlockState state) {
        super(RCRegistry.REDSTONE_STRUCTURE_BLOCK_ENTITY.get(), pos, state);
    }

    @Nullable
    public StructureProductData pending() { return pending; }

    /** 设置待放置产物并同步。 */
    public void setPending(@Nullable StructureProductData data) {
        this.pending = data;
        markDirtyAndSync();
    }

    public Mode mode() {
        return mode;
    }

    /** 读端口映射（恒非空，未配置时为空快照）。 */
    public Map<Direction, List<ActivationTable.FaceEntry>> faces() {
        return faces;
    }

    /** 写/改端口映射条目（同面同点覆盖）。 */
    public void setFaceEntry(Direction face, BlockPos local, int strength) {
        // Edits a mutable copy of the face's rows: a row at the same local position is dropped and
        // the new one appended, so an edited point moves to the end. Example: [(0,0,0)=5,
        // (1,0,0)=3] plus setFaceEntry(face, (0,0,0), 9) gives [(1,0,0)=3, (0,0,0)=9].
        List<ActivationTable.FaceEntry> rows =
                new ArrayList<>(ActivationTable.entries(faces, face));
        rows.removeIf(entry -> entry.localPos().equals(local));
        rows.add(new ActivationTable.FaceEntry(local, strength));
        var next = copyOfFaces();
        // List.copyOf and Map.copyOf make the stored snapshot unmodifiable, which is what lets
        // faces() return the field without copying; both reject null elements.
        next.put(face, List.copyOf(rows));
        this.faces = Map.copyOf(next);
        markDirtyAndSync();
    }

    /** 清空一面的映射。 */
    public void clearFace(Direction face) {
        if (ActivationTable.entries(faces, face).isEmpty()) return;
        var next = copyOfFaces();
        next.remove(face);
        this.faces = Map.copyOf(next);
        markDirtyAndSync();
    }

    /** 清空一条映射。 */
    public void clearFaceEntry(Direction face, BlockPos local) {
        List<ActivationTable.FaceEntry> rows =
                new ArrayList<>(ActivationTable.entries(faces, face));
        // removeIf reports whether anything matched; no match means nothing changed, so no update
        // is sent.
        if (!rows.removeIf(entry -> entry.localPos().equals(local))) return;
        var next = copyOfFaces();
        if (rows.isEmpty()) next.remove(face);
        else next.put(face, List.copyOf(rows));
        this.faces = Map.copyOf(next);
        markDirtyAndSync();
    }

    /** 读手动快捷列表。 */
    public List<ActivationTable.ManualEntry> manual() {
        return manual;
    }

    /** 写/改手动快捷条目（同 key 同点覆盖）。 */
    public void setManualEntry(String key, BlockPos local, int strength, String name) {
        ActivationTable.ManualEntry entry =
                new ActivationTable.ManualEntry(key, local, strength, name);
        List<ActivationTable.ManualEntry> rows = new ArrayList<>(manual);
        // A row's identity is the pair (key, local position): the same key at another position
        // stays as a separate row, and a replaced row loses its old strength and name.
        rows.removeIf(other -> other.key().equals(entry.key()) && other.localPos().equals(entry.localPos()));
        rows.add(entry);
        this.manual = List.copyOf(rows);
        markDirtyAndSync();
    }

    /** 按索引替换手动快捷条目；索引越界时返回 false。 */
    public boolean replaceManual(int index, ActivationTable.ManualEntry entry) {
        // Unlike setManualEntry, this does not remove other rows with the same key and position;
        // the replaced row keeps its index.
        if (index < 0 || index >= manual.size()) return false;
        List<ActivationTable.ManualEntry> rows = new ArrayList<>(manual);
        rows.set(index, entry);
        this.manual = List.copyOf(rows);
        markDirtyAndSync();
        return true;
    }

    /** 清空一条手动快捷条目。 */
    public void clearManualEntry(String key, BlockPos local) {
        List<ActivationTable.ManualEntry> rows = new ArrayList<>(manual);
        if (!rows.removeIf(other -> other.key().equals(key) && other.localPos().equals(local))) return;
        this.manual = List.copyOf(rows);
        markDirtyAndSync();
    }

    /** 清空全部手动快捷条目。 */
    public void clearManual() {
        if (manual.isEmpty()) return;
        this.manual = List.of();
        markDirtyAndSync();
    }

    /** 读手动输出端口。 */
    public List<ActivationTable.OutputEntry> output() {
        return output;
    }

    /** 写/改一条手动输出端口（同 (内部格,朝向) 覆盖）。 */
    public void setOutputEntry(BlockPos local, Direction face, int strength) {
        ActivationTable.OutputEntry entry =
                new ActivationTable.OutputEntry(local, face, strength);
        List<ActivationTable.OutputEntry> rows = new ArrayList<>(output);
        // A row matches only when both position and face agree, so one cell can hold a separate
        // row for each direction.
        rows.removeIf(other -> other.localPos().equals(entry.localPos())
                && other.face() == entry.face());
        rows.add(entry);
        this.output = List.copyOf(rows);
        markDirtyAndSync();
    }

    /** 清空一条输出端口。 */
    public void clearOutputEntry(BlockPos local, Direction face) {
        List<ActivationTable.OutputEntry> rows = new ArrayList<>(output);
        if (!rows.removeIf(other -> other.localPos().equals(local)
                && other.face() == face)) return;
        this.output = List.copyOf(rows);
        markDirtyAndSync();
    }

    /** 清空全部手动输出端口。 */
    public void clearOutput() {
        if (output.isEmpty()) return;
        this.output = List.of();
        markDirtyAndSync();
    }

    /**
     * An EnumMap copy allows put and remove, which the immutable faces snapshot cannot take in
     * place.
     */
    private EnumMap<Direction, List<ActivationTable.FaceEntry>> copyOfFaces() {
        EnumMap<Direction, List<ActivationTable.FaceEntry>> copy =
                new EnumMap<>(Direction.class);
        copy.putAll(faces);
        return copy;
    }

    public Tier tier() {
        return tier;
    }

    public IoMode ioMode() {
        return ioMode;
    }


    public String structureName() {
        return name;
    }
    public boolean isPreviewing() {
        return preview != null;
    }

    /** 当前选区；null = 未选区。 */
    @Nullable
    public PreviewRegion preview() {
        return preview;
    }

    /** 粒子可视化是否已请求；设置选区时为 false，未选区时恒为 false。 */
    public boolean isPreviewArmed() {
        return preview != null && previewArmed;
    }

    @Nullable
    public BlockPos cornerA() {
        // cornerA and cornerB read the region's min and max, and are both null exactly when
        // nothing is selected.
        return preview == null ? null : preview.min();
    }

    @Nullable
    public BlockPos cornerB() {
        return preview == null ? null : preview.max();
    }

    /** 已选区域尺寸；未选区时退化为单格。 */
    public Vec3i regionSize() {
        return preview == null ? new Vec3i(1, 1, 1) : preview.size();
    }

    // --- 写入入口（变更触发同步）---

    public void setMode(Mode mode) {
        // Returns before any side effect when the mode is unchanged. A real switch drops the
        // selection, and because endPreview already syncs, that path sends two block updates.
        if (this.mode == mode) return;
        this.mode = mode;
        if (preview != null) {
            endPreview();
        }
        markDirtyAndSync();
    }

    public void setTier(Tier tier) {
        // No equality check here or in setIoMode, so setting the current value still marks dirty
        // and resends the block.
        this.tier = tier;
        markDirtyAndSync();
    }

    public void setIoMode(IoMode ioMode) {
        this.ioMode = ioMode;
        markDirtyAndSync();
    }

    public void setName(String name) {
        // A null or empty name becomes "structure", the same default loadAdditional uses when the
        // key is absent.
        this.name = (name == null || name.isEmpty()) ? "structure" : name;
        markDirtyAndSync();
    }

    /** 设置或清除选区，并重置粒子可视化请求。 */
    public void setPreview(@Nullable PreviewRegion region) {
        this.preview = region;
        // Every new or cleared region resets the flag, so armPreview must be called again for each
        // selection.
        this.previewArmed = false;
        if (region == null) {
            StructurePreviews.withdraw(level, worldPosition);
        } else {
            StructurePreviews.publish(level, worldPosition);
        }
        markDirtyAndSync();
    }

    /** 请求粒子可视化；未选区或已请求时无效。 */
    public void armPreview() {
        // Needs a selection; a second call while armed does nothing and sends no update.
        if (preview == null || previewArmed) return;
        previewArmed = true;
        StructurePreviews.publish(level, worldPosition);
        markDirtyAndSync();
    }

    /** 清选区并停止粒子可视化。 */
    public void endPreview() {
        this.preview = null;
        this.previewArmed = false;
        StructurePreviews.withdraw(level, worldPosition);
        markDirtyAndSync();
    }

    /** 第一角定单格选区；第二角与当前选区最小角组成新选区。 */
    public void setCorner(boolean second, BlockPos pos) {
            // A first corner replaces any selection with a single cell. A second corner pairs with
            // the current region's min, or with itself if nothing is selected, so the old max is
            // dropped. Example: with a region from (0,0,0) to (2,2,2), a second corner at (5,1,1)
            // gives PreviewRegion.of((0,0,0), (5,1,1)).
            if (!second) { setPreview(PreviewRegion.one(pos)); }
                else {
                    BlockPos a = preview == null ? pos : preview.min();
                    setPreview(PreviewRegion.of(a, pos));
                }
    }

    public void clearSelection() {
        endPreview();
    }

    private void markDirtyAndSync() {
        // setChanged always runs so the change is saved. Only a server level sends an update, and
        // it passes the same state as old and new, so no block changes; clients just receive the
        // entity's update packet.
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    // --- 持久化 ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Enums are stored by constant name and IoMode by its serialized name. readEnum and
        // readIoMode match these strings exactly, so renaming a constant makes saved boxes fall
        // back to the defaults.
        tag.putString("mode", mode.name());
        tag.putString("tier", tier.name());
        tag.putString("io_mode", ioMode.getSerializedName());
        tag.putString("name", name);
        if (preview != null) {
            tag.put("preview", preview.save());
        }
        // The put helpers write nothing for an empty table or a null pending, and skip the key if
        // encoding fails; loading reads an absent key as empty.
        putPending(tag);
        putFaces(tag);
        putManual(tag);
        putOutput(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getString returns an empty string for a missing key, which matches no constant and so
        // selects the fallback.
        mode = readEnum(Mode.class, tag.getString("mode"), Mode.CAPTURE);
        tier = readEnum(Tier.class, tag.getString("tier"), Tier.CUT);
        ioMode = readIoMode(tag.getString("io_mode"));
        name = tag.contains("name") ? tag.getString("name") : "structure";
        preview = tag.contains("preview")
                ? PreviewRegion.load(tag.getCompound("preview"))
                : legacySelection(tag);  // 旧角点 A/B 迁成选区
        // The arm flag is never saved, so a reloaded box shows no particles until armPreview is
        // called again.
        previewArmed = false;
        // Parse errors are dropped through result(), so a damaged entry becomes null or an empty
        // table instead of failing the whole load.
        pending = tag.contains("pending")
                ? StructureProductData.CODEC.parse(NbtOps.INSTANCE, tag.get("pending")).result().orElse(null)
                : null;
        faces = tag.contains("faces")
                ? ActivationTable.TABLE_CODEC.parse(NbtOps.INSTANCE, tag.get("faces")).result().orElse(Map.of())
                : Map.of();
        manual = tag.contains("manual")
                ? ActivationTable.ManualEntry.CODEC.listOf().parse(NbtOps.INSTANCE, tag.get("manual")).result().orElse(List.of())
                : List.of();
        output = tag.contains("output")
                ? ActivationTable.OUTPUT_CODEC.parse(NbtOps.INSTANCE, tag.get("output")).result().orElse(List.of())
                : List.of();
    }

    // 客户端同步用：不含选区。
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Built fresh rather than through saveAdditional, so the selection stays on the server. A
        // client that loads this tag through loadAdditional finds neither preview nor legacy
        // corner keys and ends up with no selection.
        CompoundTag tag = new CompoundTag();
        tag.putString("mode", mode.name());
        tag.putString("tier", tier.name());
        tag.putString("io_mode", ioMode.getSerializedName());
        tag.putString("name", name);
        putPending(tag);
        putFaces(tag);
        putManual(tag);
        putOutput(tag);
        return tag;
    }

    private void putFaces(CompoundTag tag) {
        if (faces.isEmpty()) return;
        ActivationTable.TABLE_CODEC.encodeStart(NbtOps.INSTANCE, faces)
                .result().ifPresent(encoded -> tag.put("faces", encoded));
    }

    private void putManual(CompoundTag tag) {
        if (manual.isEmpty()) return;
        ActivationTable.ManualEntry.CODEC.listOf().encodeStart(NbtOps.INSTANCE, manual)
                .result().ifPresent(encoded -> tag.put("manual", encoded));
    }

    private void putOutput(CompoundTag tag) {
        if (output.isEmpty()) return;
        ActivationTable.OUTPUT_CODEC.encodeStart(NbtOps.INSTANCE, output)
                .result().ifPresent(encoded -> tag.put("output", encoded));
    }

    private void putPending(CompoundTag tag) {
        if (pending != null) {
            StructureProductData.CODEC.encodeStart(NbtOps.INSTANCE, pending)
                    .result().ifPresent(encoded -> tag.put("pending", encoded));
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // --- 帮助 ---

    // 加载进世界时若存档里有选区则重新注册预览。
    @Override
    public void setLevel(Level level) {
        // loadAdditional does not publish, so a selection read from save is registered here once
        // the entity joins its level.
        super.setLevel(level);
        if (preview != null) {
            StructurePreviews.publish(level, worldPosition);
        }
    }

    // 卸载/拆块时撤销预览注册。
    @Override
    public void setRemoved() {
        // Withdraws before super.setRemoved, and does so even when there is no selection.
        StructurePreviews.withdraw(level, worldPosition);
        super.setRemoved();
    }

    // 迁移旧双角点进度为选区；不完整则视作未选区。
    @Nullable
    private static PreviewRegion legacySelection(CompoundTag tag) {
        // Both legacy corners must be present and parse; if either is missing or unreadable, the
        // box loads unselected.
        BlockPos a = readPos(tag, "corner_a");
        BlockPos b = readPos(tag, "corner_b");
        return (a == null || b == null) ? null : PreviewRegion.of(a, b);
    }

    @Nullable
    private static BlockPos readPos(CompoundTag tag, String key) {
        if (!tag.contains(key)) return null;
        return BlockPos.CODEC.parse(NbtOps.INSTANCE, tag.get(key)).result().orElse(null);
    }

    private static <E extends Enum<E>> E readEnum(Class<E> type, String value, E fallback) {
        // Matches the exact, case-sensitive constant name and otherwise returns the fallback, so
        // an unknown or empty string never throws the way Enum.valueOf would.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(value)) return constant;
        }
        return fallback;
    }

    private static IoMode readIoMode(String serialized) {
        for (IoMode mode : IoMode.values()) {
            if (mode.getSerializedName().equals(serialized)) return mode;
        }
        return IoMode.ACTIVATION_FACES;
    }
}
