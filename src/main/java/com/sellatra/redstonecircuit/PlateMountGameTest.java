/*
 * Game tests for plates that hang on a wall, each placing a stone wall and a plate beside it
 * through the helper and then checking the plate after one or more ticks in a startSequence. The
 * checks cover which sides the transformer reads and answers on, the clock's collision box on its
 * wall, and the plate dropping once the wall is gone. They also cover four rotation-rod turns that
 * bring the face back to north while the mount stays WEST, and the canStay rule on a state that is
 * never placed.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.RcPlateBlock;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.logic.RotationRod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Wall-mounted plates: what they read and answer, the shape they take on
 * their wall, that they drop when the wall goes, and how the rotation rod
 * turns them without moving the mount.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class PlateMountGameTest {

    /**
     * Turns a position relative to the test area into a world position; level calls such as
     * getBlockState, announce and answerAt need world positions, while helper.setBlock takes
     * relative ones.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    /**
     * Every test plate uses this shape of state: mount is the wall side, facing is the face, and
     * setting is the transformer's number, which the tests set to 7.
     */
    private static BlockState transformer(Direction mount, Direction facing, int setting) {
        return ((TransformerBlock) RCRegistry.TRANSFORMER.get()).defaultBlockState()
                .setValue(RcPlateBlock.MOUNT, mount)
                .setValue(RcPlateBlock.FACING, facing)
                .setValue(TransformerBlock.SETTING, setting);
    }

    /**
     * A transformer hung on a west wall with its face up reads the power
     * above it and answers only on the opposite side.
     */
    @GameTest(template = "empty")
    public void aWallPlateReadsAlongItsWall(GameTestHelper helper) {
        var level = helper.getLevel();
        // Stone at x=2 is the cell west of the plate at x=3, so it is the wall a WEST mount hangs
        // on.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2),
                transformer(Direction.WEST, Direction.UP, 7));
        final var pos = at(helper, 3, 1, 2);

        // The redstone block at (3,2,2) sits straight above the plate, on the side the UP face
        // reads; the assertions run two ticks after it is placed.
        helper.startSequence()
                .thenExecuteAfter(1, () -> helper.setBlock(
                        new BlockPos(3, 2, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    // The tests call announce before each answerAt read.
                    TransformerBlock.announce(level, pos);
                    var state = level.getBlockState(pos);
                    helper.assertTrue(state.getValue(RcPlateBlock.MOUNT) == Direction.WEST,
                            "挂西墙就是挂西墙，读回来的是 " + state.getValue(RcPlateBlock.MOUNT));
                    // A redstone block gives input 15 and the setting is 7, so the expected answer
                    // is 7 rather than 15.
                    helper.assertTrue(TransformerBlock.answerAt(level, pos, state) == 7,
                            "输入 15、设定 7：要输出 7，但方块说 "
                                    + TransformerBlock.answerAt(level, pos, state));
                    // In vanilla getSignal the direction points from the asking neighbour toward
                    // this block, so UP is asked by the cell below, the side opposite the input.
                    helper.assertTrue(state.getSignal(level, pos, Direction.UP) == 7,
                            "站在下面（背面）问要答 7，实际 " + state.getSignal(level, pos, Direction.UP));
                    // DOWN is asked by the cell above, which is the input side, so it must read 0.
                    helper.assertTrue(state.getSignal(level, pos, Direction.DOWN) == 0,
                            "站在上面（它自己读的输入面）问，什么都不答");
                    helper.assertTrue(state.getSignal(level, pos, Direction.WEST) == 0,
                            "挂着的那一面也不回答");
                })
                .thenSucceed();
    }

    /**
     * The plate's box sits against the wall it hangs on, and breaking that
     * wall drops the plate.
     */
    @GameTest(template = "empty")
    public void theBoxFollowsTheFaceAndThePlateFallsWithItsWall(GameTestHelper helper) {
        var level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), ((ClockBlock) RCRegistry.CLOCK.get())
                .defaultBlockState()
                .setValue(RcPlateBlock.MOUNT, Direction.WEST)
                .setValue(RcPlateBlock.FACING, Direction.NORTH));
        final var pos = at(helper, 3, 1, 2);

        // The sequence checks the box one tick after placement, removes the wall a tick later, and
        // checks for the drop a tick after that.
        helper.startSequence()
                .thenExecuteAfter(1, () -> {
                    // On the west wall: two pixels thick against the west side, full block height.
                    VoxelShape shape = level.getBlockState(pos).getShape(level, pos);
                    // 0.125 of a block is 2 of its 16 pixels, measured from the west face at x=0.
                    helper.assertTrue(shape.min(Direction.Axis.X) == 0.0
                                    && shape.max(Direction.Axis.X) == 0.125,
                            "挂西墙：盒子该贴在格子的西边 2 像素，实际 "
                                    + shape.min(Direction.Axis.X) + "…" + shape.max(Direction.Axis.X));
                    helper.assertTrue(shape.min(Direction.Axis.Y) == 0.0
                                    && shape.max(Direction.Axis.Y) == 1.0,
                            "而且整格高，不再只是一条 2 像素高的地板");
                })
                .thenExecuteAfter(1, () -> helper.setBlock(new BlockPos(2, 1, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(1, () -> helper.assertFalse(level.getBlockState(pos).getBlock() == RCRegistry.CLOCK.get(),
                        "墙没了，挂在它上面的那块该掉"))
                .thenSucceed();
    }

    /**
     * The rotation rod turns a wall plate's face around the wall's axis, a
     * full circle back to north, and leaves the mount where it was.
     */
    @GameTest(template = "empty")
    public void theRodTurnsThePlateInsideItsWall(GameTestHelper helper) {
        var level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // The redstone block later placed at (3,1,1) is one step toward negative z, which is north
        // of the plate, so only a north face reads it.
        helper.setBlock(new BlockPos(3, 1, 2), transformer(Direction.WEST, Direction.NORTH, 7));
        final var pos = at(helper, 3, 1, 2);

        helper.startSequence()
                .thenExecuteAfter(1, () -> helper.setBlock(
                        new BlockPos(3, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    TransformerBlock.announce(level, pos);
                    helper.assertTrue(TransformerBlock.answerAt(level, pos, level.getBlockState(pos)) == 7,
                            "北面有电, 正面朝北: 该答 7");
                    // With the mount on the west wall the face turns about the x axis: NORTH to
                    // DOWN to SOUTH to UP and back to NORTH, four turns for a full circle.
                    assertTurn(helper, level, pos, Direction.DOWN);
                    assertTurn(helper, level, pos, Direction.SOUTH);
                    assertTurn(helper, level, pos, Direction.UP);
                    assertTurn(helper, level, pos, Direction.NORTH);
                })
                .thenSucceed();
    }

    /**
     * One rod turn, then checks that the returned direction and the stored FACING both match, that
     * MOUNT is still WEST, and that the answer is 7 only when the face points north at the power,
     * and 0 otherwise.
     */
    private static void assertTurn(GameTestHelper helper, ServerLevel level,
                                   BlockPos pos, Direction expected) {
        Direction now = RotationRod.turnWorldDiode(level, pos);
        helper.assertTrue(now == expected, "转向杆该转到 " + expected + ", 实际 " + now);
        var state = level.getBlockState(pos);
        helper.assertTrue(state.getValue(RcPlateBlock.FACING) == expected,
                "方块状态里的正面该是 " + expected + ", 实际 " + state.getValue(RcPlateBlock.FACING));
        helper.assertTrue(state.getValue(RcPlateBlock.MOUNT) == Direction.WEST,
                "贴面不许被转向杆带走");
        // The power sits to the north, so only the north-facing turn answers it.
        TransformerBlock.announce(level, pos);
        // The state is read before announce is called, and that earlier state is what answerAt is
        // given.
        int answer = TransformerBlock.answerAt(level, pos, state);
        helper.assertTrue(expected == Direction.NORTH ? answer == 7 : answer == 0,
                "正面在 " + expected + " 时背后该答 " + (expected == Direction.NORTH ? 7 : 0) + ", 实际 " + answer);
    }

    /**
     * canStay is asked about a state that is never placed; the cell west of (5,1,5) is (4,1,5), so
     * the answer depends only on what stands there.
     */
    @GameTest(template = "empty")
    public void aPlateNeedsAFaceToHangOn(GameTestHelper helper) {
        var level = helper.getLevel();
        var pos = at(helper, 5, 1, 5);
        var state = ((ClockBlock) RCRegistry.CLOCK.get()).defaultBlockState()
                .setValue(RcPlateBlock.MOUNT, Direction.WEST)
                .setValue(RcPlateBlock.FACING, Direction.NORTH);

        helper.setBlock(new BlockPos(4, 1, 5), Blocks.AIR.defaultBlockState());
        helper.assertTrue(!RcPlateBlock.canStay(state, level, pos), "空气里挂不住");
        helper.setBlock(new BlockPos(4, 1, 5), Blocks.STONE.defaultBlockState());
        // The second check waits one tick after the stone is set.
        helper.startSequence()
                .thenExecuteAfter(1, () -> helper.assertTrue(
                        RcPlateBlock.canStay(state, level, pos), "有了那面墙就挂得住"))
                .thenSucceed();
    }
}
