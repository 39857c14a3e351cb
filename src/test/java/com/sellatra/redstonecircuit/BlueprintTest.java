/*
 * Checks that a Create schematic taken from a region with redstonecircuit components carries a
 * "redstonecircuit" NBT section, and that printing the schematic puts the components back with its
 * rotation and mirror applied. Each test starts a fresh host with Create loaded and builds the
 * same rig through buildRig. It then saves the rig on the server or uploads it from the client,
 * and reads the resulting file back as compressed NBT or queries InnerRedstoneStore at the printed
 * positions. Every test stops its host in a finally block, so a failed assertion still leaves the
 * next fresh host clean.
 */
package com.sellatra.redstonecircuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.blueprint.BlueprintExport;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.ServerSchematicLoader;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;
import com.simibubi.create.content.schematics.client.ClientSchematicLoader;
import com.simibubi.create.content.schematics.packet.SchematicPlacePacket;
import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.standin.Host;

/** Create schematics carry the components of the region they were made from, and put them back when deployed. */
class BlueprintTest {
    /**
     * The same setting records are written into the rig and compared with what the section and the
     * store give back, so these checks rest on ClockRule.Setting and ExtenderRule.Setting
     * comparing by value.
     */
    private static final ClockRule.Setting CLOCK = new ClockRule.Setting(3, 5, 9, 4);
    private static final ExtenderRule.Setting EXTENDER = new ExtenderRule.Setting(2, 7);
    /**
     * A and B are opposite corners of the exported box: x 0..2, y 64..65, z 0, which is 3 wide and
     * 2 high, the size assertRigSection expects.
     */
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private static final BlockPos B = new BlockPos(2, 65, 0);
    /** Where Create must keep the schematics the console player uploaded (or the server saved for it). */
    private static final Path UPLOADED = TestServer.GAME_DIR.resolve("schematics/uploaded/Player");

    /**
     * A 3x2x1 rig: three stones, a repeater put into the east one from its east face, a clock and an extender with
     * their own settings on the other two, and a sync torch tuned to a channel on the east stone.
     */
    private static ServerLevel buildRig(Host host) {
        // The order matters: the stones must stand before the sneaking use puts the repeater into
        // the east one, and the sync torch must stand before the tuner is used on it. On a fresh
        // host the section is expected to record channel 1 for the torch.
        console(host, "setblock 0 64 0 minecraft:stone", "setblock 1 64 0 minecraft:stone",
                "setblock 2 64 0 minecraft:stone", "setblock 0 65 0 redstonecircuit:clock",
                "setblock 1 65 0 redstonecircuit:extender", "setblock 2 65 0 redstonecircuit:sync_torch",
                "player hold minecraft:repeater", "player use 2 64 0 east sneak",
                "player hold redstonecircuit:frequency_tuner", "player use 2 65 0 up");
        ServerLevel level = host.server().overworld();
        // Settings are written after the commands, once the clock and extender blocks exist at
        // these positions.
        ClockBlock.applySettings(level, new BlockPos(0, 65, 0), CLOCK);
        ExtenderBlock.applySettings(level, new BlockPos(1, 65, 0), EXTENDER);
        return level;
    }

    private static void console(Host host, String... lines) {
        for (String line : lines) {
            host.console().execute(line);
        }
    }

    private static CompoundTag read(Path file) throws IOException {
        // unlimitedHeap puts no size cap on the read, so a large test file cannot fail for size.
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }

    private static int[] ints(CompoundTag tag, String key) {
        // A missing key or a tag of another type fails the test through the cast or a
        // NullPointerException rather than returning an empty array.
        return ((IntArrayTag) tag.get(key)).getAsIntArray();
    }

