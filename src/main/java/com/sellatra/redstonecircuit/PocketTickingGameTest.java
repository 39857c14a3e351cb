/*
 * Game tests for the pocket space, each getting the per-level PocketSpace through PocketSpace.of.
 * The first builds a lever, dust, repeater and lamp in a chunk nothing else ticks, shows that the
 * repeater's scheduled tick stays pending, and then shows that a plot ticket puts the chunk in
 * block-ticking range so the lamp lights. The others claim and release plots and check the budget
 * counters and allocator liveness, check that handBackOnePlot takes an orphaned plot but not one
 * whose owner still points at it, and check that a plot marked by beginWriting survives a reclaim
 * pass. Because the level is shared, each test releases what it claimed before it ends.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.PlotAllocator;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A ticket is what lets redstone inside a pocket keep working.
 *
 * <p>A repeater waiting out its delay is a scheduled block tick, and the level
 * only runs those while the chunk is in block-ticking range. This checks that
 * the plot ticket from {@link PocketSpace} turns them on.
 *
 * <p>The circuit is built far away from the test structures, in a chunk nothing
 * else will tick, and the test starts from a measured fact: the chunk is
 * <b>not</b> in block-ticking range.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class PocketTickingGameTest {
    /** Far from everything else these tests place: its own chunk. */
    private static final BlockPos FAR = new BlockPos(300_000, 100, 300_000);

    /**
     * Passed as the first argument to both ticket calls, the one that turns the ticket on and the
     * one that turns it off, so both calls name the same ticket.
     */
    private static final int TEST_TICKET = 1;

    /**
     * getValue throws if the state at the position has no LIT property, which is why the test
     * first asserts that the lamp was actually placed.
     */
    private static boolean lampIsLit(ServerLevel level, BlockPos lampPos) {
        return level.getBlockState(lampPos).getValue(BlockStateProperties.LIT);
    }

    /**
     * Dust power is 0 to 15; anything above 0 means the lever's signal reached the wire.
     */
    private static int wirePower(ServerLevel level, BlockPos dustPos) {
        return level.getBlockState(dustPos).getValue(RedStoneWireBlock.POWER);
    }

    /**
     * The 400-tick timeout covers the 2, 40 and 5 idle ticks plus the wait for the lamp after the
     * ticket is added.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public void aTicketedRegionIsTickedAndAnUnticketedOneIsNot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);

        // The four parts sit in a row running east along x, each one block from the last, so power
        // flows lever → dust → repeater → lamp.
        BlockPos leverPos = FAR;
        BlockPos dustPos = FAR.east();
        BlockPos repeaterPos = FAR.east(2);
        BlockPos lampPos = FAR.east(3);

        // Stone goes one block below all four positions (dx 0 to 3), because the floor lever, the
        // dust and the repeater each need a block beneath them to stay placed.
        for (int dx = 0; dx <= 3; dx++) {
            level.setBlock(FAR.offset(dx, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        // The lever is attached to the floor, so it rests on the stone placed at dx 0.
        BlockState lever = Blocks.LEVER.defaultBlockState()
                .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.FLOOR)
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
        level.setBlock(leverPos, lever, 3);
        level.setBlock(dustPos, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        // A repeater facing west reads its input from the west side, which is the dust, and powers
        // its east side, which is the lamp.
        level.setBlock(repeaterPos,
                Blocks.REPEATER.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.WEST), 3);
        level.setBlock(lampPos, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);

        // The chunk coordinates are the block coordinates shifted right by 4: 300000 >> 4 = 18750
        // for both x and z. The packed long is the key that shouldTickBlocksAt expects.
        long chunk = ChunkPos.asLong(FAR.getX() >> 4, FAR.getZ() >> 4);
        // The same column count is handed to both ticket calls, computed for a size of 4 with the
        // second flag false, matching the four-block row.
        int columns = PlotAllocator.columnsNeeded(4, false);

        // This runs before the sequence starts, so a chunk that refused the blocks fails the test
        // here instead of making the later lamp checks meaningless.
        helper.assertTrue(level.getBlockState(lampPos).is(Blocks.REDSTONE_LAMP)
                        && level.getBlockState(repeaterPos).is(Blocks.REPEATER),
                "the circuit has to be in the world before anything can be said about it: a chunk far from"
                        + " the test structures must still accept blocks");

        // Each step runs only after the previous one (and any idle ticks) has finished, so the
        // asserts see the world after the stated delays.
        helper.startSequence()
                // Power the lever and let the dust settle.
                .thenExecute(() -> {
                    // Setting POWERED directly bypasses the lever's own use action, so the
                    // explicit neighbour update at the lever stands in for the notification that
                    // would normally reach the dust.
                    level.setBlock(leverPos, level.getBlockState(leverPos).cycle(LeverBlock.POWERED), 3);
                    level.updateNeighborsAt(leverPos, Blocks.LEVER);
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // These three checks fix the starting point: the signal has arrived, the chunk
                    // is not ticking, and the repeater's reaction is queued as a pending block
                    // tick rather than already applied.
                    helper.assertTrue(wirePower(level, dustPos) > 0,
                            "the lever must power the dust, or nothing later in this test means anything");
                    helper.assertFalse(level.shouldTickBlocksAt(chunk),
                            "the far region must NOT be in block-ticking range to start with, otherwise this test"
                                    + " certifies nothing");
                    helper.assertTrue(level.getBlockTicks().hasScheduledTick(repeaterPos, Blocks.REPEATER),
                            "the repeater must be waiting for a block tick");
                })
                // Wait out the repeater's delay. Unticked, it does nothing.
                .thenIdle(40)
                .thenExecute(() -> helper.assertFalse(lampIsLit(level, lampPos),
                        "WITHOUT a ticket the repeater must not fire: a repeater waits for a block tick, and this"
                                + " region is loaded but not ticking"))
                // The plot ticket.
                .thenExecute(() -> space.ticket(TEST_TICKET, FAR, columns, true))
                // Give the ticket time to propagate to the column.
                .thenIdle(5)
                .thenExecute(() -> helper.assertTrue(level.shouldTickBlocksAt(chunk),
                        "the plot ticket must put the chunk in block-ticking range (ticket level 31)"))
                .thenWaitUntil(() -> helper.assertTrue(lampIsLit(level, lampPos),
                        "with the plot ticket on, the repeater's pending tick must run: the redstone inside a"
                                + " structure has to keep working. shouldTick="
                                + level.shouldTickBlocksAt(chunk)
                                + " pendingTick=" + level.getBlockTicks().hasScheduledTick(repeaterPos, Blocks.REPEATER)
                                + " lamp=" + level.getBlockState(lampPos)))
                .thenExecute(() -> space.ticket(TEST_TICKET, FAR, columns, false))
                .thenSucceed();
    }

    /**
     * The counters are read before claiming because the level is shared with other tests, so only
     * the change from this baseline is compared.
     */
    @GameTest(template = "empty")
    public void aPlotIsClaimedAndReleased(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        int pocketsBefore = space.budget().usedPockets();
        int columnsBefore = space.budget().usedColumns();

        // A size of 48 with the shell flag true is asserted below to take 16 columns; the owner
        // position is BlockPos.ZERO because no product block is involved.
        PocketSpace.Plotted claimed = space.claim(48, true, level.dimension(), BlockPos.ZERO);
        helper.assertTrue(claimed.allowed(),
                "a 48³ structure with a context shell is 16 columns and must fit the default budget: "
                        + claimed.refusal());
        int index = claimed.plot().index();
        helper.assertTrue(claimed.plot().columns() == 16, "16 columns, as the design's table says");
        // Both counters must move by exactly the claim's cost, 16 columns and 1 pocket. A double
        // charge or a missing one shows up here as a different delta.
        helper.assertTrue(space.budget().usedColumns() == columnsBefore + 16
                        && space.budget().usedPockets() == pocketsBefore + 1,
                "the budget must have been charged exactly once: columns " + columnsBefore + "->"
                        + space.budget().usedColumns() + ", pockets " + pocketsBefore + "->"
                        + space.budget().usedPockets());
        helper.assertTrue(space.allocator().isLive(index), "and the cell must be marked live");

        // release returns true for a live plot and false when called a second time. The second
        // call is the no-change case checked at the end.
        helper.assertTrue(space.release(index), "a live plot must be releasable");
        helper.assertTrue(space.budget().usedColumns() == columnsBefore
                        && space.budget().usedPockets() == pocketsBefore,
                "releasing gives both counters back");
        helper.assertTrue(!space.allocator().isLive(index), "and the cell stops being live");
        helper.assertTrue(!space.release(index), "releasing it twice is not a state change");

        helper.succeed();
    }

    /**
     * A pocket hands back a plot whose owner block is gone, one per call, and
     * leaves alone a plot whose owner still points at it.
     */
    @GameTest(template = "empty")
    public void thePocketHandsBackWhatNothingIsUsing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);

        // Two neighbouring positions inside the test structure, each to hold a structure block
        // that owns one of the two claims.
        BlockPos abandoned = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos kept = helper.absolutePos(new BlockPos(2, 2, 1));

        level.setBlock(abandoned, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        level.setBlock(kept, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (!(level.getBlockEntity(abandoned) instanceof StructureBlockEntity abandonedProduct)
                || !(level.getBlockEntity(kept) instanceof StructureBlockEntity keptProduct)) {
            helper.fail("both claims need their owner product block");
            return;
        }

        // Each claim is recorded against the position of its owner block. The owner's block entity
        // also gets the plot index, so both sides point at each other.
        PocketSpace.Plotted first = space.claim(16, true, level.dimension(), abandoned);
        PocketSpace.Plotted second = space.claim(16, true, level.dimension(), kept);
        if (!first.allowed() || !second.allowed()) {
            helper.fail("the two claims this test needs must fit: " + first.refusal() + " / " + second.refusal());
            return;
        }
        int abandonedPlot = first.plot().index();
        int keptPlot = second.plot().index();
        abandonedProduct.setPlotIndex(abandonedPlot);
        keptProduct.setPlotIndex(keptPlot);
        space.injection(keptPlot);

        // A snapshot of the plot keys before the reclaim; subtracting the keys left afterwards
        // gives exactly what handBackOnePlot removed.
        Set<Integer> before = new HashSet<>(space.plots().keySet());
        try {
            // --- The owner no longer points at its plot: its block is gone. ------
            level.setBlock(abandoned, Blocks.AIR.defaultBlockState(), 3);
            helper.assertTrue(space.handBackOnePlot(),
                    "a plot whose block is not there any more is what a pocket hands back first");

            // Only the count is checked, not that the removed plot is abandonedPlot, because the
            // shared level may hold some other orphaned plot that the call takes first.
            Set<Integer> handedBack = new HashSet<>(before);
            handedBack.removeAll(space.plots().keySet());
            helper.assertTrue(handedBack.size() == 1,
                    "exactly one plot is handed back per call, and it has to be one that was there: "
                            + handedBack.size());
            for (int index : handedBack) {
                helper.assertTrue(!space.hasPlot(index),
                        "and it stops being a plot of this pocket in the saved table as well as in the grid: plot "
                                + index);
            }

            // --- The owner still points at its plot. ------------------------------
            helper.assertTrue(space.hasPlot(keptPlot),
                    "while the plot whose owner is standing there and working it is left alone - a reclaim"
                            + " that took this one would be the leak this guard prevents");
        } finally {
            // Runs even when an assertion throws. Releasing a plot that was already handed back
            // returns false and changes nothing, so both releases can be issued unconditionally.
            level.setBlock(abandoned, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(kept, Blocks.AIR.defaultBlockState(), 3);
            space.release(abandonedPlot);
            space.release(keptPlot);
        }
        // Only membership is compared afterwards, for the reason the message gives.
        helper.assertTrue(!space.hasPlot(abandonedPlot) && !space.hasPlot(keptPlot),
                "and the two plots this test made are gone from the pocket it made them in - the budget itself is not"
                        + " compared with where it started, because this level is shared and a claim made here may"
                        + " well have handed somebody else's abandoned plot back to make room (which is the point)");
        helper.succeed();
    }

    /**
     * A plot that is being written must never be handed back, even while no
     * block stands to vouch for its claim.
     *
     * <p>{@link PocketSpace#beginWriting} marks such a plot; a reclaim that took
     * it would wipe the cells already written and the structure inside them.
     */
    @GameTest(template = "empty")
    public void aPlotBeingWrittenIsNotHandedBack(GameTestHelper helper) {
        // The owner block entity is kept in a local before the block is removed, so the plot index
        // can still be set on it.
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);

        BlockPos ownerAt = helper.absolutePos(new BlockPos(3, 2, 1));
        level.setBlock(ownerAt, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (!(level.getBlockEntity(ownerAt) instanceof StructureBlockEntity product)) {
            helper.fail("the claim this test needs an owner product block for");
            return;
        }
        PocketSpace.Plotted claimed = space.claim(16, true, level.dimension(), ownerAt);
        if (!claimed.allowed()) {
            helper.fail("the claim this test needs must fit the budget: " + claimed.refusal());
            return;
        }
        int plot = claimed.plot().index();
        try {
            // Owned by a product and with no block standing - the shape of a
            // plot caught mid-materialise.
            product.setPlotIndex(plot);
            level.setBlock(ownerAt, Blocks.AIR.defaultBlockState(), 3);

            // The mark is set before the reclaim pass. handBackOnePlot may return either result,
            // because another orphaned plot in the shared level may be taken instead; only that
            // this plot remains is asserted.
            space.beginWriting(plot);
            space.handBackOnePlot();
            helper.assertTrue(space.hasPlot(plot),
                    "a plot being written right now must still be a plot afterwards, whatever else the reclaim pass"
                            + " took instead: taking it wipes the cells the materialise has already written and the"
                            + " structure inside them");
            space.endWriting(plot);
        } finally {
            level.setBlock(ownerAt, Blocks.AIR.defaultBlockState(), 3);
            // endWriting and release are repeated in finally so that, if the assertion throws, the
            // mark and the claim still do not outlive the test.
            space.endWriting(plot);
            space.release(plot);   // budget back to baseline regardless
        }
        helper.succeed();
    }
}
