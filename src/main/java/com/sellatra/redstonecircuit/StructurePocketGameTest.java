package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;
import com.sellatra.redstonecircuit.structure.pocket.PocketMaterializer;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Structures with no pocket dimension to go into: materializing is refused with a reason, a product
 * block still works without a plot, and breaking an empty product drops nothing.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructurePocketGameTest {
    /**
     * From (1,2,1) to (4,3,1) is a box 4 wide, 2 high and 1 deep, holding the stone and lamp
     * placed below.
     */
    private static final BlockPos FROM = new BlockPos(1, 2, 1);
    private static final BlockPos TO = new BlockPos(4, 3, 1);

    /**
     * The harness carries no pocket dimension. Materializing a captured structure is refused and the
     * refusal names the missing dimension; a product block set up from the same capture claims no
     * plot, still knows its structure id, and can be destroyed cleanly.
     */
    @GameTest(template = "empty")
    public void materializingWithoutAPocketIsRefusedAndSaysWhy(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Everything after this depends on the harness having no pocket dimension. With one, the
        // test fails here at once.
        if (PocketDimension.of(level.getServer()) != null) {
            helper.fail("this harness now has a pocket dimension, so the no-pocket path can no longer be "
                    + "tested here - move these assertions to the arch test on a real server");
            return;
        }

        // Stone and a lamp side by side give the capture blocks to hold.
        helper.setBlock(FROM, Blocks.STONE);
        helper.setBlock(FROM.offset(1, 0, 0), Blocks.REDSTONE_LAMP);
        StructureCapture.Result captured = StructureCapture.capture(level, new StructureCapture.Request(
                        helper.absolutePos(FROM), helper.absolutePos(TO), IoMode.ACTIVATION_FACES,
                        "no pocket here", false, false, null),
                new StructureCapture.Limits(PayloadLimits.DEFAULT, Set.of(), 1));
        // The refusal text doubles as the failure message.
        helper.assertTrue(captured.allowed(), captured.refusal());
        StructurePayload payload = captured.captured().payload();

        PocketMaterializer.Result refused = PocketMaterializer.materialize(level, payload, false,
                level.dimension(), helper.absolutePos(FROM));
        helper.assertTrue(!refused.materialized(),
                "with no pocket dimension there is nowhere to put the blocks, and the caller must be told");
        // The refusal has to name the missing dimension.
        helper.assertTrue(refused.refusal().contains("structure_space"),
                "the reason has to name the dimension that is missing, got: " + refused.refusal());

        // Nothing placed, so there is nothing to take back either.
        helper.assertTrue(!PocketMaterializer.release(level, 0), "and giving a plot back must report that there was nothing to give back");

        // A product block set up from the captured header: no plot, but it still knows its structure.
        helper.setBlock(new BlockPos(6, 2, 1), RCRegistry.STRUCTURE.get());
        // (6,2,1) is clear of the captured box, whose x runs from 1 to 4.
        BlockPos productPos = helper.absolutePos(new BlockPos(6, 2, 1));
        if (level.getBlockEntity(productPos) instanceof StructureBlockEntity product) {
            StructureProductData data = StructureProductData.of(payload.header());
            product.setStructure(data);
            // A negative plot index means no plot was claimed.
            helper.assertTrue(product.plotIndex() < 0, "a product with no pocket must claim no plot, got " + product.plotIndex());
            helper.assertTrue(data.id().equals(product.structureId()), "and it must still know which structure it stands for");
            // Destroyed with no drops; only that the block becomes air is checked.
            level.destroyBlock(productPos, false);
            helper.assertTrue(level.getBlockState(productPos).isAir(), "and the block must go away cleanly");
            helper.succeed();
        } else {
            helper.fail("the placed structure must have a block entity");
        }
    }

    /**
     * Breaking a product that never materialized drops no structure item and claims no plot.
     */
    @GameTest(template = "empty")
    public void reclaimingAProductThatNeverMaterializedIsHarmless(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(FROM, RCRegistry.STRUCTURE.get());
        BlockPos productPos = helper.absolutePos(FROM);
        BlockState state = level.getBlockState(productPos);

        if (level.getBlockEntity(productPos) instanceof StructureBlockEntity product) {
            // Called directly with a null player and an empty tool, so no real player break takes
            // place.
            state.getBlock().playerDestroy(level, null, productPos, state, product, ItemStack.EMPTY);
            // Any item entity within 3 blocks of the product counts as a drop.
            helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(productPos).inflate(3.0)).isEmpty(),
                    "an empty structure block must not drop a structure item");
            helper.assertTrue(product.plotIndex() < 0, "and must not have claimed a plot");
            helper.succeed();
            return;
        }
        helper.fail("the placed structure must have a block entity");
    }
}
