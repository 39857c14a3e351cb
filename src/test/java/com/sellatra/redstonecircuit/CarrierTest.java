/*
 * Checks how redstonecircuit hosts behave when a Sable sub-level or a Create contraption carries
 * them. It covers leaving the world store, solving at the drawn position, landing, dropping, tool
 * use and the report commands, and ends with a unit check of CarriedHostIndex and
 * CarriedSyncTorches with no server. Server tests build their blocks with console commands through
 * insert, lift them with assemble or contraption, and then advance the server with host.tick so
 * the carrier bookkeeping runs. The assertions then read the world store InnerRedstoneStore, the
 * carried index from CarrierStore.indexOf keyed by CarrierId, the first line of the inspect
 * command, and the dropped item entities counted by drops. Each server test stops its host in
 * finally, and the last test releases the static sync-torch rows it filled.
 */
package com.sellatra.redstonecircuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarriedSyncTorches;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierInteraction;
import com.sellatra.redstonecircuit.carrier.CarrierNetworks;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.WrenchSelection;
import com.sellatra.redstonecircuit.network.HostSync;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.standin.Host;

/**
 * Hosts carried by a Sable sub-level or a Create contraption (the stand-in host plays both): they leave the world
 * store, keep solving where the structure draws them, land where it puts their block down, drop once when broken,
 * answer the player's tools, and show in the {@code rc physics} / {@code rc carrier} reports.
 */
