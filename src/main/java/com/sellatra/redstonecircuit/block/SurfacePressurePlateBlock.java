package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.sellatra.redstonecircuit.carrier.ProductFrame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Surface pressure plate - a pressure plate that can be mounted on any face,
 * with a {@link Kind} selecting the variant. Plain kinds answer 0/15, weighted
 * kinds scale their power with the entity count. On a carried product the
 * entities are also counted at the cell where the product is drawn.
 */
public class SurfacePressurePlateBlock extends Block {

    /** The plate variant: its maximum weight (0 for the unweighted kinds) and the
     *  vanilla item it drops and clones as. */
    public enum Kind {
        /**
         * A maxWeight of 0 marks the unweighted kinds: see weighted().
         */
        STONE("stone", 0, Items.STONE_PRESSURE_PLATE),
        OAK("oak", 0, Items.OAK_PRESSURE_PLATE),
        LIGHT("light", 15, Items.LIGHT_WEIGHTED_PRESSURE_PLATE),
        HEAVY("heavy", 150, Items.HEAVY_WEIGHTED_PRESSURE_PLATE);

        final String name;
        final int maxWeight;
        final Item item;

        Kind(String name, int maxWeight, Item item) {
            this.name = name;
            this.maxWeight = maxWeight;
            this.item = item;
        }

        boolean weighted() {
            return maxWeight > 0;
        }
    }

    /** Which face the plate stands on. */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount", Direction.values());
    /** 0 released; the weighted kinds scale with the entity count, the others
     *  answer 0/15. */
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    /** Re-check delay in game ticks for the unweighted kinds. */
    private static final int RELEASE = 20;

    /** Outline boxes per mount/pressed state. */
    private static final Map<String, VoxelShape> SHAPES = new HashMap<>();

    static {
        for (Direction mount : Direction.values()) {
            for (boolean pressed : new boolean[]{false, true}) {
                // A pressed plate is half a pixel deep, a released one a full pixel.
                double depth = pressed ? 0.5 : 1.0;
                VoxelShape shape = switch (mount) {
                    case DOWN -> Block.box(1, 0, 1, 15, depth, 15);
                    // Mounts opposite a low face sit against the far edge, spanning 16 - depth to
                    // 16.
                    case UP -> Block.box(1, 16 - depth, 1, 15, 16, 15);
                    case NORTH -> Block.box(1, 1, 0, 15, 15, depth);
                    case SOUTH -> Block.box(1, 1, 16 - depth, 15, 15, 16);
                    case WEST -> Block.box(0, 1, 1, depth, 15, 15);
                    case EAST -> Block.box(16 - depth, 1, 1, 16, 15, 15);
                };
                // The key is "<mount>/<pressed>", for example "north/true". getShape must build
                // the same key.
                SHAPES.put(mount.getSerializedName() + "/" + pressed, shape);
            }
        }
    }

    private final Kind kind;

