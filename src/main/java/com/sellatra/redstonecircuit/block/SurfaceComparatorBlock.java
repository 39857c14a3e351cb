package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarriedBlockRemoval;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Surface redstone comparator - a {@link SurfaceDiodeBlock} with the vanilla
 * comparator's {@code mode} state (compare/subtract). The rear input is replaced
 * by the analog output of a container in front of the block when there is one;
 * the side reading is the strongest signal among the lock sides. It never locks.
 */
public class SurfaceComparatorBlock extends SurfaceDiodeBlock {
    public static final EnumProperty<ComparatorMode> MODE = BlockStateProperties.MODE_COMPARATOR;

    private static final MapCodec<SurfaceComparatorBlock> CODEC = simpleCodec(SurfaceComparatorBlock::new);

    public SurfaceComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is mounted on DOWN, facing north, in compare mode and unpowered. Placement
        // then overrides the mount and facing.
        registerDefaults(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, Direction.DOWN)
                .setValue(MODE, ComparatorMode.COMPARE)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<SurfaceComparatorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // MODE is added on top of the diode's properties. Every getValue(MODE) in this class
        // throws if the state definition lacks it.
        builder.add(MODE);
    }

    /** Fixed delay of 2 game ticks. */
    @Override
    protected int getDelay(BlockState state) {
        return 2;
    }

    /** Output strength; only computed against a real {@link Level}, 0 otherwise. */
    @Override
    protected int getOutputSignal(BlockGetter level, BlockPos pos, BlockState state) {
        // Getters that are not a Level read 0, because the calculation reads the block in front
        // and the lock sides through a Level.
        return level instanceof Level realLevel ? calculateOutputSignal(realLevel, pos, state) : 0;
    }

    /** Shared compare/subtract rule over {@link #getInputSignal} / {@link #getAlternateSignal}:
     *  0 when the sides beat the input, input minus sides in subtract mode, the
     *  input otherwise. Logs the side readings when debug logging is on. */
    protected int calculateOutputSignal(Level level, BlockPos pos, BlockState state) {
        int input = getInputSignal(level, pos, state);
        // With no input the answer is 0 in both modes. Returning early also skips the side reads
        // and the debug log.
        if (input == 0) {
            return 0;
        }
        int sides = getAlternateSignal(level, pos, state);
        // Example: input 12 and sides 5 give 7 in subtract mode and 12 in compare mode. Sides 13
        // give 0. A tie at 7 gives 0 in subtract mode and 7 in compare mode.
        int answer = sides > input ? 0 : state.getValue(MODE) == ComparatorMode.SUBTRACT ? input - sides : input;

        // Only on a ServerLevel, since the carrier store lookups below take a ServerLevel.
        if (RCConfig.debugLog() && level instanceof ServerLevel serverLevel) {
            StringBuilder detail = new StringBuilder();
            for (Direction side : lockSides(state.getValue(FACING))) {
                BlockPos cell = pos.relative(side);
                BlockState there = level.getBlockState(cell);
                Slot inner = InnerRedstoneStore.get(level).slotAt(cell);
                Slot carried = CarrierStore.slotAt(serverLevel, cell);
                CarriedBlockRemoval.Hit hit = CarrierStore.hitAt(serverLevel, cell);
                detail.append(" [").append(side).append(' ').append(there.getBlock())
                        .append(" weak=").append(level.getSignal(cell, side))
                        .append(" direct=").append(level.getDirectSignal(cell, side))
                        .append(" mod=").append(RcPlateBlock.readingInto(level, pos, side))
                        .append(" store=").append(InnerRedstoneNetwork.worldStoreSignalAt(serverLevel, cell, side))
                        .append(" inner=").append(inner == null ? "-" : inner.type + "/" + inner.power)
                        .append(" carrierSlot=").append(carried == null ? "-" : carried.type + "/" + carried.power)
                        .append(" carrier=").append(hit == null ? "-" : hit.carrier().shortId().toString())
                        .append(']');
            }
            RCConfig.LOGGER.info("[redstonecircuit] surface comparator {}: facing={} mount={} mode={} input={} sides={} answer={}{}",
                    pos.toShortString(), state.getValue(FACING), state.getValue(MOUNT),
                    state.getValue(MODE), input, sides, answer, detail);
        }
        return answer;
    }

    /** Vanilla activation: a real input, beating the alt side (or tying, in
     *  compare mode). */
    @Override
    protected boolean shouldTurnOn(Level level, BlockPos pos, BlockState state) {
        int input = getInputSignal(level, pos, state);
        if (input == 0) {
            return false;
        }
        int sides = getAlternateSignal(level, pos, state);
        // This matches calculateOutputSignal: a tie turns the block on only in compare mode, the
        // same case where the output stays non-zero.
        return input > sides || input == sides && state.getValue(MODE) == ComparatorMode.COMPARE;
    }

    /** Rear input: the diode's input, replaced by the analog output of the block
     *  in front of the comparator whenever that block has one. */
    @Override
    protected int getInputSignal(Level level, BlockPos pos, BlockState state) {
        int signal = super.getInputSignal(level, pos, state);
        Direction facing = state.getValue(FACING);
        BlockPos front = pos.relative(facing);
        BlockState frontState = level.getBlockState(front);
        // Any block in front with an analog output wins, even when it reports 0. A powered rear
        // line then reads 0.
        if (frontState.hasAnalogOutputSignal()) {
            return frontState.getAnalogOutputSignal(level, front);
        }
        return signal;
    }

    /** Strongest neighbour signal among the lock sides. */
    @Override
    protected int getAlternateSignal(SignalGetter level, BlockPos pos, BlockState state) {
        int strongest = 0;
        for (Direction side : lockSides(state.getValue(FACING))) {
            // At runtime the level must be a Level, or this cast throws.
            strongest = Math.max(strongest, neighbourSignal((Level) level, pos, side));
        }
        return strongest;
    }

    /** A comparator never locks. */
    @Override
    public boolean isLocked(LevelReader level, BlockPos pos, BlockState state) {
        // The lock sides only feed the comparison, so the diode never freezes the state.
        return false;
    }

    @Override
    protected BlockState cycleOnUse(BlockState state) {
        return state.cycle(MODE);
    }

    /** Vanilla comparator click at 0.55 (subtract) / 0.5 (compare) + the
     *  block-change event. */
    @Override
    protected void afterCycle(Level level, BlockPos pos, Player player, BlockState next) {
        float pitch = next.getValue(MODE) == ComparatorMode.SUBTRACT ? 0.55f : 0.5f;
        level.playSound(player, pos, SoundEvents.COMPARATOR_CLICK, SoundSource.BLOCKS, 0.3f, pitch);
        level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The mount is the face opposite the one clicked, so clicking the top of a block mounts
        // the comparator on DOWN.
        Direction mount = context.getClickedFace().getOpposite();
        return defaultBlockState()
                .setValue(MOUNT, mount)
                .setValue(FACING, placementFacing(mount, context.getNearestLookingDirection().getOpposite(),
                        context.getHorizontalDirection().getOpposite()));
    }

    /** One dust particle while powered. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(POWERED)) {
            dustParticle(state, level, pos, random, particleSlide(state, random, 1));
        }
    }

    /** The vanilla comparator item stands for this block. */
    @Override
    public ItemStack cloneAs() {
        // The pick-block result and anything else asking for the item both resolve to the vanilla
        // comparator.
        return new ItemStack(Items.COMPARATOR);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return cloneAs();
    }
}
