package com.sellatra.redstonecircuit;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A structure's faces answering the cells its output table names: a lever in the structure's plot
 * powers a cell, {@code applyOutput} reads it, and the faces emit the strengths the table gives,
 * which vanilla lamps and wire beside the block pick up.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureOutputGameTest {
    /**
     * The three strengths differ, and STRONGER is above EAST_STRENGTH, so a face's reading shows
     * which row won.
     */
    private static final int EAST_STRENGTH = 9;
    private static final int UP_STRENGTH = 5;
    private static final int STRONGER = 12;
    /**
     * Cells are relative to the plot origin. FED_CELL is one east of the lever and takes its power
     * from it.
     */
    private static final BlockPos LEVER_CELL = new BlockPos(0, 0, 0);
    private static final BlockPos FED_CELL = new BlockPos(1, 0, 0);

    private record Fixture(StructureBlockEntity product, BlockPos owner, BlockPos origin, BlockPos lever,
                           BlockPos fed) {}

    /**
     * The two rows name different faces, so one throw of the lever changes two faces at once.
     */
    private static List<ActivationTable.OutputEntry> twoRows() {
        return List.of(
                new ActivationTable.OutputEntry(LEVER_CELL, Direction.EAST, EAST_STRENGTH),
                // The cell beside the lever, which the lever powers.
                new ActivationTable.OutputEntry(FED_CELL, Direction.UP, UP_STRENGTH));
    }

    /**
     * Places a product block, claims a pocket plot for it and puts a floor lever on its lever cell.
     * Fails the test and returns null if there is no block entity or no plot.
     */
    private static Fixture place(GameTestHelper helper, ServerLevel level, List<ActivationTable.OutputEntry> rows) {
        BlockPos owner = helper.absolutePos(new BlockPos(1, 2, 1));
        level.setBlock(owner, RCRegistry.STRUCTURE.get().defaultBlockState(), Block.UPDATE_ALL);
        if (!(level.getBlockEntity(owner) instanceof StructureBlockEntity product)) {
            helper.fail("the placed product block must have a block entity");
            // helper.fail throws, so this return is not reached. Callers still test for null.
            return null;
        }
        // The 4 by 4 by 4 size matches the plot size claimed below and the box the loop clears.
        product.setStructure(UUID.randomUUID(), "output test", new Vec3i(4, 4, 4), IoMode.ACTIVATION_FACES,
                0, Map.of(), List.of(), rows, null);
        PocketSpace.Plotted claimed = PocketSpace.of(level).claim(4, false, level.dimension(), owner);
        if (!claimed.allowed()) {
            helper.fail("the budget refused a plot, so nothing here could be tested: " + claimed.refusal());
            return null;
        }
        // Kept on the product so each test can release the plot when it ends.
        product.setPlotIndex(claimed.plot().index());

        BlockPos origin = PocketSpace.originOf(claimed.plot().index());
        // Clear the plot and a one-block margin around it.
        for (int x = -1; x <= 4; x++) {
            for (int y = -1; y <= 4; y++) {
                for (int z = -1; z <= 4; z++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        BlockPos lever = origin.offset(LEVER_CELL);
        level.setBlock(lever.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL); // a floor for it
        // The floor attachment rests on the stone set just below the lever.
        level.setBlock(lever, Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR), Block.UPDATE_ALL);
        return new Fixture(product, owner, origin, lever, origin.offset(FED_CELL));
    }

    /**
     * Setting POWERED with UPDATE_ALL updates the lever's neighbours, FED_CELL among them.
     */
    private static void throwLever(ServerLevel level, BlockPos lever, boolean on) {
        level.setBlock(lever, level.getBlockState(lever).setValue(BlockStateProperties.POWERED, on),
                Block.UPDATE_ALL);
    }

    /** The signal a neighbour on the given face reads from the block. */
    private static int signalOn(ServerLevel level, BlockPos pos, Direction face) {
        // Vanilla getSignal takes the direction from the reader toward the block. So a neighbour
        // on the EAST face asks with WEST.
        return level.getSignal(pos, face.getOpposite());
    }

    private static boolean lit(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getValue(BlockStateProperties.LIT);
    }

    /** The power held by the dust at the position, or -1 when the block is not wire at all. */
    private static int dustPower(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // -1 keeps "no wire here" apart from dust at power 0.
        return state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : -1;
    }

    @GameTest(template = "empty")
    public void aStructureAnswersOnTheFaceItsTableNames(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Fixture set = place(helper, level, twoRows());
        if (set == null) return;
        BlockPos lamp = set.owner().east();
        level.setBlock(lamp, Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);

        helper.startSequence()
                // quiet: a tick that finds all six faces unchanged notifies nobody
                .thenExecute(() -> {
                    // applyOutput returns how many faces it notified. Before the lever moves,
                    // every face is already 0.
                    helper.assertTrue(set.product().applyOutput(level, set.origin()) == 0,
                            "a quiet cell is not a change, and a face that was already silent is not news");
                    helper.assertTrue(signalOn(level, set.owner(), Direction.EAST) == 0,
                            "a silent cell must not make the east face answer, got "
                                    + signalOn(level, set.owner(), Direction.EAST));
                    helper.assertTrue(!lit(level, lamp), "and the lamp on that face is dark");
                })
                // throw: both rows go up, so two faces change and both are notified
                .thenExecute(() -> {
                    throwLever(level, set.lever(), true);
                    // Two, one per row, since EAST and UP each rose from 0.
                    helper.assertTrue(set.product().applyOutput(level, set.origin()) == 2,
                            "two faces changed, so two faces have to be notified");
                    helper.assertTrue(signalOn(level, set.owner(), Direction.EAST) == EAST_STRENGTH,
                            "the east face must answer the row's own strength, got "
                                    + signalOn(level, set.owner(), Direction.EAST));
                    helper.assertTrue(signalOn(level, set.owner(), Direction.UP) == UP_STRENGTH,
                            "the up face answers its own row, from the cell the lever feeds, got "
                                    + signalOn(level, set.owner(), Direction.UP));
                })
                // two ticks later the lamp on the east face is lit, and repeating the read changes nothing
                .thenIdle(2)
                .thenExecute(() -> {
                    // The lamp is checked after the two idle ticks, not in the step that powered
                    // it.
                    helper.assertTrue(lit(level, lamp), "vanilla's own lamp on that face is lit");
                    // Reading the same cell states again notifies no face.
                    helper.assertTrue(set.product().applyOutput(level, set.origin()) == 0,
                            "the same six answers are not a change");
                })
                // two rows on one face: the stronger one stands
                .thenExecute(() -> {
                    // The lever is still on here. Both EAST rows fire, at 9 and 12, and the face
                    // must read 12: the larger, not 9 and not their sum of 21.
                    set.product().setStructure(UUID.randomUUID(), "output test", new Vec3i(4, 4, 4),
                            IoMode.ACTIVATION_FACES, 0, Map.of(), List.of(),
                            List.of(new ActivationTable.OutputEntry(LEVER_CELL, Direction.EAST, EAST_STRENGTH),
                                    new ActivationTable.OutputEntry(LEVER_CELL, Direction.EAST, STRONGER),
                                    new ActivationTable.OutputEntry(FED_CELL, Direction.UP, UP_STRENGTH)), null);
                    // Its count is not checked here, only the face readings.
                    set.product().applyOutput(level, set.origin());
                    helper.assertTrue(signalOn(level, set.owner(), Direction.EAST) == STRONGER,
                            "the stronger of two rows on one face is the one that stands, got "
                                    + signalOn(level, set.owner(), Direction.EAST));
                })
                // a row at 0 is a face that answers 0
                .thenExecute(() -> {
                    // FED_CELL is still powered, so UP reading 0 shows that the row's own 0 is
                    // what the face emits.
                    set.product().setStructure(UUID.randomUUID(), "output test", new Vec3i(4, 4, 4),
                            IoMode.ACTIVATION_FACES, 0, Map.of(), List.of(),
                            List.of(new ActivationTable.OutputEntry(LEVER_CELL, Direction.EAST, EAST_STRENGTH),
                                    new ActivationTable.OutputEntry(FED_CELL, Direction.UP, 0)), null);
                    set.product().applyOutput(level, set.origin());
                    helper.assertTrue(signalOn(level, set.owner(), Direction.UP) == 0,
                            "a row that says 0 answers 0, got " + signalOn(level, set.owner(), Direction.UP));
                    helper.assertTrue(signalOn(level, set.owner(), Direction.EAST) == EAST_STRENGTH,
                            "and the other face is untouched by it");
                })
                // lever down: the east face falls silent and the lamp goes out
                .thenExecute(() -> {
                    // A vanilla lamp goes dark some ticks after losing power. The check therefore
                    // waits until it holds rather than for a fixed number of ticks.
                    throwLever(level, set.lever(), false);
                    set.product().applyOutput(level, set.origin());
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(signalOn(level, set.owner(), Direction.EAST) == 0,
                            "with the lever down the east face is silent again, got "
                                    + signalOn(level, set.owner(), Direction.EAST));
                    helper.assertTrue(!lit(level, lamp), "and the lamp goes out");
                })
                .thenExecute(() -> PocketSpace.of(level).release(set.product().plotIndex()))
                .thenSucceed();
    }

    /**
     * A redstone wire beside the east face takes the strength that face answers and drives a lamp.
     * A control wire and lamp, powered by a redstone block, show that a wire driving a lamp works in
     * this harness at all.
     */
    @GameTest(template = "empty")
    public void aWireBesideAStructureTakesItsStrength(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Fixture set = place(helper, level, twoRows());
        if (set == null) return;

        // Dust sits east of the block with stone under it. A lamp one further east is fed by the
        // dust.
        BlockPos wire = set.owner().east();          // beside the east face
        BlockPos lamp = wire.east();                 // and what the wire feeds
        level.setBlock(wire.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(wire, Blocks.REDSTONE_WIRE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lamp, Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);

        // The control: a wire and lamp above the structure, away from its faces.
        BlockPos controlWire = set.owner().above(4);
        // The control sits four blocks up, away from the block's faces, so its lamp lights
        // whatever the structure emits.
        BlockPos controlLamp = controlWire.east();
        level.setBlock(controlWire.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(controlWire, Blocks.REDSTONE_WIRE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(controlLamp, Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        // held at full strength by a redstone block
        level.setBlock(controlWire.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);

        helper.startSequence()
                // on: the east face answers the strength its row names
                .thenExecute(() -> {
                    throwLever(level, set.lever(), true);
                    set.product().applyOutput(level, set.origin());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // The dust must read exactly 9, the strength of the EAST row.
                    helper.assertTrue(dustPower(level, wire) == EAST_STRENGTH,
                            "vanilla's wire beside the block has to take the strength the east face answers, got "
                                    + dustPower(level, wire));
                    helper.assertTrue(lit(level, controlLamp),
                            "the control's lamp is lit, so a wire driving a lamp does work in this harness");
                    // The control lamp lights whatever the structure does. A dark lamp here
                    // therefore points at the structure's connection, not at the harness.
                    helper.assertTrue(lit(level, lamp),
                            "and the lamp this wire drives is lit - which needs the wire to be *connected*"
                                    + " to this block, and that is the one thing isSignalSource answers");
                })
                // off: the watched cell is quiet again, the next update reads 0, and the wire falls
                // with it.
                .thenExecute(() -> {
                    throwLever(level, set.lever(), false);
                    set.product().applyOutput(level, set.origin());
                })
                .thenWaitUntil(() -> {
                    // Waited on, since the dust and the lamp go dark over later ticks.
                    helper.assertTrue(dustPower(level, wire) == 0,
                            "with the watched cell quiet the wire is dark again, got " + dustPower(level, wire));
                    helper.assertTrue(!lit(level, lamp), "and so is the lamp");
                })
                .thenExecute(() -> PocketSpace.of(level).release(set.product().plotIndex()))
                .thenSucceed();
    }
}
