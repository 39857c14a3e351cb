/*
 * A game test for replacing one manual entry on a structure controller. It places a controller,
 * wires two cells and sets a region over them. It adds two manual entries, then sends
 * manual-replace payloads through StructureEdits.replaceManualEntry. It checks four things: index
 * 0 is rewritten in place, entry 1 keeps its content and position, the count stays at two, and bad
 * index, name, strength or cell values are refused without writing. The region has to be set
 * before any entry, because each entry must name a cell inside it.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.RegionEditor;
import com.sellatra.redstonecircuit.structure.StructureEdits;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The update button: a manual entry is rewritten in its own place, keeping its index, and the row
 * after it is neither removed nor renumbered.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureManualReplaceGameTest {
    /**
     * Relative to the test structure. It is turned into a world position with helper.absolutePos
     * before use.
     */
    private static final BlockPos CONTROLLER = new BlockPos(1, 2, 1);

    /**
     * Places the controller block with stone under it and returns its block entity. helper.fail
     * throws, so the final throw only gives the compiler a return path.
     */
    private static RedstoneStructureBlockEntity placeController(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(CONTROLLER);
        level.setBlock(pos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof RedstoneStructureBlockEntity controller) return controller;
        helper.fail("the placed controller must have a block entity");
        throw new IllegalStateException("unreachable");
    }

    /** A row of cells over stone, each with dust on it. */
    private static void floorAndWire(ServerLevel level, BlockPos first, int length) {
        // For each x from 0 to length - 1, puts stone at y - 1 and dust on top. With length 2 this
        // wires first and the cell one block east of it.
        for (int x = 0; x < length; x++) {
            level.setBlock(first.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(first.offset(x, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Unpacks a manual-replace payload into a replaceManualEntry call. */
    private static StructureEdits.Result sendReplace(ServerLevel level, BlockPos pos,
                                                     RCNetwork.StructureEditPayload edit) {
        // Maps the payload fields onto the call. The test builds manualReplace(pos, index, name,
        // cell, strength), so a() is the index, first() the name, b()/c()/d() the cell and e() the
        // strength.
        return StructureEdits.replaceManualEntry(level, pos, edit.a(), edit.first(),
                new BlockPos(edit.b(), edit.c(), edit.d()), edit.e());
    }

    /**
     * RegionEditor.absolute takes Vec3i values, so the block position is copied coordinate by
     * coordinate.
     */
    private static Vec3i at(BlockPos pos) {
        return new Vec3i(pos.getX(), pos.getY(), pos.getZ());
    }

    @GameTest(template = "empty")
    public void oneEntryIsReplacedInItsOwnPlaceAndAnIndexThePanelLacksIsRefused(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RedstoneStructureBlockEntity controller = placeController(helper);
        BlockPos pos = controller.getBlockPos();

        // A region over the wired cells; every entry has to name a cell inside it.
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        // second is one block east of first. fresh is one block south of it and has no dust, yet
        // it still lies inside the region.
        BlockPos second = first.offset(1, 0, 0);
        BlockPos fresh = first.offset(0, 0, 1);
        floorAndWire(level, first, 2);
        // With origin first and size (2, 1, 2), the region covers first and the next block in x
        // and in z. That takes in first, second and fresh.
        helper.assertTrue(StructureEdits.setRegion(level, pos, RegionEditor.absolute(at(first), new Vec3i(2, 1, 2))).ok(),
                "a region first: an entry names a cell inside it");

        // Two entries, so there is a real row after index 0 to check for removal or renumbering.
        helper.assertTrue(StructureEdits.setManualEntry(level, pos, "key.keyboard.g", first, 7, "the door").ok(),
                "the panel's first key");
        helper.assertTrue(StructureEdits.setManualEntry(level, pos, "key.keyboard.h", second, 5, "the gate").ok(),
                "the panel's second key");
        helper.assertTrue(controller.manual().size() == 2,
                "two entries before the update, got " + controller.manual());

        // Rewrites index 0 with a new name, the unwired fresh cell and strength 12.
        StructureEdits.Result replaced = sendReplace(level, pos,
                RCNetwork.StructureEditPayload.manualReplace(pos, 0, "the blast door", fresh, 12));
        helper.assertTrue(replaced.ok(), "the update button must be accepted: " + replaced.message());
        helper.assertTrue(controller.manual().size() == 2,
                "a replacement is not a removal plus an addition, so the count stays, got " + controller.manual());

        // Entry 0 now holds the new name, cell and strength.
        ActivationTable.ManualEntry row = controller.manual().get(0);
        // The replace payload carries one name, and it becomes both the key and the label of the
        // row.
        helper.assertTrue(row.key().equals("the blast door") && row.label().equals("the blast door"),
                "the new name is both the key and the label, got " + row);
        // Stored relative to the region origin: fresh - first = (0, 0, 1), while second - first =
        // (1, 0, 0) for entry 1.
        helper.assertTrue(row.localPos().equals(fresh.subtract(first)),
                "on the cell that was typed, stored selection-local, got " + row.localPos().toShortString());
        helper.assertTrue(row.strength() == 12, "and at the strength that was typed, got " + row.strength());

        // The other row is untouched and still second.
        ActivationTable.ManualEntry untouched = controller.manual().get(1);
        helper.assertTrue(untouched.key().equals("key.keyboard.h") && untouched.label().equals("the gate")
                        && untouched.strength() == 5 && untouched.localPos().equals(second.subtract(first)),
                "entry 1 must still be its own row, still second, got " + untouched);

        // An index the panel does not have is refused rather than turned into an add.
        StructureEdits.Result missing = sendReplace(level, pos,
                RCNetwork.StructureEditPayload.manualReplace(pos, 2, "a third door", first, 9));
        // The panel holds two entries, so index 2 is one past the end.
        helper.assertTrue(!missing.ok(), "an index past the end must be refused, not appended");
        // The refusal text must include the current count, here "2 entr(ies)".
        helper.assertTrue(missing.message().contains("2 entr(ies)"),
                "and the refusal has to say how many the panel has, got " + missing.message());
        StructureEdits.Result before = sendReplace(level, pos,
                RCNetwork.StructureEditPayload.manualReplace(pos, -1, "a door before the first", first, 9));
        // A negative index is refused as well, so it is not read from the end or clamped.
        helper.assertTrue(!before.ok(), "and so must an index before the first");

        // An empty name, an out-of-range strength and a cell outside the region are refused too.
        helper.assertTrue(!sendReplace(level, pos,
                RCNetwork.StructureEditPayload.manualReplace(pos, 0, "", first, 9)).ok(),
                "a button with no name is not a button");
        // 99 is far above the 0–15 range of a redstone signal.
        helper.assertTrue(!sendReplace(level, pos,
                RCNetwork.StructureEditPayload.manualReplace(pos, 0, "the blast door", first, 99)).ok(),
                "a strength of 99 must be refused");
        // Relative x 9 is outside the region, which spans relative x 3 to 4.
        helper.assertTrue(!sendReplace(level, pos,
                RCNetwork.StructureEditPayload.manualReplace(pos, 0, "the blast door",
                        helper.absolutePos(new BlockPos(9, 2, 1)), 9)).ok(),
                "a cell outside the region must be refused");

        // None of the refusals wrote anything: the panel still holds the same two entries.
        helper.assertTrue(controller.manual().size() == 2
                        && controller.manual().get(0).key().equals("the blast door")
                        && controller.manual().get(1).key().equals("key.keyboard.h"),
                "and none of the refusals may write anything, got " + controller.manual());
        // Reached only after every assertion passes, so any check that fails ends the test before
        // it succeeds.
        helper.succeed();
    }
}
