package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.carrier.CarrierAccess;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierStore;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * A carried block is judged by <em>its own</em> state: whether it may hold a component is answered the same way as
 * for that block standing in the world.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class CarrierHostRuleGameTest {

    /**
     * A fixed id keeps every run of this test identical.
     */
    private static final CarrierId CARRIER = CarrierId.contraption(
            UUID.fromString("00000000-0000-0000-0000-000000008401"));

    @GameTest(template = "empty")
    public void aCarriedBlockIsJudgedByItsOwnState(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // One block of each kind the rule has to tell apart:
        // glass (transparent), crafting table (deny list), slab (partial cube),
        // this mod's structure block (refused by class), and stone as the accepted control.
        BlockPos glassAt = new BlockPos(1, 1, 1);
        // Each block gets its own template-relative cell, so no two readings share a position.
        BlockPos tableAt = new BlockPos(1, 2, 1);
        BlockPos slabAt = new BlockPos(1, 3, 1);
        BlockPos productAt = new BlockPos(2, 1, 1);
        BlockPos stoneAt = new BlockPos(2, 2, 1);
        helper.setBlock(glassAt, Blocks.GLASS);
        helper.setBlock(tableAt, Blocks.CRAFTING_TABLE);
        helper.setBlock(slabAt, Blocks.OAK_SLAB);
        helper.setBlock(productAt, (Block) RCRegistry.STRUCTURE.get());
        helper.setBlock(stoneAt, Blocks.STONE);
        BlockPos glass = helper.absolutePos(glassAt);
        BlockPos table = helper.absolutePos(tableAt);
        BlockPos slab = helper.absolutePos(slabAt);
        BlockPos product = helper.absolutePos(productAt);
        BlockPos stone = helper.absolutePos(stoneAt);

        // Every position belongs to the same carrier, and its access resolves to this level,
        // so each block is read as a carried one.
        CarrierStore.CarrierSource previous = CarrierStore.source();
        try {
            CarrierStore.install(new CarrierStore.CarrierSource() {
                // No pose and no world mapping: the blocks are found as carried only because
                // plotOwnerAt names CARRIER for every position.
                @Override public @Nullable CarrierPose poseOf(ServerLevel ignored, CarrierId carrier) { return null; }
                @Override public @Nullable CarrierId carrierAt(ServerLevel ignored, BlockPos worldPos) { return null; }
                @Override public @Nullable CarrierId plotOwnerAt(
                        ServerLevel ignored, BlockPos levelPos) { return CARRIER; }

                // Every carrier resolves to this test level, so hostAcceptsComponent reads the
                // blocks placed above.
                @Override public @Nullable CarrierAccess access() { return carrier -> level; }

                @Override public String describe() { return "game-test source"; }
            });
            // Glass, table, slab and the structure block each test one separate refusal reason.
            // Stone is the control that must pass.
            helper.assertFalse(CarrierStore.hostAcceptsComponent(CARRIER, glass), "物理化后的玻璃: a transparent block, so the world's own rule refuses a component inside it and the carried copy of that block has to refuse it too");
            helper.assertFalse(CarrierStore.hostAcceptsComponent(CARRIER, table), "工作台: a full opaque cube the design keeps solid, refused by the deny list");
            helper.assertFalse(CarrierStore.hostAcceptsComponent(CARRIER, slab), "台阶: a partial cube, refused because its collision shape is not full");
            helper.assertFalse(CarrierStore.hostAcceptsComponent(CARRIER, product), "结构方块: a product of this mod, refused by class - a component inside one would give the block two owners");
            helper.assertTrue(CarrierStore.hostAcceptsComponent(CARRIER, stone), "and one of our own carrying a plain stone block still accepts a component: the rule is 'the same as before the move', not 'refuse everything carried'");

            // The filing gate asks the same question by level-coordinate key and must reach the
            // same answer on the same input.
            helper.assertFalse(CarrierStore.hostAcceptsComponent(level, glass, null), "the filing gate's level-keyed form answers the same thing about the same cell, which is what keeps a refused click from leaving an empty carrier record behind");
            // The level-keyed form is checked on one refused block and on the accepted one, so
            // both entrances must agree both ways.
            helper.assertTrue(CarrierStore.hostAcceptsComponent(level, stone, null), "and it asks the same question, so the two entrances cannot disagree");
        } finally {
            CarrierStore.install(previous);
        }
        helper.succeed();
    }

}
