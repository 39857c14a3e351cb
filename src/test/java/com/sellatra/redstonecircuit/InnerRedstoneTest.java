/*
 * Tests redstone components stored inside full opaque host blocks, partly through a running server
 * driven by console commands and partly by calling the rule classes directly. Scenario tests start
 * a fresh Host and feed it command lines through run. They check results in three places: the chat
 * lines those commands return, the world's getSignal query, and the InnerRedstoneStore. Every host
 * is stopped in a finally block. Persistence tests stop one host and then call TestServer.restart,
 * so the second host reads what the first one saved. Rule tests build Slots with the slot helper
 * and probe PowerSolver, WrenchLinks and the store directly.
 */
package com.sellatra.redstonecircuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sellatra.redstonecircuit.carrier.CarrierMessages;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.ConnectionState;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PowerSolver;
import com.sellatra.redstonecircuit.logic.WrenchLinks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.standin.Host;

/** Components stored inside host blocks: put in, taken out, solved with the world, wrenched, dropped. */
class InnerRedstoneTest {
    /**
     * Four cells in a row along x at height 64, one apart eastward; several tests put a redstone
     * block rather than a lever at this first cell.
     */
    private static final BlockPos LEVER = new BlockPos(0, 64, 0);
    private static final BlockPos FIRST = new BlockPos(1, 64, 0);
    private static final BlockPos SECOND = new BlockPos(2, 64, 0);
    private static final BlockPos BEYOND = new BlockPos(3, 64, 0);

    /**
     * Executes the lines in order on the host's console and concatenates every line each command
     * printed, so one list covers the whole sequence.
     */
    private static List<String> run(Host host, String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(host.console().execute(line));
        return out;
    }

    /**
     * Matches a whole printed line exactly, not a substring; the failure message shows everything
     * that was printed.
     */
    private static void assertSaid(List<String> out, String line) {
        assertTrue(out.contains(line), "expected \"" + line + "\" in " + out);
    }

    /** What the block east of {@code pos} reads from it, through the world's own query. */
    private static int eastReads(ServerLevel level, BlockPos pos) {
        // The direction names the way from the reader to pos, so WEST is what the cell one step
        // east of pos sees.
        return level.getSignal(pos, Direction.WEST);
    }

    // ---- the jobs, through the running program ------------------------------------------------------------------

    @Test
    void aComponentSneakUsedIntoStoneSurvivesARestartAndComesBackOutWhileGlassCraftingTableAndSlabRefuse() {
        Host host = TestServer.fresh();
        try {
            // A sneaking use with a component in hand puts it into the clicked host, facing the
            // named side.
            List<String> out = run(host, "setblock 1 64 0 minecraft:stone", "player hold minecraft:comparator",
                    "player use 1 64 0 north sneak");
            assertSaid(out, "[to Player] Put Redstone Comparator in the block");
            // The same cell is reused for each refusing block, since setblock replaces the
            // previous one; none of them may gain a slot.
            for (String block : List.of("glass", "crafting_table", "stone_slab")) {
                out = run(host, "setblock 5 64 0 minecraft:" + block, "player hold minecraft:repeater",
                        "player use 5 64 0 up sneak");
                assertSaid(out, "[to Player] This block cannot hold a component");
                assertNull(InnerRedstoneStore.get(host.server().overworld()).slotAt(new BlockPos(5, 64, 0)), block);
            }
        } finally {
            host.stop();
        }
        // The stored slot must come back from the saved world, so the second host reads what the
        // stopped first one wrote.
        host = TestServer.restart();
        try {
            Slot kept = InnerRedstoneStore.get(host.server().overworld()).slotAt(FIRST);
            assertEquals(ComponentType.COMPARATOR, kept.type);
            assertEquals(Direction.NORTH, kept.facing);
            // Sneaking on an occupied host with a free hand takes the component back into the hand
            // and leaves the cell without a slot.
            assertSaid(run(host, "player use 1 64 0 north sneak"), "[to Player] Took Redstone Comparator out of the block");
            assertTrue(host.player().getMainHandItem().is(Items.COMPARATOR));
            assertNull(InnerRedstoneStore.get(host.server().overworld()).slotAt(FIRST));
        } finally {
            host.stop();
        }
    }

