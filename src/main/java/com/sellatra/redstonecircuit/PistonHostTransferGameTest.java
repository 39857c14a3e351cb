/*
 * Checks that a component held in the world store at a block's position follows that block when a
 * vanilla piston moves it. Each test places pistons and stone blocks at relative positions through
 * the test helper. It puts dust components into the store at absolute positions and powers the
 * piston by setting a redstone block next to it. After a fixed wait it reads the store at the old
 * and new cells. Each component's injectedPower acts as a tag, so a component that landed in the
 * wrong cell shows up as a wrong number.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the component inside a block moves with the block when a piston pushes
 * or pulls it.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class PistonHostTransferGameTest {

    /**
     * helper.setBlock takes relative positions, but the store is keyed by absolute ones, so every
     * store lookup goes through this conversion.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    private static void placeDust(GameTestHelper helper, BlockPos pos, int power) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = new Slot(ComponentType.DUST);
        // Only injectedPower is read back by the tests, and it serves as the component's
        // identifying value.
        slot.power = slot.injectedPower = power;
        store.getOrCreate(pos).setSlot(slot);
        // Marks the store as changed after writing directly into it.
        store.markDirty();
    }

    private static void placePiston(GameTestHelper helper, int x, int y, int z, Direction facing) {
        placePiston(helper, x, y, z, facing, false);
    }

    private static void placePiston(GameTestHelper helper, int x, int y, int z, Direction facing, boolean sticky) {
        // A plain piston does not pull its block back on retraction, so only the pull test asks
        // for a sticky one.
        helper.setBlock(new BlockPos(x, y, z), (sticky ? Blocks.STICKY_PISTON : Blocks.PISTON)
                .defaultBlockState().setValue(BlockStateProperties.FACING, facing));
    }

    @GameTest(template = "empty")
    public void aPushedBlockTakesItsComponentWithIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // Local +X is the piston's facing: piston at 1, push block at 2, one empty block at 3.
        BlockPos host = at(helper, 2, 1, 1);
        // One cell further along +X is where the stone should come to rest after one push.
        BlockPos landed = at(helper, 3, 1, 1);

        placePiston(helper, 1, 1, 1, Direction.EAST);
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.STONE.defaultBlockState());
        placeDust(helper, host, 7);

        // The redstone block at x 0 sits behind the piston and powers it two ticks in. The checks
        // run eight ticks after that, leaving time for the push to finish.
        helper.startSequence()
            .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(0, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState()))
            .thenExecuteAfter(8, () -> {
                InnerRedstoneStore store = InnerRedstoneStore.get(level);
                helper.assertTrue(store.slotAt(host) == null,
                        "元件必须跟着方块离开旧格: " + host.toShortString() + " 还留着一个");
                Slot moved = store.slotAt(landed);
                helper.assertTrue(moved != null,
                        "方块落到 " + landed.toShortString() + " 之后, 元件要在那里, 实际是空的");
                helper.assertTrue(moved.injectedPower == 7,
                        "强度要原样带过去, 实际 " + moved.injectedPower);
            })
            .thenSucceed();
    }

    /**
     * Pushes a row of three blocks at once; every component has to land with its own block.
     */
    @GameTest(template = "empty")
    public void aRowOfPushedBlocksKeepsEveryComponentItsOwn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // Piston at 4 facing west, three stone blocks in a row in front of it.
        placePiston(helper, 4, 1, 1, Direction.WEST);
        // Each block in the row is stone with its own dust. The powers 7, 3 and 5 are distinct, so
        // a component that moved one cell too far reads as its neighbour's value.
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.STONE.defaultBlockState());
        placeDust(helper, at(helper, 3, 1, 1), 7);
        placeDust(helper, at(helper, 2, 1, 1), 3);
        placeDust(helper, at(helper, 1, 1, 1), 5);

        helper.startSequence()
            .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(4, 1, 0), Blocks.REDSTONE_BLOCK.defaultBlockState()))
            .thenExecuteAfter(8, () -> {
                InnerRedstoneStore store = InnerRedstoneStore.get(level);
                // Each block moves one cell west, so the one from x = 3 - i lands at x = 2 - i.
                int[] expected = {7, 3, 5};
                for (int i = 0; i < expected.length; i++) {
                    // Trace: i = 0 checks x = 2 for 7, i = 1 checks x = 1 for 3, and i = 2 checks
                    // x = 0 for 5.
                    BlockPos landed = at(helper, 3 - i - 1, 1, 1);

                    // The block itself has to be there before its component is checked.
                    helper.assertTrue(level.getBlockState(landed).is(Blocks.STONE),
                            "先说清楚: 这一推本身要成立, " + landed.toShortString()
                                    + " 上现在是 " + level.getBlockState(landed).getBlock());

                    Slot here = store.slotAt(landed);
                    helper.assertTrue(here != null, "第 " + (i + 1) + " 块方块的元件要在 "
                            + landed.toShortString() + " 上, 实际是空的"
                            + " - 这正是「推四个只有最外面两个还在」那个 bug 的样子");
                    helper.assertTrue(here.injectedPower == expected[i],
                            "第 " + (i + 1) + " 块带的是 " + expected[i] + ", 实际 " + here.injectedPower
                                    + " - 说明有东西把它又往前搬了一格");
                }
                // The innermost block's old cell must be left empty.
                helper.assertTrue(store.slotAt(at(helper, 3, 1, 1)) == null,
                        "排在最里面那格的元件必须跟着它自己的方块走掉");
            })
            .thenSucceed();
    }

    /**
     * A sticky piston pushes the block out and pulls it back; the component must follow
     * both ways.
     */
    @GameTest(template = "empty")
    public void aPulledBlockTakesItsComponentWithIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // The stone starts at x 2, goes out to x 3, and should come back to x 2 when the sticky
        // piston retracts.
        BlockPos start = at(helper, 2, 1, 1);
        BlockPos pushed = at(helper, 3, 1, 1);

        placePiston(helper, 1, 1, 1, Direction.EAST, true);
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.STONE.defaultBlockState());
        placeDust(helper, start, 7);

        helper.startSequence()
            .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(0, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState()))
            .thenExecuteAfter(8, () -> {
                // Push first, then retract - the second move is the one under test.
                Slot out = InnerRedstoneStore.get(level).slotAt(pushed);
                // The push has to be confirmed first; otherwise a failure below could not be told
                // apart from a push that never happened.
                helper.assertTrue(out != null && out.injectedPower == 7,
                        "推出去这一步要先成立, 否则拉回这一条没有意义");
            })
            .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(0, 1, 1), Blocks.AIR.defaultBlockState()))
            .thenExecuteAfter(8, () -> {
                InnerRedstoneStore store = InnerRedstoneStore.get(level);
                // The component must leave the pushed cell as well, not be copied back, so that it
                // never exists in two cells.
                helper.assertTrue(store.slotAt(pushed) == null,
                        "拉回时元件也要跟着走: " + pushed.toShortString() + " 还留着一个");
                Slot back = store.slotAt(start);
                helper.assertTrue(back != null, "方块被拉回 " + start.toShortString()
                        + " 之后, 元件要在那里, 实际是空的");
                helper.assertTrue(back.injectedPower == 7,
                        "强度要原样带回来, 实际 " + back.injectedPower);
            })
            .thenSucceed();
    }
}
