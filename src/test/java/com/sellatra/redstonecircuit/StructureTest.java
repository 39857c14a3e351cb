/*
 * Drives the structure feature end to end through console commands on a test host. Each test
 * starts a fresh server with TestServer.fresh, sends command lines through run or expect, and
 * checks the reply text. It then inspects blocks, block entities, the pocket level or files under
 * the game directory. Tests that call TestServer.restart after host.stop check that controller
 * settings, release journals and pocket plots carry over. The helpers build on one another:
 * capture arms and cuts a region and returns its id, captureBoard adds a three-cell board with an
 * output row, and place sets that structure down at 10 65 10. The two tests that change RCConfig
 * restore the defaults in finally, so later tests see the usual values.
 */
package com.sellatra.redstonecircuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.ReleaseJournal;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureRelease;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.standin.Host;

/** The structure jobs at the console: configure, capture, release, journal, library, pocket plots, diagnostics. */
class StructureTest {
    /**
     * Controller position shared by the helpers. capture swaps each "@" in a table line for it, so
     * "io @ faces" becomes "rc structure io 0 64 0 faces".
     */
    private static final String C = "0 64 0";
    /**
     * Captures a 36-character run of hex digits and dashes inside parentheses, the form the cut
     * reply uses for the new id. Group 1 is what UUID.fromString receives.
     */
    private static final Pattern ID = Pattern.compile("\\(([0-9a-f-]{36})\\)");

    /**
     * Joins every reply line with newlines, so a contains check can match text that the console
     * printed over several lines.
     */
    private static String run(Host host, String line) {
        return String.join("\n", host.console().execute(line));
    }

    /**
     * On failure the message is the command followed by its whole reply. An empty wanted string is
     * contained in any reply, so passing "" only runs the line.
     */
    private static void expect(Host host, String line, String wanted) {
        String out = run(host, line);
        assertTrue(out.contains(wanted), line + " -> " + out);
    }

    private static ServerLevel world(Host host) {
        // The overworld is where controllers, targets and placed products live in these tests.
        return host.server().overworld();
    }

    private static ServerLevel pocket(Host host) {
        // The pocket level, where placed structures run inside numbered plots.
        return PocketDimension.of(host.server());
    }

    private static String name(ServerLevel level, BlockPos pos) {
        // Returns the registry path without its namespace, for example "gold_block" for
        // minecraft:gold_block, so assertions compare short names.
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath();
    }

    /** Places the controller, selects the region, runs the table lines, then arms and cuts it; returns the new id. */
    private static UUID capture(Host host, String from, String to, String name, String... lines) {
        // The controller must exist before select can address it. Every call reuses position C.
        run(host, "setblock " + C + " redstonecircuit:redstone_structure_block");
        expect(host, "rc structure select " + C + " " + from + " " + to, "selection");
        expect(host, "rc structure name " + C + " " + name, "name is now " + name);
        for (String line : lines) {
            // Table lines are sent with an empty expectation, so their replies go unchecked and
            // only the command itself has to run.
            expect(host, "rc structure " + line.replace("@", C), "");
        }
        // The first press arms the selection and answers "confirmed". Only the second press below
        // performs the cut, so the two presses must stay in this order.
        expect(host, "rc structure press " + C, "confirmed");
        String cut = run(host, "rc structure press " + C);
        // find is used rather than matches because the id sits inside a longer reply. group(1) is
        // read only after the assertion has seen find return true.
        Matcher id = ID.matcher(cut);
        assertTrue(cut.contains("cut ") && id.find(), cut);
        return UUID.fromString(id.group(1));
    }

    /** A 3x1x1 structure over a stone floor: face east drives its first cell, an output row watches the second. */
    private static UUID captureBoard(Host host, String io, String... lines) {
        // Stone floor at y 64 under the three cells x 2..4. The pocket test expects it to come
        // along beneath the captured row.
        for (int x = 2; x <= 4; x++) {
            run(host, "setblock " + x + " 64 2 minecraft:stone");
        }
        // The lamp fills the third cell (local x 2). The cells at x 2 and x 3 stay air.
        run(host, "setblock 4 65 2 minecraft:redstone_lamp");
        // The io mode and the output row come before any caller lines. The row at 3 65 2 lies one
        // block east of the region corner 2 65 2, so it is stored as local (1, 0, 0) and answers 7
        // on the north face.
        List<String> all = new ArrayList<>(List.of("io @ " + io, "output @ add 3 65 2 north 7"));
        all.addAll(List.of(lines));
        // The corners 2 65 2 and 4 65 2 give the 3x1x1 region that the list output reports.
        return capture(host, "2 65 2", "4 65 2", "board", all.toArray(String[]::new));
    }

