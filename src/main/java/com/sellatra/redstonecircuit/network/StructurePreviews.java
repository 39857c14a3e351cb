package com.sellatra.redstonecircuit.network;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.structure.PreviewRegion;
import com.sellatra.redstonecircuit.structure.StructureActions;
import com.sellatra.redstonecircuit.structure.StructureRelease;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The state machine behind operating a structure block's preview, and the registry of region
 * outlines the client is told about.
 *
 * <p>Every operation acts on a <strong>committed preview</strong>. A first operate derives the
 * proposal and shows an outline; the next operate <em>confirms</em> it and the operate after that
 * acts. Cancelling ends the preview without doing anything.</p>
 *
 * <p>Outlines are flushed on {@code LevelTickEvent.Post} and broadcast to every player of the
 * dimension.</p>
 */
@EventBusSubscriber(modid = "redstonecircuit")
public final class StructurePreviews {

    /** What an operate or cancel was met with. */
    public enum Step {
        /** A proposal was derived and outlined; nothing has happened to the world. */
        SHOWN,
        /** The outline was kept; the <em>next</em> operate takes the region. */
        ARMED,
        /** Confirmed while armed: the capture or release ran. */
        APPLIED,
        /** The pending preview was cancelled; nothing happened to the world. */
        ENDED,
        /** Refused, with the operator-facing reason in {@link Result#message()}. */
        REFUSED
    }

    /** One controller's outline, in broadcast order ({@code controller} sorts stably). */
    public record Entry(BlockPos controller, boolean release, PreviewRegion region,
                        boolean armed, int overwrite) {}

    public record Result(Step step, boolean ok, String message, List<String> details) {
        static Result of(Step step, String message, String... details) {
            // List.of keeps a fixed copy of the details and throws on a null element.
            return new Result(step, true, message, List.of(details));
        }
        static Result refused(Step step, String reason) {
            return new Result(step, false, reason, List.of());
        }
    }

    /** Dimension to the controllers currently previewing, in whatever order they were marked. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ACTIVE = new ConcurrentHashMap<>();
    /** Dimensions whose preview set changed this tick: flushed, and the client told, at end of tick. */
    private static final Set<ResourceKey<Level>> DIRTY = ConcurrentHashMap.newKeySet();

    // ---- operations ------------------------------------------------------------------------------

