/*
 * GameTests that build small redstone rigs in an empty template and check the surface-mounted
 * retaining, double and double-retaining repeater blocks against the plain surface repeater.
 * Helpers place stone supports, vanilla wire, surface wire sheets and plates at test-relative
 * positions, and redstone blocks act as sources. Each test then waits a set number of ticks in a
 * sequence and reads wire POWER, plate POWERED or the plate's signal. One test instead drives
 * placement through SurfaceVariableRepeaterPlacement.tryPlace with each floor item and checks
 * which block lands and how it is mounted.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.SurfaceDiodeBlock;
import com.sellatra.redstonecircuit.block.SurfaceRepeaterBlock;
import com.sellatra.redstonecircuit.block.SurfaceVariableRepeaterPlacement;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 维持中继器、双倍中继器及双倍维持中继器的贴面版测试。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class SurfaceVariableRepeaterGameTest {

    /**
     * Converts a position relative to the test structure into world coordinates; every level read
     * in these tests goes through it, while helper.setBlock takes relative positions directly.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    private static int answerAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Passes the block's own FACING value as the direction argument; the tests compare the
        // number this returns with 15 or with the measured input strength.
        return state.getSignal(level, pos, state.getValue(SurfaceDiodeBlock.FACING));
    }

    /** 挂在上方方块底面（MOUNT=UP）、按给定朝向的一片中继器，延迟 1 档。 */
    private static BlockState plate(Block twin, Direction facing) {
        // Every caller passes NORTH and puts the feeding block at the next lower z, which is the
        // plate's north neighbour; DELAY is pinned to 1 so timing comparisons use the same
        // setting.
        return twin.defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.UP)
                .setValue(SurfaceDiodeBlock.FACING, facing)
                .setValue(SurfaceRepeaterBlock.DELAY, 1);
    }

    /** 搭一路：x 列 z=1..cells 铺红石线，z=cells+1 挂中继器。返回中继器位置。 */
    private static BlockPos rig(GameTestHelper helper, Block twin, int x, int cells) {
        // Each wire cell stands on its own stone; with a redstone block west of z=1 the wire reads
        // 15 there and drops one per cell, so with cells=6 the cell at z=6 carries 10 (15, 14, 13,
        // 12, 11, 10).
        for (int z = 1; z <= cells; z++) {
            helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
            helper.setBlock(new BlockPos(x, 2, z), Blocks.REDSTONE_WIRE.defaultBlockState());
        }
        // The plate hangs below this ceiling stone at y=3, with no stone under it, level with the
        // wire so the last wire cell sits on its north side.
        helper.setBlock(new BlockPos(x, 3, cells + 1), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(x, 2, cells + 1), plate(twin, Direction.NORTH));
        // Returns the absolute position because callers read the plate through the level.
        return at(helper, x, 2, cells + 1);
    }

    /**
     * Same ceiling mount as rig but with no wire, so the test can put a source directly north of
     * the plate.
     */
    private static BlockPos ceiled(GameTestHelper helper, Block twin, int x, int z) {
        helper.setBlock(new BlockPos(x, 3, z), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(x, 2, z), plate(twin, Direction.NORTH));
        return at(helper, x, 2, z);
    }

    /**
     * Most calls put the block directly west of the first wire cell; the double-retaining test
     * instead puts it on the first wire cell itself, replacing that wire.
     */
    private static void source(GameTestHelper helper, int x, int z, boolean on) {
        helper.setBlock(new BlockPos(x, 2, z), on ? Blocks.REDSTONE_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
    }

    // ========================== 维持：把输入原样续下去 ==========================

    @GameTest(template = "empty")
    public void aRetainingPlateHandsOnTheStrengthItWasGiven(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Two identical six-cell rigs: the retaining plate at x=3 and a plain surface plate at x=8
        // as a control, each fed by its own source.
        BlockPos retaining = rig(helper, RCRegistry.SURFACE_RETAINING_REPEATER.get(), 3, 6);
        BlockPos plain     = rig(helper, RCRegistry.SURFACE_REPEATER.get(), 8, 6);

        source(helper, 2, 1, true);
        source(helper, 7, 1, true);

        // The single check runs eight ticks after the sequence starts, after both rigs have had
        // time to power up.
        helper.startSequence()
                .thenExecuteAfter(8, () -> {
                    // Reads the last wire cell at z=6, which by the one-per-cell drop is 10; this
                    // checks the layout itself before the plates are judged.
                    int input = level.getBlockState(at(helper, 3, 2, 6)).getValue(RedStoneWireBlock.POWER);
                    helper.assertTrue(input == 10, "摆法本身要给出 10 的输入，实际 " + input);
                    // 普通中继器的贴面版输出总是 15
                    helper.assertTrue(answerAt(level, plain) == 15, "对照（原版中继器的贴面版）恢复成 15，实际 " + answerAt(level, plain));
                    // The retaining plate must pass the measured input (10) through unchanged,
                    // where the plain plate restores it to 15.
                    helper.assertTrue(answerAt(level, retaining) == input, "维持要答输入的那个数（" + input + "），实际 " + answerAt(level, retaining));
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void theDoublePlateWaitsTwiceAsLong(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Both plates get only a ceiling at z=2; the redstone blocks are added later so the moment
        // the input turns on is known.
        BlockPos doublePlate = ceiled(helper, RCRegistry.SURFACE_DOUBLE_REPEATER.get(), 3, 2);
        BlockPos plain       = ceiled(helper, RCRegistry.SURFACE_REPEATER.get(), 8, 2);

        // Sequence delays add up: sources appear at tick 2, the first check runs 3 ticks later and
        // the last 5 ticks after that, 8 ticks after the sources appear.
        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    helper.setBlock(new BlockPos(3, 2, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
                    helper.setBlock(new BlockPos(8, 2, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
                })
                .thenExecuteAfter(3, () -> {
                    // Three ticks after the source the plain plate, rated 2 ticks by the message,
                    // must be lit while the double one, rated 4, must still be off.
                    helper.assertTrue(level.getBlockState(plain).getValue(SurfaceRepeaterBlock.POWERED), "对照（2 tick）这时该亮了");
                    helper.assertFalse(level.getBlockState(doublePlate).getValue(SurfaceRepeaterBlock.POWERED), "双倍（4 tick）这时还不该亮");
                })
                .thenExecuteAfter(5, () -> helper.assertTrue(level.getBlockState(doublePlate).getValue(SurfaceRepeaterBlock.POWERED), "再过几 tick 双倍也该亮了"))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void theDoubleRetainingPlateKeepsTheStrengthAndWaitsTwiceAsLong(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // x=3 列 z=1..3 铺红石线，z=4 挂这片中继器
        for (int z = 1; z <= 3; z++) {
            helper.setBlock(new BlockPos(3, 1, z), Blocks.STONE.defaultBlockState());
            helper.setBlock(new BlockPos(3, 2, z), Blocks.REDSTONE_WIRE.defaultBlockState());
        }
        helper.setBlock(new BlockPos(3, 3, 4), Blocks.STONE.defaultBlockState());
        // Taken before the plate is set; the position does not change, so later reads see the
        // plate.
        BlockPos twin = at(helper, 3, 2, 4);
        helper.setBlock(new BlockPos(3, 2, 4), plate(RCRegistry.SURFACE_DOUBLE_RETAINING_REPEATER.get(), Direction.NORTH));

        // The source goes on at tick 4 on top of the first wire cell, replacing it, so the wire
        // reads 15 at z=2 and 14 at z=3, the value the retaining check expects; the unlit check
        // comes 3 ticks after the source and the lit check 6 ticks after that.
        helper.startSequence()
                .thenExecuteAfter(4, () -> source(helper, 3, 1, true))
                .thenExecuteAfter(3, () -> helper.assertFalse(level.getBlockState(twin).getValue(SurfaceRepeaterBlock.POWERED), "双倍：3 tick 时还不该亮"))
                .thenExecuteAfter(6, () -> {
                    helper.assertTrue(level.getBlockState(twin).getValue(SurfaceRepeaterBlock.POWERED), "双倍：几 tick 之后该亮了");
                    helper.assertTrue(answerAt(level, twin) == 14, "维持：答输入的那个 14，实际 " + answerAt(level, twin));
                })
                .thenSucceed();
    }

    // ========================== 三件套各自放下自己的孪生 ==========================

    @GameTest(template = "empty")
    public void theThreeItemsPlaceTheirOwnTwinOnAWall(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // floor and twins are parallel arrays: the item of floor[i] is expected to place twins[i].
        Block[] floor = {RCRegistry.RETAINING_REPEATER.get(), RCRegistry.DOUBLE_REPEATER.get(),
                RCRegistry.DOUBLE_RETAINING_REPEATER.get()};
        Block[] twins = {RCRegistry.SURFACE_RETAINING_REPEATER.get(), RCRegistry.SURFACE_DOUBLE_REPEATER.get(),
                RCRegistry.SURFACE_DOUBLE_RETAINING_REPEATER.get()};

        // One stone per item at z=2, 4 and 6, leaving an empty cell between neighbours.
        for (int i = 0, z = 2; i < floor.length; i++, z += 2) {
            helper.setBlock(new BlockPos(3, 1, z), Blocks.STONE.defaultBlockState());
        }

        helper.startSequence()
                .thenExecuteAfter(1, () -> {
                    for (int i = 0, z = 2; i < floor.length; i++, z += 2) {
                        ItemStack stack = new ItemStack(floor[i].asItem());
                        // The hit is on the stone's EAST face, so the new block is expected in the
                        // cell to the east, (4,1,z).
                        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at(helper, 3, 1, z)),
                                Direction.EAST, at(helper, 3, 1, z), false);
                        // Placement is invoked directly with a UseOnContext that has a null
                        // player.
                        InteractionResult placed = SurfaceVariableRepeaterPlacement.tryPlace(
                                new UseOnContext(level, null, InteractionHand.MAIN_HAND, stack, hit));

                        // A null result and a result that does not consume the action both fail
                        // the test.
                        helper.assertTrue(placed != null && placed.consumesAction(),
                                floor[i] + " 点在墙上该能放下，实际 " + placed);
                        BlockState state = level.getBlockState(at(helper, 4, 1, z));
                        helper.assertTrue(state.getBlock() == twins[i],
                                floor[i] + " 放下的该是它自己的孪生，实际 " + state.getBlock());
                        // MOUNT must be WEST, the side facing the clicked stone at x=3.
                        helper.assertTrue(state.getValue(SurfaceDiodeBlock.MOUNT) == Direction.WEST,
                                floor[i] + " 该挂在那块石头的东面（MOUNT=WEST），实际 " + state.getValue(SurfaceDiodeBlock.MOUNT));
                    }
                })
                .thenSucceed();
    }

    // ========================== 贴面之间的联动 ==========================

    private static int power(ServerLevel level, BlockPos pos) {
        // The state at pos must have SurfaceWireBlock.POWER, otherwise getValue throws.
        return level.getBlockState(pos).getValue(SurfaceWireBlock.POWER);
    }

    /** x 列 z=1..4 垫石头，z=1..2 是红石线，z=3 挂中继器（朝北），z=4 是贴地的贴面红石。返回贴面位置。 */
    private static BlockPos outToSheet(GameTestHelper helper, Block twin, int x) {
        // Stone floor under all four cells; the wire at z=1..2 and the sheet at z=4 rest on it,
        // while the plate at z=3 hangs from the stone above.
        for (int z = 1; z <= 4; z++) helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(x, 2, 1), Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(new BlockPos(x, 2, 2), Blocks.REDSTONE_WIRE.defaultBlockState());
        // With a source west of z=1 the wire reads 15 at z=1 and 14 at z=2, the cell feeding the
        // plate.
        helper.setBlock(new BlockPos(x, 3, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(x, 2, 3), plate(twin, Direction.NORTH));
        // withFace with DOWN lays the sheet on the floor stone below it.
        helper.setBlock(new BlockPos(x, 2, 4), SurfaceWireBlock.withFace(
                RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN));
        return at(helper, x, 2, 4);
    }

    @GameTest(template = "empty")
    public void aRetainingPlateDrivesASurfaceSheet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Same layout at x=3 and x=8; the sources at x=2 and x=7 sit directly west of each first
        // wire cell.
        BlockPos retaining = outToSheet(helper, RCRegistry.SURFACE_RETAINING_REPEATER.get(), 3);
        BlockPos plain     = outToSheet(helper, RCRegistry.SURFACE_REPEATER.get(), 8);
        source(helper, 2, 1, true);
        source(helper, 7, 1, true);

        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    int into = level.getBlockState(at(helper, 3, 2, 2)).getValue(RedStoneWireBlock.POWER);
                    helper.assertTrue(into == 14, "输入该是 14，实际 " + into);
                    // The retaining plate must put the input value 14 into the sheet, while the
                    // plain control puts in 15.
                    helper.assertTrue(power(level, retaining) == 14, "维持那一片该把 14 送进贴面红石粉，实际贴面读到 " + power(level, retaining));
                    helper.assertTrue(power(level, plain) == 15, "对照（普通中继器的贴面版）该送 15，实际贴面读到 " + power(level, plain));
                })
                .thenSucceed();
    }

    // ========================== 贴面喂进去的，维持那一片接得住 ==========================

    @GameTest(template = "empty")
    public void aRetainingPlateReadsASurfaceSheetAndDrivesDust(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // x=3 列沿 z：z=1 贴面红石 → z=2 中继器（挂在顶上石头底面）→ z=3 红石线；红石块在贴面东侧
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 3, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetCell = at(helper, 3, 2, 1);   // 贴面：挂在 z=1 石头顶上
        helper.setBlock(new BlockPos(3, 2, 1), SurfaceWireBlock.withFace(
                RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN));
        BlockPos platePos = at(helper, 3, 2, 2);
        helper.setBlock(new BlockPos(3, 2, 2), plate(RCRegistry.SURFACE_RETAINING_REPEATER.get(), Direction.NORTH));
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE.defaultBlockState());
        BlockPos out = at(helper, 3, 2, 3);
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 0), Blocks.STONE.defaultBlockState());   // z 向那头也封死
        // The redstone block at (4,2,1), east of the sheet, is the sheet's source.
        source(helper, 4, 1, true);

        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    // The sheet must read 15 from the adjacent block and the plate must be powered
                    // by it; the wire after the plate may read 14 or 15, not one exact value.
                    int sheet = power(level, sheetCell);
                    helper.assertTrue(sheet == 15, "喂进贴面的源就是 15，实际 " + sheet);
                    helper.assertTrue(level.getBlockState(platePos).getValue(SurfaceRepeaterBlock.POWERED), "贴面有 15，中继器就该通");
                    int driven = level.getBlockState(out).getValue(RedStoneWireBlock.POWER);
                    helper.assertTrue(driven >= 14, "输出的粉该读到 14 或 15，实际 " + driven);
                })
                .thenSucceed();
    }

    // ========================== 一墙一筒，竖着挂的贴面也得 touch ==========================

    /** 一面墙：x-1 列 z=1..3 是石头，x 列依次挂贴面红石、中继器、贴面红石（都在墙东面）。
      * 返回南端那片贴面 (x, 1, 3)。 */

    private static BlockPos wallRow(GameTestHelper helper, Block twin, int x, int row) {
        // 墙：x-1 列贯通，贴面和中继器都挂在它东面（MOUNT=WEST）。
        for (int z = 1; z <= 3; z++) helper.setBlock(new BlockPos(x - 1, 1, z), Blocks.STONE.defaultBlockState());
        // withFace WEST hangs the sheet on the east face of the wall stone at x-1.
        helper.setBlock(new BlockPos(x, 1, 1), SurfaceWireBlock.withFace(
                RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.WEST));
        // The plate hangs on the same wall between the two sheets, facing NORTH as in the other
        // rigs, so the fed sheet at z=1 is on its north side.
        helper.setBlock(new BlockPos(x, 1, 2), plateOnWall(twin, Direction.WEST, Direction.NORTH));
        helper.setBlock(new BlockPos(x, 1, 3), SurfaceWireBlock.withFace(
                RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.WEST));
        // 源：紧贴第一片贴面的红石块
        helper.setBlock(new BlockPos(x + 1, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // The south sheet is the one read to see whether the signal crossed the plate.
        return at(helper, x, 1, 3);
    }

    /** 按给定挂面和朝向的一片中继器，延迟 1 档。 */
    private static BlockState plateOnWall(Block twin, Direction mount, Direction facing) {
        // wallRow passes WEST here, so the plate hangs on the wall stone like the sheets beside
        // it.
        return twin.defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, mount)
                .setValue(SurfaceDiodeBlock.FACING, facing)
                .setValue(SurfaceRepeaterBlock.DELAY, 1);
    }

    @GameTest(template = "empty")
    public void aWallRowOfSheetPlateSheet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 两路各自有源：x=3 那路用维持版，x=8 那路用普通版作对照。
        BlockPos retaining = wallRow(helper, RCRegistry.SURFACE_RETAINING_REPEATER.get(), 3, 1);
        // The second row uses wall stones at x=7 and a redstone block at x=9, so it does not touch
        // the row at x=3, whose block is at x=4.
        BlockPos plain     = wallRow(helper, RCRegistry.SURFACE_REPEATER.get(), 8, 1);

        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    // Only the x=3 row is checked at its input sheet and plate; the control row is
                    // checked at its south sheet alone.
                    BlockPos firstIn   = at(helper, 3, 1, 1);
                    BlockPos firstPlate = at(helper, 3, 1, 2);

                    // 源是紧贴的红石块，应为 15
                    helper.assertTrue(power(level, firstIn) == 15, "第一片贴面该被红石块喂到 15，实际 " + power(level, firstIn));
                    helper.assertTrue(level.getBlockState(firstPlate).getValue(SurfaceRepeaterBlock.POWERED),
                            "第一片有 15，维持那一片就该通（作者报的就是这里不通）");
                    // Any positive strength in the south sheet passes, for both rows.
                    helper.assertTrue(power(level, retaining) > 0, "维持那一片该把信号送到南面那片贴面，实际 " + power(level, retaining));
                    // 对照：普通中继器的贴面版应当同样过得了线
                    helper.assertTrue(power(level, plain) > 0, "对照（普通中继器的贴面版）也该送到，实际 " + power(level, plain));
                })
                .thenSucceed();
    }
}