    /** The section the rig must give, in schematic-relative positions. */
    private static void assertRigSection(CompoundTag file) {
        // Positions in the section are relative to the box's low corner A (0, 64, 0). The repeater
        // at world x 2 is stored as p[0] = 2, and the clock at y 65 as p[1] = 65 - 64 = 1. The
        // whole section goes into the first message, so a wrong version shows what was written.
        CompoundTag section = file.getCompound("redstonecircuit");
        assertEquals(1, section.getInt("v"), section.toString());
        assertEquals(3, ints(section, "size")[0]);
        assertEquals(2, ints(section, "size")[1]);
        CompoundTag node = section.getList("nodes", Tag.TAG_COMPOUND).getCompound(0);
        // Only the repeater counts as a node. The clock, the extender and the torch each sit in
        // their own list.
        assertEquals(1, section.getList("nodes", Tag.TAG_COMPOUND).size());
        assertEquals("REPEATER", node.getCompound("component").getString("type"));
        assertEquals(2, ints(node, "p")[0]);
        CompoundTag clock = section.getList("clocks", Tag.TAG_COMPOUND).getCompound(0);
        assertEquals(CLOCK, ClockRule.Setting.load(clock));
        assertEquals(1, ints(clock, "p")[1]);
        assertEquals(EXTENDER, ExtenderRule.Setting.load(section.getList("extenders", Tag.TAG_COMPOUND).getCompound(0)));
        CompoundTag torch = section.getList("syncTorches", Tag.TAG_COMPOUND).getCompound(0);
        assertEquals(1, torch.getInt("channel"));
        assertEquals(2, ints(torch, "p")[0]);
    }

    /** Create's server-side save (the schematic-and-quill's instant upload) of the box a..b into the player's folder. */
    private static CompoundTag exportOnServer(ServerLevel level, String name, BlockPos a, BlockPos b) throws IOException {
        // Saves into Create's upload folder for "Player", which is the UPLOADED path, so the file
        // can be read back under the same name plus ".nbt".
        SchematicExport.saveSchematic(CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve("Player"), name, true, level, a, b);
        return read(UPLOADED.resolve(name + ".nbt"));
    }

    /** The client saves the box to its own schematics folder, then uploads the file through a schematic table. */
    private static CompoundTag upload(Host host, String name, BlockPos a, BlockPos b) throws IOException {
        // Returns the server's copy of the file, not the client's.
        clientExport(name, a, b);
        return uploadOnly(host, name + ".nbt");
    }

    private static void clientExport(String name, BlockPos a, BlockPos b) {
        // The client level is expected to hold the same rig as the server overworld, so both
        // exports see the same blocks.
        Level clientLevel = Minecraft.getInstance().level;
        SchematicExport.saveSchematic(CreatePaths.SCHEMATICS_DIR, name, true, clientLevel, a, b);
    }

    /** Uploads local files through one schematic table, started in this order. */
    private static CompoundTag uploadOnly(Host host, String... files) throws IOException {
        // New loaders on each call keep upload state from one call out of the next.
        ClientSchematicLoader client = new ClientSchematicLoader();
        ServerSchematicLoader server = new ServerSchematicLoader();
        for (String file : files) {
            client.startNewUpload(file);
        }
        // Ticks until none of the files is still uploading, capped at 100 ticks so a stalled
        // upload ends the loop instead of hanging the test.
        for (int i = 0; i < 100 && Arrays.stream(files).anyMatch(client::isUploading); i++) {
            client.tick(server, host.player());
        }
        // Only the first file named is read back, which the last test relies on when it uploads
        // two.
        return read(UPLOADED.resolve(files[0]));
    }

    private static ItemStack schematic(ServerLevel level, String file, BlockPos anchor, Rotation rotation, Mirror mirror) {
        // The owner "Player" matches the upload folder the files were saved in, so the item refers
        // to those files.
        ItemStack stack = SchematicItem.create(level, file, "Player");
        // Anchor, rotation and mirror travel as data components on the stack, and the placement
        // reads them from there.
        stack.set(AllDataComponents.SCHEMATIC_ANCHOR, anchor);
        stack.set(AllDataComponents.SCHEMATIC_ROTATION, rotation);
        stack.set(AllDataComponents.SCHEMATIC_MIRROR, mirror);
        return stack;
    }

