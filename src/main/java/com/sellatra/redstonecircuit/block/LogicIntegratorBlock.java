package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.BlockAnswerCache;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.LogicGate;
import com.sellatra.redstonecircuit.logic.PowerSolver;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Logic integrator.
 *
 * <p>A standalone, configurable logic gate. It reads the five sides other than its front, as given by its own
 * {@link BlockStateProperties#FACING FACING}, and outputs the answer of its mode and {@code X}/{@code Y} settings
 * through the front.</p>
 *
 * <p>Only sides that have a signal source attached (or that read a signal above 0) count as inputs; their readings
 * are handed to {@link LogicGate#evaluate} together with the mode and settings.</p>
 *
 * <p>The answer and the view are computed on the server; right-clicking the block opens the view.</p>
 */
public class LogicIntegratorBlock extends Block {
    public static final MapCodec<LogicIntegratorBlock> CODEC = simpleCodec(LogicIntegratorBlock::new);

    public static final EnumProperty<LogicGate.Mode> MODE = EnumProperty.create("mode", LogicGate.Mode.class);
    /**
     * Settings are stored through LogicGate.toState and read back through fromState, so a property
     * value is not the setting itself. Each of X and Y has 17 states, which multiplies with MODE
     * and FACING into the block's state count.
     */
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 16);
    public static final IntegerProperty Y = IntegerProperty.create("y", 0, 16);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /** Maximum distance from which a player may edit the settings. */
    private static final double RANGE = 8.0;

    /** Minimum interval between two edits, in game ticks. */
    private static final int ANSWER_INTERVAL_TICKS = 2;
    /** Bound on the number of remembered players; stale entries are cleaned up. */
    private static final int ANSWER_MEMORY = 64;

    /**
     * Maps a player UUID to the game tick of that player's last accepted edit. The map is static,
     * so every level shares it and it outlives one world in single player. mayAnswer keeps it
     * bounded.
     */
    private static final Map<UUID, Long> LAST_ANSWER = new HashMap<>();

    public LogicIntegratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MODE, LogicGate.Mode.AND)
                .setValue(X, LogicGate.toState(LogicGate.UNSET))
                .setValue(Y, LogicGate.toState(LogicGate.UNSET)));
    }

    @Override
    protected MapCodec<LogicIntegratorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MODE, X, Y);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the opposite of where the placer looks, so the front output faces the placer.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // side is the direction seen from the asking neighbour, so its opposite is a face of this
        // block. Only the neighbour at pos.relative(FACING) gets a signal; the other five faces
        // stay inputs.
        if (side.getOpposite() != state.getValue(FACING)) {
            return 0;
        }
        return answerAt(level, pos, state);
    }

    /**
     * The answer for this integrator. On the server it is answered from memory and recomputed only when neighbours
     * change — {@link #announce} recomputes it when the block changes and pushes it to the block in front. On the
     * client it is recomputed on demand.
     */
    public static int answerAt(BlockGetter level, BlockPos pos, BlockState state) {
        // sight needs a Level, so any other BlockGetter gets no signal.
        if (!(level instanceof Level realLevel)) {
            return 0;
        }
        if (realLevel instanceof ServerLevel serverLevel) {
            // A hit skips the neighbour scan. A miss falls through, is computed once and is
            // stored.
            int cached = BlockAnswerCache.get(serverLevel, pos);
            if (cached != BlockAnswerCache.ABSENT) {
                return cached;
            }
        }
        // On the client nothing is stored, so each call rescans the five sides.
        int computed = answerOf(state, sight(realLevel, pos, state.getValue(FACING))).power();
        if (realLevel instanceof ServerLevel serverLevel) {
            BlockAnswerCache.put(serverLevel, pos, computed);
        }
        return computed;
    }

    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos pos, Direction side) {
        // A signal driven into this block is not relayed to the blocks around it as if through a
        // solid block. Other blocks only ever see the answer on the front face.
        return false;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos fromPos,
                                   boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbour, fromPos, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            // announce pushes only when the answer changes, so an update that leaves the answer
            // the same ends here.
            announce(serverLevel, pos);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            // Placement computes and pushes the first answer, so the block in front learns it
            // without waiting for a neighbour change.
            announce(serverLevel, pos);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            // Opening passes true; the reply to an edit passes false.
            sendView(serverPlayer, serverLevel, pos, true);
            return InteractionResult.sidedSuccess(true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag,
                "block.redstonecircuit.logic_integrator.tip",
                RcTooltips.detail("block.redstonecircuit.logic_integrator.tip.detail"));
    }

    // ====== View data ======

    /**
     * Everything the player sees of a logic integrator: the configured mode and targets, plus exactly what it reads on
     * each of its sides and the answer that results. Built on the server and carried to the client.
     *
     * @param readings the strength of each side's reading, indexed by {@link Direction#ordinal()} (1-15, or 0)
     * @param inputs   a bit per side that is actually feeding the gate: a torch can read 0 and still feed it,
     *                 because emitting no power is not the same as being detached
     */
    public record Readout(LogicGate.Mode mode, int x, int y, Direction facing, int[] readings, int inputs,
                          LogicGate.Answer answer) {
    }

    /** The facts a gate can act on: how strong each side reads and which of them feed it at all. */
    public record Sight(int[] readings, int inputs) {
    }

    /** Gathers the full view for this integrator — settings, per-side readings and the resulting answer. */
    public static Readout readout(Level level, BlockPos pos, BlockState state) {
        Direction front = state.getValue(FACING);
        Sight sight = sight(level, pos, front);
        return new Readout(state.getValue(MODE), LogicGate.fromState(state.getValue(X)),
                LogicGate.fromState(state.getValue(Y)), front, sight.readings(), sight.inputs(),
                answerOf(state, sight));
    }

    /**
     * What is wired to this gate: the reading on every side but the front, and which of those sides feed it. On the
     * server the readings are taken through the product's frame, so a carried integrator reads its surroundings too.
     */
    public static Sight sight(Level level, BlockPos pos, Direction front) {
        // One slot per Direction. The front's slot is skipped and stays 0.
        int[] readings = new int[Direction.values().length];
        int inputs = 0;
        ProductFrame frame = frameOf(level, pos);
        for (Direction side : Direction.values()) {
            if (side == front) {
                continue;
            }
            int reading = readingAt(level, pos, side, frame);
            readings[side.ordinal()] = reading;
            // A torch reads 0 and still feeds the gate, so what is attached is a different question from how loud it is.
            if (reading > 0 || attached(level, pos, side, frame)) {
                // The bit index is Direction.ordinal(): DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4,
                // EAST 5. Inputs on UP and WEST give 0b10010 = 18. The front's bit is never set.
                inputs |= 1 << side.ordinal();
            }
        }
        return new Sight(readings, inputs);
    }

    /**
     * Whether anything that emits a signal touches this side at all. A torch drives no signal around it, so a reading
     * of zero cannot tell it apart from a block that was never there.
     */
    private static boolean attached(Level level, BlockPos pos, Direction side, ProductFrame frame) {
        BlockPos neighbour = pos.relative(side);
        if (emitterAt(level, neighbour, side.getOpposite())) {
            return true;
        }
        // Outside a carried product only the direct neighbour counts.
        if (!frame.carried()) {
            return false;
        }
        BlockPos drawn = frame.worldPosOf(neighbour);
        // A drawn position equal to the neighbour was already tested above. The emitter there must
        // face the world face this side maps to, hence worldFace(side).
        return !drawn.equals(neighbour) && emitterAt(level, drawn, frame.worldFace(side).getOpposite());
    }

    /** Is the block at {@code at} a signal source facing {@code towardsUs}? */
    private static boolean emitterAt(Level level, BlockPos at, Direction towardsUs) {
        // An unloaded position counts as detached, so checking a side never reaches into an
        // unloaded chunk.
        if (level == null || !level.isLoaded(at)) {
            return false;
        }
        BlockState state = level.getBlockState(at);
        if (state.isAir()) {
            return false;
        }
        Block block = state.getBlock();
        // Our own kind: by facing.
        if (block instanceof LogicIntegratorBlock) {
            // An integrator emits only through its front, so it is attached when its FACING points
            // at this block.
            return state.getValue(LogicIntegratorBlock.FACING) == towardsUs;
        }
        // These two blocks emit on the side opposite their FACING.
        if (block instanceof RcPlateBlock) {
            return state.getValue(RcPlateBlock.FACING).getOpposite() == towardsUs;
        }
        if (block instanceof TransmissionGateBlock) {
            return state.getValue(TransmissionGateBlock.FACING).getOpposite() == towardsUs;
        }
        // Directional vanilla: only the face that actually powers us answers.
        if (block instanceof DiodeBlock) {
            // towardsUs.getOpposite() is the direction from this block to the neighbour. A diode
            // counts only when its FACING equals that direction, and so does an observer.
            return state.getValue(DiodeBlock.FACING) == towardsUs.getOpposite();
        }
        if (block instanceof ObserverBlock) {
            return state.getValue(ObserverBlock.FACING) == towardsUs.getOpposite();
        }
        // RedstoneWallTorchBlock is a subclass of RedstoneTorchBlock, so this test must stay ahead
        // of the standing-torch test, or wall torches would fall under the standing rule. A wall
        // torch counts on every face except when it hangs on this block: towardsUs equals its
        // FACING's opposite only then.
        if (block instanceof RedstoneWallTorchBlock) {
            return state.getValue(RedstoneWallTorchBlock.FACING).getOpposite() != towardsUs;
        }
        if (block instanceof RedstoneTorchBlock) {
            // A standing torch counts on every side, except when it stands on top of this block.
            return towardsUs != Direction.DOWN;
        }
        if (block instanceof RedStoneWireBlock) {
            // Wire counts beside or above this block whatever its shape, but not when it lies
            // below.
            return towardsUs != Direction.UP;
        }
        // Anything else that admits it is a source is trusted.
        if (state.isSignalSource() || CAN_EMIT.contains(block) || block instanceof DaylightDetectorBlock) {
            // These count on every face. Set.of rejects a duplicate element, so a block listed
            // twice in CAN_EMIT stops the class from loading.
            return true;
        }
        // Built and carried products emit according to the slot they carry, not according to their block.
        Slot slot = slotAt(level, at);
        // Reached only by blocks with no other verdict. On the client slotAt gives null, so there
        // these blocks never count as attached.
        return slot != null && PowerSolver.emitsToward(slot, towardsUs);
    }

    /** The slot contents behind a block position, when one is known. */
    @Nullable
    private static Slot slotAt(Level level, BlockPos at) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        Slot slot = InnerRedstoneStore.get(serverLevel).slotAt(at);
        // The inner redstone store is asked first; the carrier store is asked only when the inner
        // store has no slot there.
        return slot != null ? slot : CarrierStore.slotAt(serverLevel, at);
    }

    /** Blocks that are signal sources even though {@link BlockState#isSignalSource()} does not say so on every variant. */
    private static final Set<Block> CAN_EMIT = Set.of(
            Blocks.REDSTONE_BLOCK, Blocks.TARGET,
            Blocks.SCULK_SENSOR, Blocks.CALIBRATED_SCULK_SENSOR,
            Blocks.TRIPWIRE_HOOK, Blocks.DETECTOR_RAIL, Blocks.LIGHTNING_ROD);

    /** The answer for a given set of settings against a given sight of its surroundings. */
    public static LogicGate.Answer answerOf(BlockState state, Sight sight) {
        Direction front = state.getValue(FACING);
        int[] arrived = new int[sight.readings().length];
        int n = 0;
        for (Direction side : Direction.values()) {
            if (side == front) {
                continue;
            }
            // The front, and sides that currently have nothing connected, do not participate in inputs. The answer
            // only looks at the actual readings and connection state; it does not feed itself back into the inputs.
            if ((sight.inputs() & 1 << side.ordinal()) == 0) {
                continue;
            }
            // Only attached sides are packed, in Direction order and with no gaps. UP reading 7
            // plus a torch on EAST reading 0 gives [7, 0]; no attached side gives an empty array.
            // The gate never learns which face a value came from.
            arrived[n++] = sight.readings()[side.ordinal()];
        }
        return LogicGate.evaluate(state.getValue(MODE), LogicGate.fromState(state.getValue(X)),
                LogicGate.fromState(state.getValue(Y)), Arrays.copyOf(arrived, n));
    }

    // On the server inputs are read through the product's frame, so a carried integrator keeps reading across the
    // boundary it straddles; elsewhere the block is read in place.
    private static ProductFrame frameOf(Level level, BlockPos pos) {
        return level instanceof ServerLevel serverLevel ? ProductFrame.carriedAt(serverLevel, pos) : ProductFrame.inPlace();
    }

    /** Strength of the signal arriving at {@code pos} through face {@code side}: directly from a neighbour, or inside the product. */
    private static int readingAt(Level level, BlockPos pos, Direction side, ProductFrame frame) {
        BlockPos neighbour = pos.relative(side);
        if (level instanceof ServerLevel serverLevel) {
            // Vanilla's power graph does not know about carried products.
            return PowerSolver.clamp(frame.signalInto(serverLevel, neighbour, side));
        }
        // The client has no frame, so it takes the stronger of the neighbour's weak and direct
        // signal in place.
        return PowerSolver.clamp(Math.max(level.getSignal(neighbour, side), level.getDirectSignal(neighbour, side)));
    }

    /**
     * Recompute the answer and push it to the block in front, but only when it differs from the remembered one.
     */
    public static void announce(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Callers pass a position, not a verified block, and it may hold another block by now.
        if (!(state.getBlock() instanceof LogicIntegratorBlock)) {
            return;
        }
        int wanted = answerOf(state, sight(level, pos, state.getValue(FACING))).power();
        if (BlockAnswerCache.get(level, pos) == wanted) {
            return;
        }
        // The cache is written before neighbours are told, because a notified neighbour asks
        // getSignal, which answers from the cache. In the other order it would read the old
        // answer.
        BlockAnswerCache.put(level, pos, wanted);
        notifyInFront(level, pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        // A state change that keeps the block, such as a settings edit or a new facing, keeps its
        // cached entry, and announce overwrites it. Only a real removal forgets it.
        if (level instanceof ServerLevel serverLevel && !state.is(newState.getBlock())) {
            BlockAnswerCache.forget(serverLevel, pos);
        }
    }

    /**
     * Push a face update to the block in front. Addressed directly rather than through {@code updateNeighborsAt}: a torch
     * or a repeater answers from the side it is pointed at, and reaching it takes the face, not a blanket notification.
     */
    private static void notifyInFront(ServerLevel level, BlockPos pos, BlockState state) {
        Direction front = state.getValue(FACING);
        // The block in front is told first and directly, so it re-reads this face.
        level.neighborChanged(pos.relative(front), state.getBlock(), pos);
        // Then the neighbours of the block in front, skipping the side facing back at this integrator.
        level.updateNeighborsAtExceptFromFacing(pos.relative(front), state.getBlock(), front.getOpposite());
        // An integrator can be carried too, and what is in front of it then is drawn elsewhere in the world; update
        // the drawn position as well.
        ProductFrame frame = ProductFrame.carriedAt(level, pos);
        if (!frame.carried()) {
            return;
        }
        BlockPos drawn = frame.worldPosOf(pos.relative(front));
        // A front that maps onto itself was already updated above.
        if (drawn.equals(pos.relative(front))) {
            return;
        }
        level.updateNeighborsAt(drawn, state.getBlock());
        // Tell the inner redstone network that the output at the drawn position changed.
        InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, drawn);
    }

    /**
     * Recompute an integrator that travels with a carried product. Its position in the carrier's blocks never changes,
     * so nothing fetches its answer again when its surroundings move.
     */
    public static void refreshCarried(ServerLevel level, BlockPos localPos, BlockState state) {
        if (!(state.getBlock() instanceof LogicIntegratorBlock)) {
            return;
        }
        announce(level, localPos);
    }

    /**
     * Server side: apply a settings edit. The player must be within range and out of the throttle window; the new
     * view is then sent back, whether or not the settings changed.
     */
    public static void applyEdit(ServerPlayer player, RCNetwork.LogicEditPayload payload) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = payload.pos();
        // An unloaded position, another block, a player beyond RANGE or a throttled edit gets no
        // reply at all. Only edits that pass these checks are answered.
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof LogicIntegratorBlock)) {
            return;
        }
        BlockPos drawn = ProductFrame.carriedAt(level, pos).worldPosOf(pos);
        // Distance is measured to the drawn position, so a carried integrator is edited where it
        // appears. The squared compare means 8 blocks becomes 64.
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(drawn)) > RANGE * RANGE) {
            return;
        }
        // Throttle edits per player.
        if (!mayAnswer(level, player)) {
            return;
        }
        if (payload.verb() == RCNetwork.LogicEditPayload.Verb.SET) {
            LogicGate.Mode[] modes = LogicGate.Mode.values();
            // An out-of-range mode index keeps the current mode. x and y are still checked in
            // applySettings.
            LogicGate.Mode mode = payload.mode() >= 0 && payload.mode() < modes.length
                    ? modes[payload.mode()] : state.getValue(MODE);
            applySettings(level, pos, mode, payload.x(), payload.y());
        }
        // Always answer — even a rejected edit reports what it actually found rather than leaving the dialog waiting.
        sendView(player, level, pos, false);
    }

    /** Server side: apply settings, push the answer to the block in front. Returns whether the settings were accepted. */
    public static boolean applySettings(ServerLevel level, BlockPos pos, @Nullable LogicGate.Mode mode, int x, int y) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof LogicIntegratorBlock)) {
            return false;
        }
        // A rejected setting changes nothing. applyEdit still sends back a view with the unchanged
        // values.
        if (mode == null || !LogicGate.isSettable(x) || !LogicGate.isSettable(y)) {
            return false;
        }
        BlockState wanted = state.setValue(MODE, mode)
                .setValue(X, LogicGate.toState(x))
                .setValue(Y, LogicGate.toState(y));
        if (!wanted.equals(state)) {
            // UPDATE_CLIENTS alone syncs the state to clients without notifying neighbours. The
            // announce below is what pushes the new answer.
            level.setBlock(pos, wanted, Block.UPDATE_CLIENTS);
        }
        // Push the answer under the new settings.
        announce(level, pos);
        return true;
    }

    public static void sendView(ServerPlayer player, ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof LogicIntegratorBlock)) {
            return;
        }
        PacketDistributor.sendToPlayer(player,
                RCNetwork.LogicViewPayload.of(pos, open, readout(level, pos, state)));
    }

    private static boolean mayAnswer(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        Long last = LAST_ANSWER.get(player.getUUID());
        // An answer stamped later than now was given in another world (the map outlives a world in single player).
        if (last != null && last <= now && now - last < ANSWER_INTERVAL_TICKS) {
            return false;
        }
        // Bound capacity (it is only touched on the server thread, so no lock is needed): once it reaches the limit,
        // prune entries idle for more than 200 ticks; if it is still at the limit, drop it all rather than grow
        // without bound.
        if (LAST_ANSWER.size() >= ANSWER_MEMORY) {
            // Idle means more than 200 ticks since the last accepted edit. Stamps from another
            // world that lie ahead of now give a negative age and are kept.
            LAST_ANSWER.entrySet().removeIf(e -> now - e.getValue() > 200L);
            if (LAST_ANSWER.size() >= ANSWER_MEMORY) {
                // Clearing resets the throttle for every player at once.
                LAST_ANSWER.clear();
            }
        }
        // Only accepted edits are stamped, so a refused one does not push the window further out.
        LAST_ANSWER.put(player.getUUID(), now);
        return true;
    }

}