    public SurfacePressurePlateBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(MOUNT, Direction.UP).setValue(POWER, 0));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOUNT, POWER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The table covers all six mounts in both states, so the floor box is only a fallback.
        return SHAPES.getOrDefault(state.getValue(MOUNT).getSerializedName() + "/" + (state.getValue(POWER) > 0),
                Block.box(1, 0, 1, 15, 1, 15));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canStay(state, level, pos);
    }

    /** The mount face must be sturdy at its center. */
    public boolean canStay(BlockState state, LevelReader level, BlockPos pos) {
        Direction mount = state.getValue(MOUNT);
        // The check is on the neighbour's face that points back at the plate.
        return CarriedSupport.sturdy(level, pos.relative(mount), mount.getOpposite(), SupportType.CENTER);
    }

    /** Entities on the plate: its own cell, and on a carried product also the
     *  cell where the product is drawn; the larger count wins. */
    private static int entityCount(Level level, BlockPos pos) {
        int count = countEntities(level, pos);
        if (level instanceof ServerLevel server) {
            // Any lookup failure, including a linkage error, falls back to the plate's own cell.
            try {
                ProductFrame frame = ProductFrame.carriedAt(server, pos);
                if (frame.carried()) {
                    BlockPos draw = frame.worldPosOf(pos);
                    // When the drawn cell is the plate's own cell, a second identical query is
                    // skipped.
                    if (!draw.equals(pos)) {
                        count = Math.max(count, countEntities(level, draw));
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                // frame lookup failed: own cell only
            }
        }
        return count;
    }

    /** Living entities in the cell; item entities do not count. */
    private static int countEntities(Level level, BlockPos cell) {
        // AABB(cell) is the full block cube, so an entity touching the cell counts even off the
        // plate's thin shape.
        return level.getEntities((Entity) null, new AABB(cell),
                entity -> entity.isAlive() && !(entity instanceof ItemEntity)).size();
    }

    /** Unweighted kinds answer 0/15, weighted kinds ceil(min(n, max) / max * 15). */
    public int targetPower(Level level, BlockPos pos) {
        int count = entityCount(level, pos);
        if (!kind.weighted()) {
            return count > 0 ? 15 : 0;
        }
        int capped = Math.min(count, kind.maxWeight);
        // Example, LIGHT (max 15): 1 entity gives 1, and 20 entities are capped to 15 and give 15.
        // HEAVY (max 150): 10 entities give ceil(1.0)=1, 11 give ceil(1.1)=2, and 150 or more give
        // 15.
        return capped > 0 ? Mth.ceil((float) capped / kind.maxWeight * 15.0F) : 0;
    }

    /** Writes a changed power with the press/release click and a neighbour update. */
    private static void applyPower(Level level, BlockPos pos, BlockState state, int power) {
        // entityInside fires repeatedly while entities stand on the plate, so an unchanged power
        // must not rewrite the block, click or update neighbours.
        if (state.getValue(POWER) == power) {
            return;
        }
        level.setBlock(pos, state.setValue(POWER, power), Block.UPDATE_ALL);
        boolean pressed = power > 0;
        // 0.3 volume per vanilla pressure plate click
        level.playSound(null, pos, pressed ? SoundEvents.STONE_PRESSURE_PLATE_CLICK_ON
                : SoundEvents.STONE_PRESSURE_PLATE_CLICK_OFF, SoundSource.BLOCKS, 0.3f, pressed ? 0.6f : 0.5f);
        // Neighbours of the plate's cell are notified of the new power.
        level.updateNeighborsAt(pos, state.getBlock());
    }

    /** Weighted kinds follow the count directly; unweighted kinds only press
     *  here and are released by the scheduled re-check. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide) {
            return;
        }
        int target = targetPower(level, pos);
        // An unweighted plate only presses here. Release waits for the RELEASE re-check, so a
        // brief step-off does not flicker.
        if (kind.weighted() || target > 0 && state.getValue(POWER) == 0) {
            applyPower(level, pos, state, target);
        }
        // At most one pending tick: weighted plates re-check every tick, unweighted ones every 20.
        if (!level.getBlockTicks().hasScheduledTick(pos, this)) {
            level.scheduleTick(pos, this, kind.weighted() ? 1 : RELEASE);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int target = targetPower(level, pos);
        applyPower(level, pos, state, target);
        // At 0 nothing is rescheduled, and the next entityInside starts the cycle again.
        if (target > 0) {
            // keep re-checking while something is still on the plate
            level.scheduleTick(pos, this, kind.weighted() ? 1 : RELEASE);
        }
    }

    /** Re-samples a carried plate and applies the result like {@link #tick}. */
    public static void refreshCarried(ServerLevel level, BlockPos cell, BlockState state) {
        // States of other blocks are ignored.
        if (!(state.getBlock() instanceof SurfacePressurePlateBlock plate)) {
            return;
        }
        applyPower(level, cell, state, plate.targetPower(level, cell));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean isMoving) {
        if (level.isClientSide) {
            return;
        }
        // pop off with drops once the mount face can no longer hold the plate
        if (!canStay(state, level, pos)) {
            // Drops are spawned before the block is removed, because removal loses the state.
            dropResources(state, level, pos);
            level.removeBlock(pos, false);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the mount side can take away the support.
        if (direction == state.getValue(MOUNT) && !canStay(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The same power is answered toward every side.
        return state.getValue(POWER);
    }

    /** Always drops the vanilla plate item of its kind. */
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // One item of the kind, whatever the loot parameters.
        return List.of(new ItemStack(kind.item));
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(kind.item);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        if (clicked == Direction.UP) {
            // A null result refuses this block for a floor placement.
            return null; // face-up stays the vanilla block's job
        }
        BlockState state = defaultBlockState().setValue(MOUNT, clicked.getOpposite());
        // Null also refuses the placement when the mount face cannot hold the plate.
        return canStay(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }
}