    /** Gives the player the structure and has them place it on a stone at 10 64 10; returns the product. */
    private static StructureBlockEntity place(Host host, UUID id) {
        // The give command has to run as the player, because the console form is refused with "a
        // player has to run this".
        expect(host, "player run rc structure give " + id, "gave board");
        run(host, "setblock 10 64 10 minecraft:stone");
        // Using the top face of the stone at 10 64 10 puts the product one block up, at 10 65 10,
        // which is the position read back on the next line.
        expect(host, "player use 10 64 10 up", "CONSUME");
        return (StructureBlockEntity) world(host).getBlockEntity(new BlockPos(10, 65, 10));
    }

    /** What the block north of the product (10 65 9) receives: the product's north answer. */
    private static int north(Host host) {
        // getBestNeighborSignal takes the strongest signal among the neighbours of 10 65 9. That
        // includes the product directly south of it, so the output row's north answer of 7 shows
        // up here.
        return world(host).getBestNeighborSignal(new BlockPos(10, 65, 9));
    }

    /**
     * Settings are entered one command at a time, each bad value is refused with its reason, and
     * the accepted ones are read back after a restart.
     */
    @Test
    void aControllerIsConfiguredByCommandsThatRefuseBadInputAndSurviveARestart() {
        Host host = TestServer.fresh();
        try {
            run(host, "setblock " + C + " redstonecircuit:redstone_structure_block");
            // Defining a face cell before any region is selected is refused.
            expect(host, "rc structure face " + C + " set east 2 64 2 9", "no region selected");
            // Without a selection, the preview is anchored at the controller itself, 0,64,0.
            expect(host, "rc structure preview " + C + " size 2 2 2", "preview resized to 2x2x2 at 0,64,0");
            expect(host, "rc structure preview " + C + " move 2 64 2", "preview moved to 2x2x2 at 2,64,2");
            expect(host, "rc structure preview " + C + " end", "preview ended");
            expect(host, "rc structure mode " + C + " release", "mode is now release");
            // In release mode with no captured structure, setting a target only reports that the
            // controller holds nothing.
            expect(host, "rc structure target " + C + " 9 64 9", "holding nothing");
            expect(host, "rc structure mode " + C + " capture", "mode is now capture");
            // The corners are given max-first, yet the region still starts at the minimum corner
            // 2,64,2. Its size is x 2..4 = 3, y 64..65 = 2 and z 2..3 = 2.
            expect(host, "rc structure select " + C + " 4 65 3 2 64 2", "selection 3x2x2 at 2,64,2");
            // 65 characters, one more than the 64 the reply allows.
            expect(host, "rc structure name " + C + " " + "n".repeat(65), "longer than 64 characters");
            // Strength 16 is refused, one above the top signal level of 15.
            expect(host, "rc structure face " + C + " set east 4 64 3 16", "must not be more than 15");
            expect(host, "rc structure face " + C + " set east 9 64 9 5", "outside the selection");
            expect(host, "rc structure name " + C + " demo board", "name is now demo board");
            // 4 64 3 minus the region corner 2 64 2 gives local (2, 0, 1).
            expect(host, "rc structure face " + C + " set east 4 64 3 9", "(local 2, 0, 1)");
            expect(host, "rc structure manual " + C + " add go 2 65 2 12 Go", "added entry go");
            expect(host, "rc structure output " + C + " add 3 64 2 north 7", "north answers 7");
            expect(host, "rc structure io " + C + " manual", "io mode is now manual");
            // Run from the console, where no player is in creative mode, so the tier stays CUT.
            // The info check after the restart confirms this.
            expect(host, "rc structure tier " + C + " copy", "tier is cut: copying needs creative mode");
        } finally {
            host.stop();
        }
        // The restart reopens the same save, so everything below was read back from disk.
        host = TestServer.restart();
        try {
            String info = run(host, "rc structure info " + C);
            assertTrue(info.contains("mode CAPTURE, tier CUT, io MANUAL, previewing 3x2x2 at 2,64,2"), info);
            assertTrue(info.contains("face table: 1 cell(s), manual panel 1 entr(ies), output 1 row(s)"), info);
            // BlockPos.ZERO.above(64) is 0 64 0, the position held in C.
            RedstoneStructureBlockEntity controller = (RedstoneStructureBlockEntity) world(host).getBlockEntity(BlockPos.ZERO.above(64));
            assertEquals("demo board", controller.structureName());
            // The row entered at 3 64 2 is stored relative to the region corner 2 64 2, which
            // gives (1, 0, 0).
            assertEquals(new ActivationTable.OutputEntry(new BlockPos(1, 0, 0), Direction.NORTH, 7), controller.output().get(0));
        } finally {
            host.stop();
        }
    }

