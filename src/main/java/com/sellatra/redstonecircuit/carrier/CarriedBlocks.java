/*
 * Lets block-reading code see the blocks that running carriers project into world cells. lookUp
 * walks the carriers registered at a cell and maps the cell to a local position through each
 * carrier's pose. It then reads the block either from the level itself or from the carrier's own
 * block view. stateAt, carriedStateAt and neighbourOf build on that lookup, and CarriedSupport
 * reuses it. Lookups return nothing on a non-server level and swallow runtime and linkage errors.
 * The two debug logs share static throttle timestamps.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * 读世界方块时，把运行中的运载体投影到该格的方块叠加上去。
 */
public final class CarriedBlocks {
    /** 调试日志的最小间隔（tick）。 */
    private static final int FRAME_LOG_TICKS = 20;

    /**
     * Game time of the last frame log. It starts at 0, so nothing is logged before game time 20;
     * after a log at 100, the next one can fire at 120. Because the field is static, all levels
     * share this throttle.
     */
    private static long lastFrameLog;
    /**
     * Kept separate from the frame throttle so that wire and frame messages never suppress each
     * other.
     */
    private static long lastWireLog;

    private CarriedBlocks() {
    }

    /**
     * 世界视角下这一格的方块：世界里有就用世界的，没有才从运行中的盒子里借。
     */
    public static BlockState stateAt(BlockGetter level, BlockPos cell) {
        BlockState world = level.getBlockState(cell);
        // Any non-air world block wins, so a projection never overrides a real block; a null state
        // is treated like air.
        if (world != null && !world.isAir()) {
            return world;
        }
        BlockState carried = carriedStateAt(level, cell);
        if (carried != null) {
            note(level, " neighbour " + cell.toShortString() + " is drawn as " + carried
                    + " (" + describe(level, cell) + ")");
            return carried;
        }
        // A null world state also comes back as default air, so callers always get a non-null
        // state.
        return Blocks.AIR.defaultBlockState();
    }

    /**
     * 说明这一格解析成了什么、或者在哪一步没解析出来，供调试日志用。
     */
    public static String describe(BlockGetter level, BlockPos cell) {
        // Repeats the lookup stage by stage so that the text names the first stage that failed: no
        // carrier, no pose, no local cell, or no block view.
        if (!(level instanceof ServerLevel server)) {
            return "no server level";
        }
        try {
            CarriedLookup resolved = lookUp(level, cell);
            if (resolved != null) {
                return "resolved=" + resolved.local().toShortString() + " block="
                        + resolved.storage().getBlockState(resolved.local());
            }
            // Only the single carrier from carrierAt is diagnosed here, whereas lookUp tries every
            // carrier returned by carriersAt.
            CarrierId carrier = CarrierStore.carrierAt(server, cell);
            if (carrier == null) {
                return "carrier=none";
            }
            CarrierPose pose = CarrierStore.poseOf(server, carrier);
            if (pose == null) {
                return "carrier=" + carrier + " pose=none";
            }
            BlockPos local = CarrierProjection.localBlockOf(pose, cell);
            if (local == null) {
                return "carrier=" + carrier + " pose=" + pose.describe() + " local=none";
            }
            BlockGetter storage = CarrierStore.storageInLevel(carrier)
                    ? server
                    : CarrierStore.blockViewOf(carrier);
            if (storage == null) {
                return "carrier=" + carrier + " local=" + local.toShortString() + " view=none";
            }
            return "carrier=" + carrier + " local=" + local.toShortString() + " in="
                    + (CarrierStore.storageInLevel(carrier) ? "level" : "carrier-view")
                    + " block=" + storage.getBlockState(local);
        } catch (RuntimeException | LinkageError failed) {
            // Errors become part of the message, so a debugging call never throws.
            return "lookup failed: " + failed;
        }
    }

    /**
     * 红石线的调试日志：只在开启调试时打，并按间隔限流。
     */
    public static void noteWire(BlockGetter level, String message) {
        if (!(level instanceof ServerLevel server) || !RCConfig.debugLog()) {
            return;
        }
        long now = server.getGameTime();
        // Same throttle rule as note, but on lastWireLog: with a log at tick 40, calls before tick
        // 60 are dropped.
        if (now - lastWireLog < FRAME_LOG_TICKS) {
            return;
        }
        lastWireLog = now;
        RCConfig.LOGGER.info("[redstonecircuit] wire{}", message);
    }