    @Test
    void aLeverBesideTheHostPowersTheDustAndTheRepeaterInsideAndTheBlockBeyondReadsThem() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            // Dust goes into FIRST, and a repeater facing west goes into SECOND so that it reads
            // FIRST and puts out east; the lever is flipped on last.
            run(host, "setblock 1 64 0 minecraft:stone", "setblock 2 64 0 minecraft:stone",
                    "setblock 0 64 0 minecraft:lever[face=floor]", "player hold minecraft:redstone",
                    "player use 1 64 0 up sneak", "player hold minecraft:repeater", "player use 2 64 0 west sneak",
                    "player use 0 64 0 up", "tick 1");
            assertEquals(15, eastReads(level, FIRST), "the dust takes the lever's power");
            // One tick after the lever, the dust is already lit but the repeater has not yet
            // passed its delay.
            assertEquals(0, eastReads(level, SECOND), "the repeater waits its delay");
            List<String> out = run(host, "tick 2", "inspect 3 64 0");
            assertEquals(15, eastReads(level, SECOND));
            // Index 1 is taken as the inspect line, so this relies on "tick 2" having printed
            // exactly one line.
            assertTrue(out.get(1).endsWith("receives 15"), out.toString());

            // Flipping the lever again turns it off; after three ticks both stored parts must be
            // dark, which shows none of them keeps its own power.
            run(host, "player use 0 64 0 up", "tick 3");
            assertEquals(0, eastReads(level, FIRST), "no stored part keeps itself lit");
            assertEquals(0, eastReads(level, SECOND));
        } finally {
            host.stop();
        }
    }

    @Test
    void storedClocksExtendersAndTriggersRunWithTheWorldsTicks() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            // A clock alone (1 s period, 2-tick pulse) puts out below itself.
            run(host, "setblock 0 70 0 minecraft:stone", "player hold redstonecircuit:clock",
                    "player use 0 70 0 up sneak");
            // Counts the ticks on which the block below the clock reads full power over 40 ticks;
            // a 20-tick period with 2-tick pulses gives 2 pulses, so 4 lit ticks.
            int lit = 0;
            for (int t = 0; t < 40; t++) {
                host.tick(1);
                if (level.getSignal(new BlockPos(0, 70, 0), Direction.UP) == 15) lit++;
            }
            assertEquals(4, lit, "two pulses of two ticks in two seconds");

            // A trigger reading west toggles on each rising edge; a redstone block set beside it is one.
            run(host, "setblock 1 64 0 minecraft:stone", "player hold redstonecircuit:trigger",
                    "player use 1 64 0 west sneak", "setblock 0 64 0 minecraft:redstone_block", "tick 2");
            // Placing the redstone block is a rising edge, so the trigger turns on.
            assertEquals(15, eastReads(level, FIRST));
            run(host, "setblock 0 64 0 minecraft:air", "tick 2");
            assertEquals(15, eastReads(level, FIRST), "a falling edge leaves it");
            run(host, "setblock 0 64 0 minecraft:redstone_block", "tick 2");
            // The second rising edge toggles it back off.
            assertEquals(0, eastReads(level, FIRST));

            // An extender holds its input's strength for its hold time (1 s) after the input goes.
            BlockPos extender = new BlockPos(1, 66, 0);
            run(host, "setblock 1 66 0 minecraft:stone", "player hold redstonecircuit:extender",
                    "player use 1 66 0 west sneak", "setblock 0 66 0 minecraft:redstone_block", "tick 2",
                    "setblock 0 66 0 minecraft:air", "tick 15");
            // The input went away 15 ticks ago, which is still inside the 20-tick hold.
            assertEquals(15, eastReads(level, extender));
            run(host, "tick 10");
            // After 25 ticks without input the hold has run out.
            assertEquals(0, eastReads(level, extender));
        } finally {
            host.stop();
        }
    }

    @Test
    void theWrenchStepsALineThroughLockedCutAndAutomaticAndTheSolverFollows() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            run(host, "setblock 1 64 0 minecraft:stone", "setblock 2 64 0 minecraft:stone",
                    "setblock 0 64 0 minecraft:lever[face=floor]", "player hold minecraft:redstone 2",
                    "player use 1 64 0 up sneak", "player use 2 64 0 up sneak", "player use 0 64 0 up",
                    "player hold redstonecircuit:wrench");
            // Without goggles the wrench changes nothing and only tells the player so.
            assertSaid(run(host, "player use 1 64 0 up"),
                    "[to Player] Wear redstone goggles to adjust a component inside a block");
            // A plain use on FIRST and then a sneaking use on SECOND step the line between them.
            // Each repeat of the sneaking use steps it once more: locked on, then cut, then
            // automatic.
            List<String> out = run(host, "player armour head redstonecircuit:redstone_goggles",
                    "player use 1 64 0 up", "player use 2 64 0 up sneak", "tick 1");
            assertSaid(out, "[to Player] Redstone Dust facing up: the line to the block to the east is locked on");
            // Locking the east line leaves FIRST with only that line, so even the lever's side is
            // closed and there is nothing to pass on.
            assertEquals(0, eastReads(level, FIRST), "a lock cuts every other side, the lever's too");
            assertEquals(0, eastReads(level, SECOND));

            out = run(host, "player use 2 64 0 up sneak", "tick 1");
            assertSaid(out, "[to Player] Redstone Dust facing up: the line to the block to the east is cut");
            // The reader below FIRST sees the lever's power again, so the cut affects only the
            // east line.
            assertEquals(15, level.getSignal(FIRST, Direction.UP), "the lever's side is open again");
            assertEquals(0, eastReads(level, FIRST), "but nothing passes the cut line");
            assertEquals(0, eastReads(level, SECOND));

            out = run(host, "player use 2 64 0 up sneak", "tick 1");
            assertSaid(out, "[to Player] Redstone Dust facing up: the line to the block to the east is automatic again");
            // Lever 15 into FIRST, then one dust hop to SECOND, gives 14.
            assertEquals(14, eastReads(level, SECOND));
        } finally {
            host.stop();
        }
    }

    @Test
    void breakingAHostDropsItsComponentItemOnce() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            run(host, "setblock 1 64 0 minecraft:stone", "player hold minecraft:redstone_torch",
                    "player use 1 64 0 up sneak", "player hold minecraft:diamond_pickaxe");
            // The first break removes the host and drops the torch held inside it.
            assertSaid(run(host, "player break 1 64 0"), "Mined 1, 64, 0 north: now Block{minecraft:air}");
            // A fresh stone at the same spot holds nothing, so breaking it must not drop a second
            // torch; one entity with a count of one is expected.
            run(host, "setblock 1 64 0 minecraft:stone", "player break 1 64 0");
            List<ItemEntity> torches = level.getEntitiesOfClass(ItemEntity.class, new AABB(FIRST).inflate(2),
                    item -> item.getItem().is(Items.REDSTONE_TORCH));
            assertEquals(1, torches.size());
            assertEquals(1, torches.get(0).getItem().getCount());
            assertNull(InnerRedstoneStore.get(level).slotAt(FIRST));
        } finally {
            host.stop();
        }
    }

    // ---- the rules they rest on ---------------------------------------------------------------------------------

    @Test
    void eachTypeEmitsOnItsOwnSidesAndACutOrUnlockedSidePassesNothing() {
        Slot repeater = slot(ComponentType.REPEATER, Direction.EAST, 15);
        // A repeater facing east has its input there and puts out only west.
        assertEquals(EnumSet.of(Direction.WEST), emitting(repeater), "a diode puts out opposite its input");
        // A torch facing down puts out on every side except down.
        assertEquals(EnumSet.complementOf(EnumSet.of(Direction.DOWN)), emitting(slot(ComponentType.TORCH, Direction.DOWN, 15)));
        assertEquals(EnumSet.of(Direction.UP), emitting(slot(ComponentType.LEVER, Direction.UP, 15)));
        // All five plate-like types facing south put out only north, opposite their facing.
        for (ComponentType plate : List.of(ComponentType.CLOCK, ComponentType.EXTENDER, ComponentType.TRIGGER,
                ComponentType.CONTROLLER, ComponentType.TRANSFORMER)) {
            assertEquals(EnumSet.of(Direction.NORTH), emitting(slot(plate, Direction.SOUTH, 15)), plate.name());
        }

        Slot dust = slot(ComponentType.DUST, Direction.UP, 9);
        assertEquals(EnumSet.allOf(Direction.class), emitting(dust));
        // An OFF line blocks both directions: the dust neither sends east nor reads from the east.
        dust.setConnection(Direction.EAST, ConnectionState.OFF);
        assertFalse(PowerSolver.emitsToward(dust, Direction.EAST));
        assertFalse(PowerSolver.readsFrom(com.sellatra.redstonecircuit.logic.SlotNode.of(dust), Direction.EAST));
        // One ON line makes the lock exclusive, so the other five sides, including the already-cut
        // east, emit nothing.
        dust.setConnection(Direction.NORTH, ConnectionState.ON);
        assertEquals(EnumSet.of(Direction.NORTH), emitting(dust), "a lock keeps only the lines it names");
        // Putting both lines back to AUTO restores all six sides.
        dust.setConnection(Direction.NORTH, ConnectionState.AUTO);
        dust.setConnection(Direction.EAST, ConnectionState.AUTO);
        assertEquals(EnumSet.allOf(Direction.class), emitting(dust));

        // The host answers weakly with the power; strongly only while hosts conduct and never to another host.
        assertEquals(9, PowerSolver.signalAnswer(dust, Direction.UP, false, true, true));
        assertEquals(9, PowerSolver.signalAnswer(dust, Direction.UP, true, false, true));
        assertEquals(0, PowerSolver.signalAnswer(dust, Direction.UP, true, true, true));
        assertEquals(0, PowerSolver.signalAnswer(dust, Direction.UP, true, false, false));
        assertEquals(0, PowerSolver.signalAnswer(repeater, Direction.EAST, false, false, true));
    }

    @Test
    void dustPaysOneHopPerHostTheSuperconductorNoneAndAGateReadsWithoutLoss() {
        // The same PowerSolver.afterHop rule is applied to pairs: dust to dust loses one, the
        // other two pairs keep 15, and 0 stays 0.
        assertEquals(14, PowerSolver.afterHop(ComponentType.DUST, ComponentType.DUST, 15));
        assertEquals(15, PowerSolver.afterHop(ComponentType.DUST, ComponentType.SUPERCONDUCTOR, 15));
        assertEquals(15, PowerSolver.afterHop(ComponentType.REPEATER, ComponentType.DUST, 15));
        assertEquals(0, PowerSolver.afterHop(ComponentType.DUST, ComponentType.DUST, 0));

        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            InnerRedstoneStore store = InnerRedstoneStore.get(level);
            // Six hosts in a row from x=1 to x=6, set up directly in the store with power 0. Each
            // is marked dirty with its neighbours so the next tick solves them.
            ComponentType[] line = {ComponentType.DUST, ComponentType.DUST, ComponentType.SUPERCONDUCTOR,
                ComponentType.SUPERCONDUCTOR, ComponentType.DUST, ComponentType.DUST};
            for (int i = 0; i < line.length; i++) {
                BlockPos pos = new BlockPos(1 + i, 64, 0);
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                store.getOrCreate(pos).setSlot(slot(line[i], Direction.UP, 0));
                InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
            }
            run(host, "setblock 0 64 0 minecraft:redstone_block", "tick 1");
            int[] power = new int[line.length];
            for (int i = 0; i < line.length; i++) power[i] = store.slotAt(new BlockPos(1 + i, 64, 0)).power;
            // The redstone block gives 15 at x=1. Each dust-to-dust step costs one, and so does
            // the step into the first superconductor, giving 14 and then 13. The step between the
            // superconductors and the step out of them into dust cost nothing, keeping 13. The
            // last dust-to-dust step gives 12.
            assertEquals("[15, 14, 13, 13, 13, 12]", java.util.Arrays.toString(power));
            // line.length is 6, which is the last host's x, so this is the cell east of the whole
            // line.
            assertEquals(12, eastReads(level, new BlockPos(line.length, 64, 0)));

            run(host, "setblock 0 64 0 minecraft:air", "tick 1");
            // A superconductor cell in the middle of the line must drop to 0 once the source is
            // gone.
            assertEquals(0, store.slotAt(new BlockPos(4, 64, 0)).power, "the line does not hold itself up");
        } finally {
            host.stop();
        }
    }

    @Test
    void aPoweredInnerRepeaterBesideAnotherLocksIt() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            // The locking repeater (1,64,1) reads a redstone block south of it and puts out north, into FIRST's side.
            run(host, "setblock 1 64 0 minecraft:stone", "setblock 1 64 1 minecraft:stone",
                    "setblock 1 64 2 minecraft:redstone_block", "player hold minecraft:repeater 2",
                    "player use 1 64 1 south sneak", "tick 3", "player use 1 64 0 west sneak",
                    "setblock 0 64 0 minecraft:redstone_block", "tick 4");
            // The reader here is FIRST, north of the locking repeater, so this confirms that
            // FIRST's side is powered.
            assertEquals(15, level.getSignal(new BlockPos(1, 64, 1), Direction.SOUTH));
            // FIRST's own input is lit, but it stays off while its side is powered.
            assertEquals(0, eastReads(level, FIRST), "held by its powered side");

            run(host, "setblock 1 64 2 minecraft:air", "tick 6");
            // With the south block gone, the locker goes dark and FIRST's repeater is free to pass
            // its input.
            assertEquals(15, eastReads(level, FIRST), "free once the side goes dark");
        } finally {
            host.stop();
        }
    }

    @Test
    void theWrenchCyclesAutoOnOffAndPinsTheFarEndOnlyWhenItHoldsAComponent() {
        // One wrench step cycles AUTO, then ON, then OFF, and back to AUTO.
        assertEquals(ConnectionState.ON, WrenchLinks.next(ConnectionState.AUTO));
        assertEquals(ConnectionState.OFF, WrenchLinks.next(ConnectionState.ON));
        assertEquals(ConnectionState.AUTO, WrenchLinks.next(ConnectionState.OFF));

        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            InnerRedstoneStore store = InnerRedstoneStore.get(level);
            store.getOrCreate(FIRST).setSlot(slot(ComponentType.DUST, Direction.UP, 0));
            // FIRST and BEYOND are two cells apart, so no link is made.
            assertEquals(WrenchLinks.Result.NOT_ADJACENT, WrenchLinks.link(level, FIRST, BEYOND));
            // The near end must hold a component; SECOND is empty here.
            assertEquals(WrenchLinks.Result.NO_COMPONENT, WrenchLinks.link(level, SECOND, FIRST));

            // An empty far end is allowed; only the near end's east line changes.
            assertEquals(WrenchLinks.Result.LINKED_ON, WrenchLinks.link(level, FIRST, SECOND));
            assertEquals(ConnectionState.ON, WrenchLinks.stateOf(store.slotAt(FIRST), Direction.EAST));

            store.getOrCreate(SECOND).setSlot(slot(ComponentType.DUST, Direction.UP, 0));
            // With a component now at SECOND, the next step turns the line OFF and also sets
            // SECOND's west line.
            assertEquals(WrenchLinks.Result.LINKED_OFF, WrenchLinks.link(level, FIRST, SECOND));
            assertTrue(store.slotAt(SECOND).isExplicitlyCut(Direction.WEST), "a far end with a component is pinned too");
            assertEquals(WrenchLinks.Result.LINKED_AUTO, WrenchLinks.link(level, FIRST, SECOND));
            assertEquals(ConnectionState.AUTO, WrenchLinks.stateOf(store.slotAt(SECOND), Direction.WEST));

            // One more step leaves the line ON before clear, so clear has forced sets to empty.
            WrenchLinks.link(level, FIRST, SECOND);
            assertEquals(WrenchLinks.Result.CLEARED, WrenchLinks.clear(level, FIRST));
            assertTrue(store.slotAt(FIRST).forcedOn.isEmpty() && store.slotAt(FIRST).forcedOff.isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void theStoreKeepsComponentsStandingSettingsAndSyncRowsThroughSaveAndLoad() {
        InnerRedstoneStore store = new InnerRedstoneStore();
        // Every stored field is set to a non-default value, so the describe comparison after
        // loading covers each of them.
        Slot busy = slot(ComponentType.DOUBLE_RETAINING_REPEATER, Direction.WEST, 7);
        busy.delay = 3;
        busy.injectedPower = 4;
        busy.extenderDeadline = 1234L;
        busy.syncGroup = 5;
        busy.setConnection(Direction.UP, ConnectionState.ON);
        busy.setConnection(Direction.DOWN, ConnectionState.OFF);
        store.getOrCreate(FIRST).setSlot(busy);
        ClockRule.Setting clock = ClockRule.Setting.DEFAULT;
        ExtenderRule.Setting extender = ExtenderRule.Setting.DEFAULT;
        store.putClock(SECOND, clock);
        store.putExtender(BEYOND, extender);
        // A sync torch row with channel 0 plus an inputs byte; the load must keep the row and its
        // inputs.
        store.putSyncTorch(LEVER, 0);
        store.putSyncTorchInputs(LEVER, (byte) 5);
        store.putSyncTorch(BEYOND, 3);

        // A round trip through a fresh CompoundTag, with null passed for the second argument of
        // both save and load.
        InnerRedstoneStore loaded = InnerRedstoneStore.load(store.save(new CompoundTag(), null), null);
        assertEquals(busy.describe(), loaded.slotAt(FIRST).describe());
        assertEquals(clock, loaded.clockAt(SECOND));
        assertEquals(extender, loaded.extenderAt(BEYOND));
        assertTrue(loaded.hasSyncTorch(LEVER), "a torch row without a channel is kept");
        assertEquals(5, loaded.syncTorchInputsAt(LEVER));
        assertEquals(3, loaded.syncTorchChannelAt(BEYOND));

        CompoundTag newer = store.save(new CompoundTag(), null);
        // A save stamped with a data version above the current one loads as an empty store instead
        // of being read.
        newer.putInt("dataVersion", InnerRedstoneStore.DATA_VERSION + 1);
        assertTrue(InnerRedstoneStore.load(newer, null).isEmpty(), "a newer save is not misread");
    }

    @Test
    void onlyFullOpaqueCubesNothingElseOwnsHostAndEachComponentIsItsOwnItem() {
        Host host = TestServer.fresh();
        try {
            assertTrue(HostRules.isValidHost(Blocks.STONE.defaultBlockState()));
            assertFalse(HostRules.isValidHost(Blocks.AIR.defaultBlockState()));
            assertFalse(HostRules.isValidHost(Blocks.GLASS.defaultBlockState()));
            assertFalse(HostRules.isValidHost(Blocks.CRAFTING_TABLE.defaultBlockState()));
            assertFalse(HostRules.isValidHost(Blocks.STONE_SLAB.defaultBlockState()));
            // The mod's own registered blocks, including the clock plate, are refused as hosts.
            assertFalse(HostRules.isValidHost(RCRegistry.STRUCTURE.get().defaultBlockState()));
            assertFalse(HostRules.isValidHost(RCRegistry.LOGIC_INTEGRATOR.get().defaultBlockState()));
            assertFalse(HostRules.isValidHost(RCRegistry.CLOCK.get().defaultBlockState()), "a plate is no cube");
            // Every component type maps to an item and back to the same type, and the item's
            // description key matches the one CarrierMessages uses for that type.
            for (ComponentType type : ComponentType.values()) {
                assertEquals(type, HostRules.componentFor(HostRules.itemFor(type)), type.name());
                assertEquals(CarrierMessages.itemKey(type), HostRules.itemFor(type).getItem().getDescriptionId(),
                        "the item is named as the messages name the component");
            }
            assertNull(HostRules.componentFor(Blocks.STONE.asItem().getDefaultInstance()));
        } finally {
            host.stop();
        }
    }

    @Test
    void anOccupiedHostRefusesASecondComponentAndABareHandWorksLeverButtonAndRepeater() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            // Two levers are held, so after the one placed here the refused second use must leave
            // exactly one in the hand.
            run(host, "setblock 1 64 0 minecraft:stone", "player hold minecraft:lever 2", "player use 1 64 0 east sneak");
            List<String> out = run(host, "player use 1 64 0 east sneak");
            assertSaid(out, "[to Player] This block already holds Lever");
            assertEquals(1, host.player().getMainHandItem().getCount(), "the refused item is kept");

            // A bare-hand use on a hosted lever toggles it and says which way it went.
            assertSaid(run(host, "player hold minecraft:air", "player use 1 64 0 east"), "[to Player] Lever turned on");
            assertEquals(15, level.getSignal(FIRST, Direction.WEST), "a lever puts out at its face");
            assertSaid(run(host, "player use 1 64 0 east"), "[to Player] Lever turned off");
            assertEquals(0, level.getSignal(FIRST, Direction.WEST));

            run(host, "setblock 2 64 0 minecraft:stone", "player hold minecraft:stone_button",
                    "player use 2 64 0 up sneak", "player hold minecraft:air", "player use 2 64 0 up", "tick 19");
            assertEquals(15, level.getSignal(SECOND, Direction.DOWN));
            run(host, "tick 2");
            assertEquals(0, level.getSignal(SECOND, Direction.DOWN), "a button springs back after 20 ticks");

            run(host, "setblock 3 64 0 minecraft:stone", "player hold minecraft:repeater", "player use 3 64 0 up sneak",
                    "player hold minecraft:air");
            assertSaid(run(host, "player use 3 64 0 up"),
                    "[to Player] Wear redstone goggles to adjust a component inside a block");
            run(host, "player armour head redstonecircuit:redstone_goggles", "player use 3 64 0 up");
            // With goggles on, one bare-hand use on the hosted repeater leaves its delay at 2.
            assertEquals(2, InnerRedstoneStore.get(level).slotAt(BEYOND).delay);
        } finally {
            host.stop();
        }
    }

    @Test
    void aDelayRunningAtTheSaveFinishesAndAPressedButtonSpringsBackAfterARestart() {
        BlockPos button = new BlockPos(2, 66, 0);
        Host host = TestServer.fresh();
        try {
            // The repeater's input is lit one tick before the stop, and the button is pressed just
            // before, so both are mid-run when the world is saved.
            run(host, "setblock 1 64 0 minecraft:stone", "player hold minecraft:repeater", "player use 1 64 0 west sneak",
                    "setblock 2 66 0 minecraft:stone", "player hold minecraft:stone_button", "player use 2 66 0 up sneak",
                    "player hold empty", "player use 2 66 0 up", "setblock 0 64 0 minecraft:redstone_block", "tick 1");
        } finally {
            host.stop();
        }
        host = TestServer.restart();
        try {
            ServerLevel level = host.server().overworld();
            run(host, "tick 2");
            assertEquals(15, eastReads(level, FIRST), "the repeater turns on within its delay");
            run(host, "tick 16");
            // Counting the tick before the stop, 19 ticks have passed since the press, so the
            // button is still down.
            assertEquals(15, level.getSignal(button, Direction.DOWN));
            run(host, "tick 1");
            // The twentieth tick releases it, so the press time survived the restart.
            assertEquals(0, level.getSignal(button, Direction.DOWN), "the button springs back 20 ticks after its press");
        } finally {
            host.stop();
        }
    }

    @Test
    void aHostSetToAirOrGlassDropsItsComponentOnceAndStopsPowering() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            run(host, "setblock 1 64 0 minecraft:stone", "setblock 2 64 0 minecraft:stone",
                    "player hold minecraft:redstone_torch 2", "player use 1 64 0 up sneak", "player use 2 64 0 up sneak",
                    "tick 1");
            assertEquals(15, eastReads(level, SECOND));
            // Air and glass both end hosting, one by removing the block and one by replacing it
            // with a non-host; each must drop its torch and stop putting out.
            run(host, "setblock 1 64 0 minecraft:air", "setblock 2 64 0 minecraft:glass", "tick 1");
            assertEquals(0, eastReads(level, FIRST));
            assertEquals(0, eastReads(level, SECOND));
            assertNull(InnerRedstoneStore.get(level).slotAt(SECOND), "the glass has nothing to hand back");
            List<ItemEntity> torches = level.getEntitiesOfClass(ItemEntity.class, new AABB(FIRST).inflate(3),
                    item -> item.getItem().is(Items.REDSTONE_TORCH));
            // The drops are summed by count, since both torches may merge into one item entity.
            assertEquals(2, torches.stream().mapToInt(item -> item.getItem().getCount()).sum());
        } finally {
            host.stop();
        }
    }

    @Test
    void anInnerPressurePlateIsPressedByWhoStandsInTheCellOnItsFace() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = host.server().overworld();
            run(host, "setblock 1 64 0 minecraft:stone", "player hold minecraft:light_weighted_pressure_plate",
                    "player use 1 64 0 up sneak", "tick 1");
            assertEquals(0, level.getSignal(FIRST, Direction.DOWN));
            // A player standing in the cell on the plate's face presses it; the light weighted
            // plate gives a level of 1 for one entity.
            run(host, "player tp minecraft:overworld 1 65 0", "tick 1");
            assertEquals(1, level.getSignal(FIRST, Direction.DOWN), "one entity, one level");
            // Moving the player far away releases the plate within a tick.
            run(host, "player tp minecraft:overworld 5 65 5", "tick 1");
            assertEquals(0, level.getSignal(FIRST, Direction.DOWN), "released once left");
        } finally {
            host.stop();
        }
    }

    @Test
    void theRodOnABlockWithNothingToTurnSaysSo() {
        Host host = TestServer.fresh();
        try {
            // The rotation rod on a host with nothing stored in it only prints a message.
            assertSaid(run(host, "setblock 1 64 0 minecraft:stone", "player hold redstonecircuit:rotation_rod",
                    "player use 1 64 0 up"), "[to Player] There is nothing here to turn");
        } finally {
            host.stop();
        }
    }

    /**
     * Builds a bare slot with just a type, facing and power; all connection lines are left as a
     * new Slot sets them.
     */
    private static Slot slot(ComponentType type, Direction facing, int power) {
        Slot slot = new Slot(type);
        slot.facing = facing;
        slot.power = power;
        return slot;
    }

    /**
     * Collects every side on which PowerSolver.emitsToward answers true, so tests can compare
     * whole sets of sides.
     */
    private static EnumSet<Direction> emitting(Slot slot) {
        EnumSet<Direction> out = EnumSet.noneOf(Direction.class);
        for (Direction side : Direction.values()) {
            if (PowerSolver.emitsToward(slot, side)) out.add(side);
        }
        return out;
    }
}