    /**
     * One operate of the controller at {@code pos} by {@code player} (the credited party, nullable).
     *
     * <ol>
     *   <li>No preview: derive the proposal for the current mode and start outlining it.</li>
     *   <li>Previewing but not yet armed: check the region, then arm it.</li>
     *   <li>Armed: the region was confirmed; run the mode's operation.</li>
     * </ol>
     */
    public static Result press(ServerLevel level, @Nullable ServerPlayer player, BlockPos pos) {
        RedstoneStructureBlockEntity c = StructureActions.controllerAt(level, pos);
        if (c == null) {
            return Result.refused(Step.REFUSED, "no redstone structure block at " + pos.toShortString());
        }

        // The first operate only records the region; its size and the release-size checks wait for
        // the next operate.
        if (!c.isPreviewing()) {
            // A release with a pending structure outlines its full size; otherwise one cell.
            PreviewRegion base = c.mode() == RedstoneStructureBlockEntity.Mode.RELEASE && c.pending() != null
                    ? new PreviewRegion(pos, c.pending().size())
                    : PreviewRegion.one(pos);
            c.setPreview(base);
            return Result.of(Step.SHOWN,
                    "previewing " + c.preview().describe() + " (" + (c.mode() == RedstoneStructureBlockEntity.Mode.RELEASE ? "release" : "capture") + "): "
                            + "nothing has happened to the world yet - operate again to confirm");
        }

        PreviewRegion region = c.preview();
        // Both checks run again on the armed operate too, so a region that has become unusable
        // since it was armed is refused before anything is written.
        Optional<String> bad = region.refusal(RCConfig.structurePayloadLimits(),
                level.getMinBuildHeight(), level.getMaxBuildHeight());
        if (bad.isPresent()) {
            return Result.refused(Step.REFUSED, "this region cannot be used: " + bad.get());
        }
        // A release writes exactly the pending structure's size at region.min(), so a border of
        // any other size would show a different area from the one written.
        if (c.mode() == RedstoneStructureBlockEntity.Mode.RELEASE && c.pending() != null
                && !region.size().equals(c.pending().size())) {
            return Result.refused(Step.REFUSED, "this border is " + region.describe()
                    + " but a release writes " + c.pending().size().getX() + "x"
                    + c.pending().size().getY() + "x" + c.pending().size().getZ()
                    + ": place it with /rc structure target so that what is shown and what is written are the same rectangle");
        }

        // Arming happens only after both checks pass, so a refused region stays unarmed and the
        // next operate checks it again.
        if (!c.isPreviewArmed()) {
            c.armPreview();
            return Result.of(Step.ARMED, confirming(level, c, region));
        }

        boolean release = c.mode() == RedstoneStructureBlockEntity.Mode.RELEASE;
        // A release is placed at the region's lowest corner; a capture takes only the controller
        // position, not the region.
        StructureActions.Result r = release
                ? StructureActions.release(level, player, pos, region.min())
                : StructureActions.capture(level, player, pos);
        // A failed action does not end or disarm the preview here, so the operator sees the
        // action's own headline.
        if (!r.ok()) {
            // Surface the action's own verdict instead of the armed state.
            return Result.refused(Step.REFUSED, r.headline());
        }
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] structure {} at {} applied: {}", release ? "release" : "capture", pos.toShortString(), r.headline());
        }
        return new Result(Step.APPLIED, true, r.headline(), r.details());
    }

    /** Cancel the preview at {@code pos}. */
    public static Result cancel(ServerLevel level, BlockPos pos) {
        RedstoneStructureBlockEntity c = StructureActions.controllerAt(level, pos);
        if (c == null) {
            return Result.refused(Step.REFUSED, "no redstone structure block at " + pos.toShortString());
        }
        if (!c.isPreviewing()) {
            return Result.refused(Step.REFUSED, "that controller is not previewing anything");
        }
        c.endPreview();
        return Result.of(Step.ENDED, "preview ended; nothing happened to the world");
    }

    private static String confirming(ServerLevel level, RedstoneStructureBlockEntity c, PreviewRegion region) {
        if (c.mode() != RedstoneStructureBlockEntity.Mode.RELEASE) {
            return "confirmed " + region.describe() + " (" + c.tier() + "): operate once more and the region is taken";
        }
        // This count reads the whole target through StructureRelease; the outline's overwrite
        // figure counts only cells in loaded chunks and may be lower.
        int occupied = StructureRelease.occupied(level, region.min(), region.size());
        return "confirmed " + region.describe() + ": operate once more and "
                + (occupied == 0 ? "the structure is written into an empty target"
                : occupied + " block(s) in the target are overwritten");
    }

    // ---- the outline registry --------------------------------------------------------------------

    /** Broadcast {@code pos} as previewing; idempotent. */
    public static void publish(@Nullable Level level, BlockPos pos) {
        // Null and client-side levels are ignored, so only server dimensions are ever tracked.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ACTIVE.computeIfAbsent(server.dimension(), d -> ConcurrentHashMap.newKeySet()).add(pos);
        // The dimension is marked dirty even when pos was already in the set, so publishing twice
        // still causes one more broadcast.
        DIRTY.add(server.dimension());
    }

    /** Stop broadcasting {@code pos}. A no-op when it was not being previewed. */
    public static void withdraw(@Nullable Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        Set<BlockPos> set = ACTIVE.get(server.dimension());
        // The dimension is marked dirty only when something was actually removed.
        if (set != null && set.remove(pos)) {
            DIRTY.add(server.dimension());
        }
    }

    /** End-of-tick flush: one snapshot per dimension whose set changed, however many controllers moved this tick. */
    public static void flush(ServerLevel level) {
        // Removing the flag both tests it and clears it, so any number of changes within a tick
        // produce a single broadcast.
        if (!DIRTY.remove(level.dimension())) {
            return;
        }
        broadcast(level);
    }

    /**
     * The dimension's outlines, stable-sorted by controller position.
     *
     * <p>Members whose controller is not loaded, is gone or no longer previews are pruned as a
     * side effect.</p>
     */
    public static List<Entry> snapshot(ServerLevel level) {
        Set<BlockPos> set = ACTIVE.get(level.dimension());
        if (set == null || set.isEmpty()) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>(set.size());
        for (BlockPos pos : set) {
            // Never force a chunk in to answer a question about it.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null || !(chunk.getBlockEntity(pos) instanceof RedstoneStructureBlockEntity c)
                    || !c.isPreviewing()) {
                continue;
            }
            out.add(entryFor(level, pos, c));
        }
        // Controllers in unloaded chunks are dropped along with missing and finished ones; they
        // return only when they are published again.
        set.retainAll(out.stream().map(Entry::controller).toList());
        // List.sort is stable, so entries are ordered by position alone.
        out.sort((a, b) -> a.controller().compareTo(b.controller()));
        return List.copyOf(out);
    }

    private static Entry entryFor(ServerLevel level, BlockPos pos, RedstoneStructureBlockEntity c) {
        PreviewRegion region = c.preview();
        boolean release = c.mode() == RedstoneStructureBlockEntity.Mode.RELEASE;
        // Only a release overwrites anything, so a capture always reports zero.
        int overwrite = release ? residentOccupied(level, region.min(), region.size()) : 0;
        return new Entry(pos, release, region, c.isPreviewArmed(), overwrite);
    }

    /** Occupied cells in a target region, for the outline's overwrite warning. Loaded chunks only. */
    private static int residentOccupied(ServerLevel level, BlockPos origin, Vec3i size) {
        int count = 0;
        // This costs one lookup per cell, so a 16x16x16 region means 4096 lookups for each entry
        // in every broadcast.
        for (int y = 0; y < size.getY(); y++) {
            for (int z = 0; z < size.getZ(); z++) {
                for (int x = 0; x < size.getX(); x++) {
                    BlockPos world = origin.offset(x, y, z);
                    LevelChunk chunk = level.getChunkSource().getChunkNow(world.getX() >> 4, world.getZ() >> 4);
                    // Cells in chunks that are not loaded count as empty.
                    if (chunk != null && !chunk.getBlockState(world).isAir()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public static void broadcast(ServerLevel level) {
        // The snapshot also prunes stale members, and an empty list is still sent so clients drop
        // outlines that have ended.
        List<Entry> entries = snapshot(level);
        RCNetwork.PreviewSnapshotPayload payload = new RCNetwork.PreviewSnapshotPayload(level.dimension(), entries);
        // Only players in this dimension are sent the payload; others get a snapshot when they
        // join the dimension.
        for (ServerPlayer p : level.players()) {
            PacketDistributor.sendToPlayer(p, payload);
        }
    }

    /** Full state to one player - joins and dimension changes start from a complete snapshot. */
    public static void sendSnapshotTo(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        PacketDistributor.sendToPlayer(player,
                new RCNetwork.PreviewSnapshotPayload(level.dimension(), snapshot(level)));
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            sendSnapshotTo(p);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            sendSnapshotTo(p);
        }
    }

    /** Flushes the dimension's pending outline changes at the end of each tick. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel server) {
            // Only server levels are flushed.
            flush(server);
        }
    }

    /** Drop every entry. */
    public static void forgetAll() {
        // Nothing is sent here; clients keep their last snapshot until the next broadcast or join.
        ACTIVE.clear();
        DIRTY.clear();
    }

    /** Previewing controllers in a dimension, stale members included. */
    public static int published(ServerLevel level) {
        Set<BlockPos> set = ACTIVE.get(level.dimension());
        // Stale members are removed only by snapshot, so this count can be higher than the number
        // of entries actually broadcast.
        return set == null ? 0 : set.size();
    }

    private StructurePreviews() {}
}
