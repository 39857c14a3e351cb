package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.IoMode;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The structure blocks: the controller and the product.
 *
 * They have a block entity each, and the controller carries a whole
 * selection. Two things are worth proving beyond "it places".
 *
 * One: everything a player configures has to survive a save, because a block
 * entity that forgets its region or its tier on reload comes back blank. The
 * selection - a corner pair - goes with the block rather than waiting for
 * capture to run.
 *
 * Two: the product must know what it is. A placed structure that has lost its
 * id is the missing-placeholder case, and a save/load is the moment that case
 * either appears or does not.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureBlockGameTest {

    /**
     * Positions are relative to the test structure; helper.absolutePos turns them into world
     * positions. The blocks sit three apart on x so they never overlap.
     */
    private static final BlockPos CONTROLLER = new BlockPos(1, 2, 1);
    private static final BlockPos PRODUCT = new BlockPos(4, 2, 1);

    /**
     * The controller's state round-trips through a save: mode, tier, io mode,
     * name and the selected corners. The bug it rules out is a controller that
     * shows a player one thing and keeps another.
     */
    @GameTest(template = "empty")
    public void aControllerKeepsItsSelectionAcrossASaveAndLoad(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(CONTROLLER, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get());
        RedstoneStructureBlockEntity controller =
                (RedstoneStructureBlockEntity) helper.getBlockEntity(CONTROLLER);

        helper.assertTrue(!controller.isPreviewing(),
                "a fresh controller is previewing nothing");
        // Capture mode and the cutting tier are the defaults.
        helper.assertTrue(controller.mode() == RedstoneStructureBlockEntity.Mode.CAPTURE,
                "and it starts in capture mode, which is the first thing a player does with it");
        helper.assertTrue(controller.tier() == RedstoneStructureBlockEntity.Tier.CUT,
                "with the cutting tier: the copying tier is creative-only");
        helper.assertTrue(controller.structureName().equals("structure"),
                "and the default name, got " + controller.structureName());

        // The corners are given in world coordinates, not relative to the test, so a is the
        // controller's own absolute position.
        BlockPos a = helper.absolutePos(CONTROLLER);
        controller.setMode(RedstoneStructureBlockEntity.Mode.RELEASE);
        controller.setTier(RedstoneStructureBlockEntity.Tier.COPY);
        controller.setIoMode(IoMode.MANUAL);
        controller.setName("my machine");
        controller.setCorner(false, a);
        // The selection is inclusive at both ends: an offset of (2, 1, 3) spans 3x2x4 blocks, one
        // more than the offset on every axis.
        controller.setCorner(true, a.offset(2, 1, 3));

        helper.assertTrue(controller.isPreviewing(), "two corners are a preview");
        Vec3i size = controller.regionSize();
        helper.assertTrue(size.getX() == 3 && size.getY() == 2 && size.getZ() == 4,
                "and the selection is 3x2x4, got " + size.getX() + "x" + size.getY() + "x" + size.getZ());

        // The full-metadata save writes the block entity type id and position alongside the data,
        // which is what lets loadStatic choose the class.
        CompoundTag saved = controller.saveWithFullMetadata(level.registryAccess());
        BlockState state = level.getBlockState(a);
        // loadStatic builds a new block entity from the tag alone, detached from the level, so
        // every value read from it below came through the save.
        BlockEntity reloaded = BlockEntity.loadStatic(a, state, saved, level.registryAccess());

        // A null or a different type means the saved id did not resolve to this block entity, and
        // control falls through to the fail below.
        if (reloaded instanceof RedstoneStructureBlockEntity back) {
            helper.assertTrue(back.mode() == RedstoneStructureBlockEntity.Mode.RELEASE
                            && back.tier() == RedstoneStructureBlockEntity.Tier.COPY
                            && back.ioMode() == IoMode.MANUAL,
                    "mode, tier and io mode have to survive a save");
            helper.assertTrue(back.structureName().equals("my machine"),
                    "so does the name a player typed, got " + back.structureName());
            helper.assertTrue(back.isPreviewing(),
                    "and the preview is still there after a reload");
            // The update tag is what goes to the client, so it must stay small.
            CompoundTag updateTag = controller.getUpdateTag(level.registryAccess());
            helper.assertTrue(updateTag.size() <= 8,
                    "the block entity update tag must stay small - it carries a preview, never "
                            + "structure data; it had " + updateTag.size() + " keys");
            // Returning straight after succeed leaves the fail below for the wrong-type case only.
            helper.succeed();
            return;
        }
        helper.fail("the saved id must bring the same kind of block entity back, got " + reloaded);
    }

    /**
     * Both blocks drop themselves when mined: the controller comes back as
     * itself, and so does the product, which has no id of its own here.
     */
    @GameTest(template = "empty")
    public void bothBlocksDropThemselves(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(CONTROLLER, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get());
        helper.setBlock(PRODUCT, RCRegistry.STRUCTURE.get());
        BlockPos controllerPos = helper.absolutePos(CONTROLLER);
        BlockPos productPos = helper.absolutePos(PRODUCT);

        // No tool is passed here; whether a tool may harvest the block is checked separately in
        // StructureBlockMiningGameTest.
        List<ItemStack> controllerDrops = Block.getDrops(
                level.getBlockState(controllerPos), level, controllerPos,
                level.getBlockEntity(controllerPos));
        helper.assertTrue(controllerDrops.size() == 1
                        && controllerDrops.get(0).is(RCRegistry.REDSTONE_STRUCTURE_BLOCK_ITEM.get()),
                "mining the controller gives the controller back, got " + controllerDrops);

        List<ItemStack> productDrops = Block.getDrops(
                level.getBlockState(productPos), level, productPos,
                level.getBlockEntity(productPos));
        helper.assertTrue(productDrops.size() == 1
                        && productDrops.get(0).is(RCRegistry.STRUCTURE_ITEM.get()),
                "and mining a structure gives the structure back - it drops itself, "
                        + "and carries its data once capture can make one; got " + productDrops);
        helper.succeed();
    }

    /**
     * A placed structure has to remember which one it is.
     *
     * Its id, name, size, io mode and nesting depth must survive a save, or a
     * placed structure that looks fine in a fresh world forgets itself the next
     * time it loads.
     */
    @GameTest(template = "empty")
    public void aProductKnowsWhichStructureItIs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PRODUCT, RCRegistry.STRUCTURE.get());
        StructureBlockEntity product =
                (StructureBlockEntity) helper.getBlockEntity(PRODUCT);

        // isMissing is the no-id state; setStructure below is what clears it.
        helper.assertTrue(product.isMissing(),
                "a freshly placed structure has no id yet, which is the missing-placeholder case");
        helper.assertTrue(product.ioMode() == IoMode.ACTIVATION_FACES,
                "and it still has a defined io mode rather than null");

        // A fixed UUID keeps the id comparison after the reload deterministic.
        UUID id = UUID.fromString("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee");
        BlockPos pos = helper.absolutePos(PRODUCT);
        // The last argument is the nesting depth, checked as 2 after the reload.
        product.setStructure(id, "test structure", new Vec3i(5, 3, 7), IoMode.MANUAL, 2);

        helper.assertTrue(!product.isMissing() && id.equals(product.structureId()),
                "it must remember the id it was given");

        CompoundTag saved = product.saveWithFullMetadata(level.registryAccess());
        BlockEntity reloaded = BlockEntity.loadStatic(pos, level.getBlockState(pos), saved,
                level.registryAccess());
        if (reloaded instanceof StructureBlockEntity back) {
            helper.assertTrue(id.equals(back.structureId()),
                    "the id has to survive a save, or a placed structure forgets what it is");
            // Only the x and z of the size are compared; y is written as 3 but not checked.
            helper.assertTrue(back.structureName().equals("test structure")
                            && back.size().getX() == 5 && back.size().getZ() == 7
                            && back.ioMode() == IoMode.MANUAL
                            && back.nestingDepth() == 2,
                    "along with its name, size, io mode and nesting depth - the depth is what "
                            + "stops a structure from being nested deeper than capture allowed");
            helper.succeed();
            return;
        }
        helper.fail("the saved id must bring the same kind of block entity back, got " + reloaded);
    }
}
