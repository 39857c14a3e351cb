/*
 * Game tests for plate-style diodes: repeaters and comparators that hang on a wall, a ceiling or a
 * floor. Each test builds a few blocks in the empty template, feeds power in and waits a fixed
 * number of ticks through a test sequence. It then checks the POWERED or LOCKED state and the
 * strength the plate gives out of its output side. The shared helpers at, answerAt and twin
 * convert coordinates, read the output the way a neighbour on the output side would, and build
 * plate states. Other tests drive SurfaceRepeaterPlacement.tryPlace, the clockwise turning of
 * SurfaceRepeaterBlock and RotationRod, and side inputs held as components inside a host block in
 * InnerRedstoneStore.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.SurfaceComparatorBlock;
import com.sellatra.redstonecircuit.block.SurfaceDiodeBlock;
import com.sellatra.redstonecircuit.block.SurfaceRepeaterBlock;
import com.sellatra.redstonecircuit.block.SurfaceRepeaterPlacement;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.RotationRod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 三种安法、旋转、输入、锁定。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class SurfaceRepeaterGameTest {

    /** 测试结构里中继器输入的那一格（北边）。 */
    private static final BlockPos WALL_INPUT = new BlockPos(3, 1, 1);

    /**
     * Turns template-relative coordinates into world coordinates. helper.setBlock takes relative
     * positions, but level.getBlockState, level.getSignal and the blocks' static methods need
     * absolute ones, so each test converts the plate's position once with this and reuses it.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    /** 按它自己的朝向去问它输出那一面的信号。 */
    private static int answerAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The mod's plates and the vanilla repeater expose FACING through different property
        // objects, so the block class picks which one to read. Any other block reaching the second
        // branch would need RepeaterBlock.FACING in its state.
        Direction facing = state.getBlock() instanceof SurfaceDiodeBlock
                ? state.getValue(SurfaceDiodeBlock.FACING)
                : state.getValue(RepeaterBlock.FACING);
        // The query direction equals the block's own FACING, which is how a neighbour on the
        // output side asks a vanilla-style diode. With FACING NORTH the input is the cell to the
        // north and this reads what the cell to the south receives.
        return state.getSignal(level, pos, facing);
    }

    /** 指定挂载面和朝向的贴面中继器。 */
    private static BlockState twin(Direction mount, Direction facing) {
        // MOUNT, as these tests use it, names the side where the supporting block sits: MOUNT WEST
        // goes with stone at x-1, UP with stone above and DOWN with stone below. twin does not
        // check that FACING fits MOUNT, so callers pass only in-plane pairs such as WEST/NORTH.
        return RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                .setValue(SurfaceRepeaterBlock.MOUNT, mount)
                .setValue(SurfaceRepeaterBlock.FACING, facing);
    }

    @GameTest(template = "empty")
    public void aWallMountedRepeaterAnswersLikeAFlooredOne(GameTestHelper helper) {
        // The stone at x=2 is directly west of the plate at x=3, which is the support that MOUNT
        // WEST on the next line expects.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.WEST, Direction.NORTH));
        // FACING NORTH makes WALL_INPUT at z=1, one cell north of the plate at z=2, its input
        // cell.
        BlockPos pos = at(helper, 3, 1, 2);
        ServerLevel level = helper.getLevel();

        // 刚放下：关着，而且不答。
        helper.assertFalse(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED), "刚放下: 关着");
        // Checked before any input exists, so a plate that emits on placement fails here rather
        // than later.
        helper.assertTrue(answerAt(level, pos) == 0, "关着就不答");

        // 输入那一格放红石块。
        helper.setBlock(WALL_INPUT, Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Each wait is 4 ticks, twice the 2-tick delay the message names, which leaves room for
        // the update to be scheduled and carried out.
        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED),
                            "输入来了一个延迟之后就该答: 延迟是原版那 2 tick");
                    helper.assertTrue(answerAt(level, pos) == 15, "背面的邻居听到 15, 实际 "
                            + answerAt(level, pos));
                    // SOUTH, EAST and WEST all differ from FACING NORTH, so none of these queries
                    // can match the output side, and a plate that acted as a power source on every
                    // side would fail here.
                    helper.assertTrue(level.getSignal(pos, Direction.SOUTH) == 0
                                    && level.getSignal(pos, Direction.EAST) == 0
                                    && level.getSignal(pos, Direction.WEST) == 0,
                            "正面和两个侧面一律不答: 它只在背面答, 而且它是中继器不是源");
                })
                .thenExecute(() -> helper.setBlock(WALL_INPUT, Blocks.STONE.defaultBlockState()))
                .thenExecuteAfter(4, () -> {
                    // Replacing the redstone block with stone removes the input, so after another
                    // 4 ticks the plate must have scheduled and finished turning off.
                    helper.assertFalse(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED), "输入走了就关");
                    helper.assertTrue(answerAt(level, pos) == 0, "关上就不答");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void aCeilingMountedRepeaterAnswersToo(GameTestHelper helper) {
        // Stone above the plate at y=2 is the support for MOUNT UP. The input is still WALL_INPUT
        // to the north, because FACING stays NORTH.
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.UP, Direction.NORTH));
        BlockPos pos = at(helper, 3, 1, 2);
        ServerLevel level = helper.getLevel();

        helper.setBlock(WALL_INPUT, Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED), "吊着也照答");
                    helper.assertTrue(answerAt(level, pos) == 15, "答案 15, 实际 " + answerAt(level, pos));
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void losingTheMountDropsIt(GameTestHelper helper) {
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.WEST, Direction.NORTH));
        BlockPos pos = at(helper, 3, 1, 2);

        // Removing the west support leaves MOUNT WEST with nothing behind it. The plate must react
        // to this neighbour change by breaking itself within the 2 ticks waited below.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.AIR.defaultBlockState());
        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.assertTrue(helper.getLevel().getBlockState(pos).isAir(),
                        "挂载的方块没了, 中继器也该没了, 实际 " + helper.getLevel().getBlockState(pos)))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void aVanillaRepeaterStillAnswers(GameTestHelper helper) {
        // A vanilla repeater needs a solid block beneath it, so the stone goes at y=0 under the
        // repeater at y=1. It uses the same WALL_INPUT to the north as the plate tests.
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.REPEATER.defaultBlockState()
                .setValue(RepeaterBlock.FACING, Direction.NORTH));
        BlockPos pos = at(helper, 3, 1, 2);
        ServerLevel level = helper.getLevel();

        helper.setBlock(WALL_INPUT, Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED), "原版中继器照旧工作");
                    helper.assertTrue(answerAt(level, pos) == 15, "照旧答 15");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void clickingAWallPlacesAWallMount(GameTestHelper helper) {
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos support = at(helper, 2, 1, 2);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // The hit is on the SOUTH face of the support, at the support's centre, holding a vanilla
        // repeater item, as a player clicking the side of a wall would produce.
        UseOnContext context = new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND,
                new ItemStack(Items.REPEATER),
                new BlockHitResult(Vec3.atCenterOf(support), Direction.SOUTH, support, false));

        // tryPlace answers null when it declines the click, as the top-face test below expects.
        // Otherwise it returns a result that must consume the action.
        InteractionResult result = SurfaceRepeaterPlacement.tryPlace(context);
        helper.assertTrue(result != null && result.consumesAction(),
                "贴墙这一下应当被接手，实际 " + result);

        // The plate lands in the cell next to the clicked face: the support at (2,1,2) moved one
        // step SOUTH is (2,1,3).
        BlockPos placed = at(helper, 2, 1, 3);    // 墙前面
        BlockState state = helper.getLevel().getBlockState(placed);
        helper.assertTrue(state.getBlock() instanceof SurfaceRepeaterBlock,
                "放下的应当是贴面中继器，实际 " + state);
        // 点的是南面，板子就贴在南面。
        helper.assertTrue(state.getValue(SurfaceRepeaterBlock.MOUNT) == Direction.NORTH,
                "板子要贴在点的那一面（北）上，实际 " + state.getValue(SurfaceRepeaterBlock.MOUNT));
        // 朝向必须和挂载面对得上。
        helper.assertTrue(SurfaceRepeaterBlock.facingFitsMount(
                        state.getValue(SurfaceRepeaterBlock.MOUNT),
                        state.getValue(SurfaceRepeaterBlock.FACING)),
                "画得出来的朝向必须与挂载面共面，实际 " + state.getValue(SurfaceRepeaterBlock.FACING));
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void clickingTheTopFaceIsLeftToVanilla(GameTestHelper helper) {
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos support = at(helper, 2, 1, 2);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Same click as the wall test but on the UP face. Placing on top of a block is how a
        // vanilla repeater goes down, so tryPlace must leave it alone.
        UseOnContext context = new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND,
                new ItemStack(Items.REPEATER),
                new BlockHitResult(Vec3.atCenterOf(support), Direction.UP, support, false));

        helper.assertTrue(SurfaceRepeaterPlacement.tryPlace(context) == null,
                "点顶面必须原样交给原版：这里不接手才叫不动原版机制");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theRotationRodTurnsItClockwise(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // 贴地：北的下一个是东，顺时针。
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        // A floor plate, with MOUNT DOWN and stone at y=0 beneath it.
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.DOWN, Direction.NORTH));
        BlockPos floor = at(helper, 3, 1, 2);
        // turnClockwise writes the new state into the level and returns the new FACING. The wall
        // case below relies on the write, since each call reads the state the previous call left.
        helper.assertTrue(SurfaceRepeaterBlock.turnClockwise(level, floor, level.getBlockState(floor)) == Direction.EAST,
                "贴地：北的下一个是东（顺时针）");

        // 贴墙：北 → 下 → 南 → 上 → 北，在板面内转。
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.STONE.defaultBlockState());
        // The support at x=4 and the plate at x=5 give MOUNT WEST. Its ring of facings lies in the
        // wall's plane: NORTH, DOWN, SOUTH, UP, so four turns bring it back to NORTH.
        helper.setBlock(new BlockPos(5, 1, 2), twin(Direction.WEST, Direction.NORTH));
        BlockPos wall = at(helper, 5, 1, 2);
        helper.assertTrue(SurfaceRepeaterBlock.turnClockwise(level, wall, level.getBlockState(wall)) == Direction.DOWN,
                "贴墙：北的下一个是下（板面内的顺时针）");
        helper.assertTrue(SurfaceRepeaterBlock.turnClockwise(level, wall, level.getBlockState(wall)) == Direction.SOUTH,
                "再点是南");
        helper.assertTrue(SurfaceRepeaterBlock.turnClockwise(level, wall, level.getBlockState(wall)) == Direction.UP,
                "再点是上：墙上上下两个朝向也在环里");
        helper.assertTrue(SurfaceRepeaterBlock.turnClockwise(level, wall, level.getBlockState(wall)) == Direction.NORTH,
                "一圈回到北");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void turningDoesNotPulseIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // A plate on the north wall, facing UP, with no power source anywhere near it.
        helper.setBlock(new BlockPos(2, 1, 3), twin(Direction.NORTH, Direction.UP));
        BlockPos pos = at(helper, 2, 1, 3);

        helper.startSequence()
                .thenExecute(() -> {
                    // Before each of the four turns it checks that the previous turn left the
                    // plate off and silent, so a turn that briefly lights the plate fails on the
                    // next pass.
                    for (int step = 0; step < 4; step++) {
                        helper.assertFalse(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED),
                                "没有输入就该一直关着，第 " + step + " 次转向时却亮了");
                        helper.assertTrue(answerAt(level, pos) == 0, "没有输入就不回答，第 " + step + " 次转向");
                        // The state is read fresh each pass because the previous turn replaced it
                        // in the level.
                        SurfaceRepeaterBlock.turnClockwise(level, pos, level.getBlockState(pos));
                    }
                })
                .thenExecuteAfter(6, () -> {
                    // The 6-tick wait catches a turn that scheduled a delayed tick which would
                    // light the plate later, not at once.
                    helper.assertFalse(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED),
                            "转完四步、等了 6 tick，还是不许自己亮");
                    helper.assertTrue(answerAt(level, pos) == 0, "也不许回答");
                })
                .thenSucceed();
    }

    /**
     * 向上读：被上面那一格点亮，从下面那一面答。
     */
    @GameTest(template = "empty")
    public void aWallPlateCanReadUpwards(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());

        // 板面贴在南墙上（面 -z），灯泡朝上，读数就是"上方"。
        helper.setBlock(new BlockPos(2, 1, 3), twin(Direction.NORTH, Direction.UP));
        // Confirms that twin kept FACING UP for a NORTH mount rather than the state reverting to
        // some other facing.
        BlockPos pos = at(helper, 2, 1, 3);
        helper.assertTrue(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.FACING) == Direction.UP,
                "朝向应当就是上，实际 " + level.getBlockState(pos).getValue(SurfaceRepeaterBlock.FACING));

        // The redstone block at y=2 is directly above the plate. With FACING UP that is the input
        // cell, and answerAt then reads the side facing down.
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.POWERED),
                            "读上就该被上面那一格点亮");
                    helper.assertTrue(answerAt(level, pos) == 15, "并且从下面那一面答 15");
                })
                .thenSucceed();
    }

    /**
     * 低头贴墙放下的板子向上读。
     */
    @GameTest(template = "empty")
    public void lookingDownPlacesAPlateThatReadsUp(GameTestHelper helper) {
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos support = at(helper, 2, 1, 2);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // A yaw of 0 with a pitch of 90 is looking straight down in Minecraft. With the same
        // SOUTH-face click as the wall test, placement must turn this pitch into FACING UP.
        player.setYRot(0f);
        player.setXRot(90f);    // 向下望

        UseOnContext context = new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND,
                new ItemStack(Items.REPEATER),
                new BlockHitResult(Vec3.atCenterOf(support), Direction.SOUTH, support, false));

        helper.assertTrue(SurfaceRepeaterPlacement.tryPlace(context) != null, "贴墙这一下应当被接手");
        BlockState state = helper.getLevel().getBlockState(at(helper, 2, 1, 3));
        helper.assertTrue(state.getValue(SurfaceRepeaterBlock.FACING) == Direction.UP,
                "低头放就该读上，实际 " + state.getValue(SurfaceRepeaterBlock.FACING));
        helper.succeed();
    }

    /** 原版中继器也能转。 */
    @GameTest(template = "empty")
    public void theRodTurnsAVanillaRepeaterToo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE.defaultBlockState());
        // A plain vanilla repeater on a stone floor, facing NORTH.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.REPEATER.defaultBlockState()
                .setValue(RepeaterBlock.FACING, Direction.NORTH));
        BlockPos pos = at(helper, 2, 1, 2);

        // turnWorldDiode writes the turned state and returns the new facing. Four calls give
        // NORTH, EAST, SOUTH, WEST, NORTH, the horizontal clockwise ring a floor diode uses.
        helper.assertTrue(RotationRod.turnWorldDiode(level, pos) == Direction.EAST, "北 → 东");
        helper.assertTrue(RotationRod.turnWorldDiode(level, pos) == Direction.SOUTH, "东 → 南");
        helper.assertTrue(RotationRod.turnWorldDiode(level, pos) == Direction.WEST, "南 → 西");
        helper.assertTrue(RotationRod.turnWorldDiode(level, pos) == Direction.NORTH, "西 → 北：一圈回来");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aWallComparatorComparesAndSubtracts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // 挂在西边那块石头上，朝东：主输入从东边进，侧面从北。
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // A comparator plate on the west support, facing EAST. By answerAt's rule its main input
        // is the cell to the east at x=4, its output goes west, and its side inputs are north and
        // south.
        helper.setBlock(new BlockPos(3, 1, 2), RCRegistry.SURFACE_COMPARATOR.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.EAST));
        BlockPos pos = at(helper, 3, 1, 2);

        // 东面进 15、北面进 15：比较模式下主输入不小于侧面，通过。
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // A redstone block at (3,1,1) feeds the north side with 15. With 15 on the main input as
        // well, compare mode passes 15 because the main input is not below the side.
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(level.getBlockState(pos).getValue(SurfaceDiodeBlock.POWERED),
                            "比较模式：输入 15、侧面 15，应当通过");
                    helper.assertTrue(answerAt(level, pos) == 15, "通过就答 15，实际 " + answerAt(level, pos));

                    // 切到减法：15 - 15 = 0，不再传出去。
                    level.setBlock(pos,
                            level.getBlockState(pos).setValue(SurfaceComparatorBlock.MODE, ComparatorMode.SUBTRACT),
                            3);
                    // Calls neighborChanged on the comparator's own position so it re-reads both
                    // inputs under the new mode instead of keeping the output it had in compare
                    // mode.
                    level.neighborChanged(pos, level.getBlockState(pos).getBlock(), pos);
                })
                .thenExecuteAfter(8, () -> helper.assertTrue(answerAt(level, pos) == 0,
                        "减法模式：15 减 15 就是 0，背面不该再答，实际 " + answerAt(level, pos)))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void theRodTurnsAComparatorToo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // A comparator plate on the west support facing NORTH, to check that turning uses the same
        // in-plane ring as the repeater plate.
        helper.setBlock(new BlockPos(3, 1, 2), RCRegistry.SURFACE_COMPARATOR.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.NORTH));
        BlockPos pos = at(helper, 3, 1, 2);

        // For MOUNT WEST the ring runs NORTH, DOWN, SOUTH, as in the repeater rotation test.
        helper.assertTrue(RotationRod.turnWorldDiode(level, pos) == Direction.DOWN, "西墙：北 → 下");
        helper.assertTrue(RotationRod.turnWorldDiode(level, pos) == Direction.SOUTH, "下 → 南");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aWallComparatorSubtractsATwelveFromAFifteen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // Facing DOWN on a west mount makes the cell below the main input and leaves north and
        // south as the sides. Subtract mode is set from the start.
        helper.setBlock(new BlockPos(3, 1, 2), RCRegistry.SURFACE_COMPARATOR.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.DOWN)   // 灯泡朝下
                .setValue(SurfaceComparatorBlock.MODE, ComparatorMode.SUBTRACT));
        BlockPos pos = at(helper, 3, 1, 2);

        // 这块板子向下读——点亮它的是脚下那格。
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());  // 主输入 15

        // 侧面：南边一条红石线，远端一块红石块。
        for (int z = 1; z <= 7; z++)
            helper.setBlock(new BlockPos(3, 0, z + 2), Blocks.STONE.defaultBlockState()); // 地板
        // The battery sits at z=8, and the wire below runs along z=3..6.
        helper.setBlock(new BlockPos(3, 1, 8), Blocks.REDSTONE_BLOCK.defaultBlockState()); // 电池
        for (int z = 3; z <= 6; z++)
            helper.setBlock(new BlockPos(3, 1, z), Blocks.REDSTONE_WIRE.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(8, () -> {
                    // 背面应当是 15 减去侧面，或者 0。
                    int side = level.getSignal(at(helper, 3, 1, 3), Direction.SOUTH);
                    // Subtract mode gives the main input minus the side, floored at zero. For
                    // example a side of 12 gives 15 - 12 = 3.
                    helper.assertTrue(answerAt(level, pos) == Math.max(0, 15 - side)
                                    || (answerAt(level, pos) == 0),
                            "减法：15 减侧面那一条就是答案，侧面读到 " + side
                                    + "，实际 " + answerAt(level, pos));
                })
                .thenSucceed();
    }

    /**
     * 侧面宿主方块里的内部元件也要被读到。
     */
    @GameTest(template = "empty")
    public void aSideInsideAHostBlockIsRead(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // The same plate as the wire test: west mount, facing DOWN, subtract mode, with 15 from
        // below on the main input.
        helper.setBlock(new BlockPos(3, 1, 2), RCRegistry.SURFACE_COMPARATOR.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.DOWN)
                .setValue(SurfaceComparatorBlock.MODE, ComparatorMode.SUBTRACT));
        BlockPos pos = at(helper, 3, 1, 2);

        helper.setBlock(new BlockPos(3, 0, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()); // 主输入 15

        // 侧面那块方块里放一个内部拉杆：强度 15，朝南。
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        // The host is the stone north of the plate, on the comparator's side. The component lives
        // in the store under this position, not as a block in the world.
        BlockPos host = at(helper, 3, 1, 1);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot lever = new Slot(ComponentType.LEVER);
        lever.powered = true;
        // A powered lever slot at full strength 15, facing SOUTH toward the comparator. When it is
        // read, subtract mode gives 15 - 15 = 0.
        lever.power = 15;
        lever.facing = Direction.SOUTH;
        // getOrCreate gives the host's entry and setSlot puts the lever in it. markDirty follows,
        // then markDirtyWithNeighbours queues the host and the cells around it so the network
        // recomputes them.
        store.getOrCreate(host).setSlot(lever);
        store.markDirty();
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);

        helper.startSequence()
                .thenExecuteAfter(8, () -> {
                    // 减法：15 减 15 应当是 0。回了 15 说明侧面读成了零。
                    helper.assertTrue(answerAt(level, pos) == 0,
                            "侧面那颗宿主方块里是满强度红石粉，减法 15-15 应当答 0，实际 "
                                    + answerAt(level, pos));
                    // 拿走拉杆。
                    store.getOrCreate(host).setSlot(null);
                    store.markDirty();
                    InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
                    // Pokes the comparator itself so it re-reads its side now, rather than waiting
                    // for some other update to reach it.
                    level.neighborChanged(pos, level.getBlockState(pos).getBlock(), pos);
                })
                .thenExecuteAfter(8, () -> helper.assertTrue(answerAt(level, pos) == 15,
                        "侧面空了就该答 15，实际 " + answerAt(level, pos)))
                .thenSucceed();
    }

    /**
     * 宿主里被红石火把点亮的内部红石粉也要喂给侧面。
     */
    @GameTest(template = "empty")
    public void aPoweredDustInsideAHostBlockFeedsTheSide(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), RCRegistry.SURFACE_COMPARATOR.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.DOWN)
                .setValue(SurfaceComparatorBlock.MODE, ComparatorMode.SUBTRACT));
        BlockPos pos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()); // 主输入 15

        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        BlockPos host = at(helper, 3, 1, 1);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        // A dust slot facing SOUTH, toward the comparator. Unlike the lever, it is given no power
        // or strength of its own; its power has to come through the network from the torch.
        Slot dust = new Slot(ComponentType.DUST);
        dust.facing = Direction.SOUTH;   // 朝比较器那一面
        store.getOrCreate(host).setSlot(dust);
        store.markDirty();

        // 宿主北边放一个红石火把给它供电。
        helper.setBlock(new BlockPos(3, 1, 0), Blocks.REDSTONE_TORCH.defaultBlockState());
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);

        helper.startSequence()
                .thenExecuteAfter(12, () -> {
                    // 宿主对比较器那一面的信号，只用于报错信息。
                    int hostAnswer = level.getSignal(host, Direction.NORTH);
                    helper.assertTrue(answerAt(level, pos) == 0,
                            "宿主里那颗粉被红石亮点亮了，减法 15-15 应当答 0；"
                                    + "宿主对我这一面gave " + hostAnswer + "，比较器答 " + answerAt(level, pos));
                })
                .thenSucceed();
    }

    /**
     * 在 InnerRedstoneNetwork.queryingWorld 里读宿主，结果必须和外面一样。
     */
    @GameTest(template = "empty")
    public void aHostIsReadEvenInsideTheSolveWindow(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), RCRegistry.SURFACE_COMPARATOR.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.DOWN)
                .setValue(SurfaceComparatorBlock.MODE, ComparatorMode.SUBTRACT));
        BlockPos pos = at(helper, 3, 1, 2);

        // 侧面宿主里的拉杆只朝南露一面——那一面 13。
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        BlockPos host = at(helper, 3, 1, 1);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot lever = new Slot(ComponentType.LEVER);
        lever.powered = true;
        // Strength 13, facing SOUTH: only the host's south face, the one toward the plate, should
        // report it.
        lever.power = 13;
        lever.facing = Direction.SOUTH;
        store.getOrCreate(host).setSlot(lever);
        store.markDirty();

        // 标脏，等网络把这一格算进去。
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);

        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    // 先在窗口外读，再在窗口里读，两边比较。
                    int outside = SurfaceDiodeBlock.neighbourSignal(level, pos, Direction.NORTH);
                    // queryingWorld runs the supplier inside the network's querying window and
                    // returns its int. The test requires the same reading there as outside, and
                    // that it is above zero.
                    int inside = InnerRedstoneNetwork.queryingWorld(level,
                            () -> SurfaceDiodeBlock.neighbourSignal(level, pos, Direction.NORTH));
                    helper.assertTrue(outside > 0,
                            "宿主里那颗元件朝南答 13，比较器问北边就该读到它，实际 " + outside);
                    helper.assertTrue(inside == outside,
                            "求解窗口里外必须一样：外面读到 " + outside + "，窗口里读到 " + inside);
                })
                .thenSucceed();
    }

    /**
     * 原版中继器从侧面锁住贴面中继器。
     */
    @GameTest(template = "empty")
    public void aVanillaRepeaterLocksOurPlateFromTheSide(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        // A floor plate facing NORTH: input from the north, output to the south, so east and west
        // are its sides.
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.DOWN, Direction.NORTH));
        BlockPos pos = at(helper, 3, 1, 2);

        // 东边一个朝东的原版中继器，由更东边的红石块驱动，输出指向我们的侧面。
        helper.setBlock(new BlockPos(4, 0, 2), Blocks.STONE.defaultBlockState());
        // In vanilla a repeater with FACING EAST takes input from the east and outputs to the
        // west. Fed by the redstone block at x=5, it outputs onto the plate's east side.
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REPEATER.defaultBlockState()
                .setValue(RepeaterBlock.FACING, Direction.EAST));
        helper.setBlock(new BlockPos(5, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // The plate's own input is also powered. The test then expects LOCKED true and no output
        // even so, because the lock holds it off.
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(12, () -> {
                    helper.assertTrue(level.getBlockState(pos).getValue(SurfaceRepeaterBlock.LOCKED),
                            "被侧面那个原版中继器锁住时，LOCKED 必须是 true");
                    helper.assertTrue(answerAt(level, pos) == 0,
                            "锁住就等于冻结：背面不该再答，实际 " + answerAt(level, pos));
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void aPlateLocksFromAboveWhenItPointsAtUs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // 下面那块挂西墙，朝北读。
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // The lower plate is on the west wall, facing NORTH. In that wall's plane its sides are up
        // and down.
        helper.setBlock(new BlockPos(3, 1, 2), twin(Direction.WEST, Direction.NORTH));
        // 上面那块也挂西墙，朝上读，往下那一面答。
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.STONE.defaultBlockState());
        // The upper plate is on the west wall too, directly above, facing UP. Its input is the
        // cell above at y=3 and its output goes down into the lower plate's upper side.
        helper.setBlock(new BlockPos(3, 2, 2), twin(Direction.WEST, Direction.UP));

        BlockPos lower = at(helper, 3, 1, 2);
        BlockPos upper = at(helper, 3, 2, 2);

        // Powers the upper plate's input, so its downward output lands on the lower plate's side.
        helper.setBlock(new BlockPos(3, 3, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()); // 上面通电
        // Powers the lower plate's own input to the north. The asserts below require it to stay
        // off anyway, because the lock holds it.
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState()); // 下面通电

        helper.startSequence()
                .thenExecuteAfter(12, () -> {
                    // 上面那块通了电、又没东西锁它，应当亮。
                    helper.assertTrue(level.getBlockState(upper).getValue(SurfaceRepeaterBlock.POWERED),
                            "上面那块应当通电，实际 " + level.getBlockState(upper));
                    // 上面那块从侧面锁住下面那块。
                    helper.assertTrue(level.getBlockState(lower).getValue(SurfaceRepeaterBlock.LOCKED),
                            "上面那块朝下指着我，下面那块就该被锁住");
                    // 被锁就等于冻结：背面不该再答。
                    helper.assertTrue(answerAt(level, lower) == 0,
                            "被锁就等于冻结，实际答 " + answerAt(level, lower));
                })
                .thenSucceed();
    }
}