class CarrierTest {
    /**
     * Most tests lift this single cell, so the sub-level or the contraption anchor holds the host
     * at local BlockPos.ZERO.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    // ---- the jobs ------------------------------------------------------------------------------------------------

    @Test
    void aHostOnASubLevelKeepsSolvingWhereItsPoseDrawsItAndLandsThere() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            // The torch goes into the stone through its top face before the block is lifted, so
            // the lift has a filled host to carry.
            insert(host, ORIGIN, "minecraft:redstone_torch", "up");
            ServerSubLevel sub = assemble(level, ORIGIN, ORIGIN);
            // Two ticks are enough here for the claim to move the slot out of the world store and
            // file it under the carrier.
            host.tick(2);
            CarrierId carrier = CarrierId.subLevel(sub.getUniqueId());
            assertNull(InnerRedstoneStore.get(level).slotAt(ORIGIN), "the component leaves the world store");
            assertEquals(1, CarrierStore.indexOf(level).liveHostsOf(carrier).size(), "and is filed under the sub-level");

            // Shifting the pose's position by +10 on x draws the cell at (10, 64, 0), so the
            // torch's east neighbour becomes (11, 64, 0) instead of (1, 64, 0).
            sub.logicalPose().position().add(10, 0, 0);
            host.tick(3);
            assertTrue(inspect(host, 11, 64, 0).endsWith("receives 15"), "the torch powers where it is drawn");
            assertTrue(inspect(host, 1, 64, 0).endsWith("receives 0"), "and no longer where it stood");
            // A redstone block above the drawn cell at (10, 65, 0) is a world input there, and it
            // turns the torch off.
            host.console().execute("setblock 10 65 0 minecraft:redstone_block");
            host.tick(3);
            assertTrue(inspect(host, 11, 64, 0).endsWith("receives 0"), "a world input at the drawn cell turns it off");
            // The input is taken away again before disassembly, so the torch lands unpowered.
            host.console().execute("setblock 10 65 0 minecraft:air");
            host.tick(3);

            // On disassembly the stone lands at the drawn position, and the slot must follow it
            // into the world store there and leave the index.
            SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.DISASSEMBLED);
            host.tick(2);
            assertTrue(inspect(host, 10, 64, 0).contains("minecraft:stone"));
            assertEquals(ComponentType.TORCH, InnerRedstoneStore.get(level).slotAt(new BlockPos(10, 64, 0)).type,
                    "the component lands at the pose position");
            assertTrue(CarrierStore.indexOf(level).liveHostsOf(carrier).isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void aHostOnAContraptionTravelsUnderTheEntityAndIsReleasedWhereItLands() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, ORIGIN, "minecraft:redstone_torch", "up");
            ControlledContraptionEntity entity = contraption(level, ORIGIN);
            host.tick(2);
            assertNull(InnerRedstoneStore.get(level).slotAt(ORIGIN));
            assertEquals(1, CarrierStore.indexOf(level).liveHostsOf(CarrierId.contraption(entity.getUUID())).size(),
                    "the claim made before the entity existed is filed under the entity once it does");

            // Moving the entity to x 5 draws the anchor cell at (5, 64, 0), so the torch's east
            // neighbour is (6, 64, 0).
            entity.setPos(5, 64, 0);
            host.tick(3);
            assertTrue(inspect(host, 6, 64, 0).endsWith("receives 15"));
            entity.disassemble();
            host.tick(3);
            assertEquals(ComponentType.TORCH, InnerRedstoneStore.get(level).slotAt(new BlockPos(5, 64, 0)).type,
                    "released where the block lands");
        } finally {
            host.stop();
        }
    }

    @Test
    void breakingACarriedHostDropsItsComponentOnce() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, ORIGIN, "minecraft:redstone_torch", "up");
            ServerSubLevel sub = assemble(level, ORIGIN, ORIGIN);
            sub.logicalPose().position().add(10, 0, 0);
            host.tick(3);
            // The plot's centre block is the carried block's own position inside the sub-level,
            // and the break command targets that position, not the drawn one.
            BlockPos cell = sub.getPlot().getCenterBlock();
            host.console().execute("player break " + cell.getX() + " " + cell.getY() + " " + cell.getZ());
            // Sixty ticks give the drop time to appear. The list must hold exactly one item entity
            // of one torch, placed at the drawn position.
            host.tick(60);
            assertEquals(List.of("1 minecraft:redstone_torch at 10, 64, 0"), drops(level, Items.REDSTONE_TORCH));
            assertTrue(CarrierStore.indexOf(level).hostsOf(CarrierId.subLevel(sub.getUniqueId())).isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void sheetsMountOnAndJoinAcrossBlocksASubLevelDraws() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            host.console().execute("setblock 0 64 0 minecraft:stone");
            assemble(level, ORIGIN, ORIGIN).logicalPose().position().add(10, 0, 0);
            host.tick(3);
            // Each surface wire is set on its down face with stone one block east. At x 10 the
            // carried stone is drawn directly below, while at x 30 nothing is below, so the second
            // wire is expected to be gone.
            for (int x : new int[]{10, 30}) {
                host.console().execute("setblock " + x + " 65 0 redstonecircuit:surface_wire[down=true]");
                host.console().execute("setblock " + (x + 1) + " 65 0 minecraft:stone");
            }
            assertTrue(inspect(host, 10, 65, 0).contains("surface_wire"), "the drawn stone holds the sheet");
            assertTrue(inspect(host, 30, 65, 0).contains("minecraft:air"), "plain air does not");

            // Stone, a sheet on it and the redstone block feeding it ride a sub-level; a world sheet beside it.
            BlockPos base = new BlockPos(60, 64, 0);
            host.console().execute("setblock 60 64 0 minecraft:stone");
            host.console().execute("setblock 60 65 0 redstonecircuit:surface_wire[down=true]");
            host.console().execute("setblock 59 65 0 minecraft:redstone_block");
            host.console().execute("setblock 61 64 0 minecraft:stone");
            // The sub-level takes the stone, the sheet above it and the redstone block west of the
            // sheet. The box runs from (59, 64, 0) to (60, 65, 0), and the stone at (61, 64, 0)
            // stays in the world.
            SubLevelAssemblyHelper.assembleBlocks(level, base, List.of(base, base.above(), base.west().above()),
                    new BoundingBox3i(base.west(), base.above()));
            host.tick(2);
            // The world sheet sits on the world stone at (61, 65, 0), right beside the carried
            // sheet, with stone above it.
            host.console().execute("setblock 61 65 0 redstonecircuit:surface_wire[down=true]");
            host.console().execute("setblock 61 66 0 minecraft:stone");
            host.tick(2);
            assertTrue(SurfaceWireBlock.joined(level, base.east().above(), Direction.DOWN, Direction.WEST));
            // The carried sheet touches the redstone block at strength 15, and one step on to the
            // world sheet leaves 14.
            assertTrue(inspect(host, 61, 65, 0).contains("power=14"), "the world sheet is fed across the seam");
        } finally {
            host.stop();
        }
    }

    @Test
    void aCarriedBlockIsJudgedAsAHostByItsOwnState() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            // Four blocks in a row at x 0..3 are lifted together, and only the stone at x 0 is
            // expected to accept a component.
            String[] blocks = {"stone", "glass", "crafting_table", "oak_slab"};
            for (int i = 0; i < blocks.length; i++) {
                host.console().execute("setblock " + i + " 64 0 minecraft:" + blocks[i]);
            }
            ServerSubLevel sub = assemble(level, ORIGIN, ORIGIN.east(3));
            sub.logicalPose().position().add(0, 0, 10);
            host.tick(3);
            // Four repeaters are held so a hand never runs out while each block in the row is
            // tried.
            host.console().execute("player hold minecraft:repeater 4");
            // The plot centre holds the stone at ORIGIN, and cell.east(i) walks to the glass, the
            // crafting table and the slab.
            BlockPos cell = sub.getPlot().getCenterBlock();
            List<String> told = host.console().execute(
                    "player use " + cell.getX() + " " + cell.getY() + " " + cell.getZ() + " north sneak");
            assertTrue(told.contains("[to Player] Put Redstone Repeater in the block"), told.toString());
            for (int i = 1; i < blocks.length; i++) {
                // A tick passes before each use, matching the one click per tick the interaction
                // accepts.
                host.tick(1);
                BlockPos refused = cell.east(i);
                told = host.console().execute("player use " + refused.getX() + " " + refused.getY() + " "
                        + refused.getZ() + " north sneak");
                assertTrue(told.stream().noneMatch(line -> line.startsWith("[to Player] Put")), blocks[i] + told);
            }
            CarrierId carrier = CarrierId.subLevel(sub.getUniqueId());
            // The index's local positions are plot positions, so the single entry must equal the
            // stone's centre cell.
            assertEquals(List.of(cell), CarrierStore.indexOf(level).liveHostsOf(carrier).stream()
                    .map(h -> h.localPos()).toList(), "only the stone holds a record");
        } finally {
            host.stop();
        }
    }

    @Test
    void theToolsOnAContraptionsHostEditItsSlotAndAnswerThePlayer() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, ORIGIN, "minecraft:lever", "east");
            ControlledContraptionEntity entity = contraption(level, ORIGIN);
            host.tick(2);
            ServerPlayer player = host.player();
            CarrierId carrier = CarrierId.contraption(entity.getUUID());

            // An empty hand without sneaking toggles the lever, and the next line checks that the
            // lever powers its east neighbour.
            assertEquals(List.of("Lever turned on"), click(host, entity, ItemStack.EMPTY, false));
            host.tick(2);
            assertTrue(inspect(host, 1, 64, 0).endsWith("receives 15"));
            // The rotation rod turns the lever from east to south, and the stored slot's facing is
            // checked right after.
            assertEquals(List.of("Turned Lever facing south"),
                    click(host, entity, new ItemStack(RCRegistry.ROTATION_ROD.get()), false));
            assertEquals(Direction.SOUTH, slot(level, carrier).facing);
            assertTrue(click(host, entity, new ItemStack(RCRegistry.WRENCH.get()), false).get(0)
                    .startsWith("picked the near end of a line"));
            // Sneaking with an empty hand takes the component out, clears the slot and puts the
            // lever in the main hand.
            assertEquals(List.of("Took Lever out of the block"), click(host, entity, ItemStack.EMPTY, true));
            assertNull(slot(level, carrier));
            assertTrue(player.getMainHandItem().is(Items.LEVER), "the lever is back in the hand");
            // Sneaking with a repeater refills the now empty slot.
            assertEquals(List.of("Put Redstone Repeater in the block"),
                    click(host, entity, new ItemStack(Items.REPEATER), true));
            assertEquals(ComponentType.REPEATER, slot(level, carrier).type);
        } finally {
            host.stop();
        }
    }

    @Test
    void theReportCommandsDescribeTheCarriers() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, ORIGIN, "minecraft:redstone_torch", "up");
            ServerSubLevel sub = assemble(level, ORIGIN, ORIGIN);
            sub.logicalPose().position().add(10, 0, 0);
            host.tick(3);
            String shortId = CarrierId.subLevel(sub.getUniqueId()).shortId();
            // The report is asked about the drawn position (10, 64, 0). Its first line lists which
            // physics mods are loaded: only sable and create are started here.
            List<String> physics = host.console().execute("rc physics 10 64 0");
            assertEquals("physics-compat=on (sable=true, create=true, aeronautics=false)", physics.get(0));
            assertTrue(physics.stream().anyMatch(line -> line.contains(sub.getUniqueId().toString())), physics.toString());
            List<String> carriers = host.console().execute("rc carrier");
            // A carrier line must name the sub-level by its short id and count the one torch it
            // holds as riding.
            assertTrue(carriers.stream().anyMatch(line -> line.contains("carrier " + shortId) && line.contains("riding=1")),
                    carriers.toString());
        } finally {
            host.stop();
        }
    }

    // ---- the rules they rest on ------------------------------------------------------------------------------------

    /** Both kinds of carrier map a turned structure the way their host does, and the component follows its block. */
    @Test
    void aTurnedCarrierLandsTheComponentWhereItsBlockLands() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            // The two anchors are 100 blocks apart so the two structures cannot touch. In each,
            // the torch sits in the block east of the anchor.
            BlockPos subAnchor = new BlockPos(100, 64, 0);
            BlockPos contraptionAnchor = new BlockPos(200, 64, 0);
            for (BlockPos anchor : List.of(subAnchor, contraptionAnchor)) {
                host.console().execute("setblock " + anchor.getX() + " 64 0 minecraft:stone");
                insert(host, anchor.east(), "minecraft:redstone_torch", "up");
            }
            ServerSubLevel sub = assemble(level, subAnchor, subAnchor.east());
            ControlledContraptionEntity entity = contraption(level, contraptionAnchor, contraptionAnchor.east());
            host.tick(2);
            // Both carriers are turned by 90 degrees about y: the sub-level by its orientation,
            // the contraption by its angle.
            sub.logicalPose().orientation().rotateY(Math.toRadians(90));
            entity.setAngle(90);
            host.tick(3);
            SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.DISASSEMBLED);
            entity.disassemble();
            host.tick(3);
            for (BlockPos anchor : List.of(subAnchor, contraptionAnchor)) {
                // A quarter turn maps the local offset (1, 0, 0) to (0, 0, -1), so the torch's
                // block lands at the anchor's north neighbour, z -1, and the old cell east of the
                // anchor is empty.
                BlockPos landed = anchor.north();
                assertTrue(inspect(host, landed.getX(), 64, -1).contains("minecraft:stone"));
                assertEquals(ComponentType.TORCH, InnerRedstoneStore.get(level).slotAt(landed).type, "at " + landed);
                assertNull(InnerRedstoneStore.get(level).slotAt(anchor.east()));
            }
        } finally {
            host.stop();
        }
    }

    /**
     * A landing cell whose world block keeps a component of its own sends the carried one back to its origin, where
     * it drops, as its block has gone.
     */
    @Test
    void aLandingCellHeldByAWorldComponentSendsTheCarriedOneHome() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, ORIGIN, "minecraft:redstone_torch", "up");
            // A world lever already stands at (10, 64, 0), exactly where the carried torch will be
            // drawn after the +10 shift.
            insert(host, new BlockPos(10, 64, 0), "minecraft:lever", "east");
            ServerSubLevel sub = assemble(level, ORIGIN, ORIGIN);
            sub.logicalPose().position().add(10, 0, 0);
            host.tick(3);
            SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.DISASSEMBLED);
            host.tick(2);
            // The world lever keeps its cell. The carried torch returns to its origin (0, 64, 0)
            // and drops there as a single item.
            assertEquals(ComponentType.LEVER, InnerRedstoneStore.get(level).slotAt(new BlockPos(10, 64, 0)).type);
            assertEquals(List.of("1 minecraft:redstone_torch at 0, 64, 0"), drops(level, Items.REDSTONE_TORCH));
        } finally {
            host.stop();
        }
    }

    /** A carried block that goes without a break event is found by the self-heal sweep and drops once too. */
    @Test
    void aCarriedHostWhoseBlockVanishesWithoutABreakDropsOnce() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, ORIGIN, "minecraft:redstone_torch", "up");
            ServerSubLevel sub = assemble(level, ORIGIN, ORIGIN);
            sub.logicalPose().position().add(10, 0, 0);
            host.tick(3);
            BlockPos cell = sub.getPlot().getCenterBlock();
            // Setting air at the plot cell removes the block without a break, so the drop can only
            // come from the sweep, which 80 ticks leave time for.
            host.console().execute("setblock " + cell.getX() + " " + cell.getY() + " " + cell.getZ() + " minecraft:air");
            host.tick(80);
            assertEquals(List.of("1 minecraft:redstone_torch at 10, 64, 0"), drops(level, Items.REDSTONE_TORCH));
        } finally {
            host.stop();
        }
    }

    /** A tuned sync torch that a contraption or a sub-level carries keeps its channel, and lands on it. */
    @Test
    void aCarriedSyncTorchKeepsItsChannel() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            BlockPos onSubLevel = new BlockPos(40, 64, 0);
            // Three sync torches go on stones at x 0, 20 and 40 and are then tuned. The test
            // expects the three to end up sharing a channel, because the far torch at x 20 follows
            // the other two.
            for (String line : List.of("setblock 0 64 0 minecraft:stone", "setblock 20 64 0 minecraft:stone",
                    "setblock 40 64 0 minecraft:stone", "player hold redstonecircuit:sync_torch 3",
                    "player use 0 64 0 up", "player use 20 64 0 up", "player use 40 64 0 up",
                    "player hold redstonecircuit:frequency_tuner", "player use 0 65 0 up", "player use 20 65 0 up",
                    "player use 40 65 0 up")) {
                host.console().execute(line);
            }
            // The contraption carries the stone and torch at x 0, and the sub-level carries the
            // pair at x 40. The torch at x 20 stays in the world.
            ControlledContraptionEntity entity = contraption(level, ORIGIN, ORIGIN.above());
            ServerSubLevel sub = assemble(level, onSubLevel, onSubLevel.above());
            host.tick(2);
            entity.setPos(5, 64, 0);
            // The moves draw the contraption's torch at (5, 65, 0) and the sub-level's at (40, 65,
            // 5). A redstone block at (41, 65, 5) then powers the sub-level's torch from the east.
            sub.logicalPose().position().add(0, 0, 5);
            host.tick(3);
            BlockPos far = new BlockPos(20, 65, 0);
            // The same on and off check runs first while the torches ride, then again after both
            // carriers are disassembled at the end of the first pass.
            for (String when : List.of("riding", "landed")) {
                host.console().execute("setblock 41 65 5 minecraft:redstone_block");
                host.tick(3);
                assertTrue(level.getBlockState(far).getValue(SyncTorchBlock.LIT), when);
                host.console().execute("setblock 41 65 5 minecraft:air");
                host.tick(3);
                assertFalse(level.getBlockState(far).getValue(SyncTorchBlock.LIT), when);
                if (when.equals("riding")) {
                    entity.disassemble();
                    SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.DISASSEMBLED);
                    host.tick(3);
                }
            }
            // A powered lever beside the world torch drives the channel the other way, and both
            // landed torches must light.
            host.console().execute("setblock 20 65 1 minecraft:lever[face=floor,facing=north,powered=true]");
            host.tick(3);
            for (BlockPos landed : List.of(new BlockPos(5, 65, 0), new BlockPos(40, 65, 5))) {
                assertTrue(level.getBlockState(landed).getValue(SyncTorchBlock.LIT), "lights with its channel at " + landed);
            }
        } finally {
            host.stop();
        }
    }

    /**
     * After a restart a contraption carries a stored host, here one a sub-level landed in the world store. Dirt: no
     * test here puts a component into a world block of it by hand, which would make its type known to this JVM.
     */
    @Test
    void aStoredHostRidesAContraptionAfterARestart() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            host.console().execute("setblock 0 64 0 minecraft:dirt");
            ServerSubLevel sub = assemble(level, ORIGIN, ORIGIN);
            host.tick(2);
            // With dirt carried, the torch is put into the plot cell while the block rides, then
            // disassembly lands the host in the world store at the origin.
            BlockPos cell = sub.getPlot().getCenterBlock();
            host.console().execute("player hold minecraft:redstone_torch");
            host.console().execute("player use " + cell.getX() + " " + cell.getY() + " " + cell.getZ() + " up sneak");
            SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.DISASSEMBLED);
            host.tick(2);
        } finally {
            host.stop();
        }
        // After the restart the world store must still hold that host, so the new contraption
        // lifts it from the origin.
        host = TestServer.restart();
        try {
            ServerLevel level = host.server().overworld();
            ControlledContraptionEntity entity = contraption(level, ORIGIN);
            entity.setPos(5, 64, 0);
            host.tick(3);
            // The old cell (0, 64, 0) is empty once the contraption moves to x 5, so its east
            // neighbour gets nothing.
            assertTrue(inspect(host, 1, 64, 0).endsWith("receives 0"), "the empty cell gives no power");
            entity.disassemble();
            host.tick(3);
            assertEquals(ComponentType.TORCH, InnerRedstoneStore.get(level).slotAt(new BlockPos(5, 64, 0)).type);
        } finally {
            host.stop();
        }
    }

    /** An empty block riding a contraption takes a component, which powers where the contraption draws it. */
    @Test
    void anEmptyBlockOnAContraptionTakesAComponent() {
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, new BlockPos(0, 64, 10), "minecraft:lever", "east");
            host.console().execute("setblock 0 64 0 minecraft:stone");
            ControlledContraptionEntity entity = contraption(level, ORIGIN);
            host.tick(2);
            // A pitch of 90 looks straight down, which decides the facing the inserted torch gets.
            host.player().setXRot(90);
            assertEquals(List.of("Put Redstone Torch in the block"),
                    click(host, entity, new ItemStack(Items.REDSTONE_TORCH), true));
            assertEquals(Direction.UP, slot(level, CarrierId.contraption(entity.getUUID())).facing,
                    "looking down, the player aims at the top face");
            entity.setPos(5, 64, 0);
            host.tick(3);
            assertTrue(inspect(host, 6, 64, 0).endsWith("receives 15"));
        } finally {
            host.stop();
        }
    }

    /** What is kept in memory for a world and its player is gone once the server has stopped. */
    @Test
    void aStoppedServerKeepsNothingOfItsWorld() throws ReflectiveOperationException {
        // The static maps are fetched before the server starts, so the same map objects are
        // checked while it runs and after it stops. The two compat classes are loaded by name.
        List<Map<?, ?>> maps = List.of(memory(CarrierStore.class, "DEFERRED"), memory(HostSync.class, "SENT_GROUPS"),
                memory(CarrierInteraction.class, "CLICKS"), memory(WrenchSelection.class, "SELECTIONS"),
                memory(Class.forName("com.sellatra.redstonecircuit.compat.physics.CarrierResolver"), "PROVISIONALS"),
                memory(Class.forName("com.sellatra.redstonecircuit.compat.physics.SableSubLevelAccounting"), "LEVELS"));
        Host host = TestServer.fresh("sable", "create");
        try {
            ServerLevel level = host.server().overworld();
            insert(host, ORIGIN, "minecraft:lever", "east");
            insert(host, new BlockPos(0, 64, 5), "minecraft:lever", "east");
            ControlledContraptionEntity entity = contraption(level, ORIGIN);
            host.tick(2);
            // Clicking the contraption's lever, wearing goggles and using the wrench on the world
            // lever each give the mod something to keep, and the check after disassembly expects
            // every map to hold an entry.
            click(host, entity, ItemStack.EMPTY, false);
            for (String line : List.of("player armour head redstonecircuit:redstone_goggles",
                    "player hold redstonecircuit:wrench", "player use 0 64 5 east")) {
                host.console().execute(line);
            }
            entity.disassemble();
            assertTrue(maps.stream().noneMatch(Map::isEmpty), maps.toString());
        } finally {
            host.stop();
        }
        // This check runs after host.stop, and every map must then be empty.
        assertTrue(maps.stream().allMatch(Map::isEmpty), maps.toString());
    }

    /** Carriers in two dimensions, each solved on its own dimension's tick, keep their solver state. */
    @Test
    void carriersInTwoDimensionsKeepTheirSolverState() {
        Host host = TestServer.fresh("sable", "create");
        try {
            insert(host, ORIGIN, "minecraft:lever", "east");
            ControlledContraptionEntity here = contraption(host.server().overworld(), ORIGIN);
            // The player moves into the pocket dimension and fills a stone there, so the second
            // contraption holds its own lever.
            for (String line : List.of("player tp redstonecircuit:structure_space 0 64 0",
                    "player run setblock 0 64 0 minecraft:stone", "player hold minecraft:lever",
                    "player use 0 64 0 east sneak")) {
                host.console().execute(line);
            }
            ControlledContraptionEntity there = contraption(PocketDimension.of(host.server()), ORIGIN);
            host.tick(3);
            for (ControlledContraptionEntity entity : List.of(here, there)) {
                // Each carrier must have been solved more than once in three ticks, and the
                // failure message shows the whole report.
                assertTrue(CarrierNetworks.reportOf(CarrierId.contraption(entity.getUUID())).solves() > 1,
                        CarrierNetworks.reportOf(CarrierId.contraption(entity.getUUID())).toString());
            }
        } finally {
            host.stop();
        }
    }

    /** A move inside a carrier onto a cell whose own move is blocked leaves what stands there, host and sync torch. */
    @Test
    void aMoveOntoACellThatStaysDoesNotOverwriteIt() {
        CarrierId carrier = CarrierId.contraption(UUID.randomUUID());
        Map<BlockPos, Slot> world = new HashMap<>();
        CarriedHostIndex.SlotWorld slots = new CarriedHostIndex.SlotWorld() {
            public Slot get(BlockPos pos) { return world.get(pos); }
            public void set(BlockPos pos, Slot slot) { world.put(pos, slot); }
        };
        CarriedHostIndex index = new CarriedHostIndex();
        // Three torches at world x 0..2 are claimed under local (x, 0, 0), and each sync-torch row
        // gets channel x so the rows differ.
        for (int x = 0; x < 3; x++) {
            world.put(new BlockPos(x, 64, 0), new Slot(ComponentType.TORCH));
            index.claim(carrier, new BlockPos(x, 0, 0), new BlockPos(x, 64, 0), slots);
            CarriedSyncTorches.capture(carrier, new BlockPos(x, 0, 0), new BlockPos(x, 64, 0), x, (byte) 0, false);
        }
        // A LinkedHashMap keeps the moves in insertion order: 0 to 1, then 1 to 2. Local 2 has no
        // move of its own, so it stays, and that blocks the move onto it, which in turn leaves 1
        // in place and blocks 0.
        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        moves.put(new BlockPos(0, 0, 0), new BlockPos(1, 0, 0));
        moves.put(new BlockPos(1, 0, 0), new BlockPos(2, 0, 0));
        try {
            // The expected result is LocalMoves(0, 2), and all three hosts and all three
            // sync-torch rows must still be there.
            assertEquals(new CarriedHostIndex.LocalMoves(0, 2), index.moveLocals(carrier, moves));
            assertEquals(3, index.hostsOf(carrier).size());
            assertEquals(new CarriedHostIndex.LocalMoves(0, 2), CarriedSyncTorches.remap(carrier, moves));
            assertEquals(3, CarriedSyncTorches.rows().size());
        } finally {
            // CarriedSyncTorches keeps its rows statically, so this carrier's rows are dropped
            // even when an assertion fails.
            CarriedSyncTorches.forgetCarrier(carrier);
        }
    }

    // ---- helpers ---------------------------------------------------------------------------------------------------
    /** Stone at {@code pos} with {@code item} put in by the player, sneaking, through {@code face}. */
    private static void insert(Host host, BlockPos pos, String item, String face) {
        String at = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        host.console().execute("setblock " + at + " minecraft:stone");
        host.console().execute("player hold " + item);
        // Sneaking makes the use put the held item into the stone rather than place it as a block.
        host.console().execute("player use " + at + " " + face + " sneak");
    }

    private static ServerSubLevel assemble(ServerLevel level, BlockPos from, BlockPos to) {
        List<BlockPos> blocks = new ArrayList<>();
        // betweenClosed reuses one mutable position, so each one is copied with immutable() before
        // it is kept.
        BlockPos.betweenClosed(from, to).forEach(pos -> blocks.add(pos.immutable()));
        return SubLevelAssemblyHelper.assembleBlocks(level, from, blocks, new BoundingBox3i(from, to));
    }

    /** Create's order: capture, clear the world cells, start the actors, then the entity. */
    private static ControlledContraptionEntity contraption(ServerLevel level, BlockPos... blocks) {
        Contraption contraption = new Contraption();
        // blocks[0] is the anchor, so local BlockPos.ZERO in the other helpers means the first
        // block given.
        contraption.assemble(level, blocks[0], List.of(blocks));
        contraption.removeBlocksFromWorld(level, BlockPos.ZERO);
        contraption.startMoving(level);
        ControlledContraptionEntity entity = ControlledContraptionEntity.create(level, contraption);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A right-click on the contraption's anchor block; what the player was told. One click per tick. */
    private static List<String> click(Host host, ControlledContraptionEntity entity, ItemStack held, boolean sneak) {
        ServerPlayer player = host.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(sneak);
        // Messages are cleared first so the result holds only what this click told the player.
        player.messages().clear();
        // The click goes to local BlockPos.ZERO through the east face, and the assertion fails if
        // the entity does not handle it.
        assertTrue(entity.handlePlayerInteraction(player, BlockPos.ZERO, Direction.EAST, InteractionHand.MAIN_HAND));
        player.setShiftKeyDown(false);
        // A tick after each click keeps the next click in a later tick.
        host.tick(1);
        return player.messages().stream().map(Component::getString).toList();
    }

    private static Slot slot(ServerLevel level, CarrierId carrier) {
        CarriedHostIndex index = CarrierStore.indexOf(level);
        // Looks up the carried host at the anchor's local cell, and gives null when the cell holds
        // no record.
        return index.at(carrier, BlockPos.ZERO) == null ? null : index.at(carrier, BlockPos.ZERO).slot();
    }

    /** A map the mod keeps in a static field. */
    private static Map<?, ?> memory(Class<?> owner, String field) throws ReflectiveOperationException {
        Field map = owner.getDeclaredField(field);
        map.setAccessible(true);
        // The field is static, so it is read with a null receiver.
        return (Map<?, ?>) map.get(null);
    }

    private static String inspect(Host host, int x, int y, int z) {
        // Only the first line of the inspect output is returned, and the callers match on its
        // text.
        return host.console().execute("inspect " + x + " " + y + " " + z).get(0);
    }

    private static List<String> drops(ServerLevel level, net.minecraft.world.item.Item item) {
        // The box spans the whole level, so every matching item entity is found. Each one is
        // written as its count, item id and block position, such as "1 minecraft:redstone_torch at
        // 10, 64, 0".
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(-1e8, -1e3, -1e8, 1e8, 1e3, 1e8),
                        drop -> drop.getItem().is(item)).stream()
                .map(drop -> drop.getItem().getCount() + " " + net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(drop.getItem().getItem()) + " at " + drop.blockPosition().toShortString())
                .toList();
    }
}