    @Test
    void exportingARegionWithComponentsStampsTheSchematicFile() throws IOException {
        Host host = TestServer.fresh("create");
        try {
            ServerLevel level = buildRig(host);
            CompoundTag file = exportOnServer(level, "rig", A, B);
            // The "blocks" list is Create's own content. The stamped section is added beside it
            // and replaces nothing.
            assertTrue(file.contains("blocks"), "Create's own content stays");
            assertRigSection(file);
        } finally {
            host.stop();
        }
    }

    @Test
    void anUploadedSchematicIsStampedOnTheServer() throws IOException {
        Host host = TestServer.fresh("create");
        try {
            buildRig(host);
            CompoundTag uploaded = upload(host, "uploaded_rig", A, B);
            // The client keeps its copy under the game directory's schematics folder, and that
            // copy must have no section. Only the server copy gets one.
            assertFalse(read(TestServer.GAME_DIR.resolve("schematics/uploaded_rig.nbt")).contains("redstonecircuit"),
                    "the client's own copy is not stamped");
            assertRigSection(uploaded);
        } finally {
            host.stop();
        }
    }

    @Test
    void placingAStampedSchematicRestoresTheComponentsRotatedAndMirrored() throws IOException {
        Host host = TestServer.fresh("create");
        try {
            ServerLevel level = buildRig(host);
            exportOnServer(level, "rig", A, B);
            // The player is put into creative mode before the place packet is handled.
            host.player().setGameMode(GameType.CREATIVE);
            // Mirrored front to back, then turned clockwise: (x, y, z) lands at anchor + (-z, y, -x).
            BlockPos anchor = new BlockPos(20, 64, 20);
            // The repeater's host already stands there, so the print skips it and only its end can fill it.
            console(host, "setblock 20 64 18 minecraft:stone");
            new SchematicPlacePacket(schematic(level, "rig.nbt", anchor, Rotation.CLOCKWISE_90, Mirror.FRONT_BACK))
                    .handle(host.player());

            InnerRedstoneStore store = InnerRedstoneStore.get(level);
            // Traced through the mapping: repeater (2, 0, 0) goes to anchor + (0, 0, -2) = (20,
            // 64, 18), clock (0, 1, 0) to anchor + (0, 1, 0), extender (1, 1, 0) to (0, 1, -1),
            // and torch (2, 1, 0) to (0, 1, -2).
            var repeater = store.slotAt(anchor.offset(0, 0, -2));
            assertEquals(ComponentType.REPEATER, repeater.type);
            assertEquals(Direction.NORTH, repeater.facing, "east, mirrored to west, turned to north");
            assertEquals(CLOCK, store.clockAt(anchor.offset(0, 1, 0)));
            assertEquals(EXTENDER, store.extenderAt(anchor.offset(0, 1, -1)));
            int channel = store.syncTorchChannelAt(anchor.offset(0, 1, -2));
            // The printed torch must get a channel of its own, neither 0 nor the captured 1.
            assertTrue(channel > 0 && channel != 1, "a fresh channel, not the captured one: " + channel);
            assertEquals(1, store.syncTorchChannelAt(new BlockPos(2, 65, 0)), "the original keeps its own");
        } finally {
            host.stop();
        }
    }

