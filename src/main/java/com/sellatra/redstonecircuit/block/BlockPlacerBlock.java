/*
 * Turns a rising redstone edge into a one-tick-delayed placement of the block held in the placer's
 * first filled inventory slot. The placement goes into the cell the placer faces, through a
 * player-less place context that reports the placer's facing. The latched power level lives in the
 * TRIGGERED blockstate property, shared by neighbour updates and refreshCarried through latch.
 * When the placer sits on a carried ProductFrame, placeFrom instead asks PhysicsCompat for a
 * standalone single-block structure at the world position the front cell is drawn at, with
 * structure creation gated once per server tick. The inventory is dropped when the block is
 * replaced, and comparators read its fill level.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.compat.physics.PhysicsCompat;
import com.sellatra.redstonecircuit.compat.physics.PlacerAssemblyGate;
import com.sellatra.redstonecircuit.logic.PlacerRule;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BlockPlacerBlock extends BaseEntityBlock {

    public static final MapCodec<BlockPlacerBlock> CODEC = simpleCodec(BlockPlacerBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;

    /**
     * Used both for the gap between arming and placing and as the retry interval when the per-tick
     * structure gate is missed.
     */
    private static final int PLACE_DELAY_TICKS = 1;

    public BlockPlacerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh placer starts unlatched, so the first powered neighbour update counts as a
        // rising edge.
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(TRIGGERED, false));
    }

    @Override
    protected MapCodec<BlockPlacerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the reverse of where the player looks, so the front points back at the player:
        // a player looking north places a placer facing south.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BlockPlacerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Opening the menu happens only on the server; the client just reports success.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof BlockPlacerBlockEntity placer) {
            player.openMenu(placer);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag, "block.redstonecircuit.block_placer.tip",
                RcTooltips.detail("block.redstonecircuit.block_placer.tip.detail"));
    }

    // Rising-edge detector: any neighbour update re-reads the power and only the 0 -> 1 transition
    // schedules a place. The latched value lives in the TRIGGERED blockstate property.
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour,
                                   BlockPos fromPos, boolean movedByPiston) {
        // Only the server tracks the latch; client-side neighbour updates change nothing.
        if (level instanceof ServerLevel serverLevel) {
            latch(serverLevel, pos, state);
        }
    }

    /// Re-evaluates the latch for a placer whose position or carrier may have changed.
    public static void refreshCarried(ServerLevel level, BlockPos pos, BlockState state) {
        // Runs the same latch check as a neighbour update, so a move onto or off a frame can arm
        // or disarm the placer without any neighbour changing.
        latch(level, pos, state);
    }

    /// Whether this block has a neighbour signal at its own cell or, when carried on a frame, at the
    /// world position the frame draws it at.
    private static boolean powered(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.hasNeighborSignal(pos)) {
            return true;
        }
        // The own cell is checked first, so a frame lookup happens only when the cell itself is
        // unpowered.
        ProductFrame frame = ProductFrame.carriedAt(level, pos);
        if (!frame.carried()) {
            return false;
        }
        BlockPos drawn = frame.worldPosOf(pos);
        // A null mapping means no drawn position, and a drawn position equal to pos was already
        // checked above.
        return drawn != null && !drawn.equals(pos) && level.hasNeighborSignal(drawn);
    }

    private static boolean latch(ServerLevel level, BlockPos pos, BlockState state) {
        boolean powered = powered(level, pos, state);
        // While the power level stays the same nothing is written or scheduled, so a held signal
        // places only once.
        if (powered == state.getValue(TRIGGERED)) {
            return false;
        }
        // Only the 0 -> 1 transition schedules a tick; a falling edge just clears TRIGGERED so the
        // next rise can arm again.
        if (powered) {
            level.scheduleTick(pos, state.getBlock(), PLACE_DELAY_TICKS);
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] block placer at {} armed by {}", pos.toShortString(),
                        level.hasNeighborSignal(pos) ? "a neighbour of its own cell"
                                : "a neighbour of the place it is drawn at");
            }
        }
        // UPDATE_CLIENTS syncs the new state to clients without sending neighbour updates back
        // into neighborChanged.
        level.setBlock(pos, state.setValue(TRIGGERED, powered), Block.UPDATE_CLIENTS);
        return powered;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Fired by the tick that latch schedules on a rising edge, or by the retry in placeFrom.
        placeFrom(level, state, pos);
    }

    /// Places the block from the placer's first filled slot into the cell it faces.
    public static void placeFrom(ServerLevel level, BlockState state, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof BlockPlacerBlockEntity placer)) {
            return;
        }
        Direction out = state.getValue(FACING);
        // A negative slot means the inventory is empty, and the stack then stays ItemStack.EMPTY.
        int slot = placer.firstFilledSlot();
        ItemStack stack = slot < 0 ? ItemStack.EMPTY : placer.getItem(slot);
        BlockPos front = pos.relative(out);
        ProductFrame frame = ProductFrame.carriedAt(level, pos);
        if (frame.carried()) {
            // On a carried frame the block goes down as a standalone structure instead. Structure
            // creation is gated per server tick; a placer that misses the gate retries next tick.
            if (slot >= 0 && RCConfig.placerCreatesStructures()
                    && !PlacerAssemblyGate.claim(level.getServer().getTickCount())) {
                // Reschedules against the block currently at pos rather than the passed-in state's
                // block.
                level.scheduleTick(pos, level.getBlockState(pos).getBlock(), PLACE_DELAY_TICKS);
                return;
            }
            if (placeStandalone(level, frame, out, slot, stack, front)) {
                // The same stack object is written back, so any change made to it during placement
                // is stored and marked for saving.
                placer.setItem(slot, stack);
                placer.setChanged();
            }
            return;
        }
        // The hit is on the placer's own cell, and that cell is not replaceable, so the context
        // targets the next cell along out. Example: a placer at (0,64,0) facing east hits
        // (1.0,64.5,0.5) and targets (1,64,0).
        final BlockPlaceContext context = new FacingContext(level, stack, hitAt(pos, out), out);
        // A verdict other than PLACE means either an empty inventory or a front cell that cannot
        // take the block; report tells the two apart.
        PlacerRule.Verdict verdict = PlacerRule.decide(slot >= 0, context.canPlace());
        if (verdict != PlacerRule.Verdict.PLACE) {
            report(pos, verdict, out, slot, front);
            return;
        }
        // place() shrinks the stack itself; the slot only needs writing back.
        final InteractionResult placed = place(context, stack);
        // On failure the slot is not written, so the inventory keeps what it had.
        if (!placed.consumesAction()) {
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] block placer at {} could not place {} at {}",
                        pos.toShortString(), stack.getDescriptionId(), front.toShortString());
            }
            return;
        }
        placer.setItem(slot, stack);
        placer.setChanged();
    }

    /// Places the stack as a single-block structure at the world position the front cell is drawn at.
    /// Both the front cell and that drawn position have to be replaceable.
    private static boolean placeStandalone(ServerLevel level, ProductFrame frame, Direction out,
                                           int slot, ItemStack stack, BlockPos front) {
        final BlockPos drawn = frame.worldPosOf(front);
        // The probe's hit is on the front cell, so its replaceability decides where the probe
        // targets; the same probe is then used to test the drawn position.
        final BlockPlaceContext probe = new FacingContext(level, stack, hitAt(front, out), out);
        // Both the frame-local front cell and the world cell it maps to must be free before a
        // structure is requested.
        final boolean free = level.getBlockState(front).canBeReplaced(probe)
                && level.getBlockState(drawn).canBeReplaced(probe);
        final PlacerRule.Verdict verdict = PlacerRule.decide(slot >= 0, free);
        if (verdict != PlacerRule.Verdict.PLACE) {
            // Logged against the front cell, with the drawn world position as the target.
            report(front, verdict, out, slot, drawn);
            return false;
        }
        if (!PhysicsCompat.placeSingleBlockStructure(level, drawn, out, stack)) {
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] block placer on a structure at {} does nothing: no standalone structure "
                                + "could be made at {} (no Sable, or the block would not go down)",
                        front.toShortString(), drawn.toShortString());
            }
            return false;
        }
        return true;
    }

    /// Logs why a placer did nothing, only when debug logging is on.
    private static void report(BlockPos pos, PlacerRule.Verdict verdict, Direction out, int slot, BlockPos target) {
        // With debug logging off, this returns before any string formatting.
        if (!RCConfig.debugLog()) {
            return;
        }
        RCConfig.LOGGER.info("[redstonecircuit] block placer at {} does nothing: {} ({} face, slot {} -> {})",
                pos.toShortString(),
                verdict == PlacerRule.Verdict.NOTHING ? "no block in the slots" : "the cell in front is taken",
                out, slot, target.toShortString());
    }

    /// Places the stack into the given cell if that cell can be replaced.
    public static InteractionResult placeInto(Level level, BlockPos cell, Direction out, ItemStack stack) {
        final BlockPlaceContext context = new FacingContext(level, stack, hitAt(cell, out), out);
        // Because the hit is on cell itself, a replaceable cell becomes the placement target
        // directly, not its neighbour; a non-replaceable cell fails without calling place.
        return level.getBlockState(cell).canBeReplaced(context) ? place(context, stack) : InteractionResult.FAIL;
    }

    private static InteractionResult place(BlockPlaceContext context, ItemStack stack) {
        // A stack that is not a BlockItem, including an empty one, fails and is left untouched.
        return stack.getItem() instanceof BlockItem blockItem
                ? blockItem.place(context) : InteractionResult.FAIL;
    }

    private static BlockHitResult hitAt(BlockPos pos, Direction face) {
        // The final false marks the hit as outside the block, as a click on that face from outside
        // would be.
        return new BlockHitResult(faceCentre(pos, face), face, pos, false);
    }

    /// The centre of the given face of the block at pos.
    private static Vec3 faceCentre(BlockPos pos, Direction face) {
        // Each coordinate moves half a block from the centre toward the face: pos (2,10,3) with UP
        // gives (2.5,11.0,3.5).
        return new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5,
                pos.getY() + 0.5 + face.getStepY() * 0.5,
                pos.getZ() + 0.5 + face.getStepZ() * 0.5);
    }

    /// A place context without a player that reports the placer's facing as the looking direction.
    private static final class FacingContext extends BlockPlaceContext {
        private final Direction out;

        FacingContext(Level level, ItemStack stack, BlockHitResult hit, Direction out) {
            super(level, null, InteractionHand.MAIN_HAND, stack, hit);
            this.out = out;
        }

        @Override
        public Direction getHorizontalDirection() {
            // Vertical facings have no horizontal direction, so NORTH is used for UP and DOWN.
            return out.getAxis().isHorizontal() ? out : Direction.NORTH;
        }

        @Override
        public float getRotation() {
            return out.toYRot();
        }

        @Override
        public Direction getNearestLookingDirection() {
            // Mirrors a player looking back at the placer. A block that faces opposite its looking
            // direction, as this placer does in getStateForPlacement, comes out facing out.
            return out.getOpposite();
        }

        @Override
        public Direction[] getNearestLookingDirections() {
            // The order is the reverse of out, then out, then the four remaining directions in
            // Direction.values() order. Exactly two are skipped, so all six entries are filled.
            Direction[] order = new Direction[Direction.values().length];
            order[0] = out.getOpposite();
            order[1] = out;
            int next = 2;
            for (Direction candidate : Direction.values()) {
                if (candidate != out && candidate != out.getOpposite()) {
                    order[next++] = candidate;
                }
            }
            return order;
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the equivalent rotation of the current facing, so it reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        if (level instanceof ServerLevel serverLevel && blockEntity instanceof BlockPlacerBlockEntity placer) {
            Containers.dropContents(serverLevel, pos, placer);
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the block actually changes, so state-only rewrites such as the
        // TRIGGERED toggle keep the inventory.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof BlockPlacerBlockEntity placer) {
            Containers.dropContents(level, pos, placer);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The comparator signal comes from how full the placer's container is.
        return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
    }
}
