/*
 * Game tests checking that carrier-aware lookups read the block a stub carrier holds at its local
 * position, not the world block at the position where the carrier draws it. Each test saves the
 * current CarrierStore source and installs an anonymous CarrierSource whose pose is the offset
 * drawn minus local. It then asserts through CarriedSupport, CarriedBlocks or SurfaceWireBlock and
 * reinstalls the saved source in finally. Because the restore is in finally, a failed assertion
 * cannot leave the stub installed for later tests. Positions come from at(), so world calls such
 * as level.setBlock and the lookups get absolute coordinates.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.carrier.CarriedBlocks;
import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Vector3d;

/**
 * A block carried by a structure answers for itself at the position where the structure draws it: whether a face
 * of it is solid, what block it is, and which wire cells it neighbours. Each test installs a stub carrier source
 * whose pose maps the drawn position onto the block's real (local) position, and restores the previous source
 * afterwards.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class CarriedSupportGameTest {
    /**
     * The drawn position is air in the world, but the carrier holds stone there: its down face has to count as
     * sturdy, and a sheet has to be able to stay on it.
     */
    @GameTest(template = "empty")
    public void aFaceOnACarriedBlockHoldsASheet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Read before the try so the finally block can always reinstall it, whatever source was
        // active when the test began.
        CarrierStore.CarrierSource previous = CarrierStore.source();
        try {
            BlockPos drawn = at(helper, 2, 1, 2);
            // Precondition: if the drawn cell already held a block, a passing support check could
            // come from the world instead of the carrier.
            assertAir(helper, drawn);
            // The block's real home holds the stone; the drawn position stays air in the world.
            BlockPos local = at(helper, 4, 1, 2);
            // Flag 3 is the usual Minecraft combination of updating neighbours (1) and sending the
            // change to clients (2).
            level.setBlock(local, Blocks.STONE.defaultBlockState(), 3);
            // A fixed id keeps the stub's equality checks deterministic; each test uses its own
            // id.
            CarrierId carrier = CarrierId.subLevel(UUID.fromString("00000000-0000-0000-0000-000000004801"));
            // With drawn at relative (2,1,2) and local at (4,1,2) the offset is (-2,0,0), whatever
            // the test's absolute origin, since both positions pass through absolutePos.
            CarrierPose pose = CarrierPose.at(new Vector3d(
                    drawn.getX() - local.getX(), drawn.getY() - local.getY(), drawn.getZ() - local.getZ()));
            CarrierStore.install(new CarrierStore.CarrierSource() {
                @Override
                public CarrierPose poseOf(ServerLevel ignored, CarrierId asked) {
                    // Only this test's carrier has a pose; any other id gets null.
                    return asked.equals(carrier) ? pose : null;
                }

                @Override
                public CarrierId carrierAt(ServerLevel ignored, BlockPos worldPos) {
                    // Only the drawn cell reports a carrier, so every other position reads as
                    // plain world, which the final control assertion depends on.
                    return drawn.equals(worldPos) ? carrier : null;
                }

                @Override
                public String describe() {
                    return "game-test sub-level";
                }
            });

            helper.assertTrue(CarriedSupport.sturdy(level, drawn, Direction.DOWN, SupportType.RIGID),
                    "被搬走的方块在世界那一格是空气，但它的存储里是石头：这一面要算得住");

            // A sheet whose face is DOWN rests on the block below it, so it is tested at
            // drawn.above() and the support it needs is the carried stone at the drawn cell.
            BlockState sheet = SurfaceWireBlock.withFace(
                    RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN);
            helper.assertTrue(RCRegistry.SURFACE_WIRE.get().canStay(sheet, level, drawn.above()),
                    "画出来的那一面要能贴粉——作者报的就是这里不给贴");
            // Relative (4,2,2) is the air above the real stone; no carrier answers there, so it
            // must not count as support.
            helper.assertFalse(CarriedSupport.sturdy(level, at(helper, 4, 2, 2), Direction.DOWN, SupportType.RIGID),
                    "没有载体、世界里也没有东西的那一格，照样不算支撑");
        } finally {
            CarrierStore.install(previous);
        }
        // Called only after the source is restored; a failed assertion throws before reaching it.
        helper.succeed();
    }

    /**
     * A wire drawn by a machine next to a wire standing in the world reads as our wire, and the two cells on the
     * same face count as joined.
     */
    @GameTest(template = "empty")
    public void aNeighbourAMachineDrawsIsAWireOfOurs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CarrierStore.CarrierSource previous = CarrierStore.source();
        try {
            // helper.setBlock takes relative coordinates while level.setBlock takes absolute ones;
            // the world wire and its floor stone use the first form, the carried wire the second.
            BlockPos floor = at(helper, 2, 1, 2);
            // Stone under the world wire gives its DOWN face something to sit on.
            helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE.defaultBlockState());
            helper.setBlock(new BlockPos(2, 1, 2), SurfaceWireBlock.withFace(
                    RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN));
            // Drawn is one cell east of the world wire, so joining it from floor toward EAST
            // reaches it.
            BlockPos drawn = at(helper, 3, 1, 2);
            BlockPos local = at(helper, 4, 1, 2);
            assertAir(helper, drawn);
            // The carried wire gets its own stone below at its home cell, so it is supported there
            // as well.
            level.setBlock(local.below(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(local, SurfaceWireBlock.withFace(
                    RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN), 3);
            CarrierId carrier = CarrierId.subLevel(UUID.fromString("00000000-0000-0000-0000-000000004802"));
            CarrierPose pose = CarrierPose.at(new Vector3d(
                    drawn.getX() - local.getX(), drawn.getY() - local.getY(), drawn.getZ() - local.getZ()));
            CarrierStore.install(new CarrierStore.CarrierSource() {
                @Override
                public CarrierPose poseOf(ServerLevel ignored, CarrierId asked) {
                    return asked.equals(carrier) ? pose : null;
                }

                @Override
                public CarrierId carrierAt(ServerLevel ignored, BlockPos worldPos) {
                    return drawn.equals(worldPos) ? carrier : null;
                }

                @Override
                public String describe() {
                    return "game-test sub-level";
                }
            });

            // The world holds air at drawn; a wire here can only come from the carrier's local
            // cell.
            BlockState seen = CarriedBlocks.stateAt(level, drawn);
            helper.assertTrue(seen.getBlock() == RCRegistry.SURFACE_WIRE.get(),
                    "机器画出来的那一格要读成我们的粉，不能是世界里的空气，实际 " + seen);
            // Asked from the world wire's side, toward the cell the carrier draws.
            helper.assertTrue(SurfaceWireBlock.joined(level, floor, Direction.DOWN, Direction.EAST),
                    "同一面里相邻的两格：一格在机器上，也要算连上了——作者报的就是这里不通");
        } finally {
            CarrierStore.install(previous);
        }
        helper.succeed();
    }

    /**
     * Seen from the structure's own cell, the east neighbour is the cell drawn east of it in the world, not the
     * (empty) cell east of it in the structure's storage.
     */
    @GameTest(template = "empty")
    public void aNeighbourAcrossTheFrameIsFound(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CarrierStore.CarrierSource previous = CarrierStore.source();
        try {
            // Laid out along x: local (2,1,2) is drawn at (3,1,2), an offset of (1,0,0); its drawn
            // east neighbour is (4,1,2).
            BlockPos local = at(helper, 2, 1, 2);
            BlockPos drawn = at(helper, 3, 1, 2);
            BlockPos drawnNeighbour = at(helper, 4, 1, 2);
            CarrierId carrier = CarrierId.subLevel(UUID.fromString("00000000-0000-0000-0000-000000004803"));
            CarrierPose pose = CarrierPose.at(new Vector3d(
                    drawn.getX() - local.getX(), drawn.getY() - local.getY(), drawn.getZ() - local.getZ()));
            // Both wires stand on stone so each is a supported sheet in its own cell.
            level.setBlock(local.below(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(local, SurfaceWireBlock.withFace(
                    RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN), 3);
            level.setBlock(drawnNeighbour.below(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(drawnNeighbour, SurfaceWireBlock.withFace(
                    RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN), 3);
            // The drawn cell is also the cell east of local, so a neighbour lookup that stays in
            // storage would find air here.
            assertAir(helper, drawn);
            CarrierStore.install(new CarrierStore.CarrierSource() {
                @Override
                public CarrierPose poseOf(ServerLevel ignored, CarrierId asked) {
                    return asked.equals(carrier) ? pose : null;
                }

                @Override
                public CarrierId carrierAt(ServerLevel ignored, BlockPos worldPos) {
                    // No world position resolves to a carrier, so the local cell is linked to the
                    // carrier only through plotOwnerAt.
                    return null;
                }

                @Override
                public CarrierId plotOwnerAt(ServerLevel ignored, BlockPos levelPos) {
                    // Keyed by the stored block's own level position, not by a drawn one.
                    return local.equals(levelPos) ? carrier : null;
                }

                @Override
                public String describe() {
                    return "game-test sub-level";
                }
            });

            // Checks that a lookup staying in storage would read air, so finding a wire must come
            // from moving east in the drawn frame.
            helper.assertTrue(level.getBlockState(local.east()).isAir(),
                    "前提：结构自己那一格里，东边那格没有任何方块（世界里的邻居在另一帧上）");
            // Expected trace: local (2,1,2) maps to (3,1,2); one step east is (4,1,2), which holds
            // the world wire.
            BlockState seen = CarriedBlocks.neighbourOf(level, local, Direction.EAST);
            helper.assertTrue(seen.getBlock() == RCRegistry.SURFACE_WIRE.get(),
                    "画出来的东边那一格才是玩家看见的邻居，要读成我们的粉，实际 " + seen);
        } finally {
            CarrierStore.install(previous);
        }
        helper.succeed();
    }

    /**
     * Two structures cover the same drawn cell; the one that actually holds a block there is read, not the first
     * one listed.
     */
    @GameTest(template = "empty")
    public void theStructureThatHoldsABlockWins(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CarrierStore.CarrierSource previous = CarrierStore.source();
        try {
            BlockPos drawn = at(helper, 2, 1, 2);
            // emptyLocal holds nothing; only wireLocal gets blocks below.
            BlockPos emptyLocal = at(helper, 4, 1, 2);
            BlockPos wireLocal = at(helper, 6, 1, 2);
            assertAir(helper, drawn);
            CarrierId emptyCarrier = CarrierId.subLevel(UUID.fromString("00000000-0000-0000-0000-000000004811"));
            CarrierId wireCarrier = CarrierId.subLevel(UUID.fromString("00000000-0000-0000-0000-000000004812"));
            // The empty carrier's offset is (-2,0,0) and the wire carrier's is (-4,0,0), so the
            // drawn cell maps to a different local cell for each.
            CarrierPose emptyPose = CarrierPose.at(new Vector3d(drawn.getX() - emptyLocal.getX(),
                    drawn.getY() - emptyLocal.getY(), drawn.getZ() - emptyLocal.getZ()));
            CarrierPose wirePose = CarrierPose.at(new Vector3d(drawn.getX() - wireLocal.getX(),
                    drawn.getY() - wireLocal.getY(), drawn.getZ() - wireLocal.getZ()));
            level.setBlock(wireLocal.below(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(wireLocal, SurfaceWireBlock.withFace(
                    RCRegistry.SURFACE_WIRE.get().defaultBlockState(), Direction.DOWN), 3);
            CarrierStore.install(new CarrierStore.CarrierSource() {
                @Override
                public CarrierPose poseOf(ServerLevel ignored, CarrierId asked) {
                    if (asked.equals(emptyCarrier)) {
                        return emptyPose;
                    }
                    return asked.equals(wireCarrier) ? wirePose : null;
                }

                @Override
                public CarrierId carrierAt(ServerLevel ignored, BlockPos worldPos) {
                    // The single-carrier answer names only the empty carrier, so a lookup relying
                    // on it alone would read air.
                    return drawn.equals(worldPos) ? emptyCarrier : null;
                }

                @Override
                public List<CarrierId> carriersAt(ServerLevel ignored, BlockPos worldPos) {
                    // The empty structure is listed first on purpose.
                    return drawn.equals(worldPos) ? List.of(emptyCarrier, wireCarrier) : List.of();
                }

                @Override
                public String describe() {
                    return "game-test overlapping sub-levels";
                }
            });

            // Must pass over the empty carrier listed first and read the wire carrier's cell.
            BlockState seen = CarriedBlocks.stateAt(level, drawn);
            helper.assertTrue(seen.getBlock() == RCRegistry.SURFACE_WIRE.get(),
                    "两台机器的包围盒都盖住这一格：要读真的有方块的那一台（粉），不是先列出来的那台空的，实际 " + seen);
        } finally {
            // Restored even if the state read throws.
            CarrierStore.install(previous);
        }
        helper.succeed();
    }

    /**
     * Turns test-relative coordinates into absolute world positions.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    /**
     * Reads the live world block, ignoring any carrier, to confirm the drawn cell is empty in the
     * world itself.
     */
    private static void assertAir(GameTestHelper helper, BlockPos pos) {
        helper.assertTrue(helper.getLevel().getBlockState(pos).isAir(),
                "前提：画出来的那一格在世界里是空气，实际 " + String.valueOf(helper.getLevel().getBlockState(pos)));
    }
}