    @Test
    void aCannonFinishesTheBlueprintOnlyOnceItsLastBlockHasLanded() throws IOException {
        Host host = TestServer.fresh("create");
        try {
            ServerLevel level = buildRig(host);
            exportOnServer(level, "rig", A, B);
            // Turned half round: (x, y, z) lands at anchor + (-x, y, -z), so the clock is the last block printed.
            BlockPos anchor = new BlockPos(40, 64, 40);
            // With the half turn, extender (1, 1, 0) goes to anchor + (-1, 1, 0), and repeater (2,
            // 0, 0) goes to (38, 64, 40), which is the stone set just below.
            BlockPos clock = anchor.offset(0, 1, 0);
            BlockPos extender = anchor.offset(-1, 1, 0);
            console(host, "setblock 38 64 40 minecraft:stone"); // the repeater's host already stands: skipped
            // The cannon is built with no block entity type and given its level by hand, so it can
            // be ticked directly without standing in the world.
            SchematicannonBlockEntity cannon = new SchematicannonBlockEntity(null, new BlockPos(40, 64, 30),
                    Blocks.STONE.defaultBlockState());
            cannon.setLevel(level);
            cannon.initializePrinter(schematic(level, "rig.nbt", anchor, Rotation.CLOCKWISE_180, Mirror.NONE));
            InnerRedstoneStore store = InnerRedstoneStore.get(level);
            // Ticks until the printer leaves RUNNING. Blocks already fired may still be in flight
            // at that point.
            while (cannon.state == SchematicannonBlockEntity.State.RUNNING) {
                cannon.tick();
            }
            assertTrue(cannon.flyingBlocks.stream().anyMatch(block -> block.target.equals(clock)),
                    "the clock is still in flight when printing finishes");
            // The clock has no settings yet because its block has not landed.
            assertNull(store.clockAt(clock));
            assertTrue(level.getBlockState(extender).getBlock() instanceof ExtenderBlock);
            assertEquals(EXTENDER, store.extenderAt(extender), "a landed block gets its settings at once");
            // Up to 20 more ticks let the remaining flying blocks land, and the loop stops early
            // once none are left.
            for (int i = 0; i < 20 && !cannon.flyingBlocks.isEmpty(); i++) {
                cannon.tick();
            }
            assertEquals(CLOCK, store.clockAt(clock));
            assertEquals(ComponentType.REPEATER, store.slotAt(anchor.offset(-2, 0, 0)).type);
        } finally {
            host.stop();
        }
    }

    @Test
    void aSchematicIsStampedOnlyOnceWithComponentsAndWithinTheLimits() throws IOException {
        Host host = TestServer.fresh("create");
        try {
            ServerLevel level = buildRig(host);
            // A lone stone gives a region with blocks but no components.
            console(host, "setblock 10 64 0 minecraft:stone");
            assertFalse(exportOnServer(level, "bare", new BlockPos(10, 64, 0), new BlockPos(12, 65, 0))
                    .contains("redstonecircuit"), "no components, no section");
            // From x 0 to x 512 inclusive the box is 513 blocks long.
            assertFalse(exportOnServer(level, "long", A, new BlockPos(512, 64, 0)).contains("redstonecircuit"),
                    "513 long is over the 512 per axis");

            CompoundTag stamped = exportOnServer(level, "rig", A, B);
            Path file = UPLOADED.resolve("rig.nbt");
            // attachToFile returns false on a file that already has a section, and the following
            // equality shows the file is left byte-for-byte as the first stamp wrote it.
            assertFalse(BlueprintExport.attachToFile(file, level, new BlockPos(2, 64, 0), new BlockPos(2, 65, 0)));
            assertEquals(stamped, read(file), "a stamped file keeps its first section");

            // At (2000, 64, 2000) the player is far more than 256 blocks from the rig at the
            // origin, so the upload that follows gets no section.
            host.player().moveTo(2000, 64, 2000);
            assertFalse(upload(host, "far", A, B).contains("redstonecircuit"), "selection 256+ blocks from its author");
            host.player().moveTo(1, 66, 1);
            // The selection for "last" is made after the one for "other". uploadOnly reads back
            // "other.nbt", the first file named, and that file must have no section.
            clientExport("other", A, B);
            clientExport("last", A, B);
            assertFalse(uploadOnly(host, "other.nbt", "last.nbt").contains("redstonecircuit"),
                    "only the file the selection was announced for is stamped");
        } finally {
            host.stop();
        }
    }
}
