/*
 * Captures a box of the world into a StructurePayload, or refuses with a reason. capture first
 * checks size, controller position, blacklist and nesting depth. No block changes before the
 * optional cut. It then walks the box once in y, z, x order to build a first-seen palette, a cell
 * index array and block-entity data; when migrateSlots is on it also copies slot, setting and
 * sync-torch data from InnerRedstoneStore. The optional shell ring extends the same palette before
 * the payload is assembled. A cut then empties the box in two passes: silent removal first,
 * neighbour updates second.
 */
package com.sellatra.redstonecircuit.structure;

import com.sellatra.redstonecircuit.InnerRedstoneInteraction;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlock;
import com.sellatra.redstonecircuit.block.StructureBlock;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Pulls a region out of the world and shrinks it into a {@link StructurePayload}.
 */
public final class StructureCapture {

    /**
     * Capture limits; migrateSlots decides both whether InnerRedstoneStore data is copied into the
     * payload and whether a cut forgets it from the store.
     */
    public record Limits(PayloadLimits payload, Set<Block> blacklist, int maxNestingDepth, boolean migrateSlots) {

        /**
         * Three-argument form keeps migrateSlots on.
         */
        public Limits(PayloadLimits payload, Set<Block> blacklist, int maxNestingDepth) {
            this(payload, blacklist, maxNestingDepth, true);
        }

        /**
         * An empty blacklist makes firstForbidden return without scanning, and depth 1 admits
         * structure blocks whose own recorded depth is 0 (1 + 0 = 1) but refuses one recording
         * depth 1 (1 + 1 = 2).
         */
        public static Limits of(PayloadLimits payload) {
            return new Limits(payload, Set.of(), 1, true);
        }
    }

    public record Request(BlockPos cornerA, BlockPos cornerB,
                          IoMode ioMode, String name, boolean cut, boolean shell,
                          @Nullable BlockPos controller,
                          Map<Direction, List<ActivationTable.FaceEntry>> faces,
                          List<ActivationTable.ManualEntry> manual,
                          List<ActivationTable.OutputEntry> output) {
        /**
         * Null lists or map become empty, and the rest are copied into immutable collections;
         * Map.copyOf and List.copyOf throw on null elements, keys or values.
         */
        public Request {
            faces = faces == null ? Map.of() : Map.copyOf(faces);
            manual = manual == null ? List.of() : List.copyOf(manual);
            output = output == null ? List.of() : List.copyOf(output);
        }

        /**
         * The shorter constructors fill every omitted table with an empty one.
         */
        public Request(BlockPos cornerA, BlockPos cornerB,
                       IoMode ioMode, String name, boolean cut, boolean shell,
                       @Nullable BlockPos controller,
                       Map<Direction, List<ActivationTable.FaceEntry>> faces,
                       List<ActivationTable.ManualEntry> manual) {
            this(cornerA, cornerB, ioMode, name, cut, shell, controller, faces, manual, List.of());
        }

        public Request(BlockPos cornerA, BlockPos cornerB,
                       IoMode ioMode, String name, boolean cut, boolean shell,
                       @Nullable BlockPos controller,
                       Map<Direction, List<ActivationTable.FaceEntry>> faces) {
            this(cornerA, cornerB, ioMode, name, cut, shell, controller, faces, List.of(), List.of());
        }

        public Request(BlockPos cornerA, BlockPos cornerB,
                       IoMode ioMode, String name, boolean cut, boolean shell,
                       @Nullable BlockPos controller) {
            this(cornerA, cornerB, ioMode, name, cut, shell, controller, Map.of(), List.of(), List.of());
        }

        /**
         * Shortcut with activation-face IO, shell capture on and no controller, so the
         * controller-in-box check is skipped.
         */
        public static Request of(BlockPos cornerA, BlockPos cornerB, boolean cut, String name) {
            return new Request(cornerA, cornerB, IoMode.ACTIVATION_FACES, name, cut, true, null);
        }

        @Override
        @Nullable
        public BlockPos controller() {
            return controller;
        }
    }

    /** Why a capture was refused. */
    public record Refusal(String reason) {}