    @Test
    void pressingOutlinesThenArmsThenCutsTheRegionIntoAFileAndTheController() throws Exception {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = world(host);
            run(host, "setblock " + C + " redstonecircuit:redstone_structure_block");
            run(host, "setblock 2 64 2 minecraft:stone");
            run(host, "setblock 3 64 2 minecraft:lever[face=wall,facing=east,powered=true]");
            run(host, "setblock 2 64 3 minecraft:lever[face=wall,facing=south]");
            // A press with no region set only outlines the default 1x1x1 preview at the
            // controller.
            expect(host, "rc structure press " + C, "previewing 1x1x1 at 0,64,0 (capture): nothing has happened");
            run(host, "rc structure preview " + C + " size 3 1 1");
            run(host, "rc structure preview " + C + " move 2 64 2");
            // The second press arms the 3x1x1 region with the default CUT tier. The next line
            // checks that arming alone removes nothing.
            expect(host, "rc structure press " + C, "confirmed 3x1x1 at 2,64,2 (CUT)");
            assertEquals("lever", name(level, new BlockPos(3, 64, 2)));
            String cut = run(host, "rc structure press " + C);
            Matcher id = ID.matcher(cut);
            // The reply counts the three cells of the 3x1x1 region and names the new id in
            // parentheses.
            assertTrue(cut.contains("cut 3 block(s) into") && id.find(), cut);
            assertTrue(level.getBlockState(new BlockPos(3, 64, 2)).isAir());
            // This lever at z 3 lies outside the region and hung on the stone at 2 64 2, so it
            // cannot stay once that stone is cut.
            assertTrue(level.getBlockState(new BlockPos(2, 64, 3)).isAir(), "the lever outside hung on the cut stone");
            // The search box spans -8..8 by 56..72, which covers both lever positions and the
            // controller.
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(-8, 56, -8, 8, 72, 8));
            assertEquals(1, drops.size(), "the lever on the stone went into the file, not onto the ground");
            assertTrue(Files.isRegularFile(TestServer.GAME_DIR.resolve("world/redstonecircuit/structures/" + id.group(1) + ".nbt")));
            RedstoneStructureBlockEntity controller = (RedstoneStructureBlockEntity) level.getBlockEntity(new BlockPos(0, 64, 0));
            assertEquals(UUID.fromString(id.group(1)), controller.pending().id());
            assertFalse(controller.isPreviewing());

            // The x span 0..62 is 63 blocks, over the limit of 48 named in the reply.
            run(host, "rc structure select " + C + " 0 70 5 62 70 5");
            expect(host, "rc structure press " + C, "its longest axis is 63 blocks, the limit is 48");

