package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.block.RcPlateBlock;
import com.sellatra.redstonecircuit.block.SurfaceDiodeBlock;
import com.sellatra.redstonecircuit.block.SurfaceTriggerBlock;
import com.sellatra.redstonecircuit.block.TriggerBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.network.HostSync;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The R-rod: changes what a component faces ("改变component的朝向，不是改变放置方向").
 *
 * <p>A wire has no facing to change, so the rod leaves it untouched.
 *
 * <p>Every other component steps on to the next facing per use ({@link
 * #nextFacing}); six uses bring it back to where it started.
 */
public final class RotationRod {
    /** The rod's verdict on one use. */
    public enum Result {
        /** The component turned; the client should hear about it. */
        TURNED,
        /** The component is a wire and has no facing. */
        NO_DIRECTION,
        /** No component stands there. */
        NOTHING_THERE
    }

    private RotationRod() {}

    /**
     * Whether this kind of component keeps a facing the rod may turn.
     *
     * <p>Only wire is excluded.
     *
     * @param type What stands in the cell.
     * @return {@code true} when the rod has something to turn.
     */
    public static boolean hasDirection(ComponentType type) {
        // Every non-wire type counts as turnable, including types added later.
        return !type.isWire();
    }

    /**
     * The facing after {@code facing} in the cycle north, east, south, west,
     * up, down.
     *
     * @param facing Where it faces now.
     * @return The next facing in the cycle.
     */
    public static Direction nextFacing(Direction facing) {
        // The cycle has length six. For example, starting at WEST: UP, DOWN, NORTH, EAST, SOUTH,
        // WEST.
        return switch (facing) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            case WEST -> Direction.UP;
            case UP -> Direction.DOWN;
            case DOWN -> Direction.NORTH;
        };
    }

    /**
     * Turns whatever turnable redstone world block stands at {@code pos}
     * clockwise - the counterpart of {@link #turn} for blocks that are not
     * inner components.
     *
     * @param level The level.
     * @param pos   The block's position.
     * @return The new facing, or {@code null} when no turnable block is there.
     */
    @Nullable
    public static Direction turnWorldDiode(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof SurfaceDiodeBlock) {
            return SurfaceDiodeBlock.turnClockwise(level, pos, state);
        }
        if (state.getBlock() instanceof SurfaceTriggerBlock) {
            return SurfaceTriggerBlock.turnClockwise(level, pos, state);
        }
        if (state.getBlock() instanceof RcPlateBlock) {
            return RcPlateBlock.turnClockwise(level, pos, state);
        }
        // Blocks with a plain FACING property are turned here directly.
        if (state.getBlock() instanceof TriggerBlock) {
            // getClockWise turns within the horizontal plane. Flag 3 both notifies neighbours and
            // sends the change to clients.
            Direction next = state.getValue(TriggerBlock.FACING).getClockWise();
            BlockState turned = state.setValue(TriggerBlock.FACING, next);
            level.setBlock(pos, turned, 3);
            // The block is told about its own change, so it re-reads its input from the new back
            // side.
            level.neighborChanged(pos, turned.getBlock(), pos);
            return next;
        }
        if (state.getBlock() instanceof ComparatorBlock) {
            // This follows the same pattern as the TriggerBlock branch above: new facing, full
            // update, self-notification.
            Direction next = state.getValue(ComparatorBlock.FACING).getClockWise();
            BlockState turned = state.setValue(ComparatorBlock.FACING, next);
            level.setBlock(pos, turned, 3);
            level.neighborChanged(pos, turned.getBlock(), pos);
            return next;
        }
        if (state.getBlock() instanceof RepeaterBlock) {
            // This follows the same pattern as the TriggerBlock branch above: new facing, full
            // update, self-notification.
            Direction next = state.getValue(RepeaterBlock.FACING).getClockWise();
            BlockState turned = state.setValue(RepeaterBlock.FACING, next);
            level.setBlock(pos, turned, 3);
            level.neighborChanged(pos, turned.getBlock(), pos);
            return next;
        }
        return null;
    }

    /**
     * Turns the component in the cell one step.
     *
     * @param level Level the tool was used in.
     * @param pos   Block the player pointed at.
     * @return What happened.
     */
    public static Result turn(ServerLevel level, BlockPos pos) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = store.slotAt(pos);
        // No slot means no component is installed in this cell.
        if (slot == null) return Result.NOTHING_THERE;
        if (!hasDirection(slot.type)) return Result.NO_DIRECTION;

        Direction before = slot.facing;
        // The slot is changed in place, so the store is marked dirty explicitly below.
        slot.facing = nextFacing(before);

        // The block a diode used to output into must notice it no longer does.
        releaseOldFront(level, pos, slot.type, before);

        store.markDirty();
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        // Besides the old front, networks around the cell and its new output must re-evaluate.
        InnerRedstoneNetwork.notifyOutputChanged(level, pos);
        // Clients hear only about a turn that actually happened, never about NO_DIRECTION or
        // NOTHING_THERE.
        HostSync.broadcast(level, pos, slot);
        return Result.TURNED;
    }

    /**
     * Updates the block a diode used to output into, and that block's
     * neighbours, once the facing has moved away from it.
     *
     * @param level     Level the diode is in.
     * @param pos       The diode.
     * @param type      What the cell holds.
     * @param oldFacing The facing before the turn.
     */
    private static void releaseOldFront(ServerLevel level, BlockPos pos, ComponentType type, Direction oldFacing) {
        if (!type.isDiode()) return;
        // A diode outputs opposite its facing. For a diode at (0,64,0) facing NORTH, the old front
        // is (0,64,1).
        Direction oldOutput = oldFacing.getOpposite();
        BlockPos oldFront = pos.relative(oldOutput);
        // The host block at pos is used as the notifying source.
        BlockState state = level.getBlockState(pos);
        Block source = state.getBlock();
        level.neighborChanged(oldFront, source, pos);
        // The side facing back to the diode is skipped, since the diode has already re-evaluated
        // itself.
        level.updateNeighborsAtExceptFromFacing(oldFront, source, oldOutput.getOpposite());
    }
}