    /** What was taken out, with the counts gathered along the way. */
    public record Captured(StructurePayload payload, int volume, int paletteSize,
                           int shellBlocks, int slotEntries, int blockEntities, int nestingDepth) {}

    /**
     * On success the refusal text is "", so callers should test allowed(), which looks only at
     * whether captured is non-null.
     */
    public record Result(@Nullable Captured captured, String refusal) {
        public static Result refused(String reason) {
            return new Result(null, reason);
        }

        public boolean allowed() {
            return captured != null;
        }

        @Override
        @Nullable
        public Captured captured() {
            return captured;
        }
    }

    /** The selection, normalised and measured. */
    public record Box(BlockPos min, BlockPos max, Vec3i size) {
        /**
         * Corners may come in any order; a=(5,64,2), b=(3,60,2) gives min (3,60,2), max (5,64,2)
         * and size 3x5x1, the +1 because both corners are inclusive.
         */
        public static Box of(BlockPos a, BlockPos b) {
            BlockPos min = new BlockPos(
                    Math.min(a.getX(), b.getX()),
                    Math.min(a.getY(), b.getY()),
                    Math.min(a.getZ(), b.getZ()));
            BlockPos max = new BlockPos(
                    Math.max(a.getX(), b.getX()),
                    Math.max(a.getY(), b.getY()),
                    Math.max(a.getZ(), b.getZ()));
            return new Box(min, max, new Vec3i(
                    max.getX() - min.getX() + 1,
                    max.getY() - min.getY() + 1,
                    max.getZ() - min.getZ() + 1));
        }

        /**
         * Inclusive on both ends, matching how size was derived.
         */
        public boolean contains(BlockPos pos) {
            return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                    && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                    && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }

        /**
         * An int product; capture only calls it after limits.payload().refuseSize has accepted the
         * size.
         */
        public int volume() {
            return size.getX() * size.getY() * size.getZ();
        }

        /** Index into a cell array laid out with x fastest, then z, then y. */
        public int index(int x, int y, int z) {
            // For size 3x5x1, (x=2, y=1, z=0) gives 2 + 3*(0 + 1*1) = 5; the y, z, x loops in
            // capture therefore write cells in ascending order.
            return x + size.getX() * (z + size.getZ() * y);
        }
    }

