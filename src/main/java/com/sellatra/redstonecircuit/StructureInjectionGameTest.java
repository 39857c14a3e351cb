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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The signal-injection path, tested directly on the server through
 * {@code PocketSpace.applyInjection}: the table of face entries, the cells behind each face,
 * and vanilla's reaction to the edited plot.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureInjectionGameTest {

    /**
     * Kept below the face's 15 so that reading 9 proves the table's strength is used, not the face
     * signal; the dust beside it then reads 8.
     */
    private static final int STRENGTH = 9;

    /** One entry on the east face: one cell at the given strength. */
    private static Map<Direction, List<ActivationTable.FaceEntry>> table(BlockPos cell, int strength) {
        // The entry's cell is relative to the plot's origin, so BlockPos.ZERO names the cell at
        // PocketSpace.originOf(plot).
        return Map.of(Direction.EAST, List.of(new ActivationTable.FaceEntry(cell, strength)));
    }

    /** Signals per face: the east face at full strength, every other face dark. */
    private static int[] eastFaceEnergized() {
        // Indexed by Direction.ordinal(), six slots; every face not set stays 0, which counts as
        // dark.
        int[] signals = new int[Direction.values().length];
        signals[Direction.EAST.ordinal()] = 15;
        return signals;
    }

    private static int[] noFaceEnergized() {
        return new int[Direction.values().length];
    }

    /**
     * Clears the area around the cell, then builds a dust at the cell, a second dust beside it
     * along X, both on stone, and a lamp two cells along. Only the cell is named in the table;
     * vanilla's propagation has to carry the signal to the dust beside it and to the lamp.
     */
    private static void build(ServerLevel level, BlockPos cell) {
        // The box reaches x = 7 so the cell at offset 5, named by the second test, is air as well.
        // Nothing left in the box can feed power into the circuit.
        for (int x = -1; x <= 7; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -1; y <= 2; y++) {
                    level.setBlock(cell.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // Stone goes down before the dust, so each wire has a block under it when it is placed and
        // its neighbour updates run.
        for (int x = 0; x <= 1; x++) {
            level.setBlock(cell.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        level.setBlock(cell, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        level.setBlock(cell.offset(1, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        // The lamp touches only the second dust, so it lights only if vanilla carried the signal
        // one hop past the injected cell.
        level.setBlock(cell.offset(2, 0, 0), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
    }

    private static int dustPower(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // -1 marks "not a dust", which no real power value (0 to 15) can be.
        return state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : -1;
    }

    /**
     * A real owner block in ACTIVATION_FACES mode, with a 4\u00b3 plot claimed behind it.
     * Returns null if the block has no block entity.
     */
    private static PocketSpace.Plotted claimWithOwner(GameTestHelper helper, ServerLevel level, PocketSpace space) {
        // The owner sits in the test area. Its plot is somewhere else, at PocketSpace.originOf of
        // the claimed index.
        BlockPos owner = helper.absolutePos(new BlockPos(1, 2, 1));
        level.setBlock(owner, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (!(level.getBlockEntity(owner) instanceof StructureBlockEntity product)) {
            helper.fail("the owner product block must have a block entity");
            return null;
        }
        // A size of 4 on each axis matches the 4 passed to claim, so cells 0 to 3 on each axis are
        // inside the structure.
        product.setStructure(UUID.randomUUID(), "injection test owner", new Vec3i(4, 4, 4), IoMode.ACTIVATION_FACES, 0);
        PocketSpace.Plotted claimed = space.claim(4, false, level.dimension(), owner);
        // The plot index is recorded only for an allowed claim; callers check allowed() before
        // using the plot.
        if (claimed.allowed()) {
            product.setPlotIndex(claimed.plot().index());
        }
        return claimed;
    }

    /**
     * Claim a 4\u00b3 plot, build the circuit, inject a signal and check the chain lights up,
     * then take the signal away and wait for the whole chain to go dark again.
     */
    @GameTest(template = "empty")
    public void anInjectionPushesThePlotAndVanillaReacts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        PocketSpace.Plotted claimed = claimWithOwner(helper, level, space);
        if (claimed == null || !claimed.allowed()) {
            helper.fail("the budget refused a 4\u00b3 plot, so nothing here could be tested: "
                    + (claimed == null ? "no owner block" : claimed.refusal()));
            return;
        }
        int plot = claimed.plot().index();
        BlockPos cell = PocketSpace.originOf(plot);
        BlockPos beside = cell.offset(1, 0, 0);
        BlockPos lamp = cell.offset(2, 0, 0);
        build(level, cell);
        helper.startSequence()
            .thenExecute(() -> {
                // The return value counts notified cells. With the face dark and nothing injected
                // before, 0 cells change.
                helper.assertTrue(space.applyInjection(plot, table(BlockPos.ZERO, STRENGTH), noFaceEnergized()) == 0,
                    "a face with no signal must not push anything - that is the negative control");
                helper.assertTrue(level.getSignal(cell, Direction.EAST) == 0,
                    "and with nothing injected the cell must still answer vanilla's own 0, got "
                        + level.getSignal(cell, Direction.EAST));
                helper.assertTrue(dustPower(level, beside) == 0, "the dust beside it is dark");
            })
            .thenExecute(() -> {
                // Dark to lit on the one named cell is exactly one change.
                helper.assertTrue(space.applyInjection(plot, table(BlockPos.ZERO, STRENGTH), eastFaceEnergized()) == 1,
                    "one cell changed, so one cell has to be notified");
                helper.assertTrue(level.getSignal(cell, Direction.EAST) == STRENGTH,
                    "a cell asked from the side that is not a wire answers the table's strength, got "
                        + level.getSignal(cell, Direction.EAST));
                // Vanilla dust loses one per block: 9 at the cell gives 8 beside it.
                helper.assertTrue(dustPower(level, beside) == STRENGTH - 1,
                    "vanilla's own dust beside it lands one below the filled strength, got "
                        + dustPower(level, beside));
                helper.assertTrue(level.getBlockState(lamp).getValue(BlockStateProperties.LIT),
                    "and the lamp the dust drives is lit");
            })
            .thenIdle(8)
            .thenExecute(() -> {
                // After 8 idle ticks vanilla has had time to recompute the cell. It still reads 9
                // only because the injection holds it there.
                helper.assertTrue(dustPower(level, cell) == STRENGTH,
                    "the cell's own dust is the filled strength, pinned there by the wire mixin, got "
                        + dustPower(level, cell));
                helper.assertTrue(dustPower(level, beside) == STRENGTH - 1,
                    "and the dust beside it stays one below, got " + dustPower(level, beside));
            })
            .thenExecute(() -> helper.assertTrue(
                space.applyInjection(plot, table(BlockPos.ZERO, STRENGTH), noFaceEnergized()) == 1,
                "losing the signal is a change too, or the power would never come down"))
            .thenWaitUntil(() -> {
                // Retried every tick until it holds or the test times out, because the decay runs
                // through vanilla updates.
                helper.assertTrue(level.getSignal(cell, Direction.EAST) == 0,
                    "with the face dark the cell is back to vanilla's own answer, got "
                        + level.getSignal(cell, Direction.EAST));
                helper.assertTrue(dustPower(level, cell) == 0,
                    "the injected cell's dust has decayed, got " + dustPower(level, cell));
                helper.assertTrue(dustPower(level, beside) == 0,
                    "the dust beside it is dark again, got " + dustPower(level, beside));
                helper.assertTrue(!level.getBlockState(lamp).getValue(BlockStateProperties.LIT),
                    "and so is the lamp");
            })
            .thenExecute(() -> space.release(plot))
            .thenSucceed();
    }

    /**
     * A table can name a cell outside the structure's own size. Only the cell inside the
     * structure may answer; the one beyond it must not.
     */
    @GameTest(template = "empty")
    public void anInjectionOnlyAnswersInsideItsOwnPlot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        PocketSpace.Plotted claimed = claimWithOwner(helper, level, space);
        if (claimed == null || !claimed.allowed()) {
            helper.fail("the budget refused a 4\u00b3 plot: "
                    + (claimed == null ? "no owner block" : claimed.refusal()));
            return;
        }
        int plot = claimed.plot().index();
        BlockPos inside = PocketSpace.originOf(plot);
        // Offset 5 is past cells 0 to 3 of the 4-wide structure, but still inside the cleared box,
        // so it is air.
        BlockPos outsideTheStructure = inside.offset(5, 0, 0);
        build(level, inside);
        helper.startSequence()
            .thenExecute(() -> {
                Map<Direction, List<ActivationTable.FaceEntry>> twoCells = Map.of(Direction.EAST, List.of(
                    new ActivationTable.FaceEntry(BlockPos.ZERO, STRENGTH),
                    new ActivationTable.FaceEntry(new BlockPos(5, 0, 0), 6)));
                // The count is not checked here; only what each cell answers matters.
                space.applyInjection(plot, twoCells, eastFaceEnergized());
                helper.assertTrue(level.getSignal(inside, Direction.EAST) == STRENGTH,
                    "the cell inside the structure answers " + STRENGTH + ", got "
                        + level.getSignal(inside, Direction.EAST));
                helper.assertTrue(level.getSignal(outsideTheStructure, Direction.EAST) == 0,
                    "a cell beyond the structure's own size is not part of it and must not answer, got "
                        + level.getSignal(outsideTheStructure, Direction.EAST));
            })
            .thenExecute(() -> space.release(plot))
            .thenSucceed();
    }
}
