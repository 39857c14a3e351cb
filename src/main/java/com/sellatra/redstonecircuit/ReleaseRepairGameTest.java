/*
 * Reproduces a structure release that is interrupted and then repaired. Three captured gold blocks
 * are stored in the world store, and a one-block-per-tick release is started into an empty row;
 * that release writes a journal record before its first block, and one tick is run. A second start
 * with the configured options then finds the same stored payload and target, finishes the row and
 * deletes the record. The record file, found through ReleaseJournal.directory and fileOf under the
 * payload's uuid, is the state that carries over from the first start to the repair.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.ReleaseJournal;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureRelease;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The templates are named without a class prefix, so "empty" refers to the template of that bare
 * name.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class ReleaseRepairGameTest {
    /**
     * A release that was started and then interrupted is finished again.
     *
     * <p>This interrupts a release the way a crash does: some blocks written,
     * the record still on disk. Then it issues the repair, and the rest of the
     * structure appears and the record is removed.
     */
    @GameTest(template = "empty")
    public void aReleaseInterruptedHalfWayIsWrittenAgainAndForgetsItsRecord(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // A row of three gold blocks on stone to capture, and an empty row of
        // three on stone to write into.
        BlockPos source = helper.absolutePos(new BlockPos(1, 2, 1));
        // The target row is five blocks along z from the source, far enough that writing it never
        // overlaps the captured blocks.
        BlockPos target = helper.absolutePos(new BlockPos(1, 2, 6));
        // The target cells are set to air explicitly so that the later isAir and gold checks
        // reflect only what the release wrote.
        for (int x = 0; x < 3; x++) {
            level.setBlock(source.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(source.offset(x, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            level.setBlock(target.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(target.offset(x, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        }

        // The capture box runs from source to source + (2, 0, 0): one row of three gold blocks,
        // with no context included.
        StructureCapture.Result captured = StructureCapture.capture(level,
                new StructureCapture.Request(source, source.offset(2, 0, 0),
                        IoMode.ACTIVATION_FACES,
                        "repair test", /* includeContext */ false, /* loopStress */ false, null),
                RCConfig.structureCaptureLimits());
        helper.assertTrue(captured.allowed(), "the test must be able to capture its own blocks: " + captured.refusal());
        StructurePayload payload = captured.captured().payload();
        // The loop below walks this count along x, which fits a captured box one block high and
        // one block deep, so expected is 3.
        int expected = payload.header().size().getX() * payload.header().size().getY()
                * payload.header().size().getZ();

        // The release reads the payload from the world store, so it has to be saved there first;
        // helper.fail throws, so the test stops if saving fails.
        try {
            StructureWorldStore
                    .of(level.getServer(), RCConfig.structurePayloadLimits())
                    .add(payload);
        } catch (IOException failed) {
            helper.fail("the test could not write its structure to this save: " + failed);
        }
        Path directory = ReleaseJournal.directory(level.getServer());
        Path record = ReleaseJournal.fileOf(directory, payload.header().uuid());

        // Going by the checks after the first tick, these options make the release write one block
        // per tick.
        StructureRelease.Result started = StructureRelease.start(level, payload, target, true,
                new StructureRelease.Options(1, false));
        helper.assertTrue(started.started(), "the release must start: " + started.refusal());
        helper.assertTrue(Files.isRegularFile(record),
                "a multi-tick release must write down where it is before its first block");

        // anyMatch is used because the journal directory may also hold records from other
        // releases.
        List<ReleaseJournal.Entry> entries = ReleaseJournal.readFrom(directory);
        helper.assertTrue(entries.stream().anyMatch(entry ->
                        entry.structureId().equals(payload.header().uuid())
                        && entry.origin().equals(target)
                        && entry.dimension().equals(level.dimension())),
                "and the record must name this release's save, where it is and which level: " + entries);

        // --- The interruption. ------------------------------------------------------
        // One tick of a one-block-a-tick release writes one block and leaves the
        // rest unwritten - the state a crash leaves behind.
        StructureRelease.tick(level);
        // After one tick only the first cell is gold and the next is still air: a partly written
        // structure whose record is still on disk.
        helper.assertTrue(level.getBlockState(target).is(Blocks.GOLD_BLOCK),
                "one tick of a one-block-a-tick release writes one block");
        helper.assertTrue(level.getBlockState(target.offset(1, 0, 0)).isAir(),
                "and leaves the rest unwritten - which is the state a crash leaves behind");
        helper.assertTrue(Files.isRegularFile(record), "an unfinished release keeps its record");

        // --- The repair. --------------------------------------------------------------
        StructureRelease.Result resumed = StructureRelease.start(level, payload, target, true,
                RCConfig.structureReleaseOptions());
        // The restarted release is expected to complete in one tick, so the configured options
        // must cover the remaining cells of this three-cell row in a single tick.
        helper.assertTrue(resumed.started(), "the repair must be able to start: " + resumed.refusal());
        StructureRelease.tick(level);

        // Every cell is checked, the first one included, so the repair is shown to leave the whole
        // row in place.
        for (int x = 0; x < expected; x++) {
            helper.assertTrue(level.getBlockState(target.offset(x, 0, 0)).is(Blocks.GOLD_BLOCK),
                    "the repaired release must write cell " + x + " of " + expected);
        }
        // If the record were left behind, a later start would replay the release from it.
        helper.assertTrue(!Files.exists(record),
                "and a finished release must remove its record, or the next start would write it all again");
        helper.succeed();
    }
}
