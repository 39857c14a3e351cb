/*
 * Runs game tests that put a trigger into a real server level, power and unpower its input with a
 * redstone block, and read the signal strength that comes out. The tests check that the first
 * rising edge turns the trigger on, that a held input or a falling edge leaves it as it is, and
 * that the second rising edge turns it off. They check both forms of the trigger. One is the world
 * block, which keeps its switch and its edge memory in the POWERED and INPUT properties. The other
 * is a Slot stored in InnerRedstoneStore, which a stone host answers for through level.getSignal.
 * Sequences wait a number of ticks so that each step is checked after the level has updated.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.TriggerBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 触发器在真 MC 里跑一遍：真正放下方块、真正通电、真正断电，
 * 盯着最后出来的信号强度。
 *
 * <p>这里做两件事：
 * 第一，真的能放下、真的听得到、真的算得出；
 * 第二，两种存在形式——世界方块和虚拟元件——在真世界里走出的是同一件事，
 * 不因为外壳不一样就答得不一样。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class TriggerGameTest {

    /** 触发器北侧相邻的输入格，测试在这里放红石块当输入。 */
    private static final BlockPos INPUT = new BlockPos(2, 1, 1);

    /**
     * Turns test-relative coordinates into absolute level coordinates. This is needed wherever the
     * code queries the ServerLevel or the store directly instead of going through the helper.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    /** 把一个触发器放到 (2,1,2)，贴在 (2,0,2) 这块石头上，朝向为指定方向。 */
    private static BlockPos placeFloorTrigger(GameTestHelper helper, Direction facing) {
        // The stone support is set before the trigger, so the floor-attached trigger has something
        // under it when it goes in.
        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 2), RCRegistry.TRIGGER.get()
                .defaultBlockState()
                .setValue(TriggerBlock.FACE, AttachFace.FLOOR)
                .setValue(TriggerBlock.FACING, facing));
        // Returns the absolute position, because answerAt and powered read from the ServerLevel
        // rather than from the helper.
        return at(helper, 2, 1, 2);
    }

    /** 问背面给出的信号强度。 */
    private static int answerAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Uses the block's own FACING as the direction argument. onlyTheBackFaceAnswers shows that
        // this is the one direction that gives 15 while the trigger is on.
        return state.getSignal(level, pos, state.getValue(TriggerBlock.FACING));
    }

    private static boolean powered(ServerLevel level, BlockPos pos) {
        // getValue throws if the block at pos has no POWERED property, so this helper only works
        // on a trigger.
        return level.getBlockState(pos).getValue(TriggerBlock.POWERED);
    }

    /**
     * 在真世界里走完五步，每一步都停下来验。最要紧的是第 3 步：
     * 通电一直没断，开关不能再翻。
     */
    @GameTest(template = "empty")
    public void twoRisingEdgesAnswerFifteenThenZero(GameTestHelper helper) {
        // With FACING NORTH, INPUT (2,1,1) is the cell one step north of the trigger at (2,1,2).
        BlockPos pos = placeFloorTrigger(helper, Direction.NORTH);
        ServerLevel level = helper.getLevel();

        // 第 1 步：刚放下，停在关着，什么都不答。
        helper.assertFalse(powered(level, pos), "刚放下：关着");
        helper.assertTrue(answerAt(level, pos) == 0, "关着就一声不响");

        // 第 2 步：第一条上升沿。红石块放下去的当下就验，不等下一个 tick。
        // 触发器记着的是「上一次读到没电」，这次读到有电，于是翻开。
        helper.setBlock(INPUT, Blocks.REDSTONE_BLOCK.defaultBlockState());
        // This is checked right after setBlock, with no tick wait. The toggle must therefore
        // already show from the neighbour update that setBlock causes.
        helper.assertTrue(powered(level, pos), "第一条上升沿把开关翻开");
        helper.assertTrue(answerAt(level, pos) == 15, "开着背面答 15，实际 " + answerAt(level, pos));

        // 第 3 步：保持通电 4 个 tick。输入一直有电，没有新的上升沿，开关不应再翻。
        helper.startSequence().thenExecuteAfter(4, () -> {
            // If the held signal were read as a new edge, POWERED would have flipped back to false
            // within these four ticks.
            helper.assertTrue(powered(level, pos), "保持通电 4 tick 之后还是开着：中间一次都没再翻");
            helper.assertTrue(answerAt(level, pos) == 15, "答案一直是 15");
            // 边沿记忆此时记着「上一次读到有电」，所以持续通电不会再被当成上升沿。
            helper.assertTrue(level.getBlockState(pos).getValue(TriggerBlock.INPUT),
                "边沿记忆记着「上一次看到的是有电」- 这就是没有第二个边的理由");
        })

            // 第 4 步：拿掉红石块。下降沿不切换，开关保持开着。
            .thenExecute(() -> helper.setBlock(INPUT, Blocks.STONE.defaultBlockState()))
            .thenExecuteAfter(2, () -> {
                // The two-tick wait lets the change from the removed block reach the trigger
                // before the state is read.
                helper.assertTrue(powered(level, pos), "断电那一下不切换：开着的还是开着");
                helper.assertTrue(answerAt(level, pos) == 15, "而且照样答 15");
            })

            // 第 5 步：第二条上升沿，开关这才翻关。
            .thenExecute(() -> helper.setBlock(INPUT, Blocks.REDSTONE_BLOCK.defaultBlockState()))
            .thenExecuteAfter(2, () -> {
                // The falling edge in step 4 left the trigger on. This new redstone block must
                // count as a rising edge again and flip POWERED from true to false, so the back
                // answer drops from 15 to 0.
                helper.assertFalse(powered(level, pos), "第二条上升沿才把它关掉");
                helper.assertTrue(answerAt(level, pos) == 0,"关掉就答 0");
            })
            .thenSucceed();
    }

    /**
     * 只有背面答，其余五个方向全静默。
     */
    @GameTest(template = "empty")
    public void onlyTheBackFaceAnswers(GameTestHelper helper) {
        BlockPos pos = placeFloorTrigger(helper, Direction.NORTH);
        ServerLevel level = helper.getLevel();

        // The input is powered first so that the trigger is on. A 0 on a side then shows that the
        // face is silent, not that the trigger is off.
        helper.setBlock(INPUT, Blocks.REDSTONE_BLOCK.defaultBlockState());
        BlockState state = level.getBlockState(pos);
        Direction back = state.getValue(TriggerBlock.FACING);

        for (Direction side : Direction.values()) {
            int expected = side == back ? 15 : 0;
            // state was read once before the loop, so all six reads see the same powered state.
            // Only the direction equal to FACING may give 15, and the other five must give 0.
            int actual = state.getSignal(level, pos, side);
            helper.assertTrue(actual == expected,
                    "方向 " + side + " 听到 " + actual + "，应该是 " + expected
                            + "（只有背面答 15：侧面的线、正面那条输入、以及上下一概不听）");
        }
        helper.succeed();
    }

    /**
     * 点墙面放置什么都不放。分两路验：
     * <ul>
     *   <li>方向映射：点侧面在映射表里就是空；</li>
     *   <li>对着墙放：{@code getStateForPlacement} 返回空，不降级成贴地。</li>
     * </ul>
     * 点顶面则照常贴地、关着。
     */
    @GameTest(template = "empty")
    public void aWallClickPlacesNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE.defaultBlockState());
        // The stone at the trigger's cell stands in as the block being clicked. Nothing is placed
        // in this test; only placement states are computed.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos wall = at(helper, 2, 1, 2);

        // faceFor maps the clicked face to an attachment: UP gives FLOOR, DOWN gives CEILING, and
        // each of the four horizontal faces gives null.
        helper.assertTrue(TriggerBlock.faceFor(Direction.UP) == AttachFace.FLOOR,"点顶面 = 贴地");
        helper.assertTrue(TriggerBlock.faceFor(Direction.DOWN) == AttachFace.CEILING,"点底面 = 贴天花板");
        for (Direction side : Direction.Plane.HORIZONTAL) {
            helper.assertTrue(TriggerBlock.faceFor(side) == null, "点侧面 " + side + " = 不接受（这一件不做贴墙）");
        }
        // 点侧面：没有状态可放，也不降级成贴地。
        BlockPlaceContext wallClick = contextOn(helper, wall, Direction.NORTH, wall);
        // Clicks the wall's NORTH face at the wall's own position. A null result means no state
        // can be placed, and this assert checks that it does not fall back to FLOOR.
        helper.assertTrue(RCRegistry.TRIGGER.get().getStateForPlacement(wallClick) == null, "对着墙点：没有状态可以放，物品留在手里（不降级成贴地）");

        // 再验反面：点顶面有状态可放，而且那个状态真的是贴地。
        BlockPlaceContext floorClick = contextOn(helper, wall.above(), Direction.UP, wall);
        // clickedPos is the cell above the stone, with UP as the clicked face, which is a click on
        // the stone's top.
        BlockState placed = RCRegistry.TRIGGER.get().getStateForPlacement(floorClick);
        helper.assertTrue(placed != null && placed.getValue(TriggerBlock.FACE) == AttachFace.FLOOR,"而点顶面是贴地，实际 " + placed);
        // placed is used here even if it is null. This is still reached safely because a failed
        // assertTrue throws and ends the test first.
        helper.assertFalse(placed.getValue(TriggerBlock.POWERED), "刚放下的触发器是关着的");

        helper.succeed();
    }

    /**
     * 构造一次点击的放置上下文，让 {@code getStateForPlacement} 自己答一次。
     */
    private static BlockPlaceContext contextOn(GameTestHelper helper, BlockPos clickedPos, Direction clickedFace, BlockPos hitBlock) {
        // The hit location is the centre of hitBlock, while clickedPos and clickedFace come from
        // the caller. The final false marks the hit as not inside a block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(hitBlock), clickedFace, clickedPos, false);
        // Builds the context for a creative mock player holding one trigger item in the main hand;
        // getStateForPlacement reads its answer from this context.
        return new BlockPlaceContext(helper.makeMockPlayer(GameType.CREATIVE), InteractionHand.MAIN_HAND,
                new ItemStack(RCRegistry.TRIGGER_ITEM.get()), hit);
    }

    /**
     * 虚拟元件（存在宿主方块里的触发器）在真世界里走同一组边沿：
     * 第一条上升沿翻开，持续通电不翻，断电不翻，第二条上升沿翻关。
     */
    @GameTest(template = "empty")
    public void theStoredTriggerStepsTheSameEdges(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The store is read and written with this absolute position, so the same value is used for
        // every lookup below.
        BlockPos host = at(helper, 3, 1, 2);
        // 宿主是一块石头。
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());

        // 直接在存档里放一个触发器，只验运行期本身。
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // A new TRIGGER slot facing NORTH, which mirrors the world-block test's input on the north
        // side.
        Slot slot = new Slot(ComponentType.TRIGGER);
        slot.facing = Direction.NORTH;
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        // Reads the slot back through slotAt, which checks that the store finds it at host and not
        // just that the local object exists.
        Slot fresh = store.slotAt(host);
        helper.assertTrue(fresh != null && fresh.type == ComponentType.TRIGGER, "元件就在宿主方块里");
        helper.assertFalse(fresh.powered, "刚塞进去：关着");
        helper.assertFalse(fresh.triggerInput, "而且边沿记忆是「上一次读到没电」，与世界形态的默认 INPUT=false 一致");

        // 在宿主北侧放红石块：第一条上升沿。
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    // Checked two ticks after the redstone block goes in, not right after setBlock
                    // as in the world-block test.
                    Slot now = store.slotAt(host);
                    helper.assertTrue(now.powered, "第一条上升沿把开关翻开");
                    helper.assertTrue(now.power == 15, "输出强度 15，实际 " + now.power);
                    // The host answers for the slot: NORTH gives 15 and SOUTH gives 0. This is the
                    // same split the world block shows with FACING NORTH.
                    helper.assertTrue(level.getSignal(host, Direction.NORTH) == 15, "宿主替它答背面：15");
                    helper.assertTrue(level.getSignal(host, Direction.SOUTH) == 0, "正面不回答，也不回灌");
                })
                // 让通电再连着 3 个 tick，不应出现第二个边。
                .thenExecuteAfter(3, () -> {
                    // Adding the earlier two ticks, the input has now been held for five ticks
                    // since the rising edge.
                    helper.assertTrue(store.slotAt(host).powered, "保持通电 3 tick：还是开着，中间没有第二个边");
                    helper.assertTrue(level.getSignal(host, Direction.NORTH) == 15, "答案一直是 15");
                })
                // 断电：下降沿不切换。
                .thenExecute(() -> helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(store.slotAt(host).powered, "断电那一下不切换");
                    helper.assertTrue(level.getSignal(host, Direction.NORTH) == 15, "照样答 15");
                })
                .thenExecute(() -> helper.setBlock(new BlockPos(3, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    // After the second rising edge, power falls to 0 together with powered, and
                    // the host's NORTH answer goes quiet.
                    Slot off = store.slotAt(host);
                    helper.assertFalse(off.powered, "第二条上升沿才关掉");
                    helper.assertTrue(off.power == 0, "输出强度 0");
                    helper.assertTrue(level.getSignal(host, Direction.NORTH) == 0, "背面也不再回答");
                })
                .thenSucceed();
    }

    /**
     * 输入面朝上：上面来了电就翻。
     */
    @GameTest(template = "empty")
    public void aStoredTriggerReadsUpwards(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 宿主在第 1 层，输入从它正上方那一格来。
        BlockPos host = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());

        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = new Slot(ComponentType.TRIGGER);
        // With facing UP, the input is read from above, so the redstone block at (3,2,2) directly
        // over the host is the input.
        slot.facing = Direction.UP; // 输入面朝上
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        helper.setBlock(new BlockPos(3, 2, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()); // 放在宿主上方

        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    Slot now = store.slotAt(host);
                    helper.assertTrue(now.powered, "输入面朝上：上面来了电，开关翻开");
                    // UP gives 15 and DOWN gives 0. This is the same pattern as NORTH 15 and SOUTH
                    // 0 when facing is NORTH, turned to the vertical axis.
                    helper.assertTrue(level.getSignal(host, Direction.UP) == 15,
                            "答案从对面（下面）出去：15");
                    helper.assertTrue(level.getSignal(host, Direction.DOWN) == 0,
                            "输入那一面（上）不回答");
                })
                .thenExecute(() -> helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE.defaultBlockState()))
                .thenExecuteAfter(2, () -> helper.assertTrue(store.slotAt(host).powered, "断电不切换"))
                .thenExecute(() -> helper.setBlock(new BlockPos(3, 2, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    // As in the NORTH test, the falling edge left it on, and only the renewed
                    // power turns it off.
                    helper.assertFalse(store.slotAt(host).powered, "第二条上升沿关掉");
                    helper.assertTrue(level.getSignal(host, Direction.UP) == 0, "而背面答 0");
                })
                .thenSucceed();
    }

    /**
     * 方块态的自由度正好是 32 种。
     *
     * <p>侧面接不了，所以 face 只有两种，不是三种。
     */
    @GameTest(template = "empty")
    public void theBlockStateHasThirtyTwoCombinations(GameTestHelper helper) {
        // Counts every combination of the properties the block declares. Adding a property, or a
        // third face value such as a wall mount, changes this number and fails the test.
        int states = RCRegistry.TRIGGER.get().getStateDefinition().getPossibleStates().size();
        helper.assertTrue(states == 32,
                "face(floor/ceiling) × facing(4) × powered × input = 2 × 4 × 2 × 2 = 32，实际 " + states);

        // 默认状态也验一下：贴地、正面朝北、关着、边沿记忆为没电。
        BlockState fresh = RCRegistry.TRIGGER.get().defaultBlockState();
        // With INPUT false by default, the first powered read counts as a rising edge, which is
        // what step 2 of twoRisingEdgesAnswerFifteenThenZero relies on.
        helper.assertTrue(fresh.getValue(TriggerBlock.FACE) == AttachFace.FLOOR, "默认贴地");
        helper.assertTrue(fresh.getValue(TriggerBlock.FACING) == Direction.NORTH,"默认正面朝北");
        helper.assertFalse(fresh.getValue(TriggerBlock.POWERED), "默认关着");
        helper.assertFalse(fresh.getValue(TriggerBlock.INPUT), "默认「上一次读到没电」- 于是第一趟读数就是一条上升沿");
        helper.succeed();
    }
}
