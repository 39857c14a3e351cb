/*
 * Game tests that build a honey piston layout in the empty template, toggle a redstone block
 * beside the base, and check the blocks in front of it after each step, with vanilla sticky and
 * plain pistons as baselines. Each test places its blocks through the placement helpers and then
 * runs one timed sequence: power on, check the extended layout, power off, check the retracted
 * layout. All the assertion helpers read the level through absolutePos, so every position the
 * tests pass is relative to the test structure. The first failing assertion ends the test with its
 * message, and thenSucceed passes it only after every step has run.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.HoneyPistonBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The honey piston drags a block back on retraction only when its extension went
 * into air; a block it pushed out stays where it was pushed. The GRABBING state
 * records which of the two the last extension was.
 *
 * Power is switched on at +2, the extension is checked 8 ticks later, power is
 * switched off one tick after that, and the retraction is checked 8 ticks later.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class HoneyPistonGameTest {

    /**
     * Every layout faces east, so the head and any pushed or dragged block move along the x axis
     * only.
     */
    private static final Direction FACING = Direction.EAST;

    /**
     * BASE is one block in from the origin on the x and z axes, which leaves room for POWER at z=0
     * directly beside it.
     */
    private static final BlockPos BASE = new BlockPos(1, 1, 1);
    /**
     * With BASE at (1,1,1), FRONT is (2,1,1), where the head appears, and OUTER is (3,1,1), where
     * a block in FRONT lands when pushed and where a dragged block starts from.
     */
    private static final BlockPos FRONT = BASE.relative(FACING);
    private static final BlockPos OUTER = BASE.relative(FACING, 2);
    /**
     * POWER touches BASE from the side, off the east axis, so the redstone block powers the piston
     * without standing in the path of the head.
     */
    private static final BlockPos POWER = new BlockPos(1, 1, 0);

    /**
     * Only FACING is set on the default state; every other property, EXTENDED and GRABBING
     * included, keeps its default value.
     */
    private static void placeHoneyPiston(GameTestHelper helper, BlockPos base, Direction facing) {
        helper.setBlock(base, RCRegistry.HONEY_PISTON.get().defaultBlockState().setValue(BlockStateProperties.FACING, facing));
    }

    /**
     * The overloads without a position or direction use BASE and FACING, the layout shared by the
     * single-piston tests.
     */
    private static void placeHoneyPiston(GameTestHelper helper) {
        placeHoneyPiston(helper, BASE, FACING);
    }

    /**
     * A vanilla sticky piston on the same spot and facing gives the baseline that
     * vanillaStickyPistonStillDrags compares the honey piston against.
     */
    private static void placeStickyPiston(GameTestHelper helper) {
        helper.setBlock(BASE, Blocks.STICKY_PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, FACING));
    }

    /**
     * The tests pass structure-relative positions, but ServerLevel.getBlockState works in world
     * coordinates, so the position is converted first.
     */
    private static BlockState stateAt(GameTestHelper helper, BlockPos relative) {
        ServerLevel level = helper.getLevel();
        return level.getBlockState(helper.absolutePos(relative));
    }

    /**
     * Blocks are compared by identity with ==, so any state of the expected block passes; the
     * message names the position, both blocks and the caller's reason.
     */
    private static void assertBlock(GameTestHelper helper, BlockPos relative, Block block, String why) {
        Block actual = stateAt(helper, relative).getBlock();
        helper.assertTrue(actual == block,
                relative.toShortString() + " 应该是 " + block.getName().getString()
                        + ", 实际是 " + actual.getName().getString() + " - " + why);
    }

    /**
     * The block type is checked first because reading EXTENDED from a state that lacks the
     * property throws instead of failing with a readable message.
     */
    private static void assertExtended(GameTestHelper helper, BlockPos base, boolean extended) {
        BlockState state = stateAt(helper, base);
        helper.assertTrue(state.is(RCRegistry.HONEY_PISTON.get()), "底座自己必须还在 " + base.toShortString());
        helper.assertTrue(state.getValue(HoneyPistonBlock.EXTENDED) == extended,
                base.toShortString() + " 的 EXTENDED 应该是 " + extended + ", 实际 " + state.getValue(HoneyPistonBlock.EXTENDED));
    }

    private static void assertExtended(GameTestHelper helper, boolean extended) {
        assertExtended(helper, BASE, extended);
    }

    /**
     * GRABBING is read without checking the block type, so a position holding anything other than
     * a honey piston throws here instead of failing the assertion.
     */
    private static boolean grabbing(GameTestHelper helper, BlockPos base) {
        return stateAt(helper, base).getValue(HoneyPistonBlock.GRABBING);
    }

    private static boolean grabbing(GameTestHelper helper) {
        return grabbing(helper, BASE);
    }

    /**
     * A head of any other block, the vanilla piston head included, fails this check, and the
     * message points at moveBlocks as the place that decides which head is placed.
     */
    private static void assertHoneyHead(GameTestHelper helper, BlockPos front) {
        Block actual = stateAt(helper, front).getBlock();
        helper.assertTrue(actual == RCRegistry.HONEY_PISTON_HEAD.get(),
                front.toShortString() + " 应该是 honey_piston_head, 实际是 " + actual.getName().getString()
                        + " - 原版杆头说明 moveBlocks 里那一处没换掉");
    }

    private static void assertHoneyHead(GameTestHelper helper) {
        assertHoneyHead(helper, FRONT);
    }

    // -------------------------------------------------------------------------
    // A PUSHED BLOCK IS NOT DRAGGED BACK
    // -------------------------------------------------------------------------

    @GameTest(template = "empty")
    public void aPushedBlockStaysWhereItWasPushed(GameTestHelper helper) {
        // Stone directly in FRONT means the extension pushes a block, which is the case where
        // GRABBING has to end up false.
        placeHoneyPiston(helper);
        helper.setBlock(FRONT, Blocks.STONE.defaultBlockState());

        // Each delay counts from the step before, so the absolute ticks are 2, 10, 11 and 19;
        // every test below uses the same spacing.
        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.setBlock(POWER, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    // OUTER is checked first so that a push that never happened is reported as
                    // such, not as a wrong head or GRABBING value.
                    assertBlock(helper, OUTER, Blocks.STONE, "这一推要成立, 后面的断言才有意义");
                    assertHoneyHead(helper);
                    assertExtended(helper, true);
                    helper.assertFalse(grabbing(helper),
                            "推开的那一次 GRABBING 必须是 false: 它正是「断电不拉」的唯一依据");
                })
                .thenExecuteAfter(1, () -> helper.setBlock(POWER, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    // Stone still at OUTER after retraction is the opposite of the sticky piston
                    // test below, which expects the stone back in FRONT.
                    assertBlock(helper, OUTER, Blocks.STONE, "断电不把推出去的方块拉回来");
                    assertBlock(helper, FRONT, Blocks.AIR, "杆头收回, 那一格让出来");
                    assertExtended(helper, false);
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // AN EXTENSION INTO AIR DRAGS THE OUTER BLOCK BACK
    // -------------------------------------------------------------------------

    @GameTest(template = "empty")
    public void anExtensionIntoAirDragsTheOuterBlockBack(GameTestHelper helper) {
        // Stone two blocks out with air in FRONT: the head fills FRONT and ends up touching the
        // stone without moving it.
        placeHoneyPiston(helper);
        helper.setBlock(OUTER, Blocks.STONE.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.setBlock(POWER, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertHoneyHead(helper);
                    assertBlock(helper, OUTER, Blocks.STONE, "伸进空气不碰外面那一格");
                    helper.assertTrue(grabbing(helper), "伸进空气的那一次必须记下来, 否则断电无从判断");
                })
                .thenExecuteAfter(1, () -> helper.setBlock(POWER, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    // The dragged stone moves one block toward the base, into the cell the head
                    // leaves, not into BASE itself.
                    assertBlock(helper, FRONT, Blocks.STONE, "外面那块被拉进杆让出的那一格");
                    assertBlock(helper, OUTER, Blocks.AIR, "而它原来的位置空了");
                    assertExtended(helper, false);
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // AN EXTENSION WITH NOTHING AROUND IT CHANGES NOTHING
    // -------------------------------------------------------------------------

    @GameTest(template = "empty")
    public void anExtensionIntoNothingChangesNothing(GameTestHelper helper) {
        // Nothing is placed besides the piston and its power, so GRABBING becomes true but the
        // retraction finds only air at OUTER.
        placeHoneyPiston(helper);

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.setBlock(POWER, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertHoneyHead(helper);
                    assertBlock(helper, OUTER, Blocks.AIR, "外面本来就是空气");
                    helper.assertTrue(grabbing(helper), "同样是伸进空气");
                })
                .thenExecuteAfter(1, () -> helper.setBlock(POWER, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertBlock(helper, FRONT, Blocks.AIR, "没东西可拉, 只收杆");
                    assertBlock(helper, OUTER, Blocks.AIR, "外面那一格也不该凭空出现东西");
                    assertExtended(helper, false);
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // OBSIDIAN OUTSIDE THE HEAD IS NOT DRAGGED
    // -------------------------------------------------------------------------

    /** Obsidian cannot be pushed, so it cannot be dragged either; the head only retracts. */
    @GameTest(template = "empty")
    public void obsidianOutsideTheHeadIsNotDragged(GameTestHelper helper) {
        // Obsidian at OUTER keeps FRONT empty, so this is still the into-air case; what is checked
        // is that the drag leaves a block that cannot be pushed in place.
        placeHoneyPiston(helper);
        helper.setBlock(OUTER, Blocks.OBSIDIAN.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.setBlock(POWER, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertHoneyHead(helper);
                    helper.assertTrue(grabbing(helper), "仍然是伸进空气");
                })
                .thenExecuteAfter(1, () -> helper.setBlock(POWER, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertBlock(helper, OUTER, Blocks.OBSIDIAN,
                            "黑曜石推不动也就拉不动, 它留在原处");
                    assertBlock(helper, FRONT, Blocks.AIR, "只收杆");
                    assertExtended(helper, false);
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // THE VANILLA STICKY PISTON IS NOT CHANGED
    // -------------------------------------------------------------------------

    /** The vanilla sticky piston still pulls a pushed block back when it loses power. */
    @GameTest(template = "empty")
    public void vanillaStickyPistonStillDrags(GameTestHelper helper) {
        // Same layout and timing as aPushedBlockStaysWhereItWasPushed with only the piston
        // swapped, so the two tests differ only in where the stone ends up.
        placeStickyPiston(helper);
        helper.setBlock(FRONT, Blocks.STONE.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.setBlock(POWER, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertBlock(helper, OUTER, Blocks.STONE, "先把方块推出去");
                })
                .thenExecuteAfter(1, () -> helper.setBlock(POWER, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertBlock(helper, FRONT, Blocks.STONE, "原版粘性活塞断电仍然拉回一格");
                    assertBlock(helper, OUTER, Blocks.AIR, "原来的位置空了");
                    // The base is read through the vanilla EXTENDED property here, because
                    // assertExtended fails for anything other than a honey piston.
                    helper.assertTrue(stateAt(helper, BASE).is(Blocks.STICKY_PISTON)
                            && !stateAt(helper, BASE).getValue(BlockStateProperties.EXTENDED),
                            "并且底座收回成粘性活塞");
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // TWO HONEY PISTONS RETRACTING IN THE SAME TICK
    // -------------------------------------------------------------------------

    /**
     * Two honey pistons two blocks apart, facing the same way, both powered by one
     * block between them. Both extend into air and both must drag their own outer
     * block back when they retract in the same tick.
     */
    @GameTest(template = "empty")
    public void twoHoneyPistonsDraggingInTheSameTickBothPullTheirBlock(GameTestHelper helper) {
        // The bases sit at z=1 and z=3 with sharedPower at z=2, touching both, so one redstone
        // block powers and unpowers both pistons in the same tick.
        BlockPos nearBase = new BlockPos(1, 1, 1);
        BlockPos farBase = new BlockPos(1, 1, 3);
        BlockPos nearFront = nearBase.relative(FACING);
        BlockPos farFront = farBase.relative(FACING);
        BlockPos nearOuter = nearBase.relative(FACING, 2);
        BlockPos farOuter = farBase.relative(FACING, 2);
        BlockPos sharedPower = new BlockPos(1, 1, 2);

        placeHoneyPiston(helper, nearBase, FACING);
        placeHoneyPiston(helper, farBase, FACING);
        helper.setBlock(nearOuter, Blocks.STONE.defaultBlockState());
        helper.setBlock(farOuter, Blocks.STONE.defaultBlockState());

        helper.startSequence()
                // Both heads extend into air here, so both must record GRABBING
                .thenExecuteAfter(2, () -> helper.setBlock(sharedPower, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertHoneyHead(helper, nearFront);
                    assertHoneyHead(helper, farFront);
                    assertBlock(helper, nearOuter, Blocks.STONE, "伸进空气不碰外面那一格");
                    assertBlock(helper, farOuter, Blocks.STONE, "两台都一样");
                    helper.assertTrue(grabbing(helper, nearBase) && grabbing(helper, farBase),
                            "两台都是伸进空气, 两台都该记下来");
                })
                .thenExecuteAfter(1, () -> helper.setBlock(sharedPower, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertBlock(helper, nearFront, Blocks.STONE, "近的那台把外面那块拉进杆让出的那一格");
                    assertBlock(helper, farFront, Blocks.STONE, "远的那台同样 - 两台同一 tick 收, 哪一台的判定都不能丢");
                    assertBlock(helper, nearOuter, Blocks.AIR, "它原来的位置空了");
                    assertBlock(helper, farOuter, Blocks.AIR, "两台都是");
                    assertExtended(helper, nearBase, false);
                    assertExtended(helper, farBase, false);
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // A RETRACTED HONEY PISTON IS PUSHED LIKE ANY OTHER PISTON
    // -------------------------------------------------------------------------

    @GameTest(template = "empty")
    public void aRetractedHoneyPistonIsPushedLikeAnyOtherPiston(GameTestHelper helper) {
        // The plain piston at x=0 faces east into the honey piston at x=1, so its head replaces
        // the honey piston and pushes it to x=2.
        BlockPos pusher = new BlockPos(0, 1, 1);
        BlockPos honey = new BlockPos(1, 1, 1);
        BlockPos landed = new BlockPos(2, 1, 1);
        // Power at (0,1,0) touches only the pusher; it is diagonal to the honey piston at x=1 and
        // not next to it at x=2, so the honey piston itself is never powered.
        BlockPos power = new BlockPos(0, 1, 0);

        helper.setBlock(pusher, Blocks.PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, FACING));
        placeHoneyPiston(helper, honey, FACING);

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(8, () -> {
                    assertBlock(helper, landed, RCRegistry.HONEY_PISTON.get(), "收起的蜂蜜活塞被推走一格");
                    assertBlock(helper, honey, Blocks.PISTON_HEAD, "推它的那台原版活塞伸出了杆头, 停在那里");
                    // EXTENDED is read only after assertBlock has confirmed a honey piston at
                    // landed, so the property is present on that state.
                    helper.assertFalse(stateAt(helper, landed).getValue(HoneyPistonBlock.EXTENDED),
                            "被推走的是收着的那台, 落地也不该自己伸出");
                })
                .thenSucceed();
    }
}