    /**
     * Checks run from cheapest to most expensive, and each refusal returns before any block is
     * changed; the world is only modified in the cut step after the payload is complete.
     */
    public static Result capture(ServerLevel level, Request request, Limits limits) {
        Box box = Box.of(request.cornerA(), request.cornerB());

        // Runs before any block is read, so an oversized selection is refused without scanning it.
        Optional<String> tooBig = limits.payload().refuseSize(box.size());
        if (tooBig.isPresent()) {
            return Result.refused(tooBig.get());
        }

        // The controller that started the request may not be part of the capture.
        if (request.controller() != null && box.contains(request.controller())) {
            return Result.refused("the selection contains the redstone structure block itself, " +
                    "so capturing it would take the controller with it");
        }

        Refusal forbidden = firstForbidden(level, box, limits.blacklist());
        if (forbidden != null) {
            return Result.refused(forbidden.reason());
        }

        // Structure blocks inside the region nest; the depth is capped by the limits.
        int nesting = nestingDepth(level, box);
        if (nesting > limits.maxNestingDepth()) {
            return Result.refused("the selection would be " + nesting + " structures deep, "
                    + "the limit is " + limits.maxNestingDepth() + " (structureMaxNestingDepth)");
        }

        // ---- palette, first-seen order ----
        Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        List<net.minecraft.nbt.CompoundTag> palette = new ArrayList<>();
        int[] cells = new int[box.volume()];

        List<StructurePayload.BlockEntityEntry> blockEntities = new ArrayList<>();
        List<StructurePayload.SlotEntry> slots = new ArrayList<>();
        List<StructurePayload.SettingEntry> settings = new ArrayList<>();
        List<StructurePayload.SyncTorchEntry> torches = new ArrayList<>();

        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        for (int y = 0; y < box.size().getY(); y++) {
            for (int z = 0; z < box.size().getZ(); z++) {
                for (int x = 0; x < box.size().getX(); x++) {
                    BlockPos pos = box.min().offset(x, y, z);
                    BlockState state = level.getBlockState(pos);

                    // States seen as A, A, B become palette [A, B] and cells 0, 0, 1.
                    Integer index = paletteIndex.get(state);
                    if (index == null) {
                        index = palette.size();
                        paletteIndex.put(state, index);
                        palette.add(StructurePayload.paletteEntry(state));
                    }
                    cells[box.index(x, y, z)] = index;

                    // Block-entity, slot, setting and torch entries all store positions relative
                    // to box.min, not world positions.
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (blockEntity != null) {
                        CompoundTag data = blockEntity.saveWithoutMetadata(level.registryAccess());
                        // A captured structure block does not keep its plot.
                        if (blockEntity instanceof StructureBlockEntity) {
                            // Removing "plot" from the saved tag drops it from the payload only,
                            // not from the block entity in the world.
                            data.remove("plot");
                        }
                        blockEntities.add(new StructurePayload.BlockEntityEntry(
                                new BlockPos(x, y, z), data));
                    }

                    // Component slots, settings and sync torch channels are only
                    // carried along when migrateSlots is on.
                    InnerRedstoneNode node = store.get(pos);
                    // Empty nodes are skipped, so only nodes holding something become slot
                    // entries.
                    if (limits.migrateSlots() && node != null && !node.isEmpty()) {
                        slots.add(new StructurePayload.SlotEntry(new BlockPos(x, y, z), node.save()));
                    }
                    ClockRule.Setting clock = store.clockAt(pos);
                    // Clock and extender settings share one list; both kinds are checked, so one
                    // position may yield two entries.
                    if (limits.migrateSlots() && clock != null) {
                        CompoundTag setting = new CompoundTag();
                        clock.save(setting);
                        settings.add(new StructurePayload.SettingEntry(new BlockPos(x, y, z), setting));
                    }
                    ExtenderRule.Setting extender = store.extenderAt(pos);
                    if (limits.migrateSlots() && extender != null) {
                        CompoundTag setting = new CompoundTag();
                        extender.save(setting);
                        settings.add(new StructurePayload.SettingEntry(new BlockPos(x, y, z), setting));
                    }
                    int syncChannel = store.syncTorchChannelAt(pos);
                    // Only positive channels are recorded, so a channel of 0 or below counts as no
                    // sync torch.
                    if (limits.migrateSlots() && syncChannel > 0) {
                        torches.add(new StructurePayload.SyncTorchEntry(new BlockPos(x, y, z), syncChannel));
                    }
                }
            }
        }

        // Runs after the interior scan, so states seen only around the box get palette indices
        // after every interior state.
        List<StructurePayload.ShellEntry> shell = request.shell()
                ? collectShell(level, box, paletteIndex, palette)
                : List.of();

        // The stored offset is cornerA relative to min: cornerA (5,64,2) with min (3,60,2) gives
        // (2,4,0).
        PayloadHeader header = new PayloadHeader(PayloadHeader.CURRENT_FORMAT,
                UUID.randomUUID(), request.name(), box.size(),
                request.cornerA().subtract(box.min()), nesting,
                request.ioMode(), request.cut);

        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] structure capture: {} standing sync torch channel(s), "
                            + "{} component slot(s), cut={}, migrateSlots={}",
                    torches.size(), slots.size(), request.cut(), limits.migrateSlots());
        }

        // palette.size() here already includes any shell-only states appended by collectShell.
        StructurePayload payload = StructurePayload.of(header,
                request.faces(), request.manual(), request.output(), palette,
                IndexArray.of(cells, palette.size()),
                shell, slots, settings, torches, blockEntities);

        // ---- cut ----
        if (request.cut()) {
            // First pass: block entities are emptied before their block is replaced, and the AIR
            // flags leave out neighbour notification and shape updates, so removal does not set
            // off neighbouring blocks mid-cut.
            for (int y = 0; y < box.size().getY(); y++) {
                for (int z = 0; z < box.size().getZ(); z++) {
                    for (int x = 0; x < box.size().getX(); x++) {
                        BlockPos pos = box.min().offset(x, y, z);
                        // Contents already live in the payload; empty them and skip shape updates so nothing drops.
                        Clearable.tryClear(level.getBlockEntity(pos));
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        // Forget is called for any position with a store node, even an empty one
                        // that was not copied into the payload.
                        if (limits.migrateSlots() && store.get(pos) != null) {
                            InnerRedstoneInteraction.forget(level, pos);
                        }
                    }
                }
            }
            // Only now, with nothing left inside to fall, is the world around told, as removeBlock did.
            for (int y = 0; y < box.size().getY(); y++) {
                for (int z = 0; z < box.size().getZ(); z++) {
                    for (int x = 0; x < box.size().getX(); x++) {
                        BlockPos pos = box.min().offset(x, y, z);
                        level.blockUpdated(pos, Blocks.AIR);
                        Blocks.AIR.defaultBlockState().updateNeighbourShapes(level, pos, Block.UPDATE_ALL);
                    }
                }
            }
            // Only marked dirty when migrateSlots is on, the one case in which forget was called.
            if (limits.migrateSlots()) {
                store.markDirty();
            }
        }

        return new Result(new Captured(payload, box.volume(), palette.size(), shell.size(),
                slots.size(), blockEntities.size(), nesting), "");
    }

    @Nullable
    public static Refusal firstForbidden(ServerLevel level, Box box, Set<Block> blacklist) {
        if (blacklist.isEmpty()) {
            return null;
        }
        for (int y = 0; y < box.size().getY(); y++) {
            for (int z = 0; z < box.size().getZ(); z++) {
                for (int x = 0; x < box.size().getX(); x++) {
                    BlockPos pos = box.min().offset(x, y, z);
                    Block block = level.getBlockState(pos).getBlock();
                    if (blacklist.contains(block)) {
                        return new Refusal("the selection contains " + block.getName().getString()
                                + " at " + pos.toShortString() + ", which may not be captured");
                    }
                }
            }
        }
        return null;
    }

    /**
     * 0 when the region holds no structure block, otherwise one more than the deepest
     * nesting depth recorded by the structure blocks inside it.
     */
    public static int nestingDepth(ServerLevel level, Box box) {
        int deepestChild = 0;
        boolean found = false;
        for (int y = 0; y < box.size().getY(); y++) {
            for (int z = 0; z < box.size().getZ(); z++) {
                for (int x = 0; x < box.size().getX(); x++) {
                    BlockPos pos = box.min().offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.getBlock() instanceof StructureBlock
                            || state.getBlock() instanceof RedstoneStructureBlock) {
                        found = true;
                        int childDepth = level.getBlockEntity(pos) instanceof StructureBlockEntity product
                                ? product.nestingDepth() : 0;
                        deepestChild = Math.max(deepestChild, childDepth);
                    }
                }
            }
        }
        return found ? 1 + deepestChild : 0;
    }

    /**
     * Walks relative coordinates -1 through size inclusive and skips the interior; a 3x5x1 box
     * visits 5*7*3 = 105 positions, 90 of them outside, and records only the non-air ones.
     */
    private static List<StructurePayload.ShellEntry> collectShell(
            ServerLevel level, Box box, Map<BlockState, Integer> paletteIndex,
            List<net.minecraft.nbt.CompoundTag> palette) {
        List<StructurePayload.ShellEntry> shell = new ArrayList<>();
        // One ring wider than the box.
        for (int y = -1; y <= box.size().getY(); y++) {
            for (int z = -1; z <= box.size().getZ(); z++) {
                for (int x = -1; x <= box.size().getX(); x++) {
                    boolean insideBox = x >= 0 && x < box.size().getX()
                            && y >= 0 && y < box.size().getY()
                            && z >= 0 && z < box.size().getZ();
                    if (insideBox) {
                        continue;
                    }

                    BlockPos pos = box.min().offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Air around the box is not recorded.
                    if (state.isAir()) {
                        continue;
                    }

                    Integer index = paletteIndex.get(state);
                    if (index == null) {
                        index = palette.size();
                        paletteIndex.put(state, index);
                        palette.add(StructurePayload.paletteEntry(state));
                    }
                    // Shell positions stay relative to box.min and so may be -1 or equal to the
                    // box size on an axis.
                    shell.add(new StructurePayload.ShellEntry(new BlockPos(x, y, z), index));
                }
            }
        }
        return shell;
    }

    private StructureCapture() {}
}
