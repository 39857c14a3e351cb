package com.sellatra.redstonecircuit.blueprint;

import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Engine components carried by a blueprint as ONE self-contained section.
 *
 * <p>The section's coordinates are relative to the blueprint file's bounding box,
 * not to the world; every position must lie inside the recorded size.
 */
public final class BlueprintComponents {
    /** File child holding this mod's component section. */
    public static final String KEY = "redstonecircuit";
    /**
     * read rejects any other version outright, so raising this makes every existing section
     * unreadable.
     */
    public static final int VERSION = 1;

    /**
     * These key names are the stored format; renaming one makes existing sections fail to decode.
     * POS is shared by all four entry kinds.
     */
    static final String VERSION_KEY = "v";
    static final String SIZE = "size";
    static final String NODES = "nodes";
    static final String CLOCKS = "clocks";
    static final String EXTENDERS = "extenders";
    /** Shared-channel quasi-torches; optional on read. */
    static final String SYNC_TORCHES = "syncTorches";
    static final String POS = "p";
    static final String CHANNEL = "channel";
    static final String COMPONENT = "component";

    /** One authored component at a file-relative position. */
    public record Node(BlockPos pos, InnerRedstoneNode node) {
    }

    public record Clock(BlockPos pos, ClockRule.Setting setting) {
    }

    public record Extender(BlockPos pos, ExtenderRule.Setting setting) {
    }

    /** One shared-channel quasi-torch. */
    public record SyncTorch(BlockPos pos, int channel) {
    }

    /** A decoded section, still in file-relative coordinates. */
    public record Section(Vec3i size, List<Node> nodes, List<Clock> clocks, List<Extender> extenders,
                          List<SyncTorch> syncTorches) {
        /** The 4-arg form defaults the shared-channel list to empty. */
        public Section(Vec3i size, List<Node> nodes, List<Clock> clocks, List<Extender> extenders) {
            this(size, nodes, clocks, extenders, List.of());
        }

        public int entryCount() {
            return nodes.size() + clocks.size() + extenders.size() + syncTorches.size();
        }
    }

    private BlueprintComponents() {
    }

    public static CompoundTag write(Vec3i size, List<Node> nodes, List<Clock> clocks, List<Extender> extenders) {
        return write(size, nodes, clocks, extenders, List.of());
    }

    /**
     * @param size        the file-relative bounding-box extent. Stored so a stale section (the
     *                    area was re-selected with a different box) is detected on read
     * @param nodes       authored component records, {@code pos} already file-relative
     * @param clocks      clock rules, {@code pos} already file-relative
     * @param extenders   extender rules, {@code pos} already file-relative
     * @param syncTorches shared-channel quasi-torches, {@code pos} already file-relative
     */
    public static CompoundTag write(Vec3i size, List<Node> nodes, List<Clock> clocks, List<Extender> extenders,
                                    List<SyncTorch> syncTorches) {
        CompoundTag section = new CompoundTag();
        section.putInt(VERSION_KEY, VERSION);
        // Stored as a 3-int array that read compares component by component against the file's
        // box.
        section.putIntArray(SIZE, new int[]{size.getX(), size.getY(), size.getZ()});

        ListTag nodeList = new ListTag();
        for (Node entry : nodes) {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray(POS, xyz(entry.pos()));
            // The node's saved fields share one tag with POS. read requires that tag to carry a
            // COMPONENT compound.
            tag.merge(entry.node().save());
            nodeList.add(tag);
        }
        section.put(NODES, nodeList);

        ListTag clockList = new ListTag();
        for (Clock entry : clocks) {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray(POS, xyz(entry.pos()));
            // The setting writes into the same tag as POS, so its keys must not reuse "p".
            entry.setting().save(tag);
            clockList.add(tag);
        }
        section.put(CLOCKS, clockList);

        ListTag extenderList = new ListTag();
        for (Extender entry : extenders) {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray(POS, xyz(entry.pos()));
            entry.setting().save(tag);
            extenderList.add(tag);
        }
        section.put(EXTENDERS, extenderList);

        ListTag syncList = new ListTag();
        for (SyncTorch entry : syncTorches) {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray(POS, xyz(entry.pos()));
            tag.putInt(CHANNEL, entry.channel());
            syncList.add(tag);
        }
        // Always written, even when empty, although read accepts its absence.
        section.put(SYNC_TORCHES, syncList);
        return section;
    }

