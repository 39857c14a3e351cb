package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for capturing a region of the world into a structure payload:
 * cuts and copies, what a capture refuses, nested structure blocks, and the
 * structure item that describes a captured structure.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureCaptureGameTest {

    /**
     * FROM and TO are relative to the test structure and inclusive at both ends: x 1..3, y 2..3, z
     * 1..3. That makes the 3x2x3 box of 18 cells the volume and header assertions expect.
     */
    private static final BlockPos FROM = new BlockPos(1, 2, 1);
    private static final BlockPos TO = new BlockPos(3, 3, 3);

    /** The region the capture tests take: a 3x2x3 plot in the empty template, with a
     * chest holding diamonds, redstone wire, a retaining repeater and a component
     * inside the corner stone block. */
    private static void buildRegion(GameTestHelper helper, ServerLevel level, BlockPos from) {
        helper.setBlock(from, Blocks.STONE);
        helper.setBlock(from.offset(1, 0, 0), Blocks.CHEST);
        helper.setBlock(from.offset(2, 0, 0), Blocks.REDSTONE_WIRE);
        helper.setBlock(from.offset(0, 1, 0), Blocks.STONE);
        helper.setBlock(from.offset(1, 1, 0), RCRegistry.RETAINING_REPEATER.get());
        helper.setBlock(from.offset(2, 1, 0), Blocks.STONE);

        // One block outside the selection's low-x edge, on the floor: the shell
        // has to hold it, because the world there is never otherwise touched.
        helper.setBlock(from.offset(-1, 0, 0), Blocks.OBSIDIAN);

        // Level lookups take absolute positions, while helper.setBlock takes relative ones. The
        // copy test checks this count of 3 in slot 0.
        if (level.getBlockEntity(helper.absolutePos(from.offset(1, 0, 0))) instanceof ChestBlockEntity chest) {
            chest.setItem(0, new ItemStack(Items.DIAMOND, 3));
        }
        // Keyed by the absolute position of the corner stone. Both capture tests expect exactly
        // one slot entry, and that entry comes from here.
        InnerRedstoneStore.get(level)
                .getOrCreate(helper.absolutePos(from))
                .setSlot(InnerRedstoneNode.of(ComponentType.DUST).slot());
    }

    private static BlockPos from(GameTestHelper helper) {
        return helper.absolutePos(FROM);
    }

    private static BlockPos to(GameTestHelper helper) {
        return helper.absolutePos(TO);
    }

    /**
     * Only the blacklist and the maximum nesting depth vary between tests; payload limits stay at
     * the defaults.
     */
    private static StructureCapture.Limits limits(Set<Block> blacklist, int maxNesting) {
        return new StructureCapture.Limits(PayloadLimits.DEFAULT, blacklist, maxNesting);
    }

    @GameTest(template = "empty")
    public void aCutCaptureTakesTheRegionAndKeepsWhatItCarried(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        buildRegion(helper, level, FROM);
        BlockPos from = from(helper);
        BlockPos to = to(helper);
        StructureCapture.Box box = StructureCapture.Box.of(from, to);

        // Read the live region first: after a cut it is air, and the payload is
        // measured against what it holds.
        BlockState[] before = new BlockState[box.volume()];
        // Fill order only has to agree with box.index; the later loop reads through the same
        // index, so swapping loop order changes nothing.
        for (int y = 0; y < box.size().getY(); y++) {
            for (int z = 0; z < box.size().getZ(); z++) {
                for (int x = 0; x < box.size().getX(); x++) {
                    before[box.index(x, y, z)] = level.getBlockState(from.offset(x, y, z));
                }
            }
        }

        // The fourth argument picks cut (true) or copy (false), and header().byCut() reports it
        // back. The trailing null means no controller position; the refusal test passes one to be
        // refused.
        StructureCapture.Result result = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES, "cut test", true, true, null),
                limits(Set.of(), 1));
        helper.assertTrue(result.allowed(), "a plain 3x2x3 region with nothing odd in it must capture: " + result.refusal());

        StructureCapture.Captured captured = result.captured();
        StructurePayload payload = captured.payload();

        helper.assertTrue(captured.volume() == 18, "18 blocks, got " + captured.volume());

        // Every cell: the payload reproduces what the live world held.
        HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
        for (int y = 0; y < box.size().getY(); y++) {
            for (int z = 0; z < box.size().getZ(); z++) {
                for (int x = 0; x < box.size().getX(); x++) {
                    // indices() maps a cell's box index to a palette index. The result is compared
                    // with `before`, because after a cut the live cells are air.
                    int index = payload.indices().get(box.index(x, y, z));
                    BlockState stored = payload.resolvePalette(blocks, index);
                    helper.assertTrue(stored.equals(before[box.index(x, y, z)]),
                            "cell " + x + "," + y + "," + z + " was " + before[box.index(x, y, z)]
                            + " and the payload says " + stored);
                }
            }
        }
        // Every stored index must be below the palette size.
        helper.assertTrue(payload.indices().refersOnlyTo(payload.palette().size()),
                "and every index points inside the palette");

        helper.assertTrue(payload.header().byCut(), "the payload remembers it was a cut");
        helper.assertTrue(payload.header().size().getX() == 3
                && payload.header().size().getY() == 2
                && payload.header().size().getZ() == 3, "and how big the selection was");

        // The cut happened: nothing is left behind to be captured twice.
        helper.assertTrue(level.getBlockState(from).isAir() && level.getBlockState(from.offset(2, 1, 0)).isAir(),
                "after a cut the region must be gone");

        // The host block's data is in the entry: the chest's slots, not air.
        helper.assertTrue(captured.blockEntities() >= 1, "the chest's data must be captured");

        // The component inside the corner stone block came along.
        helper.assertTrue(captured.slotEntries() == 1, "the component inside the host block must be captured too, got "
                + captured.slotEntries());
        // Either no node or an empty one counts as removed.
        InnerRedstoneNode left = InnerRedstoneStore.get(level).get(from);
        helper.assertTrue(left == null || left.isEmpty(),
                "and a cut must remove it from the world's store, or it would exist in two places");

        // The shell: the one block outside the low-x edge is in it, at the
        // position relative to the selection, and the world really does
        // still hold it.
        helper.assertTrue(captured.shellBlocks() >= 1,
                "the shell must hold the world around the selection, got " + captured.shellBlocks());
        // Shell entries are placed relative to the selection's low corner. So the obsidian one
        // block below `from` on x is stored at (-1, 0, 0), not at its world position.
        boolean obsidianInShell = payload.contextShell().stream()
                .anyMatch(entry -> entry.relativePos().equals(new BlockPos(-1, 0, 0))
                        && payload.resolvePalette(blocks, entry.paletteIndex()).is(Blocks.OBSIDIAN));
        helper.assertTrue(obsidianInShell, "the block just outside the selection has to be in the shell as obsidian; the shell holds "
                + captured.shellBlocks() + " block(s)");
        helper.assertTrue(level.getBlockState(from.offset(-1, 0, 0)).is(Blocks.OBSIDIAN),
                "the shell is a copy: the world outside the selection is not touched");

        // The payload goes into this save's store and comes back out whole.
        try {
            StructureWorldStore store = StructureWorldStore.of(level.getServer(), PayloadLimits.DEFAULT);
            store.add(payload);
            helper.assertTrue(store.contains(payload.header().uuid()),
                    "the capture must be readable from this save's own directory");
            helper.assertTrue(store.load(payload.header().uuid()).equals(payload),
                    "and come back as the same structure");
        } catch (IOException failed) {
            helper.fail("storing the capture failed: " + failed);
            // Return so nothing after a failed store is asserted.
            return;
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aCopyCaptureLeavesTheWorldAlone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        buildRegion(helper, level, FROM);
        BlockPos from = from(helper);
        BlockPos to = to(helper);
        BlockState chestBefore = level.getBlockState(from.offset(1, 0, 0));

        StructureCapture.Result result = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES, "copy test", false, true, null),
                limits(Set.of(), 1));
        helper.assertTrue(result.allowed(), result.refusal());

        helper.assertTrue(level.getBlockState(from.offset(1, 0, 0)).equals(chestBefore), "a copy leaves the block where it was");
        InnerRedstoneNode kept = InnerRedstoneStore.get(level).get(from);
        helper.assertTrue(kept != null && !kept.isEmpty(), "and leaves the component inside a host block where it was");
        helper.assertTrue(level.getBlockEntity(from.offset(1, 0, 0)) instanceof ChestBlockEntity chest
                && chest.getItem(0).getCount() == 3, "the chest keeps its contents");
        helper.assertTrue(!result.captured().payload().header().byCut(), "the payload remembers this one was a copy");
        helper.assertTrue(result.captured().slotEntries() == 1, "the component still travelled into the payload");
        helper.succeed();
    }

    /**
     * Forbidden and too-large regions must be refused with the reason, not an
     * empty error - the player has to be able to tell a big region from a
     * blacklisted block.
     */
    @GameTest(template = "empty")
    public void captureRefusesWhatItMustAndSaysWhy(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos from = from(helper);
        BlockPos to = to(helper);

        // setBlock takes FROM, relative, while the capture takes `from`, absolute. This bedrock
        // sits at the box's middle cell on the floor layer.
        helper.setBlock(FROM.offset(1, 0, 1), Blocks.BEDROCK);
        StructureCapture.Result forbidden = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES, "bedrock", false, false, null),
                limits(Set.of(Blocks.BEDROCK), 1));
        // The refusal names the block in the same capitalisation it is checked for here, so a
        // generic message fails the test.
        helper.assertTrue(!forbidden.allowed() && forbidden.refusal().contains("Bedrock"),
                "bedrock must be refused by name, got: " + forbidden.refusal());

        // Positive control: with no blacklist the same region captures,
        // so the refusal above is the blacklist and not something else.
        StructureCapture.Result sameRegionAllowed = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES, "no blacklist", false, false, null),
                limits(Set.of(), 1));
        helper.assertTrue(sameRegionAllowed.allowed(),
                "with no blacklist the same region captures, so the refusal was the blacklist: "
                        + sameRegionAllowed.refusal());
        // Bedrock goes before the next cases, so each one is refused only for its own reason
        // (size, controller, nesting) and never for the blacklist.
        helper.setBlock(FROM.offset(1, 0, 1), Blocks.AIR);

        // Moving the far corner 60 blocks on x stretches the box to 63 cells along x. That extent
        // alone trips PayloadLimits.DEFAULT, and nothing blacklisted remains by now.
        StructureCapture.Result tooBig = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to.offset(60, 0, 0), IoMode.ACTIVATION_FACES, "too big", false, false, null),
                limits(Set.of(), 1));
        helper.assertTrue(!tooBig.allowed() && tooBig.refusal().contains("longest axis"),
                "an oversized selection must be refused by name, got: " + tooBig.refusal());

        // Nothing is placed at the controller position. Its lying inside the box, one up and one
        // in from the corner, is enough for a refusal.
        StructureCapture.Result withController = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES, "controller", false, false, from.offset(1, 1, 1)),
                limits(Set.of(), 1));
        helper.assertTrue(!withController.allowed() && withController.refusal().contains("controller"),
                "a selection containing the controller must be refused, got: " + withController.refusal());

        // Nesting: with a limit of 0 a structure placed inside must be refused...
        helper.setBlock(FROM.offset(2, 1, 1), RCRegistry.STRUCTURE.get());
        StructureCapture.Result nested = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES, "nested", false, false, null),
                limits(Set.of(), 0));
        // Limit 0 with one structure block inside must fail on depth, not on anything else in the
        // region.
        helper.assertTrue(!nested.allowed() && nested.refusal().contains("deep"),
                "with structureMaxNestingDepth=0 a structure block inside must be refused, got: "
                        + nested.refusal());

        // ...and at a limit of 1 the same region is allowed, recorded as one deep.
        StructureCapture.Result nestedAllowed = StructureCapture.capture(
                level,
                new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES, "nested ok", false, false, null),
                limits(Set.of(), 1));
        helper.assertTrue(nestedAllowed.allowed(),
                "at the default limit of 1 the same region is allowed: " + nestedAllowed.refusal());
        // The one structure block placed above accounts for a depth of 1.
        helper.assertTrue(nestedAllowed.captured().nestingDepth() == 1,
                "and the payload records that it is one deep, got " + nestedAllowed.captured().nestingDepth());
        helper.succeed();
    }

    /**
     * A structure placed inside a captured region reaches the payload as a
     * captured block entity. It must keep its structure id but not the plot
     * number it held in the world.
     */
    @GameTest(template = "empty")
    public void aCapturedStructureBlockComesBackWithNoPlot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Absolute position, because getBlockEntity, PocketSpace and the cleanup all work in world
        // coordinates.
        BlockPos owner = helper.absolutePos(FROM.offset(1, 0, 1));
        helper.setBlock(FROM.offset(1, 0, 1), RCRegistry.STRUCTURE.get());

        if (!(level.getBlockEntity(owner) instanceof StructureBlockEntity product)) {
            helper.fail("the placed structure block inside the region must have a block entity");
            return;
        }

        // The inner structure is equipped by hand and given a plot of its own.
        UUID innerId = UUID.randomUUID();
        product.setStructure(innerId, "inner", new Vec3i(2, 2, 2), IoMode.ACTIVATION_FACES, 0);

        PocketSpace space = PocketSpace.of(level);
        PocketSpace.Plotted claimed = space.claim(2, false, level.dimension(), owner);
        if (!claimed.allowed()) {
            helper.fail("the inner structure needs a plot to have a number to lose: " + claimed.refusal());
            return;
        }
        // Storing the plot index gives the block a "plot" key in its saved data. That is what the
        // capture has to strip.
        product.setPlotIndex(claimed.plot().index());

        StructureCapture.Result captured = StructureCapture.capture(
                level,
                new StructureCapture.Request(helper.absolutePos(FROM), helper.absolutePos(TO), IoMode.ACTIVATION_FACES, "nested copy", false, true, null),
                limits(Set.of(), 1));
        // Try/finally so the structure block is removed and the plot released even when an
        // assertion throws. This capture is a copy, so the block is still in the world afterwards.
        try {
            helper.assertTrue(captured.allowed(), captured.refusal());

            CompoundTag inner = null;
            // Only one structure block lies in the region, so the last entry with a "structure"
            // key is that block.
            for (StructurePayload.BlockEntityEntry entry : captured.captured().payload().blockEntities()) {
                if (entry.nbt().contains("structure")) {
                    inner = entry.nbt();
                }
            }
            helper.assertTrue(inner != null, "the placed structure block must travel as a block entity - "
                    + "that is what makes this a nested capture at all");
            helper.assertTrue(!inner.contains("plot"), "and it must not carry the plot number it held in "
                    + "the world: a copy that keeps it drives whatever structure owns that number now");
            helper.assertTrue(inner.contains("structure"), "while its own id "
                    + "does travel - as the int array UUIDUtil writes, which is why this asks for the key "
                    + "and not for a string - because that id is what lets the copy be given a plot of "
                    + "its own: " + inner);
        } finally {
            // Remove the structure block and give its plot back.
            level.setBlock(owner, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            space.release(claimed.plot().index());
        }
        helper.succeed();
    }

    /**
     * End to end through the data that makes an item a structure: the stack is
     * built from a {@link StructureProductData}, the block is given the same
     * data, and the values written come back out.
     */
    @GameTest(template = "empty")
    public void aStructureItemDescribesItsStructure(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        // The final 1 is what nestingDepth() reports once the block is given this data.
        StructureProductData data = new StructureProductData(id, "carried", new Vec3i(4, 2, 6), IoMode.MANUAL, 1);

        ItemStack stack = RCRegistry.structureStack(data);
        helper.assertTrue(data.equals(RCRegistry.structureOf(stack)),
                "a structure item must describe the structure it is, through the component");
        // A stack without the structure component yields null, not an empty description.
        helper.assertTrue(RCRegistry.structureOf(new ItemStack(RCRegistry.STRUCTURE_ITEM.get())) == null,
                "a plain structure item describes nothing, which is the placeholder case");

        helper.setBlock(FROM, RCRegistry.STRUCTURE.get());
        if (!(level.getBlockEntity(helper.absolutePos(FROM)) instanceof StructureBlockEntity product)) {
            helper.fail("the placed structure must have a block entity");
            return;
        }
        product.setStructure(data);
        helper.assertTrue(id.equals(product.structureId()) && product.nestingDepth() == 1,
                "and the block holds it, depth included - the depth is what bounds nesting");
        helper.assertTrue(product.size().equals(new Vec3i(4, 2, 6)), "with the size it was captured at");
        helper.succeed();
    }

}
