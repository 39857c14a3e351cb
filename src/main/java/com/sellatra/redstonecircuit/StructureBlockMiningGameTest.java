/*
 * Game tests that check both structure blocks' default states carry the pickaxe and diamond-tier
 * tags, and that the vanilla correct-tool check accepts a diamond pickaxe but rejects a wooden
 * pickaxe and a diamond shovel. Each test hands a label and a default block state to the shared
 * check, then calls succeed, which is reached only when no assertion threw.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.RedstoneStructureBlock;
import com.sellatra.redstonecircuit.block.StructureBlock;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Both structure blocks need a diamond pickaxe, and the test uses the tool
 * check vanilla itself runs.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureBlockMiningGameTest {

    /**
     * The empty template is enough because only the block state is inspected; nothing is placed in
     * the world.
     */
    @GameTest(template = "empty")
    public void theRedstoneStructureBlockIsADiamondPickaxeBlock(GameTestHelper helper) {
        // The label only appears in failure messages, and the cast throws if the registry entry is
        // some other block class.
        check(helper, "红石结构方块",
                ((RedstoneStructureBlock) RCRegistry.REDSTONE_STRUCTURE_BLOCK.get()).defaultBlockState());
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theStructureProductIsADiamondPickaxeBlock(GameTestHelper helper) {
        check(helper, "结构（缩小后的结构本身）",
                ((StructureBlock) RCRegistry.STRUCTURE.get()).defaultBlockState());
        helper.succeed();
    }

    /**
     * The conditions vanilla puts behind "may this tool get a drop", checked
     * one by one, since a single assertion would hide which one failed.
     */
    private static void check(GameTestHelper helper, String name, BlockState state) {
        helper.assertTrue(state.is(BlockTags.MINEABLE_WITH_PICKAXE),
                name + " must be mineable with a pickaxe, or a pickaxe is not 'the correct tool' at all"
                        + " and there is no mining speed to go with it");
        helper.assertTrue(state.is(BlockTags.NEEDS_DIAMOND_TOOL),
                name + " must be a diamond-tier block, which is the tag vanilla reads to decide whether"
                        + " a tool is good enough");
        // Without this flag, mining with any tool would still drop the block, so the tier tag
        // alone would not matter.
        helper.assertTrue(state.requiresCorrectToolForDrops(),
                name + " must still refuse to drop for something that is not the correct tool: the tier"
                        + " decides what counts");
        helper.assertTrue(new ItemStack(Items.DIAMOND_PICKAXE).isCorrectToolForDrops(state),
                "a diamond pickaxe must be able to take " + name);
        // A wooden pickaxe has the right tool kind but a tier below diamond, so this isolates the
        // tier tag's effect.
        helper.assertTrue(!new ItemStack(Items.WOODEN_PICKAXE).isCorrectToolForDrops(state),
                "and a wooden one must not take " + name + ": without the tier tag it would");
        // A diamond shovel has a high enough tier but the wrong kind of tool, so this isolates the
        // mineable tag.
        helper.assertTrue(!new ItemStack(Items.DIAMOND_SHOVEL).isCorrectToolForDrops(state),
                "and neither may a diamond of the wrong kind of tool, which is what the"
                        + " mineable tag decides for " + name);
    }
}