    /**
     * Decodes a section, or returns {@code null} when it does not match
     * {@code fileSize}, carries a different version, or holds any malformed
     * or out-of-bounds entry.
     */
    @Nullable
    public static Section read(@Nullable CompoundTag section, @Nullable Vec3i fileSize) {
        // The version must be stored as an int tag; the same number in another numeric tag type is
        // rejected.
        if (section == null || fileSize == null
                || !(section.get(VERSION_KEY) instanceof IntTag version) || version.getAsInt() != VERSION) {
            return null;
        }
        if (!(section.get(SIZE) instanceof IntArrayTag declared)) {
            return null;
        }

        int[] size = declared.getAsIntArray();
        if (size.length != 3) {
            return null;
        }
        // A section recorded against a different box is rejected.
        if (size[0] != fileSize.getX() || size[1] != fileSize.getY() || size[2] != fileSize.getZ()) {
            return null;
        }

        Vec3i box = new Vec3i(size[0], size[1], size[2]);
        ListTag nodeList = list(section, NODES);
        ListTag clockList = list(section, CLOCKS);
        ListTag extenderList = list(section, EXTENDERS);
        // These three lists are mandatory, unlike syncTorches. An empty list is fine, but a
        // missing one rejects the section.
        if (nodeList == null || clockList == null || extenderList == null) {
            return null;
        }

        List<Node> nodes = new ArrayList<>(nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {
            CompoundTag entry = entryAt(nodeList, i, box);
            // Decoding is all-or-nothing: a single bad entry discards the whole section instead of
            // skipping that entry.
            if (entry == null || !(entry.get(COMPONENT) instanceof CompoundTag)) {
                return null;
            }
            InnerRedstoneNode node = InnerRedstoneNode.load(entry);
            if (node.isEmpty()) {
                return null;
            }
            nodes.add(new Node(positionOf(entry), node));
        }

        List<Clock> clocks = new ArrayList<>(clockList.size());
        for (int i = 0; i < clockList.size(); i++) {
            CompoundTag entry = entryAt(clockList, i, box);
            if (entry == null) {
                return null;
            }
            clocks.add(new Clock(positionOf(entry), ClockRule.Setting.load(entry)));
        }

        List<Extender> extenders = new ArrayList<>(extenderList.size());
        for (int i = 0; i < extenderList.size(); i++) {
            CompoundTag entry = entryAt(extenderList, i, box);
            if (entry == null) {
                return null;
            }
            extenders.add(new Extender(positionOf(entry), ExtenderRule.Setting.load(entry)));
        }

        // syncTorches is optional: a missing tag reads as an empty list.
        ListTag syncList = list(section, SYNC_TORCHES);
        List<SyncTorch> syncTorches = syncList == null
                ? new ArrayList<>()
                : new ArrayList<>(syncList.size());
        // The null check in the condition makes an absent list produce zero iterations.
        for (int i = 0; syncList != null && i < syncList.size(); i++) {
            CompoundTag entry = entryAt(syncList, i, box);
            if (entry == null) {
                return null;
            }
            // Channels must be positive. A missing CHANNEL reads as 0 and is therefore rejected.
            if (entry.getInt(CHANNEL) <= 0) {
                return null;
            }
            syncTorches.add(new SyncTorch(positionOf(entry), entry.getInt(CHANNEL)));
        }

        return new Section(box, nodes, clocks, extenders, syncTorches);
    }

    /**
     * Reads the section out of a whole blueprint file, validating the recorded size against
     * the file's own {@code size} list.
     */
    @Nullable
    public static Section readFile(@Nullable CompoundTag blueprint) {
        if (blueprint == null) {
            return null;
        }
        if (!(blueprint.get(KEY) instanceof CompoundTag section)) {
            return null;
        }
        // The file's own size is a list of int tags, unlike the section's int array. If it is
        // missing or holds the wrong element type, an empty list comes back and the size check
        // rejects it.
        ListTag sizeTag = blueprint.getList("size", Tag.TAG_INT);
        if (sizeTag.size() != 3) {
            return null;
        }
        return read(section, new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)));
    }

    @Nullable
    private static ListTag list(CompoundTag section, String key) {
        return section.get(key) instanceof ListTag list ? list : null;
    }

    /** The entry at {@code index}, or {@code null} when its position is missing or outside the box. */
    @Nullable
    private static CompoundTag entryAt(ListTag list, int index, Vec3i box) {
        if (!(list.get(index) instanceof CompoundTag entry) || !(entry.get(POS) instanceof IntArrayTag array)) {
            return null;
        }
        int[] position = array.getAsIntArray();
        if (position.length != 3) {
            return null;
        }
        // Bounds are half-open: in a box 4 wide, x may be 0 to 3. A box with any dimension of 0 or
        // less rejects every entry.
        if (position[0] < 0 || position[0] >= box.getX()
                || position[1] < 0 || position[1] >= box.getY()
                || position[2] < 0 || position[2] >= box.getZ()) {
            return null;
        }
        return entry;
    }

    private static BlockPos positionOf(CompoundTag entry) {
        // The cast and indexing rely on entryAt having already checked the tag type and length;
        // call this only on an entry it returned.
        int[] position = ((IntArrayTag) entry.get(POS)).getAsIntArray();
        return new BlockPos(position[0], position[1], position[2]);
    }

    private static int[] xyz(BlockPos pos) {
        return new int[]{pos.getX(), pos.getY(), pos.getZ()};
    }
}
