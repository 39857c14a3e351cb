package com.sellatra.redstonecircuit;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Breaking by hand has to give the block back.
 *
 * This test does not mine the block, it asks {@code Block.getDrops} what mining
 * it would give - that is what the loot table decides, so a block with no loot
 * table shows up here as a block that drops nothing.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class HandBreakableBlocksGameTest {

    /**
     * The test places nothing, so the empty template is enough; drops are asked of the default
     * state directly.
     */
    @GameTest(template = "empty")
    public void theHandBreakableBlocksDropThemselves(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        check(helper, level, "维持中继器", RCRegistry.RETAINING_REPEATER.get(), RCRegistry.RETAINING_REPEATER_ITEM.get());
        check(helper, level, "双倍红石中继器", RCRegistry.DOUBLE_REPEATER.get(), RCRegistry.DOUBLE_REPEATER_ITEM.get());
        check(helper, level, "双倍维持中继器", RCRegistry.DOUBLE_RETAINING_REPEATER.get(), RCRegistry.DOUBLE_RETAINING_REPEATER_ITEM.get());
        check(helper, level, "天气探测器", RCRegistry.WEATHER_DETECTOR.get(), RCRegistry.WEATHER_DETECTOR_ITEM.get());
        // The wire's item is SUPERCONDUCTING_REDSTONE rather than a matching _ITEM entry, so this
        // line checks a block whose drop is a differently registered item.
        check(helper, level, "超导红石（对照）", RCRegistry.SUPERCONDUCTING_WIRE.get(), RCRegistry.SUPERCONDUCTING_REDSTONE.get());
        check(helper, level, "控制器", RCRegistry.CONTROLLER.get(), RCRegistry.CONTROLLER_ITEM.get());
        check(helper, level, "红石变压器", RCRegistry.TRANSFORMER.get(), RCRegistry.TRANSFORMER_ITEM.get());
        check(helper, level, "时钟源", RCRegistry.CLOCK.get(), RCRegistry.CLOCK_ITEM.get());
        check(helper, level, "信号延长器", RCRegistry.EXTENDER.get(), RCRegistry.EXTENDER_ITEM.get());
        helper.succeed();
    }

    private static void check(GameTestHelper helper, ServerLevel level, String name, Block block, Item item) {
        BlockState state = block.defaultBlockState();
        // A state that needs the correct tool gives a bare hand no drops, whatever its loot table
        // says, so this is checked first.
        helper.assertTrue(!state.requiresCorrectToolForDrops(),
                name + " must not ask for a tool: a bare hand has to be able to take it");
        // No block entity: the drops are what the loot table gives for the default state
        List<ItemStack> drops = Block.getDrops(state, level, BlockPos.ZERO, null);
        // anyMatch lets a block drop extra items besides itself; an empty drop list fails here.
        helper.assertTrue(drops.stream().anyMatch(stack -> stack.is(item)),
                name + " must drop itself when it is mined by hand, got " + drops
                + " - a block with no loot table drops nothing at all");
    }

}
