package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PayloadHeader;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructurePreview;
import com.sellatra.redstonecircuit.structure.StructureProductData;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The round trip: capture a shape, look at the preview that comes out, and
 * demand that a stone block in the world is still a stone block in the
 * preview, that a lamp is still a lamp, and that the spot that was air says
 * air rather than nothing.
 *
 * <p>Nothing here is a mock. The payload is a genuine capture, and each cell
 * of the preview is read back through vanilla's {@code NbtUtils#readBlockState}.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructurePreviewGameTest {

    /**
     * Converts the test-relative corner (1,2,1) into world coordinates. It is recomputed on each
     * call and gives the same position every time within one test.
     */
    private static BlockPos from(final GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(1, 2, 1));
    }

    /** Stone, a lamp and air. 3x1x1. */
    private static void buildShape(final ServerLevel level, final BlockPos from) {
        // The cells run along +x: stone at offset 0, lamp at 1, air at 2. The air is written
        // explicitly so the third cell holds air whatever the template left there.
        level.setBlock(from, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(from.offset(1, 0, 0),
                Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(from.offset(2, 0, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * The box runs from the corner to two blocks along x, so the selection is 3x1x1. Callers must
     * check for null, because a refused capture returns null after failing the test.
     */
    private static StructurePayload capture(final GameTestHelper helper, final ServerLevel level) {
        final StructureCapture.Result captured = StructureCapture.capture(level,
                new StructureCapture.Request(from(helper), from(helper).offset(2, 0, 0),
                        IoMode.ACTIVATION_FACES, "preview test", false, false, null),
                new StructureCapture.Limits(PayloadLimits.DEFAULT, Set.of(), 1));
        if (!captured.allowed()) {
            helper.fail("the capture this test needs was refused: " + captured.refusal());
            return null;
        }
        return captured.captured().payload();
    }

    /**
     * Preview cells hold palette indices, not states. index(x,y,z) picks the flat cell, and the
     * palette entry it names is decoded as a block-state tag.
     */
    private static BlockState stateAt(final ServerLevel level, final StructurePreview preview,
                                      final int x, final int y, final int z) {
        final int index = preview.cells().get(preview.index(x, y, z));
        return NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK),
                (CompoundTag) preview.palette().get(index));
    }

    /**
     * Stone, a lamp and the air that was there all survived the trip from the
     * world's blocks to the preview's palette, and each came back as exactly
     * what it is - block for block, not "something solid".
     */
    @GameTest(template = "empty")
    public void aPreviewShowsTheBlocksTheStructureWasCapturedFrom(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        buildShape(level, from(helper));
        final StructurePayload payload = capture(helper, level);
        if (payload == null) {
            return;
        }
        // 65536 is the same byte budget the wire-size assertion below checks against.
        final StructurePreview preview = StructureProductData.of(payload, 65536,
                RCConfig.structurePreviewCells()).preview();

        if (preview == null) {
            helper.fail("a captured structure must come with a preview - it is what a client draws");
            return;
        }
        // Scale 1 expects the configured cell budget to admit all three cells without
        // downsampling.
        helper.assertTrue(preview.scale() == 1,
                "three blocks fit at full detail, got scale " + preview.scale());
        helper.assertTrue(preview.size().equals(new Vec3i(3, 1, 1)),
                "the preview must describe the selection, got " + preview.size());
        helper.assertTrue(stateAt(level, preview, 0, 0, 0).is(Blocks.STONE),
                "the first cell must be the stone that was captured, got "
                        + stateAt(level, preview, 0, 0, 0));
        helper.assertTrue(stateAt(level, preview, 1, 0, 0).is(Blocks.REDSTONE_LAMP),
                "the second cell must be the lamp that was captured, got "
                        + stateAt(level, preview, 1, 0, 0));
        helper.assertTrue(stateAt(level, preview, 2, 0, 0).isAir(),
                "and the third must be the air, got " + stateAt(level, preview, 2, 0, 0));
        // Only stone and the lamp count as filled; the air cell is present in the palette but not
        // counted.
        helper.assertTrue(preview.filledCells() == 2,
                "two of the three cells are filled, got " + preview.filledCells());
        helper.assertTrue(preview.wireBytes() <= 65536,
                "the preview must fit its budget, got " + preview.describe());
        helper.succeed();
    }

    /**
     * A placed structure block holds the preview it was given, sends it in its
     * update tag, and keeps it across a save and load.
     */
    @GameTest(template = "empty")
    public void aPlacedStructureSendsItsPreviewToTheClient(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        buildShape(level, from(helper));
        final StructurePayload payload = capture(helper, level);
        if (payload == null) {
            return;
        }
        final StructureProductData data = StructureProductData.of(payload, 65536,
                RCConfig.structurePreviewCells());
        // x=6 keeps the product block clear of the captured box, which spans x 1 to 3.
        final BlockPos productPos = helper.absolutePos(new BlockPos(6, 2, 1));
        level.setBlock(productPos, RCRegistry.STRUCTURE.get().defaultBlockState(), Block.UPDATE_ALL);
        if (!(level.getBlockEntity(productPos) instanceof final StructureBlockEntity product)) {
            helper.fail("the placed structure must have a block entity");
            return;
        }
        product.setStructure(data);
        helper.assertTrue(data.preview() != null && data.preview().equals(product.preview()),
                "the block must hold the same picture its description carried");

        final CompoundTag update = product.getUpdateTag(level.registryAccess());
        helper.assertTrue(update.contains("preview"),
                "the preview has to travel in the block entity's update tag, or a client has nothing to draw");
        // A failed decode becomes null here, so the equality check below fails with a message
        // instead of throwing.
        final StructurePreview sent = StructurePreview.CODEC
                .parse(NbtOps.INSTANCE, update.get("preview"))
                .result().orElse(null);
        helper.assertTrue(product.preview().equals(sent),
                "and the preview a client receives must be the preview the server holds; got " + sent);

        /*
         * And it has to survive the block being saved and loaded, or every
         * structure in the world becomes a blank after a restart.
         */
        final CompoundTag saved = product.saveWithFullMetadata(level.registryAccess());
        // A fresh entity that is never placed in the level, so its preview can only come from the
        // saved tag.
        final StructureBlockEntity reloaded = new StructureBlockEntity(
                productPos.above(), product.getBlockState());
        reloaded.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(product.preview().equals(reloaded.preview()),
                "a restart must not leave a structure that draws nothing, got "
                        + reloaded.preview());
        helper.succeed();
    }

    /** A description made from a header alone has no preview, but still has its size. */
    @GameTest(template = "empty")
    public void aDescriptionWithNoPayloadHasNoPreview(final GameTestHelper helper) {
        // A header alone carries a size but no cells. The 4x1x5 size only has to be told apart
        // from a default.
        final StructureProductData data = StructureProductData.of(PayloadHeader.fresh(
                UUID.randomUUID(), "no payload", new Vec3i(4, 1, 5), BlockPos.ZERO,
                IoMode.ACTIVATION_FACES, false));
        helper.assertTrue(data.preview() == null,
                "a description made from a header alone has no picture, got " + data.preview());
        helper.assertTrue(data.size().equals(new Vec3i(4, 1, 5)),
                "and it still describes the size it stands for, which is the placeholder's whole content");
        helper.succeed();
    }
}
