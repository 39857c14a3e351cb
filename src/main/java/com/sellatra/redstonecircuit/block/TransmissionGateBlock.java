package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.TransmissionRule;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A gate that reads every face except its output: the front is the main input, and the
 * other faces are counted when powered. The answer from {@link TransmissionRule} is emitted
 * on the face opposite the front.
 *
 * <p>It watches its neighbours itself and re-reads whenever one of them changes. On a server
 * the readings are taken through the frame the gate is carried in.
 */
public class TransmissionGateBlock extends Block {
    public static final MapCodec<TransmissionGateBlock> CODEC = simpleCodec(TransmissionGateBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * POWER holds the answer that getSignal hands out, so TransmissionRule must keep it within
     * 0..15; setValue rejects any value the property does not allow.
     */
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);
    /**
     * Whether the current answer is above zero.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public TransmissionGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWER, 0)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<TransmissionGateBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWER, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player, so the output points the way they are looking.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /**
     * Both sides of the comparison are flipped, so this holds only when side equals FACING. A
     * neighbour asks with the direction from itself toward the gate, and that is FACING only for
     * the block on the output face.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Only the block on the output face is powered.
        return side.getOpposite() == state.getValue(FACING).getOpposite() ? state.getValue(POWER) : 0;
    }

    /**
     * Returning false keeps the gate from passing a signal fed into it on to its other neighbours
     * the way a solid block would. They only see what getSignal gives on the output face.
     */
    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos pos, Direction side) {
        return false;
    }

    /**
     * Any neighbour change re-reads all five input faces. A client does nothing here and takes the
     * state the server sends.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour,
                                   BlockPos fromPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbour, fromPos, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            announce(serverLevel, pos);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            // A freshly placed gate answers what it already sees, without waiting for a
            // neighbour to change.
            announce(serverLevel, pos);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        RcTooltips.append(tooltip, flag,
                "block.redstonecircuit.transmission_gate.tip",
                RcTooltips.detail("block.redstonecircuit.transmission_gate.tip.detail"));
    }

    /**
     * The strength read at the front and the number of other input faces that are powered.
     */
    public record Sight(int mainStrength, int poweredSecondaries) {
    }

    /**
     * Reads every face of a gate except its output, in the frame the gate stands in.
     */
    public static Sight sight(Level level, BlockPos pos, Direction front) {
        // The frame is looked up once and shared by all five readings.
        var frame = frameOf(level, pos);
        Direction output = front.getOpposite();
        int main = 0;
        int secondaries = 0;
        // Five faces are read. The front sets the main strength, and each of the other four only
        // counts when above zero, so poweredSecondaries is 0..4. For example, front 9 with top and
        // left powered and the rest at 0 gives Sight(9, 2).
        for (Direction side : Direction.values()) {
            if (side == output) continue;
            int reading = readingAt(level, pos, side, frame);
            if (side == front) {
                main = reading;
            } else if (reading > 0) {
                secondaries++;
            }
        }
        return new Sight(main, secondaries);
    }

    /** The rule applied to a {@link #sight}. */
    public static int answerOf(BlockState state, Sight sight) {
        return TransmissionRule.answer(sight.mainStrength(), sight.poweredSecondaries());
    }

    /**
     * The frame the gate is carried in on a server; in place otherwise.
     */
    private static ProductFrame frameOf(Level level, BlockPos pos) {
        return level instanceof ServerLevel serverLevel
                ? ProductFrame.carriedAt(serverLevel, pos)
                : ProductFrame.inPlace();
    }

    /**
     * One face's reading, clamped. On a server it is taken through {@code frame}; otherwise
     * the larger of the weak and direct signal is used.
     */
    private static int readingAt(Level level, BlockPos pos, Direction side, ProductFrame frame) {
        BlockPos neighbour = pos.relative(side);
        // On a server the reading goes through the frame; the client path reads the world around
        // pos directly.
        if (level instanceof ServerLevel serverLevel) {
            return TransmissionRule.clamp(frame.signalInto(serverLevel, neighbour, side));
        }
        return TransmissionRule.clamp(Math.max(
                level.getSignal(neighbour, side),
                level.getDirectSignal(neighbour, side)));
    }

    /**
     * Computes the answer from the outside, sets it, and tells the output side. Nothing is
     * done when neither the strength nor the lit flag changed.
     */
    public static void announce(ServerLevel level, BlockPos pos) {
        // The state is read fresh because callers pass only a position. Anything other than a gate
        // at that position is ignored.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof TransmissionGateBlock)) {
            return;
        }

        int wanted = answerOf(state, sight(level, pos, state.getValue(FACING)));
        boolean lit = wanted > 0;
        // Stopping here when nothing changed keeps repeated neighbour updates from rewriting the
        // block and waking the output over and over.
        if (state.getValue(POWER) == wanted && state.getValue(LIT) == lit) {
            return;
        }

        BlockState announced = state.setValue(POWER, wanted).setValue(LIT, lit);
        // Flag 2 sends the change to clients without updating neighbours. The state is stored
        // before the output is notified, so the woken block reads the new POWER.
        level.setBlock(pos, announced, 2);
        notifyOutput(level, pos, announced);
    }

    private static void notifyOutput(ServerLevel level, BlockPos pos, BlockState state) {
        Direction output = state.getValue(FACING).getOpposite();
        BlockPos target = pos.relative(output);
        // The output block is told first. Then its own neighbours are updated, except the one back
        // toward the gate, which would only set off this gate again.
        level.neighborChanged(target, state.getBlock(), pos);
        level.updateNeighborsAtExceptFromFacing(target, state.getBlock(), output.getOpposite());

        // A gate that is not carried gets only the plain world update above.
        var frame = ProductFrame.carriedAt(level, pos);
        if (!frame.carried()) {
            return;
        }

        // When worldPosOf maps pos to itself, the extra wake-ups would repeat the plain update, so
        // they are skipped.
        BlockPos drawnSelf = frame.worldPosOf(pos);
        if (!drawnSelf.equals(pos)) {
            // When carried, the neighbours around the drawn position of the gate are woken
            // too, and the inner network is told both queued and immediately.
            level.updateNeighborsAt(drawnSelf, state.getBlock());
            InnerRedstoneNetwork.notifyOutputChanged(level, drawnSelf);
            InnerRedstoneNetwork.notifyOutputChangedNow(level, drawnSelf);
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info(
                        "[redstonecircuit] transmission gate: woke the world at {} for the answer {} (local {}, output face {})",
                        drawnSelf.toShortString(), state.getValue(POWER), pos.toShortString(), output);
            }
        }

        // The drawn position of the output target is woken the same way.
        BlockPos drawn = frame.worldPosOf(target);
        if (!drawn.equals(target)) {
            level.updateNeighborsAt(drawn, state.getBlock());
            InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
            InnerRedstoneNetwork.notifyOutputChangedNow(level, drawn);
        }
    }

    /**
     * Re-announces a carried gate at its local position, when {@code state} is a gate.
     */
    public static void refreshCarried(ServerLevel level, BlockPos localPos, BlockState state) {
        if (!(state.getBlock() instanceof TransmissionGateBlock)) {
            return;
        }
        announce(level, localPos);
    }
}
