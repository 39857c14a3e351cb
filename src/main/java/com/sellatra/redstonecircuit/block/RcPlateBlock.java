package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarriedBlockRemoval;
import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PowerSolver;
import com.sellatra.redstonecircuit.network.HostSync;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The common body of the device plates (clock, controller, extender,
 * transformer): a two-pixel plate on any face of a block. {@link #MOUNT} is the
 * face it hangs on; {@link #FACING} lies in that plane and points at the input,
 * the output leaving by the opposite side. Using a plate opens its settings view.
 *
 * <p>It also holds what the plates share with the same devices kept inside a
 * host block: the reading, waking the output, the per-player edit throttle and
 * the host slot lookups.
 */
public abstract class RcPlateBlock extends Block {
    /** The face the plate hangs on; the surface diodes' own property, as they hang the same way. */
    public static final DirectionProperty MOUNT = SurfaceDiodeBlock.MOUNT;
    /** The side it reads from; its output is the opposite side. */
    public static final DirectionProperty FACING = SurfaceDiodeBlock.FACING;

    /** Minimum interval between two answers to one player, in game ticks. */
    private static final int ANSWER_INTERVAL_TICKS = 2;
    /** Bound on the number of remembered players; stale entries are cleaned up. */
    private static final int ANSWER_MEMORY = 64;

    private static final Map<UUID, Long> LAST_ANSWER = new HashMap<>();

    protected RcPlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends RcPlateBlock> codec();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOUNT, FACING);
    }

    /** Sends the settings view of the plate at {@code pos}; {@code open} opens the screen. */
    public abstract void sendView(ServerPlayer player, ServerLevel level, BlockPos pos, boolean open);

    /** Applies an edit sent back from the settings view. */
    public abstract void applyEdit(ServerPlayer player, RCNetwork.DeviceEditPayload payload);

    /** Where the plate drives out: opposite its facing. */
    public static Direction outputFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    // ---- shape and support -----------------------------------------------------------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SurfaceDiodeBlock.SHAPES.get(state.getValue(MOUNT));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canStay(state, level, pos);
    }

    /** The mount side must give a rigid face, in the world or on a carrier; a surface diode's too. */
    public static boolean canStay(BlockState state, LevelReader level, BlockPos pos) {
        Direction mount = state.getValue(MOUNT);
        return CarriedSupport.sturdy(level, pos.relative(mount), mount.getOpposite(), SupportType.RIGID);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return stayOrFall(state, direction, level, pos);
    }

    /** Air once the face it hangs on stops holding it, else the state as it is; a surface diode falls the same way. */
    static BlockState stayOrFall(BlockState state, Direction direction, LevelReader level, BlockPos pos) {
        if (direction == state.getValue(MOUNT) && !canStay(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /** Hangs on the clicked face and reads from the player's side, within that face. */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction mount = context.getClickedFace().getOpposite();
        BlockState state = defaultBlockState()
                .setValue(MOUNT, mount)
                .setValue(FACING, SurfaceDiodeBlock.placementFacing(mount,
                        context.getNearestLookingDirection().getOpposite(),
                        context.getHorizontalDirection().getOpposite()));
        return canStay(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return rotated(state, rotation);
    }

    /** The mount and the facing turned together; a surface diode turns the same way. */
    static BlockState rotated(BlockState state, Rotation rotation) {
        return state.setValue(MOUNT, rotation.rotate(state.getValue(MOUNT)))
                .setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return mirrored(state, mirror);
    }

    /** The mount and the facing mirrored together; a surface diode mirrors the same way. */
    static BlockState mirrored(BlockState state, Mirror mirror) {
        return state.setValue(MOUNT, mirror.mirror(state.getValue(MOUNT)))
                .setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    /** Turns the plate's facing one step clockwise within its face; the mount stays. */
    public static Direction turnClockwise(ServerLevel level, BlockPos pos, BlockState state) {
        Direction before = state.getValue(FACING);
        Direction next = SurfaceDiodeBlock.nextFacing(state.getValue(MOUNT), before);
        BlockState turned = state.setValue(FACING, next);
        level.setBlock(pos, turned, Block.UPDATE_ALL);
        // The cell the plate used to drive no longer hears from it.
        BlockPos oldFront = pos.relative(before.getOpposite());
        level.neighborChanged(oldFront, turned.getBlock(), pos);
        level.updateNeighborsAtExceptFromFacing(oldFront, turned.getBlock(), before);
        level.neighborChanged(pos, turned.getBlock(), pos);
        return next;
    }

    // ---- the settings view -----------------------------------------------------------

    /** Using the plate opens its settings view. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            sendView(serverPlayer, serverLevel, pos, true);
            return InteractionResult.sidedSuccess(true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Per-player throttle: at most one answer every {@link #ANSWER_INTERVAL_TICKS} ticks. */
    protected static boolean mayAnswer(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        Long last = LAST_ANSWER.get(player.getUUID());
        // An answer stamped later than now was given in another world (the map outlives a world in single player).
        if (last != null && last <= now && now - last < ANSWER_INTERVAL_TICKS) {
            return false;
        }
        // Bounded: prune idle players first, and forget everyone if that is not enough.
        if (LAST_ANSWER.size() >= ANSWER_MEMORY) {
            LAST_ANSWER.entrySet().removeIf(e -> now - e.getValue() > 200L);
            if (LAST_ANSWER.size() >= ANSWER_MEMORY) {
                LAST_ANSWER.clear();
            }
        }
        LAST_ANSWER.put(player.getUUID(), now);
        return true;
    }

    // ---- signals ---------------------------------------------------------------------

    /**
     * The signal arriving from the neighbour on {@code side}: weak or strong, on
     * a server also where a carried plate is drawn and from a component held in
     * a host block there.
     */
    public static int readingInto(Level level, BlockPos pos, Direction side) {
        BlockPos cell = pos.relative(side);
        int signal;
        if (level instanceof ServerLevel server) {
            signal = ProductFrame.carriedAt(server, pos).signalInto(server, cell, side);
            signal = Math.max(signal, InnerRedstoneNetwork.readSignal(server, cell, side));
            signal = Math.max(signal, InnerRedstoneNetwork.worldStoreSignalAt(server, cell, side));
        } else {
            signal = Math.max(level.getSignal(cell, side), level.getDirectSignal(cell, side));
        }
        return PowerSolver.clamp(signal);
    }

    /**
     * Tells the cell in front that the answer changed, skipping the plate
     * itself; a carried plate also wakes the world where it and that cell are
     * drawn.
     */
    protected static void wakeOutput(ServerLevel level, BlockPos pos, BlockState state, int reading, int power,
                                     String tag) {
        Direction output = outputFace(state);
        BlockPos target = pos.relative(output);
        level.neighborChanged(target, state.getBlock(), pos);
        level.updateNeighborsAtExceptFromFacing(target, state.getBlock(), output.getOpposite());

        ProductFrame frame = ProductFrame.carriedAt(level, pos);
        if (!frame.carried()) {
            return;
        }
        BlockPos drawnSelf = frame.worldPosOf(pos);
        if (!drawnSelf.equals(pos)) {
            level.updateNeighborsAt(drawnSelf, state.getBlock());
            InnerRedstoneNetwork.notifyOutputChanged(level, drawnSelf);
            InnerRedstoneNetwork.notifyOutputChangedNow(level, drawnSelf);
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info(
                        "[redstonecircuit] {}: woke the world at {} for reading {} -> answer {} (local {}, output face {})",
                        tag, drawnSelf.toShortString(), reading, power, pos.toShortString(), output);
            }
        }
        BlockPos drawn = frame.worldPosOf(target);
        if (!drawn.equals(target)) {
            level.updateNeighborsAt(drawn, state.getBlock());
            InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
            InnerRedstoneNetwork.notifyOutputChangedNow(level, drawn);
        }
    }

    // ---- the same devices inside a host block ----------------------------------------

    /** The slot of that type at {@code host}: the world store first, then a carrier. */
    @Nullable
    protected static Slot hostSlot(ServerLevel level, BlockPos host, ComponentType type) {
        Slot slot = InnerRedstoneStore.get(level).slotAt(host);
        if (slot == null) {
            slot = CarrierStore.slotAt(level, host);
        }
        return slot != null && slot.type == type ? slot : null;
    }

    /**
     * The input a hosted device works from: what the solver last read along its
     * facing, or the live reading there before it has been solved.
     */
    public static int hostReading(ServerLevel level, BlockPos host, @Nullable Slot slot) {
        if (slot == null || slot.facing == null) {
            return 0;
        }
        if (slot.lastInput >= 0) {
            return PowerSolver.clamp(slot.lastInput);
        }
        Direction facing = slot.facing;
        return InnerRedstoneNetwork.queryingWorld(level, () -> readingInto(level, host, facing));
    }

    /**
     * A hosted device's settings changed: save and show the slot, and solve it
     * again - at once in the world store, through the carrier otherwise.
     */
    protected static void announceHostSettings(ServerLevel level, BlockPos host, Slot slot) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        if (store.slotAt(host) == slot) {
            store.markDirty();
            HostSync.broadcast(level, host, slot);
            InnerRedstoneNetwork.recompute(level, store, host);
            return;
        }
        CarriedBlockRemoval.Hit hit = CarrierStore.hitAt(level, host);
        if (hit != null) {
            CarrierStore.writeBackCarriedSlot(level, hit.carrier(), hit.localPos(), slot);
            CarrierStore.notifyCellChanged(level, hit.carrier(), hit.localPos());
        }
        InnerRedstoneNetwork.notifyOutputChanged(level, host);
    }
}
