/*
 * Game tests for the wall-mounted twin of the trigger, each building its own blocks in an empty
 * template. They check four behaviours. A rising edge on the front flips POWERED, and output then
 * goes out only on the FACING side. The twin hangs on every horizontal side and drops when its
 * support goes. SurfaceTriggerPlacement.tryPlace hands top clicks back and places the twin on side
 * clicks. RotationRod.turnWorldDiode cycles the facing. Blocks are written with test-relative
 * positions through the helper, while level reads need absolute positions from at.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.SurfaceTriggerBlock;
import com.sellatra.redstonecircuit.block.SurfaceTriggerPlacement;
import com.sellatra.redstonecircuit.block.TriggerBlock;
import com.sellatra.redstonecircuit.logic.RotationRod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 贴墙孪生触发器的游戏测试：上升沿翻转、四面挂载、物品放置的分流，以及手锤转向。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class SurfaceTriggerGameTest {

    /**
     * Maps test-relative coordinates to the absolute world position, which direct ServerLevel
     * reads require; helper.setBlock takes relative positions instead.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    /**
     * Sets MOUNT and FACING on the default twin state. In these tests MOUNT names the side where
     * the supporting block sits.
     */
    private static BlockState twin(Direction mount, Direction facing) {
        return RCRegistry.SURFACE_TRIGGER.get().defaultBlockState()
                .setValue(SurfaceTriggerBlock.MOUNT, mount).setValue(SurfaceTriggerBlock.FACING, facing);
    }

    /**
     * Asks the block state for its signal with the direction set to its own FACING, which the
     * tests treat as the answering side; 0 means silent.
     */
    private static int answerAt(ServerLevel level, BlockPos twin) {
        BlockState state = level.getBlockState(twin);
        return state.getSignal(level, twin, state.getValue(SurfaceTriggerBlock.FACING));
    }

    /**
     * 正面上升一次翻一次，而不是有电就开。
     */
    @GameTest(template = "empty")
    public void aWallTriggerReadsItsFrontAndAnswersBehind(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 挂在西侧的石头上，朝向北；正面那格在北边。
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // Mounted WEST, so it leans on the stone at (2,1,2). Facing NORTH puts its front at
        // (3,1,1).
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.WEST, Direction.NORTH));
        BlockPos twin = at(helper, 3, 1, 2);
        // Relative position, used only through helper.setBlock.
        BlockPos front = new BlockPos(3, 1, 1);

        // 正面先放一块石头：没电时应是关着。
        helper.setBlock(front, Blocks.STONE.defaultBlockState());
        // Stone sends no power, so placing it on the front must not flip the switch.
        helper.assertFalse(level.getBlockState(twin).getValue(SurfaceTriggerBlock.POWERED), "刚放下: 关着");
        helper.assertTrue(answerAt(level, twin) == 0, "关着就不答");

        // Each step waits two ticks so the block has reacted to a front change before the next
        // step runs.
        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.setBlock(front, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(level.getBlockState(twin).getValue(SurfaceTriggerBlock.POWERED), "正面来了一次上升沿，开关就该翻");
                    helper.assertTrue(answerAt(level, twin) == 15,
                            "背面该答 15，实际 " + answerAt(level, twin));
                    // Probes the south side through the level's signal query to confirm it stays
                    // at 0.
                    helper.assertTrue(level.getSignal(twin, Direction.SOUTH) == 0,
                            "除背面以外一律不答");
                })
                // 撤电再给电是一次新的沿：这回才翻回来。
                .thenExecuteAfter(2, () -> helper.setBlock(front, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(2, () -> helper.setBlock(front, Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> helper.assertTrue(!level.getBlockState(twin).getValue(SurfaceTriggerBlock.POWERED), "第二次上升沿该把它翻回来（撤电再给电是一次新的沿）"))
                .thenSucceed();
    }

    /**
     * 四个侧面都挂得住，墙拆了就掉。
     */
    @GameTest(template = "empty")
    public void itHangsOnEverySideFaceAndDropsWithItsWall(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Paired by index: walls[i] is the mount for the twin at anchors[i], and its support goes
        // at anchors[i].relative(walls[i]). For example, (3,1,5) with EAST puts stone at (4,1,5).
        // The four supports land on distinct cells: (2,1,2), (4,1,5), (3,1,7) and (6,1,3).
        Direction[] walls = { Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH };
        BlockPos[] anchors = {
                new BlockPos(3, 1, 2), new BlockPos(3, 1, 5),
                new BlockPos(3, 1, 8), new BlockPos(6, 1, 2) };

        helper.startSequence()
                .thenExecuteAfter(1, () -> {
                    for (int i = 0; i < walls.length; i++) {
                        helper.setBlock(anchors[i].relative(walls[i]), Blocks.STONE.defaultBlockState());
                        helper.setBlock(anchors[i], twin(walls[i], Direction.UP));
                        helper.assertTrue(level
                                .getBlockState(at(helper, anchors[i].getX(), anchors[i].getY(), anchors[i].getZ()))
                                .getBlock() == RCRegistry.SURFACE_TRIGGER.get(), walls[i] + " 那一面该挂得住");
                    }
                })
                // 那堵墙没了，挂在它上面的只能掉。
                .thenExecuteAfter(1, () -> {
                    // Removes only the first support. The assertions run in the same step, so the
                    // twin must drop right on this neighbour change, while index 2 keeps its own
                    // wall.
                    helper.setBlock(anchors[0].relative(walls[0]), Blocks.AIR.defaultBlockState());
                    helper.assertFalse(level.getBlockState(at(helper, anchors[0].getX(), anchors[0].getY(), anchors[0].getZ()))
                            .getBlock() == RCRegistry.SURFACE_TRIGGER.get(), "墙没了，挂在它上面的那片该掉");
                    helper.assertTrue(level.getBlockState(at(helper, anchors[2].getX(), anchors[2].getY(), anchors[2].getZ()))
                            .getBlock() == RCRegistry.SURFACE_TRIGGER.get(), "别的墙还在，那几片不该被带下去");
                })
                .thenSucceed();
    }

    /**
     * 物品点顶面交还给本体，点侧面放下孪生。
     */
    @GameTest(template = "empty")
    public void theItemRoutesSideClicksToTheTwin(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(1, () -> {
                    // 点顶面：交还给本体。
                    BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(at(helper, 3, 1, 2)), Direction.UP,
                            at(helper, 3, 1, 2), false);
                    // The context has no player. A null result is read as declining, so the base
                    // trigger item handles the top click.
                    InteractionResult floorClick = SurfaceTriggerPlacement.tryPlace(new UseOnContext(
                            level, null, InteractionHand.MAIN_HAND, new ItemStack(RCRegistry.TRIGGER_ITEM.get()), top));
                    helper.assertTrue(floorClick == null, "点顶面该交还给本体，实际 " + floorClick);

                    // 点东面：放下孪生。
                    BlockHitResult side = new BlockHitResult(Vec3.atCenterOf(at(helper, 3, 1, 2)), Direction.EAST,
                            at(helper, 3, 1, 2), false);
                    InteractionResult wallClick = SurfaceTriggerPlacement.tryPlace(new UseOnContext(
                            level, null, InteractionHand.MAIN_HAND, new ItemStack(RCRegistry.TRIGGER_ITEM.get()), side));
                    // A side click must return a result that consumes the action, not null.
                    helper.assertTrue(wallClick != null && wallClick.consumesAction(), "点侧面该放下孪生，实际 " + wallClick);

                    // Clicking the EAST face of (3,1,2) puts the twin in the neighbouring cell
                    // (4,1,2). Its mount is the opposite of the clicked face, WEST, pointing back
                    // at the stone.
                    BlockState placed = level.getBlockState(at(helper, 4, 1, 2));
                    helper.assertTrue(placed.getBlock() == RCRegistry.SURFACE_TRIGGER.get(),
                            "放下的该是孪生，实际 " + placed.getBlock());
                    helper.assertTrue(placed.getValue(SurfaceTriggerBlock.MOUNT) == Direction.WEST,
                            "挂载该是西（贴在那块石头上），实际 " + placed.getValue(SurfaceTriggerBlock.MOUNT));
                })
                .thenSucceed();
    }

    /**
     * 手锤转的是已经装好的方块，改的是它自己状态里的朝向。
     */
    @GameTest(template = "empty")
    public void theRodTurnsTheTrigger(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 挂在西侧石头上的孪生，朝向北：在墙面内依次转成下、南、上，再回到北。
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos twin = at(helper, 3, 1, 2);
        // With a WEST mount the facing turns within the wall's plane: NORTH, DOWN, SOUTH, UP, then
        // back to NORTH. Each call returns the new facing and writes it into the block state.
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.WEST, Direction.NORTH));
        helper.assertTrue(RotationRod.turnWorldDiode(level, twin) == Direction.DOWN,
                "贴墙：北的下一个是下（板面内的顺时针）");
        helper.assertTrue(level.getBlockState(twin).getValue(SurfaceTriggerBlock.FACING) == Direction.DOWN,
                "状态里的朝向要真的跟着改");
        helper.assertTrue(RotationRod.turnWorldDiode(level, twin) == Direction.SOUTH, "再点是南");
        helper.assertTrue(RotationRod.turnWorldDiode(level, twin) == Direction.UP,
                "再点是上：墙上上下两个朝向也在环里");
        helper.assertTrue(RotationRod.turnWorldDiode(level, twin) == Direction.NORTH, "一圈回到北");

        // 放在地上的本体，默认朝北：转一下该朝东。
        helper.setBlock(new BlockPos(6, 1, 2), Blocks.STONE.defaultBlockState());
        // The base trigger stands at y 2, on top of the stone at y 1. In this test it starts
        // facing NORTH and should turn to EAST.
        BlockPos floor = at(helper, 6, 2, 2);
        helper.setBlock(new BlockPos(6, 2, 2), RCRegistry.TRIGGER.get().defaultBlockState());
        helper.assertTrue(RotationRod.turnWorldDiode(level, floor) == Direction.EAST,
                "贴地：北的下一个是东");
        helper.assertTrue(level.getBlockState(floor).getValue(TriggerBlock.FACING) == Direction.EAST,
                "本体状态里的朝向也要跟着改");
        // Everything above runs synchronously with no tick delays, so the test succeeds directly
        // without a sequence.
        helper.succeed();
    }
}
