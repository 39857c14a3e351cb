/*
 * Game tests for pistons inside a plot claimed from PocketSpace; each test places a structure
 * block as the plot's owner, claims a 4³ plot and works at world positions offset from the plot's
 * origin. The first test builds the whole run as one GameTestSequence: it waits for entity
 * ticking, then cycles a redstone block next to a sticky piston five times, recording a snapshot
 * every tick into a timeline for failure messages and collecting move records from placeholder
 * cells. The second test places a bare moving-piston placeholder and calls finishStuckMoves at
 * chosen game times to check when it is finished. Both release the plot at the end.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.StructureLiveView;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Pistons inside a pocket plot: a sticky piston cycled on and off must
 * finish every move, and a placeholder that never finishes is finished for it.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class PocketPistonGameTest {

    /**
     * These offsets are from the plot origin, not from the test area: the piston base, the cell
     * above it where the wool starts and the head ends up, the cell the wool is pushed into, and
     * the power cell one step north of the base.
     */
    private static final BlockPos BASE = new BlockPos(2, 1, 2);
    private static final BlockPos HEAD = new BlockPos(2, 2, 2);
    private static final BlockPos ABOVE = new BlockPos(2, 3, 2);
    private static final BlockPos POWER = new BlockPos(2, 1, 1);
    /**
     * A 4×4×4 plot has 64 cells, the same count as the since array in the second test.
     */
    private static final int PLOT_SIZE = 4;
    private static final int CYCLES = 5;

    /** Ticks watched after each power change. */
    private static final int OBSERVE_TICKS = 10;

    /** A cell's block id, with the piston's extended state if it has one. */
    private static String name(ServerLevel level, BlockPos pos) {
        // For example, an extended sticky piston reads as "sticky_piston:ext", and wool, which has
        // no EXTENDED property, reads as "white_wool".
        var state = level.getBlockState(pos);
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (state.hasProperty(BlockStateProperties.EXTENDED)) {
            return path + (state.getValue(BlockStateProperties.EXTENDED) ? ":ext" : ":ret");
        }
        return path;
    }

    /**
     * Scans all 64 cells of the plot and lists each moving-piston placeholder by its x,y,z offset
     * from the origin, such as "2,2,2"; an empty list means none are left.
     */
    private static List<String> placeholders(ServerLevel level, BlockPos origin) {
        List<String> found = new ArrayList<>();
        for (int y = 0; y < PLOT_SIZE; y++) {
            for (int z = 0; z < PLOT_SIZE; z++) {
                for (int x = 0; x < PLOT_SIZE; x++) {
                    BlockPos pos = origin.offset(x, y, z);
                    if (level.getBlockState(pos).is(Blocks.MOVING_PISTON)) {
                        found.add(x + "," + y + "," + z);
                    }
                }
            }
        }
        return found;
    }

    /** The three piston cells and any placeholders in the plot, as one line. */
    private static String snapshot(ServerLevel level, BlockPos origin) {
        return "base=" + name(level, origin.offset(BASE))
                + " head=" + name(level, origin.offset(HEAD))
                + " above=" + name(level, origin.offset(ABOVE))
                + " placeholders=" + placeholders(level, origin);
    }

    /** Places a structure block as the owner and claims a plot for it. */
    private static PocketSpace.Plotted claimWithOwner(GameTestHelper helper, ServerLevel level, PocketSpace space) {
        // The owner stands at (1,2,1) in the test area, outside the plot; flag 3 both updates
        // neighbours and sends the change to clients.
        BlockPos owner = helper.absolutePos(new BlockPos(1, 2, 1));
        level.setBlock(owner, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        // helper.fail throws, so the return is only there for the compiler; callers take a null
        // result to mean no owner block.
        if (!(level.getBlockEntity(owner) instanceof StructureBlockEntity product)) {
            helper.fail("the owner product block must have a block entity");
            return null;
        }
        product.setStructure(UUID.randomUUID(), "piston test owner", new Vec3i(PLOT_SIZE, PLOT_SIZE, PLOT_SIZE), IoMode.MANUAL, 0);
        PocketSpace.Plotted claimed = space.claim(PLOT_SIZE, false, level.dimension(), owner);
        // The plot index is stored on the owner only when the claim was granted; a refused claim
        // is still returned so its refusal can be reported.
        if (claimed.allowed()) {
            product.setPlotIndex(claimed.plot().index());
        }
        return claimed;
    }

    /**
     * A sticky piston pushing a block up and pulling it back, several cycles
     * in a row: each push and each retraction must end with the blocks in
     * place and no placeholder left, and the move records seen on the way
     * must name the cell each block came from.
     */
    @GameTest(template = "empty", timeoutTicks = 400, batch = "pocket_piston")
    public void aPistonInsideAPlotFinishesItsAnimationEveryTime(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        PocketSpace.Plotted claimed = claimWithOwner(helper, level, space);
        if (claimed == null || !claimed.allowed()) {
            helper.fail("the budget refused a " + PLOT_SIZE + "³ plot, so nothing here could be tested: "
                    + (claimed == null ? "no owner block" : claimed.refusal()));
            return;
        }
        int plot = claimed.plot().index();
        // From here on every position is this origin plus an offset, so the piston's cells do not
        // depend on where the test area was placed.
        BlockPos origin = PocketSpace.originOf(plot);

        // Clear the plot and a one-block margin around it.
        for (int y = -1; y <= PLOT_SIZE; y++) {
            for (int z = -1; z <= PLOT_SIZE; z++) {
                for (int x = -1; x <= PLOT_SIZE; x++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // The sticky piston faces up with wool directly above it; a push moves the wool from HEAD
        // to ABOVE and puts the arm in HEAD, and a retraction pulls the wool back to HEAD.
        level.setBlock(origin.offset(BASE),
                Blocks.STICKY_PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
        level.setBlock(origin.offset(HEAD), Blocks.WHITE_WOOL.defaultBlockState(), 3);

        // Every change seen during the run, appended to each failure message.
        StringBuilder timeline = new StringBuilder();
        // A one-element array lets the lambdas below replace the last snapshot while the variable
        // itself stays effectively final.
        String[] lastLine = {snapshot(level, origin)};
        timeline.append("\n  t0 ").append(lastLine[0]);

        List<String> movesSeen = new ArrayList<>();
        // Nothing here runs yet; the sequence only records steps, and all the loops below add to
        // it before the test ticks.
        GameTestSequence sequence = helper.startSequence()
                .thenExecute(() -> helper.assertTrue(
                        level.getBlockState(origin.offset(BASE)).is(Blocks.STICKY_PISTON),
                        "the piston has to be in the plot before anything can be said about it"))
                // Wait until the plot's chunk is entity-ticking.
                .thenWaitUntil(() -> helper.assertTrue(
                        level.isPositionEntityTicking(origin.offset(BASE)),
                        "the plot's chunk has to be entity-ticking before a piston in "
                                + "it can finish a move"));
        // Each cycle adds a power-on step, ten one-tick observations, checks plus power-off, ten
        // more observations and the retraction checks, so five cycles need about 100 ticks plus
        // the wait for ticking, within the 400-tick timeout.
        for (int cycle = 0; cycle < CYCLES; cycle++) {
            // A final copy of the loop counter, which the lambdas then capture for the timeline
            // text.
            final int at = cycle;
            // ---- power on --------------------------------------------------
            sequence = sequence
                    .thenExecute(() -> {
                        level.setBlock(origin.offset(POWER), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                        timeline.append("\n  --- cycle ").append(at).append(" power on");
                    });
            // Look every tick, so short-lived move records are not missed.
            for (int tick = 0; tick < OBSERVE_TICKS; tick++) {
                sequence = sequence.thenIdle(1).thenExecute(() -> {
                    space.touch(plot);
                    String line = snapshot(level, origin);
                    // Only changed snapshots are added, so the timeline shows each transition once
                    // instead of ten identical lines.
                    if (!line.equals(lastLine[0])) {
                        timeline.append("\n  ").append(line);
                        RCConfig.LOGGER.info("[redstonecircuit] pocket piston: {}", line);
                        lastLine[0] = line;
                    }
                    // Duplicate records pile up across ticks, but only contains is used on this
                    // list, so they do no harm.
                    movesSeen.addAll(movesHere(level, origin));
                });
            }
            sequence = sequence.thenExecute(() -> {
                // This runs after the ten observed ticks, by which point the push is expected to
                // be complete.
                helper.assertTrue(level.getBlockState(origin.offset(HEAD)).is(Blocks.PISTON_HEAD),
                        "the head must be out while the piston is powered, got " + snapshot(level, origin) + timeline);
                helper.assertTrue(level.getBlockState(origin.offset(ABOVE)).is(Blocks.WHITE_WOOL),
                        "the block must have been pushed up, got " + snapshot(level, origin) + timeline);
                helper.assertTrue(placeholders(level, origin).isEmpty(),
                        "a finished push must leave no placeholder behind, got " + placeholders(level, origin) + timeline);
                // ---- power off, into retraction -------------------------------
                level.setBlock(origin.offset(POWER), Blocks.AIR.defaultBlockState(), 3);
                // The power is removed in the same step as the push checks, so the following
                // observations see the retraction from its first tick.
                timeline.append("\n  --- cycle ").append(at).append(" power off");
            });
            for (int tick = 0; tick < OBSERVE_TICKS; tick++) {
                sequence = sequence.thenIdle(1).thenExecute(() -> {
                    space.touch(plot);
                    String line = snapshot(level, origin);
                    if (!line.equals(lastLine[0])) {
                        timeline.append("\n  ").append(line);
                        RCConfig.LOGGER.info("[redstonecircuit] pocket piston: {}", line);
                        lastLine[0] = line;
                    }
                    movesSeen.addAll(movesHere(level, origin));
                });
            }
            sequence = sequence.thenExecute(() -> {
                helper.assertTrue(level.getBlockState(origin.offset(HEAD)).is(Blocks.WHITE_WOOL),
                        "the block must come back to where it started, got " + snapshot(level, origin) + timeline);
                helper.assertTrue(placeholders(level, origin).isEmpty(),
                        "a finished retraction must leave no placeholder behind either - "
                                + "a placeholder that stays is a cell the live view can never "
                                + "report again, got " + placeholders(level, origin) + timeline);
            });
        }
        // The offsets are where each block came from: wool pushed up comes from the cell below
        // (0,-1,0), wool pulled down from the cell above (0,1,0), and the arm from the piston cell
        // below it.
        sequence
                // Each direction of travel must have shown up as a move record.
                .thenExecute(() -> {
                    helper.assertTrue(movesSeen.contains("white_wool from (0,-1,0)"),
                            "a block being pushed up must be reported as moving from the cell below: " + movesSeen);
                    helper.assertTrue(movesSeen.contains("white_wool from (0,1,0)"),
                            "and a block being pulled back down as moving from the cell above: " + movesSeen);
                    helper.assertTrue(movesSeen.contains("piston_head from (0,-1,0)"),
                            "and the arm itself as growing out of the piston: " + movesSeen);
                })
                .thenExecute(() -> space.release(plot))
                .thenSucceed();
    }

    /** Move records of the three cells a piston touches: which block is
     *  moving, and from which neighbouring cell. */
    private static List<String> movesHere(ServerLevel level, BlockPos origin) {
        List<String> seen = new ArrayList<>();
        // Only HEAD, ABOVE and BASE are checked, in that order, and only when the cell holds a
        // placeholder; other cells in the plot are not read.
        for (BlockPos cell : List.of(origin.offset(HEAD), origin.offset(ABOVE), origin.offset(BASE))) {
            if (!level.getBlockState(cell).is(Blocks.MOVING_PISTON)) {
                continue;
            }
            // Element 0 is a block state id and element 1 a packed offset, which the
            // StructureLiveView helpers split into x, y and z; a placeholder without a record is
            // skipped.
            int[] moving = StructureBlockEntity.movingRecord(level, cell);
            if (moving == null) {
                continue;
            }
            // Block.stateById turns the numeric id back into a block state, whose registry path
            // becomes the name in the record string.
            BlockState moved = Block.stateById(moving[0]);
            seen.add(BuiltInRegistries.BLOCK.getKey(moved.getBlock()).getPath() + " from ("
                    + StructureLiveView.fromX(moving[1]) + ","
                    + StructureLiveView.fromY(moving[1]) + ","
                    + StructureLiveView.fromZ(moving[1]) + ")");
        }
        return seen;
    }

    /**
     * A placeholder without a block entity is left alone until its deadline
     * and then finished, without touching anything else in the plot.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public void aPlaceholderThatNeverFinishesIsFinishedForIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        PocketSpace.Plotted claimed = claimWithOwner(helper, level, space);
        if (claimed == null || !claimed.allowed()) {
            helper.fail("the budget refused a " + PLOT_SIZE + "³ plot, so nothing here could be tested: "
                    + (claimed == null ? "no owner block" : claimed.refusal()));
            return;
        }
        int plot = claimed.plot().index();
        BlockPos origin = PocketSpace.originOf(plot);

        // A placeholder with no block entity behind it, so nothing will ever finish it.
        BlockPos stuck = origin.offset(1, 1, 1);
        // Removing the block entity right after placing leaves a placeholder with nothing behind
        // it to complete the move.
        level.setBlock(stuck, Blocks.MOVING_PISTON.defaultBlockState(), 3);
        level.removeBlockEntity(stuck);
        helper.assertTrue(level.getBlockState(stuck).is(Blocks.MOVING_PISTON),
                "the placeholder has to be in the plot before anything can be said about it");

        // Its length is 4×4×4 = 64, one slot for each cell of the plot.
        long[] since = new long[64];
        // The three calls pass now, now+3 and now+4: a count of 0 at first sight and one tick
        // before the deadline, then 1 at now+4, so the deadline falls four ticks after the
        // placeholder is first seen.
        long now = level.getGameTime();
        Vec3i size = new Vec3i(PLOT_SIZE, PLOT_SIZE, PLOT_SIZE);

        // Seen for the first time, it counts as a move in progress.
        helper.assertTrue(StructureBlockEntity
                        .finishStuckMoves(level, origin, size, since, now) == 0,
                "a placeholder seen for the first time is a move in progress, not a stuck one");

        // Left alone until one tick before the deadline.
        helper.assertTrue(StructureBlockEntity
                        .finishStuckMoves(level, origin, size, since, now + 4L - 1L) == 0,
                "and it is left alone right up to its deadline");

        // At the deadline the move is finished.
        helper.assertTrue(StructureBlockEntity
                        .finishStuckMoves(level, origin, size, since, now + 4L) == 1,
                "past the deadline the move is finished for it");
        // Only the kind of block is checked; any block other than a placeholder passes.
        helper.assertTrue(!level.getBlockState(stuck).is(Blocks.MOVING_PISTON),
                "so the cell is a cell again rather than a placeholder, got " + level.getBlockState(stuck));
        // A full plot scan, so a stray placeholder anywhere among the 64 cells would fail here.
        helper.assertTrue(placeholders(level, origin).isEmpty(),
                "and nothing else in the plot was touched: " + placeholders(level, origin));

        space.release(plot);
        helper.succeed();
    }
}