            // A save that cannot take the file gets the cut blocks back.
            Path structures = TestServer.GAME_DIR.resolve("world/redstonecircuit/structures");
            // The structures directory is moved aside and a plain file takes its name, so writing
            // the next structure file fails.
            Files.move(structures, structures.resolveSibling("moved"));
            Files.createFile(structures);
            run(host, "setblock 0 64 9 redstonecircuit:redstone_structure_block");
            run(host, "setblock 2 64 9 minecraft:gold_block");
            // A second controller at 0 64 9 selects the single gold block at 2 64 9. The first
            // press arms it and the second tries the cut.
            run(host, "rc structure select 0 64 9 2 64 9 2 64 9");
            run(host, "rc structure press 0 64 9");
            expect(host, "rc structure press 0 64 9", "the cut blocks are put back");
            // The gold block is only checked after two ticks.
            host.tick(2);
            assertEquals("gold_block", name(level, new BlockPos(2, 64, 9)));
        } finally {
            host.stop();
        }
    }

    @Test
    void aReleaseIsWrittenOverTicksWithItsComponentsSettingsAndSyncTorches() {
        // At 3 blocks per tick, the 4-block row needs two ticks: 3 in the first and 1 in the
        // second.
        RCConfig.set("structureReleaseBlocksPerTick", 3);
        Host host = TestServer.fresh();
        try {
            ServerLevel level = world(host);
            InnerRedstoneStore store = InnerRedstoneStore.get(level);
            // Stone floors under the source row at x 2..5, z 2 and under the target row at x
            // 20..23, z 20.
            for (int x = 2; x <= 5; x++) {
                run(host, "setblock " + x + " 63 2 minecraft:stone");
                run(host, "setblock " + (x + 18) + " 63 20 minecraft:stone");
            }
            run(host, "setblock 2 64 2 minecraft:stone");
            // Component data lives in the InnerRedstoneStore, separate from the block states. The
            // assertions after the release read each record back at its shifted position.
            store.getOrCreate(new BlockPos(2, 64, 2)).setSlot(InnerRedstoneNode.of(ComponentType.DUST).slot());
            run(host, "setblock 3 64 2 redstonecircuit:clock");
            store.putClock(new BlockPos(3, 64, 2), ClockRule.Setting.of(2, 5, 11, 3));
            run(host, "setblock 4 64 2 redstonecircuit:extender");
            store.putExtender(new BlockPos(4, 64, 2), ExtenderRule.Setting.of(1, 7));
            run(host, "setblock 5 64 2 redstonecircuit:sync_torch");
            store.putSyncTorch(new BlockPos(5, 64, 2), 7);
            capture(host, "2 64 2", "5 64 2", "parts");

            // The gold block sits in the target cell meant for the extender (local x 2), which
            // makes the one conflict reported next.
            run(host, "setblock 22 64 20 minecraft:gold_block");
            expect(host, "rc structure mode " + C + " release", "mode is now release");
            expect(host, "rc structure target " + C + " 20 64 20", "1 block(s) are in the way");
            // The first press arms the release and warns of the overwrite. The second press starts
            // it.
            expect(host, "rc structure press " + C, "1 block(s) in the target are overwritten");
            // 4 blocks at 3 per tick rounds up to about 2 ticks.
            expect(host, "rc structure press " + C, "releasing parts: 4 block(s) into 20, 64, 20, spread over about 2 tick(s)");
            // Before any tick the job exists at 0/4.
            expect(host, "rc structure jobs", "parts at 20, 64, 20: 0/4 block(s)");
            host.tick(1);
            expect(host, "rc structure jobs", "parts at 20, 64, 20: 3/4 block(s)");
            // The second tick writes the last block, and the finished job leaves the list.
            host.tick(1);
            expect(host, "rc structure jobs", "no release is running");

            assertEquals(List.of("stone", "clock", "extender", "sync_torch"), List.of(name(level, new BlockPos(20, 64, 20)),
                    name(level, new BlockPos(21, 64, 20)), name(level, new BlockPos(22, 64, 20)), name(level, new BlockPos(23, 64, 20))));
            assertEquals(ComponentType.DUST, store.get(new BlockPos(20, 64, 20)).slot().type);
            assertEquals(ClockRule.Setting.of(2, 5, 11, 3), store.clockAt(new BlockPos(21, 64, 20)));
            assertEquals(ExtenderRule.Setting.of(1, 7), store.extenderAt(new BlockPos(22, 64, 20)));
            // Only a positive channel is required at the target, not the source channel 7.
            assertTrue(store.syncTorchChannelAt(new BlockPos(23, 64, 20)) > 0);
            // Once the release has started, the controller no longer holds the structure.
            expect(host, "rc structure info " + C, "holding nothing");
        } finally {
            host.stop();
            RCConfig.set("structureReleaseBlocksPerTick", RCConfig.defaultValue("structureReleaseBlocksPerTick"));
        }
    }

    @Test
    void aReleaseCutShortByAStopIsFinishedByTheJournalAfterTheRestart() {
        // At 2 blocks per tick, one tick writes part of the 3-block release before the stop.
        RCConfig.set("structureReleaseBlocksPerTick", 2);
        Path journal;
        Host host = TestServer.fresh();
        try {
            run(host, "setblock 2 64 2 minecraft:stone");
            run(host, "setblock 3 64 2 minecraft:stone");
            run(host, "setblock 4 64 2 minecraft:redstone_block");
            UUID id = capture(host, "2 64 2", "4 64 2", "journal");
            run(host, "rc structure mode " + C + " release");
            run(host, "rc structure target " + C + " 20 64 20");
            run(host, "rc structure press " + C);
            expect(host, "rc structure press " + C, "releasing journal");
            // After one tick the job is half done, and its journal file is on disk.
            host.tick(1);
            journal = ReleaseJournal.fileOf(ReleaseJournal.directory(host.server()), id);
            assertTrue(Files.isRegularFile(journal));
        } finally {
            // Stopping here leaves the release unfinished. The journal is what lets the restarted
            // server pick it up.
            host.stop();
        }
        host = TestServer.restart();
        try {
            ServerLevel level = world(host);
            // 21 64 20 is the second stone, written in the first run and kept.
            assertEquals("stone", name(level, new BlockPos(21, 64, 20)), "what the first run wrote is still there");
            assertTrue(level.getBlockState(new BlockPos(22, 64, 20)).isAir());
            // The resumed job reports 0/3, counting again from the start of the structure.
            expect(host, "rc structure jobs", "journal at 20, 64, 20: 0/3 block(s)");
            // Two ticks at 2 blocks per tick cover all 3 blocks.
            host.tick(2);
            assertEquals("redstone_block", name(level, new BlockPos(22, 64, 20)));
            // The journal file is deleted once the release completes.
            assertFalse(Files.exists(journal));
        } finally {
            host.stop();
            RCConfig.set("structureReleaseBlocksPerTick", RCConfig.defaultValue("structureReleaseBlocksPerTick"));
        }
    }

    @Test
    void theLibraryListsDumpsGivesExportsAndImportsKeepingTheOutputTable() {
        Host host = TestServer.fresh();
        try {
            UUID id = captureBoard(host, "faces");
            // A list line shows name, size and id, separated by two spaces.
            expect(host, "rc structure list", "board  3x1x1  " + id);
            expect(host, "rc structure dump board", "dumped");
            // From the console, give is refused because it needs a player.
            expect(host, "rc structure give " + id, "a player has to run this");
            expect(host, "player run rc structure give " + id, "gave board");
            ItemStack given = host.player().getInventory().getItem(0);
            // The item given lands in the first inventory slot and carries the structure's id.
            assertEquals(id, RCRegistry.structureOf(given).id());

            String exported = run(host, "rc structure export " + id);
            // Takes the text after "exported to " (12 characters) as the file path.
            Path file = Path.of(exported.substring(exported.indexOf("exported to ") + 12).strip());
            assertTrue(Files.isRegularFile(file) && file.startsWith(TestServer.GAME_DIR.toAbsolutePath().normalize()), exported);
            // A name with "../" is refused, because import takes a bare file name.
            expect(host, "rc structure import \"../" + file.getFileName() + "\"", "give a file name, not a path");
            String imported = run(host, "rc structure import " + file.getFileName());
            // The import reply names a fresh id, distinct from the exported one.
            Matcher copy = Pattern.compile("imported as ([0-9a-f-]{36})").matcher(imported);
            assertTrue(copy.find(), imported);
            StructureWorldStore store = StructureWorldStore.of(host.server(), RCConfig.structurePayloadLimits());
            StructurePayload original = store.loadOrNull(id);
            StructurePayload again = store.loadOrNull(UUID.fromString(copy.group(1)));
            // The output table survives export and import unchanged, with its single row.
            assertEquals(original.output(), again.output());
            assertEquals(1, again.output().size());
            // The original and the imported copy are both listed.
            expect(host, "rc structure list", "2 structure(s)");
        } finally {
            host.stop();
        }
    }

    @Test
    void aPlacedStructureRunsInAPlotWhereFaceInputsArriveAndOutputsComeBack() {
        Host host = TestServer.fresh();
        try {
            // The extra face line drives local cell (0, 0, 0), the first cell at 2 65 2, at
            // strength 9 while the east face is powered.
            StructureBlockEntity product = place(host, captureBoard(host, "faces", "face @ set east 2 65 2 9"));
            // A placed product claims a plot, so its index is not negative.
            assertTrue(product.plotIndex() >= 0);
            ServerLevel pocket = pocket(host);
            // Cells of the structure sit at offsets from the plot origin in the pocket level.
            BlockPos origin = PocketSpace.originOf(product.plotIndex());
            assertEquals("redstone_lamp", name(pocket, origin.offset(2, 0, 0)));
            assertEquals("stone", name(pocket, origin.below()), "the floor comes along as the context shell");
            assertEquals(0, pocket.getSignal(origin, Direction.EAST));

            // The redstone block at 11 65 10 is east of the product at 10 65 10, which powers its
            // east face.
            run(host, "setblock 11 65 10 minecraft:redstone_block");
            host.tick(2);
            assertEquals(9, pocket.getSignal(origin, Direction.EAST), "the east face drives the first cell");
            // Only the configured cell is driven. The cell at z + 1 lies outside the 3x1x1
            // structure.
            assertEquals(0, pocket.getSignal(origin.offset(0, 0, 1), Direction.EAST));
            assertEquals(7, north(host), "the watched cell beside it answers on the north face");
            run(host, "setblock 11 65 10 minecraft:air");
            // Four ticks after the redstone block is removed, both the injected cell and the north
            // answer are back to 0.
            host.tick(4);
            assertEquals(0, pocket.getSignal(origin, Direction.EAST), "with the face dark the cell is vanilla's again");
            assertEquals(0, north(host));

            run(host, "gamemode creative");
            // Breaking the product in creative mode gives up its plot, so the list is empty.
            run(host, "player break 10 65 10");
            expect(host, "rc pocket list", "no plots");
        } finally {
            host.stop();
        }
    }

    @Test
    void thePocketFollowsTheOverworldsTimeAndWeatherAndItsSoundsAreHeardAtTheOwner() {
        List<PlayLevelSoundEvent.AtPosition> heard = new ArrayList<>();
        // Registered at LOWEST priority with receiveCancelled true, so cancelled sound events are
        // recorded as well.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, PlayLevelSoundEvent.AtPosition.class, heard::add);
        Host host = TestServer.fresh();
        try {
            StructureBlockEntity product = place(host, captureBoard(host, "faces"));
            ServerLevel pocket = pocket(host);
            run(host, "weather thunder");
            // Only the overworld is changed. One tick later the pocket level must show the same
            // weather and day time.
            world(host).setDayTime(5000);
            host.tick(1);
            assertTrue(pocket.isRaining() && pocket.isThundering());
            assertEquals(world(host).getDayTime(), pocket.getDayTime());

            heard.clear();
            // One sound played at the plot origin yields two events: the one in the pocket is
            // cancelled, and the other is replayed in the overworld at the product's block centre.
            pocket.playSound(null, PocketSpace.originOf(product.plotIndex()), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1f, 1f);
            assertEquals(2, heard.size());
            for (PlayLevelSoundEvent.AtPosition sound : heard) {
                boolean inPocket = sound.getLevel() == pocket;
                assertEquals(inPocket, sound.isCanceled(), "only the sound inside the plot is cancelled");
                if (!inPocket) {
                    assertEquals(Level.OVERWORLD, sound.getLevel().dimension());
                    assertEquals(Vec3.atCenterOf(product.getBlockPos()), sound.getPosition());
                }
            }
        } finally {
            host.stop();
        }
    }

    @Test
    void pocketListShowsThePlotsClearReleasesThemAndTheOwnersClaimAgain() {
        Host host = TestServer.fresh();
        try {
            StructureBlockEntity product = place(host, captureBoard(host, "faces"));
            // The list line gives the plot number, its origin, the cube edge it reserves, its
            // column count, its ticking flag and the owner's dimension and position.
            expect(host, "rc pocket list", "plot 0 at 0, 0, 0 for a 3³ structure, 1 column(s), ticking=true, owner minecraft:overworld @ 10, 65, 10");
            expect(host, "rc pocket clear", "released 1 plot(s)");
            expect(host, "rc pocket list", "no plots");
            // After clear, the product claims a plot again on its own within these 25 ticks.
            host.tick(25);
            // Plot 0 is free again after the clear, so the reclaimed plot reuses it.
            assertEquals(0, product.plotIndex(), "the product claims a plot again on its own tick");
            expect(host, "rc pocket list", "owner minecraft:overworld @ 10, 65, 10");
        } finally {
            host.stop();
        }
        host = TestServer.restart();
        try {
            // The plot and its contents persist across the restart, with the lamp still at local x
            // 2 of plot 0.
            expect(host, "rc pocket list", "owner minecraft:overworld @ 10, 65, 10");
            assertEquals("redstone_lamp", name(pocket(host), PocketSpace.originOf(0).offset(2, 0, 0)));
        } finally {
            host.stop();
        }
    }

    @Test
    void theModsOwnSelfTestsRunAndReport() {
        Host host = TestServer.fresh();
        try {
            // Each self-test reports over later ticks, so the reply of the tick command is added
            // to the text searched.
            String preview = run(host, "rc pocket previewtest") + run(host, "tick 5");
            assertTrue(preview.contains("PREVIEW TEST PASSED (capture)") && preview.contains("PREVIEW TEST PASSED (release)"), preview);
            String journal = run(host, "rc pocket journaltest") + run(host, "tick 10");
            assertTrue(journal.contains("JOURNAL TEST PASSED"), journal);
            // Vanilla dust and lamps are not rebuilt by the host, so only the signal half of this one can pass here.
            String inject = run(host, "rc pocket injecttest") + run(host, "tick 70");
            // Only the signal lines of the injection self-test are required here, as the comment
            // above explains.
            assertTrue(inject.contains("pushes 9 into its first cell") && inject.contains("signal=9 (wanted 9)"), inject);
        } finally {
            host.stop();
        }
    }

    // ---- the rules the jobs rest on ----

    @Test
    void theReleaseGuardRefusesAnOccupiedTargetUnlessItIsOff() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = world(host);
            run(host, "setblock 2 64 2 minecraft:stone");
            // The region 2..3 holds the stone and an air cell. The air cell later writes over the
            // gold block.
            UUID id = capture(host, "2 64 2", "3 64 2", "guarded");
            StructurePayload payload = StructureWorldStore.of(host.server(), RCConfig.structurePayloadLimits()).loadOrNull(id);
            BlockPos target = new BlockPos(30, 64, 30);
            // The gold block at 31 64 30 is target.east(), the cell where the payload's air goes.
            run(host, "setblock 31 64 30 minecraft:gold_block");
            // With the guard flag true, the occupied cell stops the start, and the refusal names
            // the setting that controls it.
            StructureRelease.Result refused = StructureRelease.start(level, payload, target, false, new StructureRelease.Options(4096, true));
            assertFalse(refused.started());
            assertTrue(refused.refusal().contains("1 block(s)") && refused.refusal().contains("structureReleaseConflictGuard"), refused.refusal());
            // A tick after the refusal, the gold block is still there, so the refused start wrote
            // nothing.
            host.tick(1);
            assertEquals("gold_block", name(level, target.east()));
            // The same call with the guard flag false starts even though the target is occupied.
            assertTrue(StructureRelease.start(level, payload, target, false, new StructureRelease.Options(4096, false)).started());
            host.tick(1);
            assertEquals("stone", name(level, target));
            // The payload's air cell replaced the gold block.
            assertTrue(level.getBlockState(target.east()).isAir());
        } finally {
            host.stop();
        }
    }

    @Test
    void captureRefusesARegionHoldingItsControllerAndCopiesOnlyForACreativePlayer() {
        Host host = TestServer.fresh();
        try {
            run(host, "setblock " + C + " redstonecircuit:redstone_structure_block");
            run(host, "setblock 2 64 2 minecraft:stone");
            // The region 0 64 0..2 64 2 contains C, the controller's own block.
            run(host, "rc structure select " + C + " 0 64 0 2 64 2");
            run(host, "rc structure press " + C);
            // The second press, which would cut, is refused and names the reason.
            expect(host, "rc structure press " + C, "the region contains this controller's own block");
            run(host, "rc structure select " + C + " 2 64 2 2 64 2");
            // The player is not in creative mode yet, so COPY is refused.
            expect(host, "player run rc structure tier " + C + " copy", "copying needs creative mode");
            host.player().setGameMode(GameType.CREATIVE);
            expect(host, "player run rc structure tier " + C + " copy", "tier is now copy");
            run(host, "player run rc structure press " + C);
            // Copy leaves the source in place, as the stone check below shows.
            expect(host, "player run rc structure press " + C, "copied 1 block(s)");
            assertEquals("stone", name(world(host), new BlockPos(2, 64, 2)));
        } finally {
            host.stop();
        }
    }

    @Test
    void aKeyPressIsAPulseThatEndsByItselfAndRefusalsNameTheirCause() {
        Host host = TestServer.fresh();
        try {
            // Manual entry 0 is named go and pushes 9 into the first cell at 2 65 2 of the placed
            // product.
            place(host, captureBoard(host, "manual", "manual @ add go 2 65 2 9 Go"));
            String at = " 10 65 10 ";
            expect(host, "rc structure manual press" + at + "0", "1 pulse(s) are running");
            // A second press within the 4-tick cooldown is refused.
            expect(host, "rc structure manual press" + at + "0", "the cooldown is 4 tick(s)");
            // Only entry 0 exists, so index 3 is refused.
            expect(host, "rc structure manual press" + at + "3", "no manual entry 3");
            // The player moves to 40 65 40, far from the product at 10 65 10, and their press is
            // refused as away.
            host.player().moveTo(40, 65, 40);
            expect(host, "player run rc structure manual press" + at + "0", "away");
            // The pulse from the first console press is what drives the cell on this tick.
            host.tick(1);
            assertEquals(7, north(host), "the key drives the first cell, and the watched cell beside it answers");
            // Twelve more ticks let the pulse run out without any further command.
            host.tick(12);
            assertEquals(0, north(host), "the pulse has ended by itself");
        } finally {
            host.stop();
        }
    }

    @Test
    void anInjectionAnswersOnlyInsideItsOwnStructure() {
        Host host = TestServer.fresh();
        try {
            StructureBlockEntity product = place(host, captureBoard(host, "faces"));
            ServerLevel pocket = pocket(host);
            BlockPos origin = PocketSpace.originOf(product.plotIndex());
            // Indexed by Direction.ordinal(). Only EAST is lit, at 15, and the other five faces
            // stay 0.
            int[] east = new int[6];
            east[Direction.EAST.ordinal()] = 15;
            // Two east entries are given: local (0, 0, 0) at 9, and local (5, 0, 0), which lies
            // outside the 3-wide structure.
            PocketSpace.of(pocket).applyInjection(product.plotIndex(), Map.of(Direction.EAST, List.of(
                    new ActivationTable.FaceEntry(BlockPos.ZERO, 9), new ActivationTable.FaceEntry(new BlockPos(5, 0, 0), 6))), east);
            assertEquals(9, pocket.getSignal(origin, Direction.EAST));
            assertEquals(0, pocket.getSignal(origin.offset(5, 0, 0), Direction.EAST), "beyond the structure's size");
        } finally {
            host.stop();
        }
    }

    @Test
    void aJournalWhoseStructureFileIsGoneIsDroppedAtTheStart() {
        Host host = TestServer.fresh();
        // A random id that has no structure file.
        UUID gone = UUID.randomUUID();
        // The journal is written directly, with no release running, so only its file exists.
        ReleaseJournal.write(host.server(), new ReleaseJournal.Entry(gone, "gone", Level.OVERWORLD, new BlockPos(5, 64, 5)));
        Path journal = ReleaseJournal.fileOf(ReleaseJournal.directory(host.server()), gone);
        assertTrue(Files.isRegularFile(journal));
        // The host is stopped before the restart, so the journal is handled at the next start.
        host.stop();
        host = TestServer.restart();
        try {
            // The start drops a journal whose structure file is missing.
            assertFalse(Files.exists(journal));
            // The server still comes up with an overworld after dropping it.
            assertNotNull(world(host));
        } finally {
            host.stop();
        }
    }
}
