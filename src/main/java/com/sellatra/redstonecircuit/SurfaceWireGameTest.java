/*
 * Game tests that build small redstone rigs and check how the mod's surface wire, superconducting
 * surface wire, surface repeater and comparator, surface torch and surface pressure plate behave,
 * many of them against vanilla blocks in the same layout. Each test places blocks through
 * helper.setBlock at structure-relative positions, then queues checks on helper.startSequence,
 * where every thenExecuteAfter delay counts from the step before it. Readings go through
 * ServerLevel at world positions, so relative coordinates are converted with at first. Several
 * tests also write component slots into InnerRedstoneStore and notify InnerRedstoneNetwork, then
 * check that a sheet and the wire inside a neighbouring block both go dark once the outside source
 * is removed. The per-mount tests clear and rebuild one rig around the same cell for all six
 * directions inside a single sequence.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.SurfaceDiodeBlock;
import com.sellatra.redstonecircuit.block.SurfacePressurePlateBlock;
import com.sellatra.redstonecircuit.block.SurfaceSuperconductingPlacement;
import com.sellatra.redstonecircuit.block.SurfaceTorchBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireEntity;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.SolverNotifications;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 贴面红石粉、超导贴面粉、贴面中继器/比较器、贴面火把和贴面压力板的游戏测试。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class SurfaceWireGameTest {

    /** 测试结构里的相对坐标换成世界坐标。 */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        // helper.setBlock and helper.spawn take structure-relative coordinates, but ServerLevel
        // calls such as getBlockState, getBlockEntity and getSignal need world coordinates. Every
        // position later read through level goes through this conversion, while positions handed
        // back to the helper stay relative; mixing the two reads or writes a different cell.
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    private static BlockState sheet(Direction normal) {
        // Produces a state with one face by passing the block's default state through
        // SurfaceWireBlock.withFace with the mount direction; the corner tests call withFace a
        // second time on such a state to get a cell with two faces.
        return SurfaceWireBlock.withFace(RCRegistry.SURFACE_WIRE.get().defaultBlockState(), normal);
    }

    private static int power(ServerLevel level, BlockPos pos) {
        // BlockState.getValue throws IllegalArgumentException when the block at the position lacks
        // the property, so if a sheet has dropped or was never placed the test fails with an
        // exception instead of reading zero. The position must already be absolute, as returned by
        // at.
        return level.getBlockState(pos).getValue(SurfaceWireBlock.POWER);
    }

    /**
     * 墙在 x=2，三格贴面粉沿 z 铺在 x=3、挂载朝西：每跳少一，撤源后整条归零。
     */
    @GameTest(template = "empty")
    public void aWallSheetCarriesAndDecays(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The three stone blocks at x=2 are the wall; each sheet at x=3 mounts WEST, so its
        // support is the stone directly west of it, and every sheet in the run has one.
        for (int z = 2; z <= 4; z++) {
            helper.setBlock(new BlockPos(2, 1, z), Blocks.STONE.defaultBlockState());
        }
        BlockPos near = at(helper, 3, 1, 2);
        BlockPos mid = at(helper, 3, 1, 3);
        BlockPos far = at(helper, 3, 1, 4);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        helper.setBlock(new BlockPos(3, 1, 3), sheet(Direction.WEST));
        helper.setBlock(new BlockPos(3, 1, 4), sheet(Direction.WEST));
        // 源头贴在第一格旁边
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Delays add up: readings are checked at tick 4, the source is removed at tick 12 and the
        // decay is checked at tick 24. Worked numbers: the sheet beside the source holds 15, each
        // further cell loses one hop, so the run reads 15, 14, 13.
        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(level.getBlockEntity(near) instanceof SurfaceWireEntity,
                            "贴面粉必须带方块实体，否则渲染器无从下手");
                    // Each message appends the actual reading so a failure shows how far the run
                    // is off.
                    helper.assertTrue(power(level, near) == 15, "源头旁边就是 15，实际 " + power(level, near));
                    helper.assertTrue(power(level, mid) == 14, "第一跳 14，实际 " + power(level, mid));
                    helper.assertTrue(power(level, far) == 13, "第二跳 13，实际 " + power(level, far));
                })
                .thenExecuteAfter(8, () -> helper.setBlock(new BlockPos(4, 1, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(12, () -> {
                    // Only the first and last cells are checked after removal; a zero at both ends
                    // of a three-cell run leaves the middle with no powered neighbour.
                    helper.assertTrue(power(level, near) == 0, "撤掉源头就该归零，实际 " + power(level, near));
                    helper.assertTrue(power(level, far) == 0, "整条都该归零，实际 " + power(level, far));
                })
                .thenSucceed();
    }

    /**
     * 被火把从下方强充能的方块，侧面的贴面粉和顶上的原版粉一样读到 15；撤掉火把归零。
     */
    @GameTest(template = "empty")
    public void aStronglyPoweredBlockLightsTheSheetOnItsSide(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉在 (3,3,2) 贴着 (3,3,3)；火把立在 (3,1,3) 上，强充能它上方的 (3,3,3)
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 3, 3), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 3, 2);
        // Mount SOUTH makes the stone one block south of the sheet its support, which is the block
        // the torch powers from below.
        helper.setBlock(new BlockPos(3, 3, 2), sheet(Direction.SOUTH));
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.REDSTONE_TORCH.defaultBlockState());

        // Readings at tick 4, torch removed at tick 12, zero checked at tick 24.
        helper.startSequence()
                .thenExecuteAfter(4, () -> helper.assertTrue(power(level, sheetPos) == 15,
                        "强充能方块侧面的粉该和顶上的原版粉一样是 15，实际 " + power(level, sheetPos)))
                .thenExecuteAfter(8, () -> helper.setBlock(new BlockPos(3, 2, 3), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(12, () -> helper.assertTrue(power(level, sheetPos) == 0,
                        "撤掉火把就该归零，实际 " + power(level, sheetPos)))
                .thenSucceed();
    }

    /**
     * 贴面粉在自己平面上的读数：贴着的支撑块答，平面外不答；
     * 环内连着线的一侧答，没连上的一侧不答。
     */
    @GameTest(template = "empty")
    public void aSheetAnswersLikeVanillaInItsOwnPlane(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 墙在 x=2，粉在 (3,1,3) 挂载朝西
        for (int z = 2; z <= 4; z++) {
            helper.setBlock(new BlockPos(2, 1, z), Blocks.STONE.defaultBlockState());
        }
        BlockPos support = at(helper, 2, 1, 3);
        BlockPos sheetPos = at(helper, 3, 1, 3);
        helper.setBlock(new BlockPos(3, 1, 3), sheet(Direction.WEST));
        // 北侧连上一根贴面粉
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        // 红石块在粉的东侧，把粉点亮
        helper.setBlock(new BlockPos(4, 1, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    BlockState sample = level.getBlockState(sheetPos);
                    helper.assertTrue(sample.getValue(SurfaceWireBlock.POWER) > 0,
                            "先得通电，实际 " + sample.getValue(SurfaceWireBlock.POWER));

                    // BlockState.getSignal takes the direction pointing from the asking neighbour
                    // toward this block, so the asker sits on the opposite side: EAST means the
                    // asker is west, which is the support at x=2.
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.EAST) > 0,
                            "贴着的那一块要答（原版粉也给脚下那块供电）");
                    // WEST means the asker is east, the redstone block's cell, which lies on the
                    // side opposite the mount.
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.WEST) == 0,
                            "平面外不答（原版粉不给它上面的方块供电）");
                    // SOUTH means the asker is north, the cell holding the second sheet, so a
                    // connected side must answer.
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.SOUTH) > 0,
                            "环内连上的那一侧要答");
                    // NORTH means the asker is south, an empty cell with nothing connected, so it
                    // must read zero.
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.NORTH) == 0,
                            "没连上的环内方向不答");
                    helper.assertTrue(support != null, "支撑方块只是一个位置");
                })
                .thenSucceed();
    }

    /**
     * 地面原版粉正上方挂一颗墙面贴面粉：贴面粉比原版粉低一跳。
     */
    @GameTest(template = "empty")
    public void aSheetAboveAVanillaWireIsFed(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 原版粉在 (3,1,2)，贴面粉在它上方 (3,2,2) 挂载朝西
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // Vanilla redstone wire cannot stay on air, so the floor wire gets stone below it.
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.REDSTONE_WIRE.defaultBlockState());
        // 贴面粉的支撑块
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.STONE.defaultBlockState());
        BlockPos onWall = at(helper, 3, 2, 2);
        helper.setBlock(new BlockPos(3, 2, 2), sheet(Direction.WEST));
        // The redstone block touches the floor wire from the east; the wall sheet above has no
        // direct contact with it and can only be fed through the floor wire.
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    BlockState floor = level.getBlockState(at(helper, 3, 1, 2));
                    helper.assertTrue(floor.getValue(RedStoneWireBlock.POWER) > 0,
                            "地面那颗粉先要亮，实际 " + floor.getValue(RedStoneWireBlock.POWER));
                    // The expected value follows the floor wire rather than a fixed number.
                    // Worked: a floor wire at 15 must leave the sheet right above it at 14; at 12
                    // the sheet would have to read 11.
                    helper.assertTrue(power(level, onWall) == floor.getValue(RedStoneWireBlock.POWER) - 1,
                            "墙上那颗要比地面那颗低一跳：地面 " + floor.getValue(RedStoneWireBlock.POWER)
                                    + "，墙上 " + power(level, onWall));
                })
                .thenSucceed();
    }

    /**
     * 贴面粉东边那格放原版粉：原版粉朝它连线，贴面粉也把它当邻线。
     */
    @GameTest(template = "empty")
    public void aVanillaWireDrawsALineTowardsTheSheet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉在 (3,1,2) 挂载朝北，支撑块是 (3,1,1)
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        BlockPos front = at(helper, 3, 1, 2);
        // 原版粉在 (4,1,2)，下面垫石头
        helper.setBlock(new BlockPos(4, 0, 2), Blocks.STONE.defaultBlockState());
        BlockPos wire = at(helper, 4, 1, 2);
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.NORTH));

        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    BlockState sample = level.getBlockState(wire);
                    // RedStoneWireBlock.WEST holds a RedstoneSide, and isConnected is true for
                    // both SIDE and UP, so either counts as a line drawn toward the sheet's cell.
                    helper.assertTrue(sample.getValue(RedStoneWireBlock.WEST).isConnected(),
                            "原版粉朝西（我们这一格）应当算连上，实际 " + sample.getValue(RedStoneWireBlock.WEST));
                    // The link is checked from the sheet's side too: adjacentWire is asked from
                    // the sheet's cell toward EAST, the vanilla wire's cell.
                    helper.assertTrue(SurfaceWireBlock.adjacentWire(level, front, Direction.EAST),
                            "我们这一侧也要把东边那格当邻线（两格相邻，电就通）");
                })
                .thenSucceed();
    }

    /**
     * 墙没了，贴面粉也没了。
     */
    @GameTest(template = "empty")
    public void aSheetFallsWithItsWall(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));

        // The wall is removed at tick 4 and the cell must be air by tick 12; isAir fails if any
        // remnant state is left in the cell.
        helper.startSequence()
                .thenExecuteAfter(4, () -> helper.setBlock(new BlockPos(2, 1, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(8, () -> helper.assertTrue(level.getBlockState(sheetPos).isAir(),
                        "支撑没了粉就该消失，实际 " + level.getBlockState(sheetPos)))
                .thenSucceed();
    }

    /**
     * 吊顶：UP 挂载和其它挂载一样导电、一样给支撑块供电。
     */
    @GameTest(template = "empty")
    public void aCeilingSheetWorksTheSameWay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉在 (3,1,2) 挂载朝上，吊顶是 (3,2,2)，红石块在粉东侧
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.UP));
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(power(level, sheetPos) == 15,
                            "吊顶上的粉一样吃信号，实际 " + power(level, sheetPos));
                    // 贴着吊顶的那一块（上面）要答：提问者在 UP 一侧 ⇒ side = DOWN
                    BlockState sample = level.getBlockState(sheetPos);
                    // DOWN means the asker is above, which is the ceiling stone the sheet hangs
                    // on, so it must answer.
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.DOWN) > 0,
                            "贴着吊顶的那一块（上面）要答：提问者在 UP 一侧 ⇒ side = DOWN");
                    // 平面外（下面）不答
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.UP) == 0,
                            "平面外（下面）不答");
                })
                .thenSucceed();
    }

    /**
     * 旁边的方块里埋着一颗朝粉输出 15 的拉杆：粉读到 15。
     */
    @GameTest(template = "empty")
    public void aSheetReadsTheComponentInsideAHostBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉在 (3,1,2) 挂载朝西，墙是 (2,1,2)
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        // 宿主是粉东边的石头，里面埋一颗朝西、强度 15 的拉杆
        BlockPos host = at(helper, 4, 1, 2);
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.STONE.defaultBlockState());
        // The slot is written into the store before the network calls below, so the recomputation
        // they start already sees a lever with powered set and power 15.
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot lever = new Slot(ComponentType.LEVER);
        lever.powered = true;
        lever.power = 15;
        lever.facing = Direction.WEST;
        store.getOrCreate(host).setSlot(lever);
        store.markDirty();
        // 宿主里的槽位变了，通知周围重新读数
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, host);

        helper.startSequence()
                .thenExecuteAfter(6, () -> helper.assertTrue(power(level, sheetPos) == 15,
                        "宿主里那颗拉杆朝西答 15，旁边的粉就是 15，实际 " + power(level, sheetPos)))
                .thenSucceed();
    }

    /**
     * 粉北边那格是埋着线的宿主方块：粉通电后也要向它答信号。
     */
    @GameTest(template = "empty")
    public void aSheetPowersAHostBlockBesideIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉在 (3,1,2) 挂载朝西，墙是 (2,1,2)
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        // 粉的北边那格是宿主，里面埋一颗朝南的线
        BlockPos host = at(helper, 3, 1, 1);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // The dust slot is given power 15 directly and faces SOUTH, toward the sheet; no
        // InnerRedstoneNetwork call follows, so the sheet is lit by the redstone block alone.
        Slot dust = new Slot(ComponentType.DUST);
        dust.power = 15;
        dust.facing = Direction.SOUTH;
        store.getOrCreate(host).setSlot(dust);
        store.markDirty();

        // 红石块在粉的东侧，把粉点亮
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    BlockState sample = level.getBlockState(sheetPos);
                    helper.assertTrue(sample.getValue(SurfaceWireBlock.POWER) > 0, "先得通电");
                    // 宿主在粉的北边：提问者在北 ⇒ side = SOUTH
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.SOUTH) > 0,
                            "北边那格是宿主方块，也要答（原版靠信号源判这个）");
                    // UP means the asker is below the sheet, a cell with no host and no
                    // connection, so it must read zero.
                    helper.assertTrue(sample.getSignal(level, sheetPos, Direction.UP) == 0,
                            "环内没有连接的普通方块不答");
                })
                .thenSucceed();
    }

    /**
     * 粉和宿主里的线互相喂电：撤源之后两边都要灭，不能互相锁住。
     */
    @GameTest(template = "empty")
    public void aSheetDoesNotLatchWithTheWireInsideAHostBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉在 (3,1,2) 挂载朝西，墙是 (2,1,2)
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // A second wall stone at z=3 stands next to the sheet's own support.
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        // 宿主在粉的北边，里面埋一颗朝南的线
        BlockPos host = at(helper, 3, 1, 1);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // The dust slot gets no power here; it starts from whatever Slot holds by default and can
        // only be raised by the sheet.
        Slot dust = new Slot(ComponentType.DUST);
        dust.facing = Direction.SOUTH;
        store.getOrCreate(host).setSlot(dust);
        store.markDirty();

        // 红石块在粉的东侧
        BlockPos source = new BlockPos(4, 1, 2);
        helper.setBlock(source, Blocks.REDSTONE_BLOCK.defaultBlockState());
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, host);
        // Power is checked at tick 8, the source is removed at tick 17 and both sides are read at
        // tick 37.
        helper.startSequence()
                .thenExecuteAfter(8, () -> helper.assertTrue(power(level, sheetPos) > 0, "先得通电"))
                // 撤掉红石块，手动通知粉和宿主
                .thenExecuteAfter(9, () -> {
                    helper.setBlock(source, Blocks.AIR.defaultBlockState());
                    // The sheet is told its neighbourhood changed right after the removal, with
                    // its own block and position as the source, and the host is pushed through
                    // notifyOutputChangedNow in the same tick, so both sides start re-evaluating
                    // together.
                    level.neighborChanged(sheetPos, level.getBlockState(sheetPos).getBlock(), sheetPos);
                    InnerRedstoneNetwork.notifyOutputChangedNow(level, host);
                })
                .thenExecuteAfter(20, () -> {
                    int over = power(level, sheetPos);
                    // A host whose slot was cleared counts as zero, so an emptied slot passes as
                    // dark rather than failing on null.
                    int inside = store.slotAt(host) == null ? 0 : store.slotAt(host).power;
                    helper.assertTrue(over == 0 && inside == 0,
                            "撤源之后两边都该灭，实际 墙上 " + over + "、方块里 " + inside);
                })
                .thenSucceed();
    }

    /**
     * 宿主里装着线时，粉答给宿主的读数要比粉自己少一跳。
     */
    @GameTest(template = "empty")
    public void aSheetChargesTheHopToOneOfOurOwnHosts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉贴在普通块上（墙是 (2,1,2)），粉的西边是宿主、宿主里埋一颗朝东的线
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        // The host is the wall itself, the block the sheet mounts on, and its dust slot faces EAST
        // toward the sheet.
        BlockPos host = at(helper, 2, 1, 2);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot dust = new Slot(ComponentType.DUST);
        dust.facing = Direction.EAST;
        store.getOrCreate(host).setSlot(dust);
        store.markDirty();

        // 红石块在宿主西边
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, host);
        helper.startSequence()
                .thenExecuteAfter(8, () -> {
                    int power = power(level, sheetPos);
                    helper.assertTrue(power > 0, "先得通电，实际 " + power);
                    // EAST means the asker is west, the host. Worked: if the sheet holds 14, the
                    // host must be answered 13.
                    int answer = level.getBlockState(sheetPos).getSignal(level, sheetPos, Direction.EAST);
                    helper.assertTrue(answer == power - 1,
                            "宿主里装着线，粉答它就该少一跳：粉 = " + power + "，答给宿主 " + answer);
                })
                .thenSucceed();
    }

    /**
     * 火把在粉的北边：撤掉火把之后粉和宿主里的线都要灭。
     */
    @GameTest(template = "empty")
    public void aTorchBesideTheSheetDoesNotLatch(GameTestHelper helper) {
        // With x=2 the host is at (2,1,2), the sheet at (3,1,2), and the torch stands one cell
        // north of the sheet on a stone placed under it.
        torchRig(helper, 2, new BlockPos(3, 1, 1));
    }

    /**
     * 红石块从外面点亮粉，粉再喂宿主里的线：撤源之后两边都要灭。
     */
    @GameTest(template = "empty")
    public void aSheetEnergisedFromOutsideDoesNotLatchWithTheWireItFeeds(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉贴在普通块上（墙是 (2,1,2)），粉的西边是宿主、宿主里埋一颗朝东的线
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        BlockPos host = at(helper, 2, 1, 2);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot dust = new Slot(ComponentType.DUST);
        dust.facing = Direction.EAST;
        store.getOrCreate(host).setSlot(dust);
        store.markDirty();

        // 红石块在粉的北边
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, host);
        helper.startSequence()
                .thenExecuteAfter(8, () -> {
                    helper.assertTrue(power(level, sheetPos) > 0, "先得通电");
                    // The null check comes first so a missing slot fails the assertion instead of
                    // throwing.
                    helper.assertTrue(store.slotAt(host) != null && store.slotAt(host).power > 0,
                            "方块里那颗要吃这一口");
                })
                .thenExecuteAfter(9, () -> helper.setBlock(new BlockPos(3, 1, 1), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(40, () -> {
                    int over = power(level, sheetPos);
                    int inside = store.slotAt(host) == null ? 0 : store.slotAt(host).power;
                    helper.assertTrue(over == 0 && inside == 0,
                            "撤源之后两边都该灭，实际 墙上 " + over + "、方块里 " + inside);
                })
                .thenSucceed();
    }

    /**
     * x 是宿主所在列，粉在 x+1 挂载朝西贴着宿主，宿主里埋一颗朝东的线；
     * 火把立在 torch（下面垫一块石头），过一阵撤掉，两边都要灭。
     */
    private static void torchRig(GameTestHelper helper, int x, BlockPos torch) {
        // The host stone is also the wall the sheet mounts on.
        helper.setBlock(new BlockPos(x, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(x + 1, 1, 2), sheet(Direction.WEST));
        // A redstone torch needs a block under it, so stone goes one below the torch position.
        helper.setBlock(new BlockPos(torch.getX(), torch.getY() - 1, torch.getZ()), Blocks.STONE.defaultBlockState());
        helper.setBlock(torch, Blocks.REDSTONE_TORCH.defaultBlockState());

        BlockPos host = at(helper, x, 1, 2);
        BlockPos sheetPos = at(helper, x + 1, 1, 2);
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot dust = new Slot(ComponentType.DUST);
        dust.facing = Direction.EAST;
        store.getOrCreate(host).setSlot(dust);
        store.markDirty();

        // 拆火把之前记下读数，写进失败信息
        final int[] before = new int[3];
        // Readings are taken at tick 6, the torch is removed at tick 9 and both sides are checked
        // at tick 49.
        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    before[0] = power(level, sheetPos);
                    before[1] = store.slotAt(host) == null ? 0 : store.slotAt(host).power;
                    before[2] = level.getBlockState(sheetPos).getSignal(level, sheetPos, Direction.EAST);
                })
                .thenExecuteAfter(3, () -> helper.setBlock(torch, Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(40, () -> {
                    int sheet = power(level, sheetPos);
                    int inside = store.slotAt(host) == null ? 0 : store.slotAt(host).power;
                    helper.assertTrue(sheet == 0 && inside == 0,
                            "扒掉火把之后两边都该灭：通电时 粉=" + before[0] + " 方块里=" + before[1]
                                    + "（粉答宿主 " + before[2] + "），之后 粉=" + sheet + " 方块里=" + inside);
                })
                .thenSucceed();
    }

    /**
     * 粉贴在自己的宿主上，红石块在宿主另一侧：撤源之后两边都要灭。
     */
    @GameTest(template = "empty")
    public void aSheetGluedToItsOwnHostDoesNotLatch(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        BlockPos host = at(helper, 2, 1, 2);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot dust = new Slot(ComponentType.DUST);
        dust.facing = Direction.EAST;
        store.getOrCreate(host).setSlot(dust);
        store.markDirty();

        // The redstone block is on the far side of the host from the sheet, so power reaches the
        // sheet only through the host.
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, host);
        // Power is checked at tick 8, the source removed at tick 17 and both sides read at tick
        // 47.
        helper.startSequence()
                .thenExecuteAfter(8, () -> {
                    helper.assertTrue(power(level, sheetPos) > 0, "先得通电");
                    helper.assertTrue(store.slotAt(host) != null && store.slotAt(host).power > 0,
                            "方块里那颗也要通电");
                })
                .thenExecuteAfter(9, () -> helper.setBlock(new BlockPos(1, 1, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(30, () -> {
                    int over = power(level, sheetPos);
                    int inside = store.slotAt(host) == null ? 0 : store.slotAt(host).power;
                    helper.assertTrue(over == 0 && inside == 0,
                            "撤源之后两边都该灭，实际 墙上 " + over + "、方块里 " + inside);
                })
                .thenSucceed();
    }

    /**
     * 宿主里的线被红石块点到 15，旁边的贴面粉读到 14。
     */
    @GameTest(template = "empty")
    public void aSheetBelowAHostHoldingAWirePaysOneHop(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        // 宿主在粉的北边，里面埋一颗朝南的线；红石块在宿主东边
        BlockPos host = at(helper, 3, 1, 1);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE.defaultBlockState());
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot dust = new Slot(ComponentType.DUST);
        dust.facing = Direction.SOUTH;
        store.getOrCreate(host).setSlot(dust);
        // The redstone block is east of the host and not next to the sheet, so the sheet can only
        // be fed by the host's wire.
        helper.setBlock(new BlockPos(4, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
        store.markDirty();
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, host);

        helper.startSequence()
                .thenExecuteAfter(8, () -> {
                    int power = power(level, sheetPos);
                    // Worked: the host's wire sits beside the redstone block at 15, and one hop to
                    // the sheet leaves 14.
                    helper.assertTrue(power == 14,
                            "方块里那颗是 15，墙上的粉应当是 14，实际 " + power);
                })
                .thenSucceed();
    }

    /**
     * 平面外（东边）那颗亮着的原版粉不能点亮贴面粉。
     */
    @GameTest(template = "empty")
    public void aSheetDoesNotLeakOutOfItsPlane(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), sheet(Direction.WEST));
        // Stone goes under the vanilla wire so it stays placed.
        helper.setBlock(new BlockPos(4, 0, 2), Blocks.STONE.defaultBlockState());
        BlockPos outside = at(helper, 4, 1, 2);
        // The vanilla wire is east of the sheet, on the side opposite the WEST mount, and the
        // redstone block beyond it keeps it at 15.
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(new BlockPos(5, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    BlockState wire = level.getBlockState(outside);
                    helper.assertTrue(wire.getValue(RedStoneWireBlock.POWER) == 15,
                            "平面外那颗原版粉自己是满的，实际 " + wire.getValue(RedStoneWireBlock.POWER));
                    helper.assertTrue(power(level, sheetPos) == 0,
                            "它不在环内，墙上这颗不该被它点亮，实际 " + power(level, sheetPos));
                })
                .thenSucceed();
    }

    /**
     * 同一摆法两组：z=3 用原版粉、z=9 用地面贴面粉，读数和中继器状态都要一致。
     */
    @GameTest(template = "empty")
    public void aFloorSheetMatchesVanillaDustInTheSameRig(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The two rigs are six blocks apart along z, so nothing in one row touches the other.
        for (int z : new int[]{3, 9}) {
            for (int x = 2; x <= 4; x++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
            }
        }
        // A vanilla repeater reads from the neighbour its FACING points at, so FACING WEST reads
        // the dust or sheet at x=3 and outputs toward x=5.
        helper.setBlock(new BlockPos(4, 2, 3), Blocks.REPEATER.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        helper.setBlock(new BlockPos(4, 2, 9), Blocks.REPEATER.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // Mount DOWN sets the sheet on the floor stone, the same spot the vanilla wire occupies in
        // the other row.
        helper.setBlock(new BlockPos(3, 2, 9), sheet(Direction.DOWN));
        helper.setBlock(new BlockPos(2, 2, 9), Blocks.REDSTONE_BLOCK.defaultBlockState());
        BlockPos vanillaDust = at(helper, 3, 2, 3);
        BlockPos vanillaGate = at(helper, 4, 2, 3);
        BlockPos sheetPos = at(helper, 3, 2, 9);
        BlockPos gatePos = at(helper, 4, 2, 9);

        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    int vanillaPower = level.getBlockState(vanillaDust).getValue(RedStoneWireBlock.POWER);
                    int ourPower = power(level, sheetPos);
                    boolean vanillaLit = level.getBlockState(vanillaGate).getValue(BlockStateProperties.POWERED);
                    boolean ourLit = level.getBlockState(gatePos).getValue(BlockStateProperties.POWERED);
                    // The control is asserted first so a failing layout is reported before the two
                    // rows are compared.
                    helper.assertTrue(vanillaLit, "对照组的原版中继器该亮（否则是摆法本身不对），实际没亮");
                    helper.assertTrue(vanillaPower == ourPower,
                            "读数要对齐：原版 " + vanillaPower + " / 我们 " + ourPower);
                    // Only agreement with vanilla is required here; the lit check above already
                    // fixes the value.
                    helper.assertTrue(ourLit == vanillaLit,
                            "同一摆法下中继器状态要对齐：原版 " + vanillaLit + " / 我们 " + ourLit);
                })
                .thenSucceed();
    }

    /**
     * 墙面中继器背后是一颗亮着的地面贴面粉：中继器要点亮。
     */
    @GameTest(template = "empty")
    public void aWallDiodeReadsAFloorSheetAtItsBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(3, 1, 9), Blocks.STONE.defaultBlockState());
        // This stone is the support for the repeater mounted EAST.
        helper.setBlock(new BlockPos(4, 2, 8), Blocks.STONE.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 2, 9);
        BlockPos gatePos = at(helper, 3, 2, 8);
        helper.setBlock(new BlockPos(3, 2, 9), sheet(Direction.DOWN));
        // FACING SOUTH points from the repeater at the sheet, the same way buildStrongRig sets
        // FACING to the input side.
        helper.setBlock(new BlockPos(3, 2, 8), RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.EAST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.SOUTH));
        // The redstone block touches the sheet only, not the repeater.
        helper.setBlock(new BlockPos(2, 2, 9), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    helper.assertTrue(power(level, sheetPos) == 15, "粉先得亮，实际 " + power(level, sheetPos));
                    helper.assertTrue(level.getBlockState(gatePos).getValue(SurfaceDiodeBlock.POWERED),
                            "墙面中继器背对着亮着的粉，该亮");
                })
                .thenSucceed();
    }

    /**
     * 六种挂载逐一摆：粉四周除源那一侧都是石头。支撑块被弱充能，平面外那块不答，
     * 正对源的那块吃满 15，其余并排方块不充能。
     */
    @GameTest(template = "empty")
    public void aSheetWeaklyPowersItsSupportOnEveryMount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Direction.values() yields six mounts in the order DOWN, UP, NORTH, SOUTH, WEST, EAST.
        var mounts = Direction.values();
        var sequence = helper.startSequence();
        for (int step = 0; step < mounts.length; step++) {
            Direction mount = mounts[step];
            // Delays grow with the step, so the rigs are built and checked at ticks 4, 12, 24, 40,
            // 60 and 84. The rig is built and asserted in the same step, so the sheet's power must
            // already be 15 when the setBlock calls return.
            sequence = sequence.thenExecuteAfter(4 * (step + 1), () -> {
                buildCensusRig(helper, mount);
                helper.assertTrue(power(level, at(helper, 3, 2, 3)) == 15,
                        mount + " 挂载：粉本身要先亮，实际 " + power(level, at(helper, 3, 2, 3)));
                for (Direction probe : Direction.values()) {
                    // The source cell holds the redstone block, not a stone, so it is left out of
                    // the census.
                    if (probe == sourceSide(mount)) {
                        continue;
                    }
                    BlockPos cell = at(helper, 3, 2, 3).relative(probe);
                    // For a solid block, Level.getSignal also takes the strongest direct signal
                    // any neighbour pushes into it, so this measures how powered the surrounding
                    // stone is.
                    int answer = level.getSignal(cell, probe);
                    // The cell opposite the mount lies outside the sheet's plane and must read
                    // zero.
                    if (probe == mount.getOpposite()) {
                        helper.assertTrue(answer == 0,
                                mount + " 挂载：平面外那格不该答（原版粉也不答它上面那块），实际读到 " + answer);
                    } else if (probe == mount) {
                        helper.assertTrue(answer > 0,
                                mount + " 挂载：贴着的支撑方块必须被弱充能，实际读到 " + answer);
                    } else if (probe == sourceSide(mount).getOpposite()) {
                        helper.assertTrue(answer == 15,
                                mount + " 挂载：正对源那一侧的并排方块要吃满强度，实际读到 " + answer);
                    } else {
                        helper.assertTrue(answer == 0,
                                mount + " 挂载：其余并排的实体方块不该被充能，实际读到 " + answer
                                        + "（" + level.getBlockState(cell).getBlock() + "）");
                    }
                }
            });
        }
        sequence.thenSucceed();
    }

    /** 粉的环内一侧放红石块，另一侧放一颗输入面正对粉的贴面中继器。 */
    private static void buildRepeaterRig(GameTestHelper helper, Direction mount) {
        // The repeater sits at the second ring entry, and FACING beside.getOpposite points from
        // the repeater back at the sheet, making the sheet its input.
        Direction beside = SurfaceWireBlock.ring(mount).get(1);
        BlockPos local = new BlockPos(3, 2, 3);
        // 清掉上一种挂载留下的方块
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++)
                    helper.setBlock(local.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
        helper.setBlock(local.relative(mount), Blocks.STONE.defaultBlockState());
        // The repeater's support is on the same side as the sheet's, so both hang in one plane.
        helper.setBlock(local.relative(beside).relative(mount), Blocks.STONE.defaultBlockState());
        helper.setBlock(local.relative(beside), RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, mount)
                .setValue(SurfaceDiodeBlock.FACING, beside.getOpposite()));
        // The source takes the first ring entry, the same side sourceSide returns.
        helper.setBlock(local.relative(SurfaceWireBlock.ring(mount).get(0)), Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.setBlock(local, sheet(mount));
    }

    private static Direction sourceSide(Direction mount) {
        // The census test and buildCensusRig both call this, so the skipped probe and the redstone
        // block's cell always match.
        return SurfaceWireBlock.ring(mount).get(0);
    }

    /** 粉六面除源那一侧都围上石头，源那一侧放红石块。 */
    private static void buildCensusRig(GameTestHelper helper, Direction mount) {
        BlockPos local = new BlockPos(3, 2, 3);
        // Every block this rig places is a direct neighbour of the sheet, so clearing the 3x3x3
        // cube removes the previous mount's rig.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    helper.setBlock(local.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
        // Stone goes on the mount side, which becomes the support, on its opposite, and on every
        // other side except the source.
        for (Direction probe : Direction.values()) {
            if (probe != sourceSide(mount)) {
                helper.setBlock(local.relative(probe), Blocks.STONE.defaultBlockState());
            }
        }
        helper.setBlock(local.relative(sourceSide(mount)), Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.setBlock(local, sheet(mount));
    }

    /**
     * 每种挂载下，环内贴着亮粉的贴面中继器（输入面正对粉）要被点亮。
     */
    @GameTest(template = "empty")
    public void aWallRepeaterBesideALitSheetOnEveryMount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var mounts = Direction.values();
        var sequence = helper.startSequence();
        for (int step = 0; step < mounts.length; step++) {
            Direction mount = mounts[step];
            // Each mount gets 2 ticks to build and 2 more before its checks, so builds run at
            // ticks 2, 6, 10, 14, 18, 22 and checks at 4, 8, 12, 16, 20, 24.
            sequence = sequence.thenExecuteAfter(2, () -> buildRepeaterRig(helper, mount));
            sequence = sequence.thenExecuteAfter(2, () -> {
                Direction beside = SurfaceWireBlock.ring(mount).get(1);
                BlockPos sheetPos = at(helper, 3, 2, 3);
                BlockPos gatePos = sheetPos.relative(beside);
                helper.assertTrue(power(level, sheetPos) == 15,
                        mount + " 挂载：粉要先亮，实际 " + power(level, sheetPos));
                helper.assertTrue(level.getBlockState(gatePos).getValue(SurfaceDiodeBlock.POWERED),
                        mount + " 挂载：环内贴着的中继器（输入面正对粉）该被点亮");
            });
        }
        sequence.thenSucceed();
    }

    /**
     * 火把—粉—粉—方块—中继器一排，地面用原版摆一组，墙面用贴面摆一组；
     * 断言墙面那组，地面那组只写进信息作参考。
     */
    @GameTest(template = "empty")
    public void aTorchDustDustBlockRepeaterRowOnTheFloorAndOnTheWall(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (int x = 2; x <= 6; x++) {
            helper.setBlock(new BlockPos(x, 1, 3), Blocks.STONE.defaultBlockState());
        }
        helper.setBlock(new BlockPos(6, 2, 3), Blocks.REPEATER.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        // The stone between the floor wires and the vanilla repeater is the block the repeater
        // reads.
        helper.setBlock(new BlockPos(5, 2, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.REDSTONE_TORCH.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(new BlockPos(4, 2, 3), Blocks.REDSTONE_WIRE.defaultBlockState());

        // 墙面那组：墙在 x=2，沿 z 铺
        for (int z = 2; z <= 6; z++) {
            helper.setBlock(new BlockPos(2, 2, z), Blocks.STONE.defaultBlockState());
        }
        BlockPos wallGate = at(helper, 3, 2, 6);
        BlockPos wallSheet = at(helper, 3, 2, 4);
        helper.setBlock(new BlockPos(3, 2, 6), RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.NORTH));
        // The stone at z=5 sits between the second wall sheet and the surface repeater, which
        // mounts WEST with FACING NORTH toward it.
        helper.setBlock(new BlockPos(3, 2, 5), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 3), sheet(Direction.WEST));
        helper.setBlock(new BlockPos(3, 2, 4), sheet(Direction.WEST));
        // The torch touches only the first wall sheet.
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.REDSTONE_TORCH.defaultBlockState());
        BlockPos floorGate = at(helper, 6, 2, 3);

        helper.startSequence()
                .thenExecuteAfter(14, () -> {
                    boolean floorLit = level.getBlockState(floorGate).getValue(BlockStateProperties.POWERED);
                    boolean wallLit = level.getBlockState(wallGate).getValue(SurfaceDiodeBlock.POWERED);
                    int floorCharge = level.getSignal(at(helper, 5, 2, 3), Direction.WEST);
                    int wallCharge = level.getSignal(at(helper, 3, 2, 5), Direction.NORTH);
                    // Worked: the torch lights the first wall sheet to 15, and the second, one hop
                    // on, must hold 14.
                    helper.assertTrue(power(level, wallSheet) == 14,
                            "墙上粉2 先得亮（一跳 14），实际 " + power(level, wallSheet));
                    helper.assertTrue(wallLit,
                            "墙面中继器该被点亮：墙上亮=" + wallLit + "（方块读数 " + wallCharge + "）");
                    helper.assertTrue(true,
                            "地面（裸 setBlock 对照，仅供参考）：亮=" + floorLit + "，方块读数 " + floorCharge);
                })
                .thenSucceed();
    }

    /**
     * 漏掉一个求解器会话之后，看门狗要把它关掉，世界还能正常点亮。
     */
    @GameTest(template = "empty")
    public void theWatchdogClearsALeakedSolverSession(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = at(helper, 3, 2, 3);
        // These asserts run right away, before any tick passes; a failing one ends the test at
        // once.
        SolverNotifications.Session session = SolverNotifications.begin(level);
        helper.assertTrue(session != null, "测试环境里应该拿得到一个新会话");
        // Notifying through the session that is never ended leaves a pending entry for the
        // watchdog to find.
        session.notify(pos);
        helper.assertTrue(SolverNotifications.pendingCount(level) > 0, "先得真的攒下一条没发出去的通知");

        // The watchdog is called directly rather than waiting for it to run on its own.
        InnerRedstoneNetwork.watchdog(level);
        helper.assertTrue(SolverNotifications.pendingCount(level) == 0,
                "看门狗必须把漏掉的会话关掉，否则世界会一直僵着");
        helper.assertTrue(SurfaceWireBlock.quietDepth() == 0, "贴面粉的静默计数也必须是 0");

        // A fresh sheet on the floor with a redstone block east of it checks that the level still
        // updates after the watchdog closed the session.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 3), sheet(Direction.DOWN));
        helper.setBlock(new BlockPos(4, 2, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());
        BlockPos sheetPos = at(helper, 3, 2, 3);
        helper.startSequence()
                .thenExecuteAfter(6, () -> helper.assertTrue(power(level, sheetPos) == 15,
                        "看门狗之后世界必须能正常点亮，实际 " + power(level, sheetPos)))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void aTorchDustLineLightsTheRepeaterBehindABlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The vanilla row and the sheet row use the same layout and the same check, at z=3 and
        // z=9.
        aLine(helper, 3, Blocks.REDSTONE_WIRE.defaultBlockState());
        checkLine(helper, level, 3);
    }

    @GameTest(template = "empty")
    public void aTorchSheetLineLightsTheRepeaterBehindABlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        aLine(helper, 9, sheet(Direction.DOWN));
        checkLine(helper, level, 9);
    }

    @GameTest(template = "empty")
    public void aSheetOnTopOfABlockPowersItForTheRepeaterBehind(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Passing null leaves the two wire cells empty; the only conductor is the sheet placed on
        // top of the block behind the repeater.
        aLine(helper, 15, null);
        helper.setBlock(new BlockPos(5, 3, 15), sheet(Direction.DOWN));
        checkLine(helper, level, 15);
    }

    /** 火把—线—线—方块—中继器一排摆在 z 行；wire 为 null 时两格线留空。 */
    private static void aLine(GameTestHelper helper, int z, BlockState wire) {
        // Stone floor under every cell of the row so the torch and any wire have ground.
        for (int x = 2; x <= 6; x++) {
            helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
        }
        helper.setBlock(new BlockPos(5, 2, z), Blocks.STONE.defaultBlockState());
        // FACING WEST makes the repeater read the stone at x=5.
        helper.setBlock(new BlockPos(6, 2, z), Blocks.REPEATER.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        helper.setBlock(new BlockPos(2, 2, z), Blocks.REDSTONE_TORCH.defaultBlockState());
        if (wire != null) {
            helper.setBlock(new BlockPos(3, 2, z), wire);
            helper.setBlock(new BlockPos(4, 2, z), wire);
        }
    }

    /** 中继器亮不亮要和它背后那块方块的原版读数一致。 */
    private static void checkLine(GameTestHelper helper, ServerLevel level, int z) {
        helper.startSequence()
                .thenExecuteAfter(12, () -> {
                    // absolutePos here does the same conversion as at.
                    BlockPos back = helper.absolutePos(new BlockPos(5, 2, z));
                    BlockPos gate = helper.absolutePos(new BlockPos(6, 2, z));
                    // The reference is the call a vanilla repeater facing WEST makes on the block
                    // behind it, so it is vanilla's own reading of that block.
                    int reference = level.getSignal(back, Direction.WEST);
                    boolean lit = level.getBlockState(gate).getValue(BlockStateProperties.POWERED);
                    // The relational operator binds tighter than ==, so this compares lit with
                    // reference > 0: lit when the reference is positive, dark when it is zero.
                    helper.assertTrue(lit == reference > 0,
                            "z=" + z + " 与原版读法不一致：原版读 " + reference + "，我们" + (lit ? "亮" : "没亮"));
                })
                .thenSucceed();
    }

    /**
     * 两颗墙面中继器背后各一块方块：V1 的方块被红石块强充能，V2 的方块旁边挂一颗亮粉；
     * 亮不亮都要和原版读数一致。
     */
    @GameTest(template = "empty")
    public void aWallDiodeReadsAStronglyPoweredBlockBehindIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // V1: the stone at (2,2,3) is the repeater's wall, the stone at (3,2,2) is the block
        // behind it, and the redstone block north of that touches only the behind block.
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 3), RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.NORTH));
        helper.setBlock(new BlockPos(3, 2, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());

        // V2 uses the same layout six cells further south, with the sheet mounted SOUTH on the
        // behind block and its own redstone block to the east.
        helper.setBlock(new BlockPos(2, 2, 9), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 8), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 9), RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                .setValue(SurfaceDiodeBlock.FACING, Direction.NORTH));
        BlockPos sheetPos = at(helper, 3, 2, 7);
        helper.setBlock(new BlockPos(3, 2, 7), sheet(Direction.SOUTH));
        helper.setBlock(new BlockPos(4, 2, 7), Blocks.REDSTONE_BLOCK.defaultBlockState());
        BlockPos gate1 = at(helper, 3, 2, 3);
        BlockPos gate2 = at(helper, 3, 2, 9);

        helper.startSequence()
                .thenExecuteAfter(12, () -> {
                    // Both references read the behind block with NORTH, the direction each
                    // repeater's FACING points at.
                    int reference1 = level.getSignal(at(helper, 3, 2, 2), Direction.NORTH);
                    int reference2 = level.getSignal(at(helper, 3, 2, 8), Direction.NORTH);
                    boolean lit1 = level.getBlockState(gate1).getValue(SurfaceDiodeBlock.POWERED);
                    boolean lit2 = level.getBlockState(gate2).getValue(SurfaceDiodeBlock.POWERED);
                    helper.assertTrue(power(level, sheetPos) == 15, "V2 的粉先得亮，实际 " + power(level, sheetPos));
                    // As in checkLine, each repeater must match vanilla whatever the reading is,
                    // lit when positive and dark at zero.
                    helper.assertTrue(lit1 == reference1 > 0,
                            "V1 与原版读法不一致：原版读 " + reference1 + "，我们" + (lit1 ? "亮" : "没亮"));
                    helper.assertTrue(lit2 == reference2 > 0,
                            "V2 与原版读法不一致：原版读 " + reference2 + "，我们" + (lit2 ? "亮" : "没亮"));
                })
                .thenSucceed();
    }

    /**
     * 粉已经亮着时才放下中继器：中继器要立刻读到它。
     */
    @GameTest(template = "empty")
    public void aDiodePlacedBesideALitSheetTurnsOnAtOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The wall covers z=2..5, which includes the support for the repeater placed later at z=4.
        for (int z = 2; z <= 5; z++) {
            helper.setBlock(new BlockPos(2, 1, z), Blocks.STONE.defaultBlockState());
        }
        BlockPos sheetPos = at(helper, 3, 1, 3);
        BlockPos diodePos = at(helper, 3, 1, 4);
        helper.setBlock(new BlockPos(3, 1, 3), sheet(Direction.WEST));
        helper.setBlock(new BlockPos(4, 1, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(power(level, sheetPos) == 15, "先得点亮，实际 " + power(level, sheetPos));
                    // The repeater is placed inside the step that confirmed the sheet is lit, and
                    // its FACING NORTH points at the sheet.
                    helper.setBlock(new BlockPos(3, 1, 4), RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                            .setValue(SurfaceDiodeBlock.MOUNT, Direction.WEST)
                            .setValue(SurfaceDiodeBlock.FACING, Direction.NORTH));
                })
                .thenExecuteAfter(10, () -> helper.assertTrue(
                        level.getBlockState(diodePos).getValue(SurfaceDiodeBlock.POWERED),
                        "刚放下的中继器要立刻吃到旁边已经亮着的粉，不用等信号变化"))
                .thenSucceed();
    }

    /**
     * 一块方块侧面挂贴面粉、顶上铺原版粉：撤源之后两颗都要归零，不能互相锁住。
     */
    @GameTest(template = "empty")
    public void aSheetAndAVanillaWireAroundOneBlockDoNotLatch(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos sheetPos = at(helper, 3, 2, 2);
        BlockPos wirePos = at(helper, 3, 3, 3);
        // The sheet mounts SOUTH on this stone's north face, while the vanilla wire sits on its
        // top, so both share the one block.
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 2, 2), sheet(Direction.SOUTH));
        helper.setBlock(new BlockPos(3, 3, 3), Blocks.REDSTONE_WIRE.defaultBlockState());
        // The redstone block touches only the vanilla wire; the sheet can be lit only through the
        // stone.
        helper.setBlock(new BlockPos(4, 3, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Both are checked lit at tick 6, the source is removed at tick 16 and both must be zero
        // by tick 96.
        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    helper.assertTrue(power(level, sheetPos) > 0, "侧面这颗要被点亮，实际 " + power(level, sheetPos));
                    helper.assertTrue(level.getBlockState(wirePos).getValue(RedStoneWireBlock.POWER) > 0,
                            "顶上的原版粉也要亮，实际 " + level.getBlockState(wirePos).getValue(RedStoneWireBlock.POWER));
                })
                .thenExecuteAfter(10, () -> helper.setBlock(new BlockPos(4, 3, 3), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(80, () -> {
                    helper.assertTrue(level.getBlockState(wirePos).getValue(RedStoneWireBlock.POWER) == 0,
                            "撤源后原版粉该归零，实际 " + level.getBlockState(wirePos).getValue(RedStoneWireBlock.POWER));
                    helper.assertTrue(power(level, sheetPos) == 0, "我们的粉也该归零，实际 " + power(level, sheetPos));
                })
                .thenSucceed();
    }

    /**
     * 一格同时贴地和贴墙：两个面共用一档强度，两块支撑都被充能，撤源一起灭。
     */
    @GameTest(template = "empty")
    public void aCornerCellCarriesTwoFacesAndIsOneWire(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos cell = at(helper, 3, 1, 2);
        // The inner withFace adds the floor face and the outer one the wall face, giving one state
        // with two faces.
        helper.setBlock(new BlockPos(3, 1, 2), SurfaceWireBlock.withFace(
                SurfaceWireBlock.withFace(RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN),
                Direction.WEST));
        // The redstone block is south of the cell, beside both faces.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Checks at tick 6, source removed at tick 12, zero checked at tick 42.
        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    BlockState state = level.getBlockState(cell);
                    helper.assertTrue(SurfaceWireBlock.faces(state).size() == 2,
                            "一格上应当有两个面，实际 " + SurfaceWireBlock.faces(state));
                    helper.assertTrue(state.getValue(SurfaceWireBlock.POWER) == 15,
                            "一格只有一档强度，两个面并电，实际 " + state.getValue(SurfaceWireBlock.POWER));
                    BlockPos wallSupport = at(helper, 2, 1, 2);
                    BlockPos floorSupport = at(helper, 3, 0, 2);
                    // EAST means the asker is west, the wall support, and UP means the asker is
                    // below, the floor support; both faces must power their own support.
                    helper.assertTrue(level.getSignal(wallSupport, Direction.EAST) > 0,
                            "墙那一面贴着的那块方块要被充能（side = DOWN ⇒ 往 UP 侧作答）");
                    helper.assertTrue(level.getSignal(floorSupport, Direction.UP) > 0,
                            "地那一面贴着的那块方块也要被充能");
                })
                .thenExecuteAfter(6, () -> helper.setBlock(new BlockPos(3, 1, 3), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(30, () -> helper.assertTrue(
                        level.getBlockState(cell).getValue(SurfaceWireBlock.POWER) == 0,
                        "撤源之后两个面一起灭，实际 " + level.getBlockState(cell).getValue(SurfaceWireBlock.POWER)))
                .thenSucceed();
    }

    /**
     * 两层的粉拆掉墙那一层，地那一层留下且强度不掉；只剩一层时不再按面拆。
     */
    @GameTest(template = "empty")
    public void removingOneFaceLeavesTheOtherInPlace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos cell = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), SurfaceWireBlock.withFace(
                SurfaceWireBlock.withFace(RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN),
                Direction.WEST));
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    BlockState state = level.getBlockState(cell);
                    // removeFace gets the state read just before and reports whether a layer came
                    // off; the cell is read again afterward because the call changes the block.
                    helper.assertTrue(SurfaceWireBlock.removeFace(level, cell, state, Direction.WEST),
                            "两层的粉，点墙那一面要能拆掉那一层");
                    BlockState left = level.getBlockState(cell);
                    helper.assertTrue(SurfaceWireBlock.hasFace(left, Direction.DOWN)
                                    && !SurfaceWireBlock.hasFace(left, Direction.WEST),
                            "只该少掉墙上那一层，实际 " + SurfaceWireBlock.faces(left));
                    helper.assertTrue(left.getValue(SurfaceWireBlock.POWER) == 15,
                            "剩下那层还接着源，强度不该掉，实际 " + left.getValue(SurfaceWireBlock.POWER));
                    // On a single layer removeFace must return false and leave the cell alone.
                    helper.assertFalse(SurfaceWireBlock.removeFace(level, cell, left, Direction.DOWN),
                            "只剩一层时不再按面拆：那就是直接打掉这颗粉");
                })
                .thenSucceed();
    }

    /**
     * 火把—粉—方块—活塞一排，地面用原版粉、墙面用贴面粉，两边的活塞都要被点亮。
     */
    @GameTest(template = "empty")
    public void aTorchDustBlockPistonRowLitOnBothSides(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (int x = 2; x <= 6; x++) {
            helper.setBlock(new BlockPos(x, 1, 3), Blocks.STONE.defaultBlockState());
        }
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.REDSTONE_TORCH.defaultBlockState());
        BlockPos floorDust = at(helper, 3, 2, 3);
        helper.setBlock(new BlockPos(3, 2, 3), Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(new BlockPos(4, 2, 3), Blocks.STONE.defaultBlockState());
        BlockPos floorPiston = at(helper, 5, 2, 3);
        // The piston faces EAST, away from the stone at x=4, which it reads from behind.
        helper.setBlock(new BlockPos(5, 2, 3), Blocks.PISTON.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.EAST));

        for (int z = 8; z <= 12; z++) {
            helper.setBlock(new BlockPos(2, 2, z), Blocks.STONE.defaultBlockState());
        }
        // The torch touches the first wall sheet; the stone at z=10 sits between the sheet and a
        // piston facing SOUTH, away from that stone.
        helper.setBlock(new BlockPos(3, 2, 8), Blocks.REDSTONE_TORCH.defaultBlockState());
        BlockPos wallDust = at(helper, 3, 2, 9);
        helper.setBlock(new BlockPos(3, 2, 9), sheet(Direction.WEST));
        helper.setBlock(new BlockPos(3, 2, 10), Blocks.STONE.defaultBlockState());
        BlockPos wallPiston = at(helper, 3, 2, 11);
        helper.setBlock(new BlockPos(3, 2, 11), Blocks.PISTON.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.SOUTH));

        helper.startSequence()
                .thenExecuteAfter(10, () -> {
                    BlockState dust = level.getBlockState(floorDust);
                    // The four connection states of the floor wire go into the failure message.
                    String sides = "N" + dust.getValue(RedStoneWireBlock.NORTH)
                            + " E" + dust.getValue(RedStoneWireBlock.EAST)
                            + " S" + dust.getValue(RedStoneWireBlock.SOUTH)
                            + " W" + dust.getValue(RedStoneWireBlock.WEST);
                    int floorCharge = level.getSignal(at(helper, 4, 2, 3), Direction.WEST);
                    int wallCharge = level.getSignal(at(helper, 3, 2, 10), Direction.NORTH);
                    // hasNeighborSignal checks all six neighbours of the piston, so any powered
                    // side counts.
                    helper.assertTrue(level.hasNeighborSignal(floorPiston),
                            "对照组（原版粉）本身要能点亮活塞：粉 " + dust.getValue(RedStoneWireBlock.POWER)
                                    + "，连接 " + sides + "，方块读数 " + floorCharge);
                    helper.assertTrue(level.hasNeighborSignal(wallPiston),
                            "墙面那颗也要点亮活塞：粉 " + level.getBlockState(wallDust).getValue(SurfaceWireBlock.POWER)
                                    + "，方块读数 " + wallCharge + "（地面读数 " + floorCharge + "）");
                })
                .thenSucceed();
    }

    /**
     * 每种挂载下，输入侧正对被强充能的实体方块，贴面中继器都要点亮。
     */
    @GameTest(template = "empty")
    public void aSurfaceRepeaterReadsAStronglyPoweredBlockOnEveryMount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var mounts = Direction.values();
        var sequence = helper.startSequence();
        for (int step = 0; step < mounts.length; step++) {
            Direction mount = mounts[step];
            sequence = sequence.thenExecuteAfter(2, () -> buildStrongRig(helper, mount));
            sequence = sequence.thenExecuteAfter(2, () -> {
                Direction in = SurfaceWireBlock.ring(mount).get(1);
                BlockPos gate = at(helper, 3, 2, 3);
                var state = level.getBlockState(gate);
                helper.assertTrue(state.getValue(SurfaceDiodeBlock.POWERED),
                        mount + " 挂载：输入侧正对一块被强充能的实体方块，中继器该点亮（输入方向 " + in + "）");
            });
        }
        sequence.thenSucceed();
    }

    private static void buildStrongRig(GameTestHelper helper, Direction mount) {
        // The gate's FACING is set to this direction, so the stone placed on that side is its
        // input.
        Direction in = SurfaceWireBlock.ring(mount).get(1);
        BlockPos gate = new BlockPos(3, 2, 3);
        // 清掉上一种挂载留下的方块
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++)
                    helper.setBlock(gate.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
        // Support for the repeater on its mount side.
        helper.setBlock(gate.relative(mount), Blocks.STONE.defaultBlockState());
        BlockPos stone = gate.relative(in);
        helper.setBlock(stone, Blocks.STONE.defaultBlockState());
        // 石头上铺一颗原版粉、旁边放红石块，粉把下面的石头强充能
        BlockPos dust = stone.relative(Direction.UP);
        helper.setBlock(dust, Blocks.REDSTONE_WIRE.defaultBlockState());
        // The redstone block goes one further step along the input direction from the dust,
        // powering the dust and not touching the gate.
        helper.setBlock(dust.relative(in), Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.setBlock(gate, RCRegistry.SURFACE_REPEATER.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, mount).setValue(SurfaceDiodeBlock.FACING, in));
    }

    /**
     * 每种挂载下，贴面中继器要把输出侧的实体方块充能。
     */
    @GameTest(template = "empty")
    public void aSurfaceRepeaterPowersTheBlockInFrontOnEveryMount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var mounts = Direction.values();
        var sequence = helper.startSequence();
        for (int step = 0; step < mounts.length; step++) {
            Direction mount = mounts[step];
            // The output stone is added in the same step as the rig, on the side opposite the
            // input.
            sequence = sequence.thenExecuteAfter(2, () -> {
                buildStrongRig(helper, mount);
                // 输出侧在输入方向的对面，放一块石头
                Direction out = SurfaceWireBlock.ring(mount).get(1).getOpposite();
                helper.setBlock(new BlockPos(3, 2, 3).relative(out), Blocks.STONE.defaultBlockState());
            });
            sequence = sequence.thenExecuteAfter(2, () -> {
                Direction out = SurfaceWireBlock.ring(mount).get(1).getOpposite();
                BlockPos front = at(helper, 3, 2, 3).relative(out);
                // The gate is read first, so a repeater that never lit fails before the output
                // check.
                helper.assertTrue(level.getBlockState(at(helper, 3, 2, 3)).getValue(SurfaceDiodeBlock.POWERED),
                        mount + " 挂载：先得点亮，实际 灭");
                // The reading uses the output direction, the same call a block on the far side
                // would make.
                helper.assertTrue(level.getSignal(front, out) > 0,
                        mount + " 挂载：输出侧那块实体方块要被充能（输出方向 " + out + "），实际读到 "
                                + level.getSignal(front, out));
            });
        }
        sequence.thenSucceed();
    }

    /**
     * 每种挂载下，贴面比较器读输入侧被强充能的方块并点亮，同时充能输出侧方块。
     */
    @GameTest(template = "empty")
    public void aSurfaceComparatorReadsAndPowersOnEveryMount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var mounts = Direction.values();
        var sequence = helper.startSequence();
        for (int step = 0; step < mounts.length; step++) {
            Direction mount = mounts[step];
            sequence = sequence.thenExecuteAfter(2, () -> buildComparatorRig(helper, mount));
            // The comparator step waits 3 ticks before its checks, one more than the repeater
            // tests.
            sequence = sequence.thenExecuteAfter(3, () -> {
                Direction in = SurfaceWireBlock.ring(mount).get(1);
                Direction out = in.getOpposite();
                BlockPos gate = at(helper, 3, 2, 3);
                var state = level.getBlockState(gate);
                helper.assertTrue(state.getValue(SurfaceDiodeBlock.POWERED),
                        mount + " 挂载：比较器读一块被强充能的方块，该点亮（输入方向 " + in + "）");
                helper.assertTrue(level.getSignal(gate.relative(out), out) > 0,
                        mount + " 挂载：输出侧那块方块要被充能（输出方向 " + out + "），实际 "
                                + level.getSignal(gate.relative(out), out));
            });
        }
        sequence.thenSucceed();
    }

    private static void buildComparatorRig(GameTestHelper helper, Direction mount) {
        Direction in = SurfaceWireBlock.ring(mount).get(1);
        BlockPos gate = new BlockPos(3, 2, 3);
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++)
                    helper.setBlock(gate.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
        // Same layout as buildStrongRig, with a comparator in place of the repeater, plus the
        // output stone.
        helper.setBlock(gate.relative(mount), Blocks.STONE.defaultBlockState());
        BlockPos stone = gate.relative(in);
        helper.setBlock(stone, Blocks.STONE.defaultBlockState());
        BlockPos dust = stone.relative(Direction.UP);
        helper.setBlock(dust, Blocks.REDSTONE_WIRE.defaultBlockState());
        helper.setBlock(dust.relative(in), Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.setBlock(gate, RCRegistry.SURFACE_COMPARATOR.get().defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, mount)
                .setValue(SurfaceDiodeBlock.FACING, in));
        // 输出侧放一块石头
        BlockPos wall = gate.relative(in.getOpposite());
        helper.setBlock(wall, Blocks.STONE.defaultBlockState());
    }

    /**
     * 贴面火把对照原版火把：所贴方块不吃电，其余方向弱电 15，只有背对所贴方块那一侧强充能；
     * 所贴方块通电之后火把灭。
     */
    @GameTest(template = "empty")
    public void aSurfaceTorchAnswersLikeATorch(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 火把在 (3,2,3)，挂在上方的 (3,3,3) 下面
        helper.setBlock(new BlockPos(3, 3, 3), Blocks.STONE.defaultBlockState());
        BlockPos torch = at(helper, 3, 2, 3);
        // The default state is used with no mount set; the stone placed above is the block it
        // hangs on.
        helper.setBlock(new BlockPos(3, 2, 3), RCRegistry.SURFACE_TORCH.get().defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(4, () -> {
                    helper.assertTrue(level.getBlockState(torch).getValue(SurfaceTorchBlock.LIT), "刚挂上去该是亮的");
                    for (Direction side : Direction.values()) {
                        // Level.getSignal gives the torch's weak output toward each side and
                        // getDirectSignal its strong output.
                        int weak = level.getSignal(torch, side);
                        int strong = level.getDirectSignal(torch, side);
                        // side = DOWN 即提问者在上方，也就是所贴的方块
                        if (side == Direction.DOWN) {
                            helper.assertTrue(weak == 0, "所贴的方块不该吃到弱电，实际 " + weak);
                        } else {
                            helper.assertTrue(weak == 15, side + " 该答弱电 15，实际 " + weak);
                        }
                        // UP means the asker is below, the side facing away from the attached
                        // stone, the only side that is strongly powered.
                        if (side == Direction.UP) {
                            helper.assertTrue(strong == 15, "开口那一侧（下方）该被强充能，实际 " + strong);
                        } else {
                            helper.assertTrue(strong == 0, side + " 不该被强充能，实际 " + strong);
                        }
                    }
                    BlockPos wallPos = at(helper, 3, 3, 3);
                    // Asks for the stone's own direct output downward, which must stay zero.
                    helper.assertTrue(level.getDirectSignal(wallPos, Direction.DOWN) == 0,
                            "所贴的方块永远不该吃火把的强电");

                    // 所贴方块顶上铺粉、旁边放红石块，让所贴方块通电
                    helper.setBlock(new BlockPos(3, 4, 3), Blocks.REDSTONE_WIRE.defaultBlockState());
                    helper.setBlock(new BlockPos(4, 4, 3), Blocks.REDSTONE_BLOCK.defaultBlockState());
                })
                .thenExecuteAfter(6, () -> helper.assertFalse(level.getBlockState(torch).getValue(SurfaceTorchBlock.LIT),
                        "所贴的方块通电之后火把该灭"))
                .thenSucceed();
    }

    /**
     * 贴面压力板：没按下时各方向都没电，按下时各方向都给 15。
     */
    @GameTest(template = "empty")
    public void aSurfacePressurePlatePowersEverySideWhilePressed(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 压力板在 (3,1,3) 挂载朝西，墙是 (2,1,3)
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE.defaultBlockState());
        BlockPos plate = at(helper, 3, 1, 3);
        // MOUNT WEST hangs the plate on the stone at x=2, with POWER at its default.
        helper.setBlock(new BlockPos(3, 1, 3), RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get()
                .defaultBlockState().setValue(SurfacePressurePlateBlock.MOUNT, Direction.WEST));

        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    for (Direction side : Direction.values()) {
                        helper.assertTrue(level.getSignal(plate, side) == 0,
                                "没按下时 " + side + " 不该有电，实际 " + level.getSignal(plate, side));
                    }
                    // The plate is pressed by setting POWER to 15 directly instead of putting an
                    // entity in the cell; every side is read 2 ticks later.
                    helper.setBlock(new BlockPos(3, 1, 3), RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get()
                            .defaultBlockState().setValue(SurfacePressurePlateBlock.MOUNT, Direction.WEST)
                            .setValue(SurfacePressurePlateBlock.POWER, 15));
                })
                .thenExecuteAfter(2, () -> {
                    for (Direction side : Direction.values()) {
                        helper.assertTrue(level.getSignal(plate, side) == 15,
                                "按下时 " + side + " 该给 15，实际 " + level.getSignal(plate, side));
                    }
                })
                .thenSucceed();
    }

    /**
     * 盔甲架站在格子里，压力板被按下；移走盔甲架之后压力板松开。
     */
    @GameTest(template = "empty")
    public void aSurfacePressurePlateIsPressedByAnEntity(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE.defaultBlockState());
        BlockPos plate = at(helper, 3, 1, 3);
        helper.setBlock(new BlockPos(3, 1, 3), RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get()
                .defaultBlockState().setValue(SurfacePressurePlateBlock.MOUNT, Direction.WEST));

        // helper.spawn also takes relative coordinates, so the stand lands in the plate's cell.
        ArmorStand stand = helper.spawn(EntityType.ARMOR_STAND, new BlockPos(3, 1, 3));
        helper.startSequence()
                .thenExecuteAfter(4, () -> helper.assertTrue(
                        level.getBlockState(plate).getValue(SurfacePressurePlateBlock.POWER) > 0,
                        "格子里有实体，压力板该被按下"))
                .thenExecuteAfter(2, () -> {
                    stand.discard();
                    // After the stand is discarded the plate is set back to POWER 15 with no
                    // entity present, so going to zero must come from the plate's own recheck;
                    // that is checked at tick 66.
                    helper.setBlock(new BlockPos(3, 1, 3), RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get()
                            .defaultBlockState().setValue(SurfacePressurePlateBlock.MOUNT, Direction.WEST)
                            .setValue(SurfacePressurePlateBlock.POWER, 15));
                })
                .thenExecuteAfter(60, () -> helper.assertTrue(
                        level.getBlockState(plate).getValue(SurfacePressurePlateBlock.POWER) == 0,
                        "实体走开之后压力板该松开"))
                .thenSucceed();
    }

    /**
     * 直接调 refreshCarried：格子里有实体时板要自己算出来并按下，不能等 entityInside；
     * 实体移走之后由同一个入口松开。
     */
    @GameTest(template = "empty")
    public void aCarriedPlateIsRecomputedByTheWalkthroughEntry(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE.defaultBlockState());
        BlockPos cell = at(helper, 3, 1, 3);
        helper.setBlock(new BlockPos(3, 1, 3), RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get()
                .defaultBlockState().setValue(SurfacePressurePlateBlock.MOUNT, Direction.WEST));
        ArmorStand stand = helper.spawn(EntityType.ARMOR_STAND, new BlockPos(3, 1, 3));
        // With gravity off the stand stays where it spawned, so the cell holds the entity for the
        // whole test.
        stand.setNoGravity(true);
        helper.startSequence()
                .thenExecuteAfter(4, () -> helper.setBlock(new BlockPos(3, 1, 3),
                        RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get().defaultBlockState()
                                .setValue(SurfacePressurePlateBlock.MOUNT, Direction.WEST)
                                .setValue(SurfacePressurePlateBlock.POWER, 0)))
                .thenExecute(() -> {
                    SurfacePressurePlateBlock.refreshCarried(level, cell,
                            level.getBlockState(cell));
                    helper.assertTrue(
                            level.getBlockState(cell).getValue(SurfacePressurePlateBlock.POWER) > 0,
                            "走查入口要自己数出格子里的实体并按下，不能等 entityInside");
                })
                .thenExecute(() -> {
                    // The stand is removed and refreshCarried runs again at once; it must release
                    // the plate on its own.
                    stand.discard();
                    SurfacePressurePlateBlock.refreshCarried(level, cell,
                            level.getBlockState(cell));
                    helper.assertTrue(
                            level.getBlockState(cell).getValue(SurfacePressurePlateBlock.POWER) == 0,
                            "人走了，走查入口下一次就要松开——物理化那一格等不到排程");
                })
                .thenSucceed();
    }

    // ---------------------------------------------------------------
    // 超导贴面粉
    // ---------------------------------------------------------------

    private static BlockState superSheet(Direction normal) {
        // Same as sheet, but starting from the superconducting surface wire's default state.
        return SurfaceWireBlock.withFace(
                RCRegistry.SURFACE_SUPERCONDUCTING_WIRE.get().defaultBlockState(), normal);
    }

    /**
     * 超导贴面线不衰减：第三格还是 15；撤源后整条归零。
     */
    @GameTest(template = "empty")
    public void aSuperconductingRunKeepsItsStrengthAlongTheWall(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (int z = 2; z <= 4; z++) {
            helper.setBlock(new BlockPos(2, 1, z), Blocks.STONE.defaultBlockState());
        }
        BlockPos near = at(helper, 3, 1, 2);
        BlockPos mid = at(helper, 3, 1, 3);
        BlockPos far = at(helper, 3, 1, 4);
        helper.setBlock(new BlockPos(3, 1, 2), superSheet(Direction.WEST));
        helper.setBlock(new BlockPos(3, 1, 3), superSheet(Direction.WEST));
        helper.setBlock(new BlockPos(3, 1, 4), superSheet(Direction.WEST));
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Readings at tick 6, source removed at tick 12, zero checked at tick 52. Worked: all
        // three cells read 15, with no loss per hop.
        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    helper.assertTrue(power(level, near) == 15, "第一格 15，实际 " + power(level, near));
                    helper.assertTrue(power(level, mid) == 15,
                            "超导不掉，第二格也该 15，实际 " + power(level, mid));
                    helper.assertTrue(power(level, far) == 15,
                            "超导不掉，第三格也该 15，实际 " + power(level, far));
                })
                .thenExecuteAfter(6, () -> helper.setBlock(new BlockPos(4, 1, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(40, () -> {
                    helper.assertTrue(power(level, near) == 0, "撤源就该归零，实际 " + power(level, near));
                    helper.assertTrue(power(level, far) == 0, "整条都该归零，实际 " + power(level, far));
                })
                .thenSucceed();
    }

    /**
     * 地板超导粉和旁边一格的地面超导贴面是同一网络，一起亮一起灭。
     */
    @GameTest(template = "empty")
    public void theFloorDustAndTheFloorSheetAreOneRun(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 地板 x=1..3；超导粉在 (2,2,2)，地面超导贴面在 (3,2,2)，红石块在 (1,2,2)
        for (int x = 1; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.STONE.defaultBlockState());
        }
        BlockPos floor = at(helper, 2, 2, 2);
        BlockPos wall = at(helper, 3, 2, 2);
        // power() works on this floor dust only because its state carries SurfaceWireBlock.POWER;
        // getValue would throw otherwise.
        helper.setBlock(new BlockPos(2, 2, 2), RCRegistry.SUPERCONDUCTING_WIRE.get().defaultBlockState());
        // The floor sheet mounts DOWN on the stone at x=3 and touches the floor dust from the
        // east.
        helper.setBlock(new BlockPos(3, 2, 2), superSheet(Direction.DOWN));
        helper.setBlock(new BlockPos(1, 2, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Both are checked at tick 6, the source removed at tick 12 and both read at tick 52.
        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    helper.assertTrue(power(level, floor) == 15,
                            "地板那根粉该 15，实际 " + power(level, floor));
                    helper.assertTrue(power(level, wall) == 15,
                            "旁边那格的地板贴面是同一网络，也该 15，实际 " + power(level, wall));
                })
                .thenExecuteAfter(6, () -> helper.setBlock(new BlockPos(1, 2, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(40, () -> {
                    helper.assertTrue(power(level, floor) == 0, "撤源后地板粉该归零，实际 " + power(level, floor));
                    helper.assertTrue(power(level, wall) == 0, "撤源后贴面也该归零，实际 " + power(level, wall));
                })
                .thenSucceed();
    }

    /**
     * 超导贴面粉旁边接一片普通贴面粉：普通粉零损耗取电；撤源之后两片都要归零，不能互相锁住。
     */
    @GameTest(template = "empty")
    public void aSuperconductingSheetDoesNotLatchWithAnOrdinaryOne(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE.defaultBlockState());
        BlockPos sup = at(helper, 3, 1, 2);
        BlockPos plain = at(helper, 3, 1, 3);
        helper.setBlock(new BlockPos(3, 1, 2), superSheet(Direction.WEST));
        // The ordinary sheet touches only the superconducting one, not the redstone block.
        helper.setBlock(new BlockPos(3, 1, 3), sheet(Direction.WEST));
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());

        // Checked lit at tick 6, source removed at tick 12, both must be zero by tick 72. Worked:
        // the superconducting sheet at 15 gives the ordinary sheet 15, not 14.
        helper.startSequence()
                .thenExecuteAfter(6, () -> {
                    helper.assertTrue(power(level, sup) == 15, "超导那片 15，实际 " + power(level, sup));
                    helper.assertTrue(power(level, plain) == 15,
                            "普通粉从超导手里零损耗取电，实际 " + power(level, plain));
                })
                .thenExecuteAfter(6, () -> helper.setBlock(new BlockPos(4, 1, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(60, () -> {
                    helper.assertTrue(power(level, sup) == 0,
                            "撤源后超导那片该归零（不能靠普通粉维持），实际 " + power(level, sup));
                    helper.assertTrue(power(level, plain) == 0,
                            "普通粉更不能被锁在 15，实际 " + power(level, plain));
                })
                .thenSucceed();
    }

    /**
     * 两层的超导贴面拆掉一层，给回一颗超导粉。
     */
    @GameTest(template = "empty")
    public void breakingOneLayerGivesTheSuperconductingDustBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos cell = at(helper, 3, 1, 2);
        // Built with the floor face first and the wall face second, as in the corner test.
        BlockState twoFaced = SurfaceWireBlock.withFace(
                SurfaceWireBlock.withFace(RCRegistry.SURFACE_SUPERCONDUCTING_WIRE.get()
                        .defaultBlockState(), Direction.DOWN), Direction.WEST);
        helper.setBlock(new BlockPos(3, 1, 2), twoFaced);

        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    // The drop for the whole cell is read from the constructed state before any
                    // layer comes off.
                    helper.assertTrue(SurfaceWireBlock.sheetItemOf(twoFaced).is(RCRegistry.SUPERCONDUCTING_REDSTONE.get()),
                            "整格打掉时掉的是超导粉，实际 " + SurfaceWireBlock.sheetItemOf(twoFaced));
                    // removeFace is given the constructed state that was placed, since nothing has
                    // changed the cell yet.
                    helper.assertTrue(SurfaceWireBlock.removeFace(level, cell, twoFaced, Direction.WEST),
                            "两层里点墙那一面要拆得掉一层");
                    var left = level.getBlockState(cell);
                    helper.assertTrue(SurfaceWireBlock.hasFace(left, Direction.DOWN)
                                    && !SurfaceWireBlock.hasFace(left, Direction.WEST),
                            "只该少掉墙上那一层，实际 " + SurfaceWireBlock.faces(left));
                    // The box is the cell inflated by two blocks each way, a 5x5x5 area; exactly
                    // one superconducting redstone item must be in it, no more and no fewer.
                    long dropped = level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(cell).inflate(2.0)).stream()
                            .filter(entity -> entity.getItem().is(RCRegistry.SUPERCONDUCTING_REDSTONE.get()))
                            .count();
                    helper.assertTrue(dropped == 1L, "拆一层要给回一颗超导粉，实际 " + dropped);
                })
                .thenSucceed();
    }

    /**
     * 先贴墙、再点地面：同一格要补上第二个面。
     */
    @GameTest(template = "empty")
    public void theFloorFaceCanBeAddedAfterTheWallFace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(new BlockPos(3, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        BlockPos cell = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), superSheet(Direction.WEST));

        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    ItemStack stack = new ItemStack(RCRegistry.SUPERCONDUCTING_REDSTONE.get());
                    // The hit is the top face of the floor stone below the cell, at its centre, as
                    // if the item were used on the floor under an existing wall sheet.
                    BlockHitResult hit = new BlockHitResult(
                            Vec3.atCenterOf(at(helper, 3, 0, 2)),
                            Direction.UP, at(helper, 3, 0, 2), false);
                    // UseOnContext gets a null player; tryPlace may return null, so the null case
                    // is checked before consumesAction.
                    InteractionResult result = SurfaceSuperconductingPlacement
                            .tryPlace(new UseOnContext(level, null, InteractionHand.MAIN_HAND, stack, hit));
                    helper.assertTrue(result != null && result.consumesAction(),
                            "先有墙面贴面时，点地面那一面要能补上第二个面，实际 " + result);
                    BlockState state = level.getBlockState(cell);
                    helper.assertTrue(SurfaceWireBlock.hasFace(state, Direction.WEST)
                                    && SurfaceWireBlock.hasFace(state, Direction.DOWN),
                            "两个面都该在，实际 " + SurfaceWireBlock.faces(state));
                })
                .thenSucceed();
    }

    /**
     * 超导贴面粉读出它挂着的方块里那颗满强度拉杆。
     */
    @GameTest(template = "empty")
    public void aSuperconductingSheetReadsTheHostBlockItHangsOn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 粉在 (3,1,2) 挂载朝西，墙是 (2,1,2)；宿主就是墙，里面埋一颗朝东 15 的拉杆
        BlockPos host = at(helper, 2, 1, 2);
        BlockPos cell = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 2), superSheet(Direction.WEST));
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot lever = new Slot(ComponentType.LEVER);
        lever.powered = true;
        lever.power = 15;
        lever.facing = Direction.EAST;
        // As in the ordinary host test, the slot is stored before the network calls so they see
        // the lever at 15.
        store.getOrCreate(host).setSlot(lever);
        store.markDirty();
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, host);

        helper.startSequence()
                .thenExecuteAfter(6, () -> helper.assertTrue(power(level, cell) == 15,
                        "挂着的那个方块里有满强度拉杆，贴面就该是 15，实际 " + power(level, cell)))
                .thenSucceed();
    }
}