    /**
     * 框架的调试日志：只在开启调试时打，并按间隔限流。
     */
    public static void note(BlockGetter level, String message) {
        if (!(level instanceof ServerLevel server) || !Level.class.isInstance(server)) {
            return;
        }
        if (!RCConfig.debugLog()) {
            return;
        }
        long now = server.getGameTime();
        if (now - lastFrameLog < FRAME_LOG_TICKS) {
            return;
        }
        lastFrameLog = now;
        RCConfig.LOGGER.info("[redstonecircuit] frame{}", message);
    }

    /**
     * 某一侧的邻居：先按 {@link #stateAt} 读；是空气且自己在运载体上时，再按运载体的帧换算一次。
     */
    public static BlockState neighbourOf(BlockGetter level, BlockPos self, Direction towards) {
        // Reads the neighbour as the world sees it first; only an air result triggers the
        // frame-based retry.
        BlockState own = stateAt(level, self.relative(towards));
        if (!own.isAir()) {
            return own;
        }
        if (level instanceof ServerLevel server) {
            try {
                // When self sits on a carrier, the frame maps the neighbour cell to another world
                // cell. The redrawn block replaces own only if it is not air.
                ProductFrame frame = ProductFrame.carriedAt(server, self);
                if (frame.carried()) {
                    BlockState drawn = stateAt(level, frame.worldPosOf(self.relative(towards)));
                    return drawn.isAir() ? own : drawn;
                }
            } catch (RuntimeException | LinkageError unreadable) {
                // 读不到帧时退回原来的结果。
            }
        }
        // Reached for non-server levels, for frames that are not carried, and after a read
        // failure.
        return own;
    }

    /**
     * 运行中的运载体投影到这一格的方块；没有就是 null。
     */
    @Nullable
    public static BlockState carriedStateAt(BlockGetter level, BlockPos cell) {
        CarriedLookup where = lookUp(level, cell);
        if (where == null) {
            return null;
        }
        return where.storage.getBlockState(where.local);
    }

    /**
     * 找出投影到这一格的运载体、它在盒子里的哪一格、方块从哪儿读；优先给出不是空气的那一个。
     */
    @Nullable
    static CarriedLookup lookUp(BlockGetter level, BlockPos cell) {
        // Only server levels know about carriers; any other getter sees no projection.
        if (!(level instanceof ServerLevel server)) {
            return null;
        }
        try {
            // Holds the first candidate whose local block is air. A later carrier with a non-air
            // block takes priority. Example: A maps to air and B maps to stone, so B is returned;
            // if both map to air, A is returned.
            CarriedLookup fallback = null;
            for (CarrierId carrier : CarrierStore.carriersAt(server, cell)) {
                CarrierPose pose = CarrierStore.poseOf(server, carrier);
                if (pose == null) {
                    continue;
                }
                BlockPos local = CarrierProjection.localBlockOf(pose, cell);
                if (local == null) {
                    continue;
                }
                // Carriers stored in the level read the local position straight from the server
                // level; the others read from their own block view.
                BlockGetter storage = CarrierStore.storageInLevel(carrier)
                        ? server
                        : CarrierStore.blockViewOf(carrier);
                // A carrier without a readable view is skipped rather than ending the search.
                if (storage == null) {
                    continue;
                }
                CarriedLookup candidate = new CarriedLookup(pose, storage, local);
                if (!storage.getBlockState(local).isAir()) {
                    return candidate;
                }
                if (fallback == null) {
                    fallback = candidate;
                }
            }
            return fallback;
        } catch (RuntimeException | LinkageError unreadable) {
            // 读取失败时当作这一格没有运载体。
            return null;
        }
    }

    /**
     * 投影查找的结果：位姿、方块来源、盒子里的本地坐标。
     */
    record CarriedLookup(CarrierPose pose, BlockGetter storage, BlockPos local) {
    }
}
