/*
 * Turns the level's weather into a redstone signal and keeps it up to date by polling. On the
 * server, onPlace does a first refresh and schedules a tick. Each tick refreshes and schedules the
 * next one, so the loop continues for as long as the block exists. refresh and right-click are the
 * only places that write ACTIVE, and getSignal only reads it. MOUNT selects both the outline shape
 * and which neighbour must give support; updateShape turns the block into air once that support
 * fails.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A purely vanilla-wired weather detector: when the level's weather matches the
 * configured mode the block outputs a constant full-strength (15) signal,
 * otherwise 0. It re-evaluates once per second rather than reacting to every
 * weather change.
 *
 * <p>It can mount on the floor, ceiling or any wall ({@link #MOUNT});
 * right-click cycles the mode.
 */
public class WeatherDetectorBlock extends Block {
    public static final MapCodec<WeatherDetectorBlock> CODEC = simpleCodec(WeatherDetectorBlock::new);

    /** Which weather the detector watches for. */
    public enum Mode implements StringRepresentable {
        /**
         * Declaration order sets the right-click cycle: CLEAR, then RAIN, then THUNDER, then back
         * to CLEAR.
         */
        CLEAR, RAIN, THUNDER;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing independent of the JVM locale, so THUNDER always
            // becomes "thunder", the value stored for this property in block states.
            return name().toLowerCase(Locale.ROOT);
        }

        /** Translation-key tail used by the mode message ({@code message.redstonecircuit.weather.<key>}). */
        public String key() {
            return getSerializedName();
        }
    }

    /** The configured mode, cycled by right-click. */
    public static final EnumProperty<Mode> WEATHER =
            EnumProperty.create("weather", Mode.class);
    /** Whether the level's weather currently matches the mode (drives the signal). */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /** Which face the block is mounted against (it rests on that support). */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount", Direction.values());

    /** Re-check weather once per second. */
    private static final int POLL_INTERVAL = 20;

    /**
     * Each box is a 6-pixel slab against the mounted face. The map holds all six directions and
     * MOUNT accepts all six, so getShape always finds an entry.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.DOWN, Block.box(0, 0, 0, 16, 6, 16),     // on the floor
            Direction.UP, Block.box(0, 10, 0, 16, 16, 16),     // on the ceiling
            Direction.NORTH, Block.box(0, 0, 0, 16, 16, 6),    // on the north wall
            Direction.SOUTH, Block.box(0, 0, 10, 16, 16, 16),  // on the south wall
            Direction.WEST, Block.box(0, 0, 0, 6, 16, 16),     // on the west wall
            Direction.EAST, Block.box(10, 0, 0, 16, 16, 16));  // on the east wall

    public WeatherDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly created state is a floor-mounted CLEAR detector that starts inactive;
        // placement then overrides MOUNT.
        registerDefaultState(stateDefinition.any()
                .setValue(WEATHER, Mode.CLEAR)
                .setValue(ACTIVE, false)
                .setValue(MOUNT, Direction.DOWN));
    }

    @Override
    protected MapCodec<WeatherDetectorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WEATHER, ACTIVE, MOUNT);
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The strength ignores the queried side, so every neighbour sees the same 15 or 0.
        return state.getValue(ACTIVE) ? 15 : 0;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(MOUNT));
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // MOUNT points at the support the block rests on, i.e. the opposite of the clicked face.
        Direction mount = context.getClickedFace().getOpposite();
        BlockState state = defaultBlockState().setValue(MOUNT, mount);
        // Returning null cancels placement when the surface behind the clicked face cannot hold
        // the block.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction mount = state.getValue(MOUNT);
        // Checks the neighbour's face that points back at this block. For example, MOUNT=NORTH
        // asks whether the north neighbour's SOUTH face is sturdy enough for RIGID support.
        return CarriedSupport.sturdy(level, pos.relative(mount), mount.getOpposite(), SupportType.RIGID);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change on the support side can detach the block; updates from the other five
        // sides leave the state unchanged.
        if (direction == state.getValue(MOUNT)) {
            return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating and mirroring MOUNT keeps a transformed detector attached to the same relative
        // support.
        return state.setValue(MOUNT, rotation.rotate(state.getValue(MOUNT)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(MOUNT, mirror.mirror(state.getValue(MOUNT)));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Scheduled ticks and state writes belong to the server; the client only mirrors the
        // resulting state.
        if (!level.isClientSide) {
            // Refreshing at once means a new detector reflects the current weather without waiting
            // the first 20 ticks.
            refresh(level, pos, state);
            level.scheduleTick(pos, this, POLL_INTERVAL);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client reports success so the hand swings, but the mode is only changed on the
        // server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // cycle wraps around, so a THUNDER detector goes back to CLEAR.
        BlockState next = state.cycle(WEATHER);
        level.setBlock(pos, next, Block.UPDATE_ALL);
        // Uses next rather than the stale state, so ACTIVE matches the new mode immediately
        // instead of at the next poll.
        refresh(level, pos, next);
        player.displayClientMessage(Component.translatable(
                "message.redstonecircuit.weather." + next.getValue(WEATHER).key()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Without the reschedule below, polling would stop after one tick and the output would
        // freeze.
        refresh(level, pos, state);
        level.scheduleTick(pos, this, POLL_INTERVAL);
    }

    private static void refresh(Level level, BlockPos pos, BlockState state) {
        boolean wanted = matches(state, level);
        // Writing only on a change avoids a block update, and the neighbour updates it causes,
        // every second while the weather holds steady.
        if (state.getValue(ACTIVE) != wanted) {
            // UPDATE_ALL notifies neighbours so wires re-read the signal, and sends the new state
            // to clients.
            level.setBlock(pos, state.setValue(ACTIVE, wanted), Block.UPDATE_ALL);
        }
    }

    private static boolean matches(BlockState state, Level level) {
        // Thunder usually comes with rain, so raining=true and thundering=true map to THUNDER; a
        // RAIN-mode detector therefore switches off during a thunderstorm.
        return state.getValue(WEATHER) == weatherOf(level.isRaining(), level.isThundering());
    }

    /** Maps the level's weather to the detector mode it would satisfy: thunder takes precedence over rain. */
    public static Mode weatherOf(boolean raining, boolean thundering) {
        if (thundering) {
            return Mode.THUNDER;
        }
        return raining ? Mode.RAIN : Mode.CLEAR;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag type) {
        super.appendHoverText(stack, context, tooltip, type);
        // Adds this block's tooltip line, plus a detail line whose visibility RcTooltips decides
        // from the tooltip flag.
        RcTooltips.append(tooltip, type, "block.redstonecircuit.weather_detector.tip",
                RcTooltips.detail("block.redstonecircuit.weather_detector.tip.detail"));
    }
}
