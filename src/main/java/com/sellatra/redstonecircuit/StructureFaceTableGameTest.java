package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.RedstoneStructureBlock;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.structure.ActivationTable;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * What the controller's face table does, in the block rather than on the wire.
 *
 * <p>One test, because what there is to prove is small and exact: at most one
 * entry per cell on a face, its strength kept, the whole table surviving a save,
 * and a named face cleared without touching the rest.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureFaceTableGameTest {

    /**
     * Local cells inside the structure, one apart on x, so they are always separate entries on a
     * face.
     */
    private static final BlockPos FIRST_CELL = new BlockPos(0, 0, 0);
    private static final BlockPos SECOND_CELL = new BlockPos(1, 0, 0);

    /** The strength a face gives one cell, or -1 when it does not mention it. */
    private static int strengthOf(Map<Direction, List<ActivationTable.FaceEntry>> table, Direction face, BlockPos cell) {
        // A linear scan over one face's entries. It returns -1 when the cell is absent, which no
        // strength given in this test can equal.
        for (ActivationTable.FaceEntry entry : ActivationTable.entries(table, face)) {
            if (entry.localPos().equals(cell)) return entry.strength();
        }
        return -1;
    }

    @GameTest(template = "empty")
    public void aControllersTableTakesItsFirstEntryAndSurvivesASave(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        // Flag 3 both updates neighbours and notifies clients.
        level.setBlock(pos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        if (!(level.getBlockEntity(pos) instanceof RedstoneStructureBlockEntity controller)) {
            helper.fail("the placed controller must have a block entity");
            return;
        }

        // A fresh controller has no table at all.
        helper.assertTrue(controller.faces().isEmpty(), "a fresh controller has no table at all");

        // The first cell on a face takes it; its strength is the one it was given.
        controller.setFaceEntry(Direction.EAST, FIRST_CELL, 9);
        // Counts faces with entries: one face so far, not one cell.
        helper.assertTrue(controller.faces().size() == 1, "the first entry must land on the east face");
        helper.assertTrue(strengthOf(controller.faces(), Direction.EAST, FIRST_CELL) == 9,
                "at the strength it was given, got " + strengthOf(controller.faces(), Direction.EAST, FIRST_CELL));

        // A second cell on the same face is a new entry...
        controller.setFaceEntry(Direction.EAST, SECOND_CELL, 4);
        // ...and setting the first one again replaces its strength instead of
        // adding a second entry for the same cell.
        controller.setFaceEntry(Direction.EAST, FIRST_CELL, 12);
        // Two entries after three calls shows the third call replaced FIRST_CELL's entry instead
        // of adding one.
        helper.assertTrue(ActivationTable.entries(controller.faces(), Direction.EAST).size() == 2,
                "setting the same cell twice replaces its strength instead of adding a second entry for it, got "
                        + ActivationTable.entries(controller.faces(), Direction.EAST));
        helper.assertTrue(strengthOf(controller.faces(), Direction.EAST, FIRST_CELL) == 12,
                "and the replacement is the strength that stands");

        // Another face carries its own cell; the east face is untouched.
        controller.setFaceEntry(Direction.UP, FIRST_CELL, 15);
        helper.assertTrue(strengthOf(controller.faces(), Direction.EAST, FIRST_CELL) == 12,
                "a second face does not disturb the first");
        helper.assertTrue(strengthOf(controller.faces(), Direction.UP, FIRST_CELL) == 15,
                "and it carries its own strength");

        // The whole table survives a save and a load into a fresh block entity.
        CompoundTag tag = controller.saveWithFullMetadata(level.registryAccess());
        // The reloaded entity is never placed in the level, and its position only has to differ
        // from the original. The check compares tables, not positions.
        RedstoneStructureBlockEntity reloaded = new RedstoneStructureBlockEntity(pos.offset(0, 4, 0), controller.getBlockState());
        reloaded.loadWithComponents(tag, level.registryAccess());
        // The save is taken before UP is cleared, so the round trip carries two faces and three
        // entries.
        helper.assertTrue(reloaded.faces().equals(controller.faces()),
                "the table must survive a save and a load, got " + reloaded.faces());

        // Clearing a face empties its entries and leaves the rest alone.
        controller.clearFace(Direction.UP);
        helper.assertTrue(ActivationTable.entries(controller.faces(), Direction.UP).isEmpty(),
                "clearing a face empties it");
        helper.assertTrue(strengthOf(controller.faces(), Direction.EAST, FIRST_CELL) == 12,
                "and leaves the other faces alone");

        // Clearing an already empty face is a no-op, not an error.
        controller.clearFace(Direction.UP);
        // faces().size() counts faces, not entries. Still 1 after clearing UP twice means a
        // cleared face leaves no empty list behind in the map.
        helper.assertTrue(controller.faces().size() == 1, "clearing an empty face changes nothing");
        helper.succeed();
    }
}
