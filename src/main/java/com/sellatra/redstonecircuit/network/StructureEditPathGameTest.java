/*
 * Game tests that drive the structure controller's edit path the way the screen does. Each test
 * places a controller block entity on stone with placeController and sometimes lays a row of
 * redstone wire. It then builds StructureEditPayload values with the payload's factory methods and
 * passes each one through send to RCNetwork.StructureEditPayload.apply, checking the returned
 * Result and then the controller's own state. An operation takes two PRESS payloads, one to
 * confirm and one to act. A region has to be set before any face, manual or output entry, because
 * those entries name cells that are checked against it.
 */
package com.sellatra.redstonecircuit.network;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.PreviewRegion;
import com.sellatra.redstonecircuit.structure.RegionEditor;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructureEdits;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The screen-to-server path, driven the way the screen drives it: a decoded packet through
 * {@link RCNetwork.StructureEditPayload#apply} on the server.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureEditPathGameTest {
    /**
     * Controller position relative to the test structure, turned into a world position by
     * helper.absolutePos. Every test's wire row starts at relative (3, 2, 1), two cells further
     * along x at the same height and z.
     */
    private static final BlockPos CONTROLLER = new BlockPos(1, 2, 1);

    /**
     * Sets the controller block with flag 3 (block update plus client sync) and puts stone under
     * it, then returns the block entity that the placement created. helper.fail ends the test by
     * throwing, so the final throw only gives the method a path the compiler accepts as returning.
     */
    private static RedstoneStructureBlockEntity placeController(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(CONTROLLER);
        level.setBlock(pos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        if (level.getBlockEntity(pos) instanceof RedstoneStructureBlockEntity controller) {
            return controller;
        }
        helper.fail("the placed controller must have a block entity");
        throw new IllegalStateException("unreachable");
    }

    /**
     * Lays length cells along +x, starting at first, each with stone directly below and redstone
     * wire on it. With first at relative (3, 2, 1) and length 2, the wire sits at relative x = 3
     * and x = 4.
     */
    private static void floorAndWire(ServerLevel level, BlockPos first, int length) {
        for (int x = 0; x < length; x++) {
            level.setBlock(first.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(first.offset(x, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        }
    }

    /**
     * Every edit in these tests reaches the server through this one call, and the controller that
     * gets edited is named only by the position inside the payload. The returned Result carries
     * the ok flag and message that the assertions read.
     */
    private static StructureEdits.Result send(ServerLevel level, BlockPos controller, RCNetwork.StructureEditPayload edit) {
        return RCNetwork.StructureEditPayload.apply(level, null, edit);
    }

    /**
     * Checks that a region typed relative to the controller is resolved, stored, published as a
     * border and then taken as exactly that rectangle after the two-press operation.
     */
    @GameTest(template = "empty")
    public void theRegionTheScreenTypedIsTheRegionThatIsShownAndTaken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RedstoneStructureBlockEntity controller = placeController(helper);
        BlockPos pos = controller.getBlockPos();
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 2);

        // The screen types coordinates relative to the controller.
        RegionEditor editor = RegionEditor.relative(new Vec3i(2, 0, 0), new Vec3i(2, 1, 1));
        // resolve adds the typed offset to the controller position: controller (1, 2, 1) plus
        // offset (2, 0, 0) gives min (3, 2, 1), which is first, with size (2, 1, 1) covering both
        // wire cells.
        PreviewRegion wanted = editor.resolve(pos);
        helper.assertTrue(wanted.min().equals(first),
                "the relative reading must land on the wire row, got " + wanted.min().toShortString());
        helper.assertTrue(send(level, pos, RCNetwork.StructureEditPayload.region(pos, wanted.min(), wanted.size())).ok(),
                "the screen's region edit must be accepted");
        helper.assertTrue(controller.preview() != null && controller.preview().equals(wanted),
                "and the controller must now be showing exactly that rectangle, got " + controller.preview());
        // A region edit leaves the controller unarmed, so of the two PRESS payloads below, only
        // the second one performs the operation.
        helper.assertTrue(!controller.isPreviewArmed(),
                "an edit must put the confirmation back - see RedstoneStructureBlockEntity#setPreview");

        // The published border must match the typed rectangle.
        StructurePreviews.Entry border = StructurePreviews.snapshot(level).stream()
                .filter(entry -> entry.controller().equals(pos)).findFirst().orElse(null);
        // The border is looked up in the level's published preview list by controller position. It
        // is null when nothing was published, and the string concatenation in the message handles
        // that.
        helper.assertTrue(border != null && border.region().equals(wanted),
                "the published border must be the rectangle that was typed, got " + border);

        // First press: it must be accepted, but it only confirms and leaves the world unchanged.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.of(pos, RCNetwork.StructureEditPayload.Verb.PRESS)).ok(),
                "the screen's operation button confirms");
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.of(pos, RCNetwork.StructureEditPayload.Verb.PRESS)).ok(),
                "and the second press does it");
        // Both wire cells, first and the one at +1 on x, must be air after the operation.
        helper.assertTrue(level.getBlockState(first).isAir()
                        && level.getBlockState(first.offset(1, 0, 0)).isAir(),
                "the typed rectangle is the one that was taken");
        // The pending slot holds what was taken, and its size must equal the typed (2, 1, 1).
        helper.assertTrue(controller.pending() != null && controller.pending().size().equals(new Vec3i(2, 1, 1)),
                "and the slot holds exactly its size");

        helper.succeed();
    }

    /**
     * Sends each of the screen's non-region edits once and checks that the matching controller
     * field changed. The move and size pair is checked together, and a cancel clears the preview
     * at the end.
     */
    @GameTest(template = "empty")
    public void theScreensOtherEditsReachTheController(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RedstoneStructureBlockEntity controller = placeController(helper);
        BlockPos pos = controller.getBlockPos();

        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.flag(pos, RCNetwork.StructureEditPayload.Verb.SET_MODE, true)).ok(),
                "the mode button");
        // SET_MODE with true must give RELEASE.
        helper.assertTrue(controller.mode() == RedstoneStructureBlockEntity.Mode.RELEASE,
                "mode must be release, got " + controller.mode());

        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.flag(pos, RCNetwork.StructureEditPayload.Verb.SET_IO, true)).ok(),
                "the io button");
        // SET_IO with true must give MANUAL.
        helper.assertTrue(controller.ioMode() == IoMode.MANUAL,
                "io mode must be manual, got " + controller.ioMode());

        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.text(pos, RCNetwork.StructureEditPayload.Verb.SET_NAME, "the door machine")).ok(),
                "the name box");
        helper.assertTrue(controller.structureName().equals("the door machine"),
                "the name must be the one that was typed, got " + controller.structureName());

        // Without creative mode a copy cannot be chosen, so the tier falls back to a cut.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.flag(pos, RCNetwork.StructureEditPayload.Verb.SET_TIER, true)).ok(),
                "the tier button");
        helper.assertTrue(controller.tier() == RedstoneStructureBlockEntity.Tier.CUT,
                "copying without creative mode must fall back to a cut, got " + controller.tier());

        // The move and size boxes edit the rectangle as a whole.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.numbers(pos, RCNetwork.StructureEditPayload.Verb.MOVE_PREVIEW,
                        pos.getX(), pos.getY(), pos.getZ())).ok(), "the move box");
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.numbers(pos, RCNetwork.StructureEditPayload.Verb.RESIZE_PREVIEW, 2, 1, 1)).ok(),
                "the size box");
        // The move comes first and sets the min corner to the controller's own position, then the
        // resize keeps that corner and sets size (2, 1, 1), so the result is PreviewRegion(pos,
        // (2, 1, 1)).
        helper.assertTrue(controller.preview().equals(new PreviewRegion(pos, new Vec3i(2, 1, 1))),
                "moving and resizing must give one rectangle, got " + controller.preview());

        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.of(pos, RCNetwork.StructureEditPayload.Verb.CANCEL)).ok(),
                "the cancel button");
        // The assertion reads isPreviewing, which is a separate flag from the armed confirmation
        // checked in the first test.
        helper.assertTrue(!controller.isPreviewing(), "cancel must take the preview down");
        helper.succeed();
    }

    /**
     * Walks the face table and the manual panel through add, press, remove and clear inside a
     * two-cell region.
     */
    @GameTest(template = "empty")
    public void aPanelEntryGoesOnAndComesOffAndCanBePressed(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RedstoneStructureBlockEntity controller = placeController(helper);
        BlockPos pos = controller.getBlockPos();
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 2);
        // An entry names a cell inside the region, so one has to be shown before it can exist.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.region(pos, first, new Vec3i(2, 1, 1))).ok(), "a region first: an entry names a cell inside it");

        // Faces: the cell is named in world coordinates and lands selection-local.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.face(pos, Direction.EAST, first, 9)).ok(), "the face table's add");
        // Exactly one entry must sit under Direction.EAST after the add.
        helper.assertTrue(ActivationTable.entries(controller.faces(), Direction.EAST).size() == 1,
                "the cell must land on the east face");
        // first is the region's min corner, so its world position becomes local (0, 0, 0).
        helper.assertTrue(ActivationTable.entries(controller.faces(), Direction.EAST).get(0).localPos().equals(BlockPos.ZERO),
                "and must be stored selection-local, which is where it is");

        // Manual: pressing an entry travels as an index only.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.manual(pos, "key.keyboard.g", first, 7, "the door")).ok(),
                "the panel's add");
        // The stored manual entry must keep strength 7, the key string and the label exactly as
        // sent.
        helper.assertTrue(controller.manual().size() == 1
                        && controller.manual().get(0).strength() == 7
                        && controller.manual().get(0).key().equals("key.keyboard.g")
                        && controller.manual().get(0).label().equals("the door"),
                "the panel must hold exactly what was typed, got " + controller.manual());

        // The press payload carries only the controller position, the verb and index 0. Its ok
        // flag is not checked, only that some message came back.
        StructureEdits.Result pressed = send(level, pos,
                RCNetwork.StructureEditPayload.entry(pos, RCNetwork.StructureEditPayload.Verb.PRESS_MANUAL, 0));
        // A non-empty message is required whether or not the press succeeded.
        helper.assertTrue(!pressed.message().isEmpty(), "a press must always answer with a sentence");

        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.entry(pos, RCNetwork.StructureEditPayload.Verb.REMOVE_MANUAL, 0)).ok(),
                "removing entry 0");
        helper.assertTrue(controller.manual().isEmpty(), "the panel must be empty again");
        // After the removal, index 0 no longer exists, so the same request must now come back not
        // ok.
        helper.assertTrue(!send(level, pos,
                RCNetwork.StructureEditPayload.entry(pos, RCNetwork.StructureEditPayload.Verb.REMOVE_MANUAL, 0)).ok(),
                "removing an entry that is not there must be refused, not ignored");

        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.clearFace(pos, Direction.EAST)).ok(), "the face table's clear");
        // The face table's clear must leave no EAST entries.
        helper.assertTrue(ActivationTable.entries(controller.faces(), Direction.EAST).isEmpty(), "and the face is empty");
        helper.succeed();
    }

    /**
     * Covers the output table: selection-local storage, one row per cell and face, order of
     * insertion, per-row removal, and refusal of bad cells, strengths and faces.
     */
    @GameTest(template = "empty")
    public void theOutputPageWritesRemovesAndRefusesRows(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RedstoneStructureBlockEntity controller = placeController(helper);
        BlockPos pos = controller.getBlockPos();
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 2);
        // A row names a cell inside the region, which has to exist before a row can.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.region(pos, first, new Vec3i(2, 1, 2))).ok(),
                "a region to name cells inside");

        // World coordinates in, the row out: the cell is stored selection-local, like the
        // other two tables', and the rest of what was typed is kept verbatim.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.output(pos, Direction.EAST, first, 9)).ok(),
                "the output page's add");
        // Exactly one row must exist after the first add.
        helper.assertTrue(controller.output().size() == 1, "one row must be written");
        // first is the region's min corner, so it is stored as local (0, 0, 0).
        helper.assertTrue(controller.output().get(0).localPos().equals(BlockPos.ZERO),
                "and the cell must be stored selection-local, like the other two tables' cells");
        helper.assertTrue(controller.output().get(0).face() == Direction.EAST && controller.output().get(0).strength() == 9,
                "with the face and the strength that were typed, got " + controller.output().get(0));

        // One cell and one face has one row, so naming the same cell on the same face again
        // must replace it, not pile up beside it.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.output(pos, Direction.EAST, first, 12)).ok(),
                "setting the same cell on the same face again");
        // Still one row after the second add, and its strength is now 12 in place of 9.
        helper.assertTrue(controller.output().size() == 1
                        && controller.output().get(0).strength() == 12,
                "must replace the row rather than add one, got " + controller.output());

        // New rows land at the end, in the order they were added.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.output(pos, Direction.UP, first, 5)).ok(),
                "the same cell on another face");
        // first.offset(1, 0, 0) is the second wire cell, local (1, 0, 0), still inside the 2 by 1
        // by 2 region.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.output(pos, Direction.UP, first.offset(1, 0, 0), 0)).ok(),
                "and a row whose strength is 0");
        // The rows are now EAST at first with 12, UP at first with 5, and UP at the second cell
        // with 0, so get(2) is the zero-strength row.
        helper.assertTrue(controller.output().size() == 3,
                "three rows, in the order they were added, got " + controller.output());
        helper.assertTrue(controller.output().get(2).strength() == 0,
                "with the 0 kept as the row it was typed as");

        // Each row is removed on its own, named by face and cell.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.removeOutput(pos, Direction.EAST, first)).ok(),
                "the output page's per-row remove");
        // Removing (EAST, first) must leave the two UP rows.
        helper.assertTrue(controller.output().size() == 2
                        && controller.output().stream().noneMatch(row -> row.face() == Direction.EAST),
                "the east row must be gone and the others untouched, got " + controller.output());
        helper.assertTrue(!send(level, pos,
                RCNetwork.StructureEditPayload.removeOutput(pos, Direction.EAST, first)).ok(),
                "removing a row that is not there must be refused, not ignored");
        // The refused removal must not have changed the two remaining rows.
        helper.assertTrue(controller.output().size() == 2, "and nothing may be written for it");

        // Impossible rows are refused, as the other two tables refuse theirs.
        helper.assertTrue(!send(level, pos,
                RCNetwork.StructureEditPayload.output(pos, Direction.EAST, helper.absolutePos(new BlockPos(9, 2, 1)), 9)).ok(),
                "a cell outside the region must be refused");
        helper.assertTrue(!send(level, pos,
                RCNetwork.StructureEditPayload.output(pos, Direction.EAST, first, 99)).ok(),
                "a strength of 99 must be refused");
        // The payload is built directly so that a face number outside the six Direction values can
        // be sent, which no factory method allows.
        helper.assertTrue(!send(level, pos, new RCNetwork.StructureEditPayload(
                        pos, RCNetwork.StructureEditPayload.Verb.SET_OUTPUT, 99,
                        first.getX(), first.getY(), first.getZ(), 9, 0, "", "")).ok(),
                "a face that does not exist must be refused");
        // The three refused adds above must have left the table at two rows.
        helper.assertTrue(controller.output().size() == 2, "and none of the refusals may write anything");
        helper.succeed();
    }

    /**
     * Checks that invalid edits come back not ok and leave the tables empty, and that an oversized
     * region is accepted as an edit but refused when pressed.
     */
    @GameTest(template = "empty")
    public void impossibleEditsAreRefusedAndChangeNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RedstoneStructureBlockEntity controller = placeController(helper);
        BlockPos pos = controller.getBlockPos();
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 1);
        // A one-cell region over the single wire cell at first.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.region(pos, first, new Vec3i(1, 1, 1))).ok(), "a one-cell region");

        // An entry outside the region is refused.
        StructureEdits.Result outside = send(level, pos,
                RCNetwork.StructureEditPayload.manual(pos, "key.keyboard.g", helper.absolutePos(new BlockPos(9, 2, 1)), 7, ""));
        // The manual entry names relative (9, 2, 1), outside the one-cell region.
        helper.assertTrue(!outside.ok(), "a cell outside the region must be refused");
        helper.assertTrue(controller.manual().isEmpty(), "and nothing may be written");

        StructureEdits.Result tooStrong = send(level, pos,
                RCNetwork.StructureEditPayload.face(pos, Direction.EAST, first, 99));
        // The face add is the same as in the panel test except for the strength of 99.
        helper.assertTrue(!tooStrong.ok(), "a strength of 99 must be refused");
        // The face table must still be empty after the refused add.
        helper.assertTrue(controller.faces().isEmpty(), "and nothing may be written for it either");

        // Built directly so that face number 99 can be sent.
        StructureEdits.Result noFace = send(level, pos, new RCNetwork.StructureEditPayload(
                pos, RCNetwork.StructureEditPayload.Verb.SET_FACE, 99,
                0, 0, 0, 9, 0, "", ""));
        helper.assertTrue(!noFace.ok(), "a face that does not exist must be refused");
        // The face table must stay empty after the refused face number.
        helper.assertTrue(controller.faces().isEmpty(), "and still nothing may be written");

        // A region over its budget may be set; the budget is checked at the operation,
        // which must refuse it.
        StructureEdits.Result tooBig = send(level, pos,
                RCNetwork.StructureEditPayload.region(pos, first, new Vec3i(RCConfig.structureMaxSize() + 1, 1, 1)));
        helper.assertTrue(tooBig.ok(), "the region itself may be set - the budget is answered at the operation");
        // The first press is already refused here, before any confirm step can take effect.
        helper.assertTrue(!send(level, pos,
                        RCNetwork.StructureEditPayload.of(pos, RCNetwork.StructureEditPayload.Verb.PRESS)).ok(),
                "but an operation on a region that cannot be taken must be refused");
        // The refused operation must leave isPreviewing true.
        helper.assertTrue(controller.isPreviewing(), "and the preview stays up so the player can fix it");
        helper.succeed();
    }

    /**
     * Captures a lamp into a real payload, stores it, loads it into the controller's pending slot,
     * and then releases it at a target typed as packet fields. The border is checked against the
     * payload size and the block in the way, and the lamp must appear at the target on a later
     * tick.
     */
    @GameTest(template = "empty")
    public void aReleasePlacedByTheScreensFieldsIsTheRectangleThatIsWritten(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RedstoneStructureBlockEntity controller = placeController(helper);
        BlockPos pos = controller.getBlockPos();

        // A real payload to release: a captured lamp.
        BlockPos source = helper.absolutePos(new BlockPos(8, 2, 1));
        // Stone under the lamp that is about to be captured.
        level.setBlock(source.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(source, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        BlockPos target = helper.absolutePos(new BlockPos(3, 2, 1));
        level.setBlock(target.below(), Blocks.STONE.defaultBlockState(), 3);
        // The stone placed at target itself, not the one below it, is the single block in the way
        // that the border must count.
        level.setBlock(target, Blocks.STONE.defaultBlockState(), 3);
        // The request's start and end are both source, so the captured payload covers the one lamp
        // cell.
        StructureCapture.Result captured = StructureCapture.capture(level,
                new StructureCapture.Request(source, source, IoMode.ACTIVATION_FACES, "screen release", true, false, null),
                StructureCapture.Limits.of(PayloadLimits.DEFAULT));
        // The test fails at once if the capture itself was refused, with the refusal shown in the
        // message.
        helper.assertTrue(captured.allowed(), "the test must be able to capture its own lamp: " + captured.refusal());
        try {
            // The payload is added to this save's structure store as well as set as pending. A
            // failed write fails the test.
            StructureWorldStore.of(level.getServer(), RCConfig.structurePayloadLimits()).add(captured.captured().payload());
        } catch (IOException failed) {
            helper.fail("the test could not write its structure to this save: " + failed);
        }
        // Loads the captured payload into the controller's pending slot, built with the configured
        // preview byte and cell limits.
        controller.setPending(StructureProductData.of(captured.captured().payload(),
                RCConfig.structurePreviewBytes(), RCConfig.structurePreviewCells()));

        // Switches to RELEASE, so the TARGET edit below places a release border.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.flag(pos, RCNetwork.StructureEditPayload.Verb.SET_MODE, true)).ok(), "the mode button");

        // The target box's numbers arrive as packet fields. The border must be the size of
        // what would be written, and it must count what is in the way.
        StructureEdits.Result placed = send(level, pos,
                RCNetwork.StructureEditPayload.numbers(pos, RCNetwork.StructureEditPayload.Verb.TARGET, target.getX(), target.getY(), target.getZ()));
        helper.assertTrue(placed.ok(), "the target box: " + placed.message());
        // The border's size must match the pending payload's size.
        helper.assertTrue(controller.preview().size().equals(controller.pending().size()),
                "a release's border must be the size of what would be written, got " + controller.preview());
        StructurePreviews.Entry border = StructurePreviews.snapshot(level).stream()
                .filter(entry -> entry.controller().equals(pos)).findFirst().orElse(null);
        // The published entry must be marked as a release and count exactly one overwritten block,
        // the stone at target.
        helper.assertTrue(border != null && border.release() && border.overwrite() == 1,
                "the border must count the one block in the way, got " + border);

        // Confirm first: one press changes nothing.
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.of(pos, RCNetwork.StructureEditPayload.Verb.PRESS)).ok(),
                "the operation button confirms");
        // After only the confirming press, the stone must still be at target.
        helper.assertTrue(level.getBlockState(target).is(Blocks.STONE),
                "confirming must not write into the target");
        helper.assertTrue(send(level, pos,
                RCNetwork.StructureEditPayload.of(pos, RCNetwork.StructureEditPayload.Verb.PRESS)).ok(),
                "and the second press releases");

        // The release is written over later ticks.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(level.getBlockState(target).is(Blocks.REDSTONE_LAMP),
                        "the released block must arrive, and it is not there yet"))
                .thenSucceed();
    }
}
