package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlock;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Pins the half-tick at the plot boundary inside a live world: an input injected into the pocket is
 * readable there in the same tick, while the answer leaves through the output face only in the next tick.
 *
 * <p>The drive is sent in through {@link PocketSpace#applyInjection} and read back through the product's
 * {@code applyOutput}. The negative control is built in: before the source is there, the world is told 0.
 *
 * @see PocketSpace
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class CrossBoundaryLatencyGameTest {

    /** The strength the input table writes and the strength the output row answers with. */
    private static final int PUSHED = 13;
    /**
     * Kept different from PUSHED, so a 9 on the output face can only come from the output row and
     * not from the input strength passing through.
     */
    private static final int ANSWER = 9;

    /** The plot-relative shape: the boundary receives at {@code WIRE} and answers at {@code BESIDE}. */
    private static final BlockPos WIRE = BlockPos.ZERO;
    /**
     * BESIDE sits one block east of WIRE so vanilla dust carries the signal across with a loss of
     * one: 13 at WIRE becomes 12 here, which is why the tests expect PUSHED - 1.
     */
    private static final BlockPos BESIDE = new BlockPos(1, 0, 0);
    private static final Direction INPUT_FACE = Direction.EAST;
    private static final Direction OUTPUT_FACE = Direction.NORTH;

    private static Map<Direction, List<ActivationTable.FaceEntry>> inputTable() {
        return Map.of(INPUT_FACE, List.of(new ActivationTable.FaceEntry(WIRE, PUSHED)));
    }

    private static List<ActivationTable.OutputEntry> outputRows() {
        return List.of(new ActivationTable.OutputEntry(BESIDE, OUTPUT_FACE, ANSWER));
    }

    private static int[] energized() {
        int[] signals = new int[Direction.values().length];
        // The face is driven at full 15, yet the tests expect the injected cell to read PUSHED
        // (13), so what lands is the table's strength, not the incoming one.
        signals[INPUT_FACE.ordinal()] = 15;
        return signals;
    }

    private static int[] quiet() {
        // All six faces at 0, for the negative-control injection, which must change no cell.
        return new int[Direction.values().length];
    }

    /** Puts a configured product in the world, claims its plot and lays two dust cells inside it. */
    private static Fixture place(GameTestHelper helper, ServerLevel level, PocketSpace space) {
        BlockPos owner = helper.absolutePos(new BlockPos(1, 2, 1));
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(owner, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (!(level.getBlockEntity(owner) instanceof StructureBlockEntity product)) {
            helper.fail("the placed product block must have a block entity");
            // helper.fail throws, so this return is never reached; the compiler still needs it,
            // and callers test for null anyway.
            return null;
        }
        product.setStructure(UUID.randomUUID(), "cross-boundary test", new Vec3i(4, 4, 4),
                IoMode.ACTIVATION_FACES, 0, inputTable(), List.of(), outputRows(), null);
        // The plot edge of 4 matches the 4x4x4 size given to the product above.
        PocketSpace.Plotted claimed = space.claim(4, false, level.dimension(), owner);
        if (!claimed.allowed()) {
            helper.fail("the budget refused a 4³ plot, so nothing here could be tested: "
                    + claimed.refusal());
            return null;
        }
        // Links the product to the plot just claimed, so applyOutput reads its rows from this
        // plot's cells.
        product.setPlotIndex(claimed.plot().index());

        // The world position of cell (0,0,0); WIRE and BESIDE are offsets from it.
        BlockPos origin = PocketSpace.originOf(claimed.plot().index());
        // Clear the plot together with a one-block margin around it.
        for (int x = -1; x <= 4; x++) {
            for (int y = -1; y <= 4; y++) {
                for (int z = -1; z <= 4; z++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        for (BlockPos local : new BlockPos[]{WIRE, BESIDE}) {
            // Vanilla dust needs a solid block under it to stay put, so the stone goes in first,
            // on the y = -1 layer of the cleared margin.
            level.setBlock(origin.offset(local).below(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(origin.offset(local), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        }
        return new Fixture(product, owner, origin, claimed.plot().index());
    }

    private static int dustPower(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Returns -1 when the block is not dust, so a missing wire cannot pass for unpowered dust
        // reading 0.
        return state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : -1;
    }

    /** The signal the block at {@code pos} emits out of the given face. */
    private static int signalOn(ServerLevel level, BlockPos pos, Direction face) {
        // Vanilla's direction argument points from the reader toward the block, so asking what
        // leaves through a face means passing its opposite.
        return level.getSignal(pos, face.getOpposite());
    }

    /**
     * <b>The outward half: the answer cannot leave in the tick its input arrived.</b> When the source
     * engages, the cell under the wire is written in the same tick (see the other test), but the output
     * face still shows the previous answer. The answer reaches the world one tick later.
     */
    @GameTest(template = "empty")
    public void theAnswerLeavesInTheEarlyHalfOfTheNextTick(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        Fixture set = place(helper, level, space);
        if (set == null) {
            return;
        }

        helper.startSequence()
                .thenExecute(() -> {
                    // The negative control: no source, no change, and the world is told 0.
                    helper.assertTrue(set.product().applyOutput(level, set.origin()) == 0,
                            "nothing inside this structure is driven yet, so no face changed its answer");
                    helper.assertTrue(signalOn(level, set.owner(), OUTPUT_FACE) == 0,
                            "and the world is told 0 - the negative control: a quiet cell is not an answer");
                })
                .thenExecute(() -> {
                    // applyInjection returns the number of cells written; the table names a single
                    // cell.
                    helper.assertTrue(space.applyInjection(set.plot(), inputTable(), energized()) == 1,
                            "the input has to land in the pocket in the tick it arrives: one cell "
                                    + "changed, so the inward half did its work in this tick");
                    helper.assertTrue(dustPower(level, set.origin().offset(BESIDE)) == PUSHED - 1,
                            "and it landed synchronously - vanilla's dust beside the driven cell is "
                                    + "already powered in this same tick, got "
                                    + dustPower(level, set.origin().offset(BESIDE)));
                    // No applyOutput runs after the injection in this step, so the face still
                    // holds the 0 set in the first step.
                    helper.assertTrue(signalOn(level, set.owner(), OUTPUT_FACE) == 0,
                            "but the outward half of tick T has already run: the answer cannot leave in "
                                    + "the tick its input arrived, which is the half-tick at the near end");
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    // applyOutput returns how many faces changed their answer; here only NORTH
                    // moves, from 0 to 9.
                    helper.assertTrue(set.product().applyOutput(level, set.origin()) == 1,
                            "the cell the outward row watches now carries a signal, so exactly one face "
                                    + "changed");
                    helper.assertTrue(signalOn(level, set.owner(), OUTPUT_FACE) == ANSWER,
                            "the structure must answer " + ANSWER + " on that face, got "
                                    + signalOn(level, set.owner(), OUTPUT_FACE));
                })
                .thenExecute(() -> {
                    // The change-gate: the same six answers are not reported as a change.
                    helper.assertTrue(set.product().applyOutput(level, set.origin()) == 0,
                            "an answer that has not moved is not news: the same six answers are not a "
                                    + "change");
                    helper.assertTrue(signalOn(level, set.owner(), OUTPUT_FACE) == ANSWER,
                            "and it is still there - a level, not a pulse");
                })
                .thenExecute(() -> space.release(set.plot()))
                .thenSucceed();
    }

    /**
     * <b>The inward half: the input is readable in the plot the tick it is written.</b> A face driven
     * high is written into its cell as a real signal strength, and the dust beside the injected cell
     * reacts in the same tick, with no scheduled tick in between.
     */
    @GameTest(template = "empty")
    public void theInputIsReadableInsideThePlotInTheSameTick(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        Fixture set = place(helper, level, space);
        if (set == null) {
            return;
        }
        BlockPos wire = set.origin().offset(WIRE);
        BlockPos beside = set.origin().offset(BESIDE);

        helper.startSequence()
                .thenExecute(() -> {
                    // A face at 0 writes nothing, so the count is 0 and BESIDE stays dark.
                    helper.assertTrue(space.applyInjection(set.plot(), inputTable(), quiet()) == 0,
                            "a quiet face injects nothing - the negative control for this half");
                    helper.assertTrue(dustPower(level, beside) == 0,
                            "and the pocket is still dark, got " + dustPower(level, beside));
                })
                .thenExecute(() -> {
                    helper.assertTrue(space.applyInjection(set.plot(), inputTable(), energized()) == 1,
                            "the face is energized, so the cell it names is written once");

                    // The injected cell answers the table's own strength...
                    helper.assertTrue(level.getSignal(wire, INPUT_FACE) == PUSHED,
                            "the injected cell answers the table's own strength in this same tick, got "
                                    + level.getSignal(wire, INPUT_FACE));
                    // ...and the vanilla dust beside it has reacted to that strength already, this tick.
                    helper.assertTrue(dustPower(level, beside) == PUSHED - 1,
                            "and vanilla's dust beside it has reacted already: no scheduled tick stands "
                                    + "between the write and what the outward half of the next tick will "
                                    + "read, got " + dustPower(level, beside));
                })
                .thenExecute(() -> space.release(set.plot()))
                .thenSucceed();
    }

    private record Fixture(StructureBlockEntity product, BlockPos owner, BlockPos origin, int plot) {
    }
}
