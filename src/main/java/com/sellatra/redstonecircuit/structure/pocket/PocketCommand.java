/*
 * Registers the pocket subcommands and runs the pocket-dimension self tests. The list and clear
 * commands read the live plot grid and the saved claim table, then report or release each plot.
 * Most test commands build a small circuit and queue a pending record in a static list. The
 * circuit is either built in a fixed corner of the caller's level and then captured and
 * materialized into a plot, or built straight into a claimed plot. tick, called with the pocket
 * level, advances every list; each finished record reports its verdict to its command source and
 * the log and, where it holds a plot, releases it. The preview and journal tests do their checks
 * inside the command call, the ownership test waits in a queue, and clear() empties every list.
 */
package com.sellatra.redstonecircuit.structure.pocket;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.block.WeatherDetectorBlock;
import com.sellatra.redstonecircuit.network.StructureManualTrigger;
import com.sellatra.redstonecircuit.network.StructurePreviews;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.RegionEditor;
import com.sellatra.redstonecircuit.structure.ReleaseJournal;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructureEdits;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.StructureRelease;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /redstonecircuit pocket} - inspects the pocket dimension (its plots,
 * budget and owners), force-releases plots, and runs the self tests that
 * check a captured structure really works inside it.
 */
public final class PocketCommand {

    /**
     * Hangs the pocket branch off the given root node. A bare "pocket" runs the same listing as
     * "pocket list". "perftest" with no count does nothing and returns 0. With a count, Brigadier
     * only accepts 0 to 64 inclusive before perfTest runs, so 65 is a syntax error rather than a
     * refusal.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("pocket")
                .executes(PocketCommand::list)
                .then(Commands.literal("list").executes(PocketCommand::list))
                .then(Commands.literal("selftest").executes(PocketCommand::selfTest))
                .then(Commands.literal("archtest").executes(PocketCommand::archTest))
                .then(Commands.literal("injecttest").executes(PocketCommand::injectTest))
                .then(Commands.literal("manualtest").executes(PocketCommand::manualTest))
                .then(Commands.literal("previewtest").executes(PocketCommand::previewTest))
                .then(Commands.literal("journaltest").executes(PocketCommand::journalTest))
                .then(Commands.literal("weathertest").executes(PocketCommand::weatherTest))
                .then(Commands.literal("ownershiptest").executes(PocketCommand::ownershipTest))
                .then(Commands.literal("perftest")
                        .executes(c -> 0)
                        .then(Commands.argument("count", IntegerArgumentType.integer(0, 64))
                                .executes(PocketCommand::perfTest)))
                .then(Commands.literal("clear").executes(PocketCommand::clear)));
    }

    /**
     * Sends the text to the command source in one colour. The false argument keeps it from being
     * broadcast to other operators.
     */
    private static void say(CommandSourceStack source, String text, ChatFormatting colour) {
        source.sendSuccess(() -> Component.literal(text).withStyle(colour), false);
    }

    /**
     * Returns the preview's own description, or a fixed placeholder sentence when the product data
     * carries no preview. It is used only in log lines, so a null preview never stops a test.
     */
    private static String describe(StructureProductData data) {
        return data.preview() == null
                ? "none (this description cannot draw itself - the missing-placeholder case)"
                : data.preview().describe();
    }

    /** Every refusal also reaches the log, not just chat. */
    private static void refuse(CommandSourceStack source, String text) {
        say(source, text, ChatFormatting.RED);
        // Logged at warn level behind the same "[redstonecircuit] pocket:" prefix as the verdicts,
        // so refusals and results can be found together.
        RCConfig.LOGGER.warn("[redstonecircuit] pocket: {}", text);
    }

    /**
     * Looks up the pocket level for the source's server and wraps it in a PocketSpace. When no
     * level exists for the dimension, it sends a red refusal naming the dimension and both data
     * files and returns null. Every caller treats null as "stop and return 0".
     */
    private static PocketSpace pocketOrReport(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        ServerLevel pocket = PocketDimension.of(server);
        if (pocket == null) {
            refuse(source, "no level for " + PocketDimension.STRUCTURE_SPACE.location()
                    + " - data/redstonecircuit/dimension_type/structure_space.json and "
                    + "data/redstonecircuit/dimension/structure_space.json did not load");
            return null;
        }
        return PocketSpace.of(pocket);
    }

    /**
     * Prints the dimension's height range, its day time and rain against the overworld's, the plot
     * budget, and one line per plot. Once the pocket exists it always returns 1, even with no
     * plots.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        ServerLevel pocket = space.level();
        ServerLevel overworld = source.getServer().overworld();
        // The printed upper bound is minY plus height, which is one past the top buildable layer.
        // For example, minY 0 and height 256 print "0..256".
        say(source, "pocket dimension " + PocketDimension.STRUCTURE_SPACE.location() + " is present ("
                + pocket.dimensionType().minY() + ".."
                + (pocket.dimensionType().minY() + pocket.dimensionType().height()) + ")", ChatFormatting.AQUA);
        // When there is no overworld level to compare with, only the pocket's own day time is
        // printed and the rain and sync figures are left out.
        if (overworld != null) {
            say(source, "  time " + pocket.getDayTime() + " vs overworld " + overworld.getDayTime()
                    + ", raining " + pocket.isRaining() + " vs " + overworld.isRaining()
                    + " (sync " + RCConfig.structurePocketSyncEnvironment() + ")", ChatFormatting.GRAY);
        } else {
            say(source, "  time " + pocket.getDayTime(), ChatFormatting.GRAY);
        }
        // Budget as numbers.
        say(source, "  budget: " + space.budget().usedPockets() + "/" + space.budget().maxPockets()
                + " pockets, " + space.budget().usedColumns() + "/" + space.budget().maxColumns()
                + " chunk columns", ChatFormatting.GRAY);
        // The per-plot loop below still runs but prints nothing for an empty map, so this is the
        // only plot line in that case.
        if (space.plots().isEmpty()) {
            say(source, "  no plots", ChatFormatting.GRAY);
        }
        // Ownership alongside ticking.
        Map<Integer, PocketPlots.Entry> claims = PocketPlots.get(pocket).entries();
        // The pocket's game time is the reference against which each travelling claim's age is
        // worked out.
        long now = pocket.getGameTime();
        // Asks about ticking for the chunk holding the plot origin. Shifting a block coordinate
        // right by 4 gives its chunk coordinate: x 1000 gives chunk 62, and x -1 gives chunk -1.
        // Only the origin's chunk is asked, even for a plot that spans several columns.
        space.plots().forEach((index, plot) -> say(source,
                "  plot " + index + " at " + plot.origin().toShortString() + " for a " + plot.size()
                        + "\u00b3 structure, " + plot.columns() + " column(s), ticking="
                        + pocket.shouldTickBlocksAt(ChunkPos.asLong(
                        plot.origin().getX() >> 4, plot.origin().getZ() >> 4)) + ", "
                        + describeClaim(claims.get(index), now),
                ChatFormatting.GRAY));
        return 1;
    }

    /** Who a plot belongs to and whether it is travelling. */
    private static String describeClaim(@Nullable PocketPlots.Entry claim, long now) {
        // A null claim covers the case where the plot grid holds a plot that the saved table does
        // not.
        if (claim == null) {
            return "owner unknown (the grid holds it and the saved table does not)";
        }
        // A travellingSince of 0 means not travelling; any other value is the game time at which
        // the stamp was taken. With now 5000 and a stamp of 4200, the line reads "800 tick(s)
        // ago". The lease figure is fixed text and is not read from the claim.
        if (claim.travellingSince() != 0L) {
            return "travelling since " + claim.travellingSince() + " ("
                    + (now - claim.travellingSince()) + " tick(s) ago, lease 120000), owner "
                    + claim.ownerDimension().location() + " @ " + claim.ownerPos().toShortString();
        }
        return "owner " + claim.ownerDimension().location() + " @ " + claim.ownerPos().toShortString();
    }

    /** Force-release every plot. */
    private static int clear(CommandContext<CommandSourceStack> context) {
        // Releases every plot in the live grid, printing each one's claim first. The return value
        // is the number released, so an empty grid gives a command result of 0.
        CommandSourceStack source = context.getSource();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        ServerLevel pocket = space.level();
        // The claim table is read before the loop, so each printed owner is the one recorded when
        // the command started.
        Map<Integer, PocketPlots.Entry> claims = PocketPlots.get(pocket).entries();
        long now = pocket.getGameTime();
        int released = 0;
        // A release that returns false is printed but not counted.
        for (int index : space.plots().keySet()) {
            say(source, "  plot " + index + ": " + describeClaim(claims.get(index), now),
                    ChatFormatting.GRAY);
            if (space.release(index)) {
                released++;
            }
        }
        // The budget is read after the loop, so it shows what remains once every release has run.
        say(source, "released " + released + " plot(s); budget now "
                + space.budget().usedPockets() + " pocket(s), " + space.budget().usedColumns()
                + " column(s). Every structure that still has a file is given a plot again on its own tick.",
                ChatFormatting.AQUA);
        return released;
    }

    // --- the self test -----------------------------------------------------

    private static final int SELF_TEST_TICKS = 60;

    /** What was built, so the verdict can be checked from a later tick. */
    private record Pending(CommandSourceStack source, BlockPos origin,
                           BlockPos lampPos, BlockPos dustPos, BlockPos repeaterPos,
                           int plot, int columns, int deadline) {}

    /**
     * Self tests waiting for their lamp. selfTest adds entries and tickSelfTests removes them.
     * This list and the ones below are static, so they are shared by all sources and all calls
     * until clear() empties them.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Advances every pending test; called once per tick with the pocket level. */
    public static void tick(ServerLevel pocket) {
        // Each kind of test keeps its own list and is advanced once per call in this fixed order.
        // No step reads another kind's list.
        tickSelfTests(pocket);
        tickArchTests(pocket);
        tickInjectTests(pocket);
        tickManualTests(pocket);
        tickPreviewTests(pocket);
        tickPerfTests(pocket);
        tickWeatherTests(pocket);
        tickOwnershipTests(pocket);
    }

    /**
     * Finishes each pending self test on the first tick its lamp reads lit, or at its deadline.
     * Example: a test started at server tick 1000 has deadline 1060; a lamp lit at 1004 passes at
     * 1004, and a lamp still dark at 1060 fails then. Either way the entry is removed, the verdict
     * goes to the log and the starting source, and the plot is released.
     */
    private static void tickSelfTests(ServerLevel pocket) {
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = pocket.getServer();
        Iterator<Pending> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Pending test = iterator.next();
            boolean lit = lampLit(pocket, test.lampPos());
            // Keep waiting only while the lamp is dark and the deadline has not come. A lit lamp
            // ends the test at once, whatever the time.
            if (!lit && server.getTickCount() < test.deadline()) {
                continue;
            }
            // Removing through the iterator is what lets the loop drop entries while it walks the
            // shared list.
            iterator.remove();
            long chunk = ChunkPos.asLong(test.origin().getX() >> 4, test.origin().getZ() >> 4);
            // On failure the message carries three clues: whether the plot's chunk ticks, whether
            // the repeater still has a scheduled tick, and the dust's power (0 to 15).
            String verdict = lit
                    ? "SELF TEST PASSED: the lamp is lit, so vanilla redstone ran inside the pocket"
                    : "SELF TEST FAILED: the lamp is still dark after 60 tick(s) - ticking="
                    + pocket.shouldTickBlocksAt(chunk) + " pendingRepeaterTick="
                    + pocket.getBlockTicks().hasScheduledTick(test.repeaterPos(), Blocks.REPEATER)
                    + " wirePower=" + pocket.getBlockState(test.dustPos()).getValue(RedStoneWireBlock.POWER);
            RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
            say(test.source(), verdict, lit ? ChatFormatting.GREEN : ChatFormatting.RED);
            say(test.source(), "  plot " + test.plot() + " at " + test.origin().toShortString()
                    + ", " + test.columns() + " column(s), ticking="
                    + pocket.shouldTickBlocksAt(chunk) + "; the plot is released again", ChatFormatting.GRAY);
            // A fresh PocketSpace is built from the level here, because the Pending record stores
            // only the plot index.
            PocketSpace.of(pocket).release(test.plot());
        }
    }

    /** Forget every pending test (dimension switch / reset). */
    public static void clear() {
        // Empties all eight pending collections, including the ownership queue. Tests dropped here
        // never report a verdict, and this method releases none of their plots.
        PENDING.clear();
        ARCH.clear();
        INJECT.clear();
        MANUAL.clear();
        PREVIEW.clear();
        PERF.clear();
        WEATHER.clear();
        OWNERSHIP.clear();
        // Pending manual presses and preview borders belong to the old level too.
        StructureManualTrigger.forgetAll();
        StructurePreviews.forgetAll();
    }

    // --- the architectural proof ------------------------------------------

    /**
     * A captured lever -> dust -> repeater -> lamp line, plus one of our own
     * components inside a host block, run inside a pocket plot with nobody
     * near it. On the first tick after the capture the lever is thrown and
     * the host block is powered; both lamps must light before the deadline.
     */
    private static final class ArchPending {
        private final CommandSourceStack source;
        private final ServerLevel pocket;
        private final int plot;
        private final Vec3i size;
        private final boolean shell;
        /**
         * These four positions are in pocket coordinates. Each one repeats the offset used to
         * build in the source level, re-applied from the plot origin.
         */
        private final BlockPos leverPos;
        private final BlockPos lampPos;
        private final BlockPos innerInputPos;
        private final BlockPos innerLampPos;
        /**
         * A server tick count, not a duration.
         */
        private final int deadline;
        /**
         * Stays false until the first tick after the capture has thrown the lever and powered the
         * host block. The lamps are read only on the ticks after that.
         */
        private boolean flipped;

        private ArchPending(CommandSourceStack source, ServerLevel pocket, int plot, Vec3i size,
                            boolean shell, BlockPos leverPos, BlockPos lampPos, BlockPos innerInputPos,
                            BlockPos innerLampPos, int deadline) {
            this.source = source;
            this.pocket = pocket;
            this.plot = plot;
            this.size = size;
            this.shell = shell;
            this.leverPos = leverPos;
            this.lampPos = lampPos;
            this.innerInputPos = innerInputPos;
            this.innerLampPos = innerLampPos;
            this.deadline = deadline;
        }
    }
    /**
     * Arch tests between their command and their verdict, one entry per archtest run.
     */
    private static final List<ArchPending> ARCH = new ArrayList<>();

    /**
     * Builds two small circuits in a fixed spot of the caller's level, captures them as one
     * structure, stores it, materializes it into a pocket plot and queues an ArchPending. Any
     * refusal stops with 0 and queues nothing. A plot is held only after materialize succeeds.
     */
    private static int archTest(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        ServerLevel world = source.getLevel();
        ServerLevel pocket = space.level();

        // Build in a fixed corner of the source's level, clearing it first.
        BlockPos base = new BlockPos(8, 100, 8);
        // Clears an 8 by 3 strip (x 0..7, z -1..1): a stone floor with two layers of air above it,
        // so leftovers from an earlier run cannot feed the circuit. Only the z 0 row is captured.
        for (int dx = 0; dx <= 7; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.setBlock(base.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 3);
                world.setBlock(base.offset(dx, 1, dz), Blocks.AIR.defaultBlockState(), 3);
                world.setBlock(base.offset(dx, 2, dz), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // A floor-mounted lever. Its powered state starts false and is flipped only inside the
        // plot.
        BlockState lever = Blocks.LEVER.defaultBlockState()
                .setValue(net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock.FACE,
                        net.minecraft.world.level.block.state.properties.AttachFace.FLOOR)
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                        net.minecraft.core.Direction.NORTH);
        world.setBlock(base.offset(0, 1, 0), lever, 3);
        world.setBlock(base.offset(1, 1, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        // A repeater facing west reads from its west side (the dust at x 1) and drives its east
        // side (the lamp at x 3).
        world.setBlock(base.offset(2, 1, 0), Blocks.REPEATER.defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                        net.minecraft.core.Direction.WEST), 3);
        world.setBlock(base.offset(3, 1, 0), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);

        // A host block: stone carrying one of our own components (a retaining
        // repeater facing west), with a lamp behind it. The cell before it, where its
        // input goes, does not touch the first lamp.
        world.setBlock(base.offset(6, 1, 0), Blocks.STONE.defaultBlockState(), 3);
        // The component lives in the level's inner-redstone store, keyed by the host's position,
        // not in the stone's block state. The inner lamp can only light in the plot if the capture
        // carries it across from that store.
        com.sellatra.redstonecircuit.data.InnerRedstoneNode inner =
                com.sellatra.redstonecircuit.data.InnerRedstoneNode
                        .of(com.sellatra.redstonecircuit.data.ComponentType.RETAINING_REPEATER);
        // Faces west like the vanilla repeater, so its input is the cell at x 5 and its output is
        // the lamp at x 7.
        inner.slot().facing = Direction.WEST;
        com.sellatra.redstonecircuit.data.InnerRedstoneStore.get(world)
                .getOrCreate(base.offset(6, 1, 0)).setSlot(inner.slot());
        world.setBlock(base.offset(7, 1, 0), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);

        // Captures x 0..7 and y 0..1 of the z 0 row: the floor plus the circuit layer above it.
        StructureCapture.Result captured = StructureCapture.capture(world,
                new StructureCapture.Request(base, base.offset(7, 1, 0),
                        IoMode.ACTIVATION_FACES, "arch test", false, true, null),
                RCConfig.structureCaptureLimits());
        if (!captured.allowed()) {
            refuse(source, "arch test could not capture its own circuit: " + captured.refusal());
            return 0;
        }
        StructurePayload payload = captured.captured().payload();
        // Store it as well; the in-memory payload is what materializes below.
        try {
            StructureWorldStore.of(source.getServer(), RCConfig.structurePayloadLimits()).add(payload);
        } catch (IOException failed) {
            refuse(source, "arch test could not store the structure: " + failed);
            return 0;
        }

        // No step after this one can refuse, so the plot claimed here always ends up in ARCH, and
        // ARCH's tick releases it.
        PocketMaterializer.Result materialized = PocketMaterializer.materialize(
                world, payload, true, world.dimension(), base);
        if (!materialized.materialized()) {
            refuse(source, "arch test could not get a pocket: " + materialized.refusal());
            return 0;
        }

        // The plot's origin in the pocket. Every pocket position queued below is an offset from
        // it.
        BlockPos origin = PocketSpace.originOf(materialized.plot());
        // This message prints plot then columns: plot 3 spanning 2 chunk columns shows "3->2".
        say(source, "arch test: captured the circuit, pocket plot " + materialized.plot()
                + " at " + origin.toShortString() + " holds " + materialized.blocks()
                + " block(s), " + materialized.plot() + "->"
                + space.plots().get(materialized.plot()).columns()
                + " column(s); throwing its lever in the pocket", ChatFormatting.AQUA);

        // Log what the product's preview would draw for this shape.
        RCConfig.LOGGER.info("[redstonecircuit] pocket: arch test preview: {}",
                describe(StructureProductData.of(payload, RCConfig.structurePreviewBytes(),
                        RCConfig.structurePreviewCells())));

        // The lever is thrown on the next tick, not this one, and the lamps
        // are read on the ticks after that.
        ARCH.add(new ArchPending(source, pocket, materialized.plot(), payload.header().size(),
                true, origin.offset(0, 1, 0), origin.offset(3, 1, 0),
                origin.offset(5, 1, 0), origin.offset(7, 1, 0),
                source.getServer().getTickCount() + SELF_TEST_TICKS));
        return 1;
    }

    /**
     * Each test takes two steps. The first call throws the lever and places a redstone block on
     * the host's input cell. Later calls read both lamps until both are lit or the deadline
     * passes. The deadline counts from the command, so the throw tick uses part of the 60-tick
     * allowance.
     */
    private static void tickArchTests(ServerLevel pocket) {
        if (ARCH.isEmpty()) {
            return;
        }
        MinecraftServer server = pocket.getServer();
        Iterator<ArchPending> iterator = ARCH.iterator();
        while (iterator.hasNext()) {
            ArchPending test = iterator.next();
            // The flag is set before any block changes, so the throw happens exactly once per
            // test.
            if (!test.flipped) {
                test.flipped = true;
                // Throw the lever at plot coordinates.
                pocket.setBlock(test.leverPos,
                        pocket.getBlockState(test.leverPos).cycle(LeverBlock.POWERED), 3);
                // Neighbour updates are pushed explicitly after each change, on top of those from
                // flag 3.
                pocket.updateNeighborsAt(test.leverPos, Blocks.LEVER);
                // The host block gets its input through the normal
                // neighbour-update path, which is what reaches the component.
                pocket.setBlock(test.innerInputPos, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                pocket.updateNeighborsAt(test.innerInputPos, Blocks.REDSTONE_BLOCK);
                // Skipping the lamp reading on the throw tick avoids judging lamps that have had
                // no time to change.
                continue;
            }
            // The outer lamp proves the captured circuit; the inner one proves
            // our own component inside a host block. Both must light.
            boolean lit = lampLit(pocket, test.lampPos);
            boolean innerLit = lampLit(pocket, test.innerLampPos);
            // && binds tighter than ||, so the test finishes when both lamps are lit, or at the
            // deadline whatever they show.
            if (lit && innerLit || server.getTickCount() >= test.deadline) {
                iterator.remove();
                // The chunk for the ticking clue is taken from the outer lamp, which sits in the
                // same plot as the lever.
                long chunk = ChunkPos.asLong(test.lampPos.getX() >> 4, test.lampPos.getZ() >> 4);
                String verdict = lit && innerLit
                        ? "ARCH TEST PASSED: a captured circuit is running in a pocket plot, and "
                        + "so is one of our own components inside a host block - both lamps lit "
                        + "with no player anywhere near them, only because the plot is ticked"
                        : "ARCH TEST FAILED: lamp=" + lit + " innerComponentLamp=" + innerLit
                        + " (ticking=" + pocket.shouldTickBlocksAt(chunk) + ", lever="
                        + pocket.getBlockState(test.leverPos) + ", hostInput="
                        + pocket.getBlockState(test.innerInputPos) + ", innerLamp="
                        + pocket.getBlockState(test.innerLampPos) + ")";
                RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
                say(test.source, verdict, (lit && innerLit) ? ChatFormatting.GREEN : ChatFormatting.RED);
                // Released through PocketMaterializer, the same class that claimed the plot.
                PocketMaterializer.release(pocket, test.plot);
            }
        }
    }

    // --- the injection contract -------------------------------------------

    /**
     * Checks that a signal pushed into a product's face reaches vanilla
     * redstone in the plot: the plot has to be dark before the face is
     * driven, and afterwards the injected cell, the dust beside it (one hop
     * down) and the lamp at the end of the line all have to answer.
     */
    private static final class InjectPending {
        private final CommandSourceStack source;
        /**
         * The caller's level, where the product block and the energizer live. pocket is where the
         * captured circuit runs.
         */
        private final ServerLevel world;
        private final ServerLevel pocket;
        private final int plot;
        /**
         * productPos and energizerPos are in the source level. injectedPos, besidePos and lampPos
         * are in the plot.
         */
        private final BlockPos productPos;
        private final BlockPos energizerPos;
        private final BlockPos injectedPos;
        private final BlockPos besidePos;
        private final BlockPos lampPos;
        /**
         * The strength the face entry pushes. The checks expect exactly this at the injected cell
         * and one less on the dust beside it.
         */
        private final int strength;
        private final int deadline;
        /**
         * Recorded on the first tick, before anything is driven, so a plot that was already
         * powered cannot pass.
         */
        private boolean seenDark;
        /**
         * False until the first tick has read the dark state and placed the energizer.
         */
        private boolean energized;

        private InjectPending(CommandSourceStack source, ServerLevel world, ServerLevel pocket,
                              int plot, BlockPos productPos, BlockPos energizerPos,
                              BlockPos injectedPos, BlockPos besidePos, BlockPos lampPos,
                              int strength, int deadline) {
            this.source = source;
            this.world = world;
            this.pocket = pocket;
            this.plot = plot;
            this.productPos = productPos;
            this.energizerPos = energizerPos;
            this.injectedPos = injectedPos;
            this.besidePos = besidePos;
            this.lampPos = lampPos;
            this.strength = strength;
            this.deadline = deadline;
        }
    }
    /**
     * Inject tests between their command and their verdict.
     */
    private static final List<InjectPending> INJECT = new ArrayList<>();

    /**
     * Builds dust, dust, lamp in the caller's level and places a controller whose west face table
     * pushes strength 9 into the first cell. It captures the line together with that table,
     * materializes it, then places a product block bound to the plot. The energizer is not placed
     * here; tickInjectTests places it only after seeing the plot dark.
     */
    private static int injectTest(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        ServerLevel world = source.getLevel();
        ServerLevel pocket = space.level();

        // Dust, dust, lamp, on a cleared stone floor.
        BlockPos base = new BlockPos(8, 100, 20);
        // Stone at y -1 and air at y 0 for x 0..3. Cell x 3 stays air, so nothing sits beyond the
        // lamp.
        for (int dx = 0; dx <= 3; dx++) {
            world.setBlock(base.offset(dx, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            world.setBlock(base.offset(dx, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        }
        world.setBlock(base, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        world.setBlock(base.offset(1, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        world.setBlock(base.offset(2, 0, 0), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);

        // The controller, so its face table is captured with the circuit.
        BlockPos controllerPos = base.offset(0, 2, 3);
        // The controller is placed two up and three along z, outside the captured region (x 0..2,
        // y 0, z 0).
        world.setBlock(controllerPos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        if (!(world.getBlockEntity(controllerPos) instanceof RedstoneStructureBlockEntity controller)) {
            refuse(source, "inject test could not place its controller");
            return 0;
        }
        // The false corner is base and the true corner is the lamp, giving a 3x1x1 region.
        controller.setCorner(false, base);
        controller.setCorner(true, base.offset(2, 0, 0));
        // The west face pushes this strength into the first cell.
        final int strength = 9;
        // BlockPos.ZERO is an offset from the region's minimum corner, so the entry targets the
        // first dust.
        controller.setFaceEntry(net.minecraft.core.Direction.WEST, BlockPos.ZERO, strength);

        // The controller position and its face table go into the request, so the table travels
        // inside the payload.
        StructureCapture.Result captured = StructureCapture.capture(world,
                new StructureCapture.Request(base, base.offset(2, 0, 0),
                        IoMode.ACTIVATION_FACES, "inject test", false, true,
                        controllerPos, controller.faces()),
                RCConfig.structureCaptureLimits());
        if (!captured.allowed()) {
            refuse(source, "inject test could not capture its own circuit: " + captured.refusal());
            return 0;
        }
        StructurePayload payload = captured.captured().payload();
        // An empty face list means the table did not survive capture. The test refuses here rather
        // than report a meaningless failure later.
        if (payload.faces().isEmpty()) {
            refuse(source, "inject test: the controller's table did not reach the payload, "
                    + "so there is nothing to test");
            return 0;
        }

        PocketMaterializer.Result materialized = PocketMaterializer.materialize(
                world, payload, true, world.dimension(), base);
        if (!materialized.materialized()) {
            refuse(source, "inject test could not get a pocket: " + materialized.refusal());
            return 0;
        }

        BlockPos origin = PocketSpace.originOf(materialized.plot());
        // The product is built from the captured payload, so the face being
        // tested is the one that was actually captured.
        BlockPos productPos = base.offset(6, 1, 0);
        // The product sits six along and one up from base, outside the cleared strip. It is linked
        // to the running circuit by plot index, not by where it stands.
        world.setBlock(productPos, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (!(world.getBlockEntity(productPos) instanceof StructureBlockEntity product)) {
            refuse(source, "inject test could not place its product block");
            return 0;
        }
        product.setStructure(StructureProductData.of(payload, RCConfig.structurePreviewBytes(),
                RCConfig.structurePreviewCells()));
        // The plot index is what ties this product block to the circuit running in the pocket.
        product.setPlotIndex(materialized.plot());

        // The energizer cell is west of the product, matching the west face that holds the entry.
        BlockPos energizerPos = productPos.west();
        RCConfig.LOGGER.info("[redstonecircuit] pocket: inject test preview: {}",
                describe(product.asProduct()));
        say(source, "inject test: plot " + materialized.plot() + " at " + origin.toShortString()
                + " holds " + materialized.blocks()
                + " block(s); the west face of the product at " + productPos.toShortString()
                + " pushes " + strength + " into its first cell", ChatFormatting.AQUA);
        // The injected cell is the plot origin because the entry offset is zero. The beside cell
        // and the lamp are one and two cells east of it.
        INJECT.add(new InjectPending(source, world, pocket, materialized.plot(), productPos,
                energizerPos, origin, origin.offset(1, 0, 0), origin.offset(2, 0, 0),
                strength, source.getServer().getTickCount() + SELF_TEST_TICKS));
        return 1;
    }

    /**
     * Returns dust power 0..15, or -1 when the cell holds anything else. A missing wire therefore
     * never passes for a dark one reading 0.
     */
    private static int wirePower(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : -1;
    }

    /**
     * False for anything other than a redstone lamp, so a cell that lost its lamp reads as dark.
     */
    private static boolean lampLit(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.REDSTONE_LAMP) && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT);
    }

    /**
     * On the first call per test it records whether the plot is dark, logs what the cells hold,
     * and places the redstone block. Later calls read the cell, the dust beside it and the lamp.
     * The test finishes once the cell reads the full strength with the lamp lit, or at the
     * deadline.
     */
    private static void tickInjectTests(ServerLevel pocket) {
        if (INJECT.isEmpty()) {
            return;
        }
        MinecraftServer server = pocket.getServer();
        Iterator<InjectPending> iterator = INJECT.iterator();
        while (iterator.hasNext()) {
            InjectPending test = iterator.next();
            if (!test.energized) {
                // First look at the undriven plot: it must be dark, so the
                // later reading measures the injected signal.
                test.seenDark = pocket.getSignal(test.injectedPos, net.minecraft.core.Direction.EAST) == 0
                        && wirePower(pocket, test.injectedPos) == 0
                        && !lampLit(pocket, test.lampPos);
                // What the cells hold; air here would make the "dark" above meaningless.
                RCConfig.LOGGER.info("[redstonecircuit] pocket: inject test setup: plot {} at {},"
                        + " injected cell {} holds {} (loaded={}), below it {}, beside it {}, the lamp {}",
                        test.plot, PocketSpace.originOf(test.plot).toShortString(),
                        test.injectedPos.toShortString(),
                        pocket.getBlockState(test.injectedPos),
                        pocket.isLoaded(test.injectedPos),
                        pocket.getBlockState(test.injectedPos.below()),
                        pocket.getBlockState(test.besidePos),
                        pocket.getBlockState(test.lampPos));
                test.energized = true;
                // Only now does the source go up against the product's face.
                test.world.setBlock(test.energizerPos, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                test.world.updateNeighborsAt(test.energizerPos, Blocks.REDSTONE_BLOCK);
                continue;
            }
            // With strength 9, a pass needs: cell signal 9, the cell's own dust power 9, the dust
            // beside it at 8 (one lost per hop), the lamp lit, and seenDark true. The wait ends on
            // the cell signal and the lamp alone; the other figures are judged once, at the
            // verdict.
            int injected = pocket.getSignal(test.injectedPos, net.minecraft.core.Direction.EAST);
            int carried = wirePower(pocket, test.besidePos);
            boolean lit = lampLit(pocket, test.lampPos);
            // Waiting on the lamp as well as the reading: a lit lamp means the
            // signal was carried along the wire, not only present at the cell.
            if (injected == test.strength && lit || server.getTickCount() >= test.deadline) {
                iterator.remove();
                // The cell's own dust power is read only at the verdict, not while waiting.
                int forced = wirePower(pocket, test.injectedPos);
                boolean endToEnd = test.seenDark
                        && injected == test.strength
                        && forced == test.strength
                        && carried == test.strength - 1
                        && lit;
                String verdict = endToEnd
                        ? "INJECT TEST PASSED: dark while nothing drove the face, and then a "
                        + "redstone block against the product's west face pushed " + test.strength
                        + " into the plot - the injected cell's own dust reads " + forced
                        + " (the filled strength, pinned by the wire mixin because a wire decides "
                        + "its own strength from its neighbours and never asks itself), the dust "
                        + "beside it reads " + carried + " (one hop down), a cell asked from a "
                        + "side that is not a wire answers " + injected + ", and the lamp two cells along is lit"
                        : "INJECT TEST FAILED: signal=" + injected + " (wanted " + test.strength
                        + "), own=" + forced + " (wanted " + test.strength + "), beside=" + carried
                        + " (wanted " + (test.strength - 1) + "), lamp=" + lit
                        + ", wasDark=" + test.seenDark;
                RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
                say(test.source, verdict, endToEnd ? ChatFormatting.GREEN : ChatFormatting.RED);
                say(test.source, "  plot " + test.plot + ", product at "
                                + test.productPos.toShortString() + ", energizer at "
                                + test.energizerPos.toShortString() + "; the plot is released again",
                        ChatFormatting.GRAY);
                // The plot is released on pass and on failure alike.
                PocketMaterializer.release(pocket, test.plot);
            }
        }
    }

    // --- the manual trigger ------------------------------------------------

    /**
     * Checks that a panel key pushes a signal into the plot through the
     * server's own press path, the handler that decides whether a press is
     * allowed to reach the plot.
     *
     * <p><b>A press is a pulse.</b> The signal has to arrive and then end by
     * itself, with no release packet needed.
     */
    private static final class ManualPending {
        private final CommandSourceStack source;
        private final ServerLevel world;
        private final ServerLevel pocket;
        private final int plot;
        private final BlockPos productPos;
        private final BlockPos injectedPos;
        private final BlockPos lampPos;
        private final int strength;
        private final int deadline;
        /**
         * The server tick at which the press was made.
         */
        private long pressedAt;
        /**
         * Whether the plot was dark just before the press; a pass requires it.
         */
        private boolean sawDark;
        /**
         * Latches true the first time a checking tick sees the full strength with the lamp lit,
         * and never goes back to false.
         */
        private boolean sawPush;
        /**
         * False until the first tick has made the press.
         */
        private boolean pressed;
        /**
         * Empty when the press was accepted, otherwise the handler's refusal text. Any non-empty
         * value fails the test.
         */
        private String refusal = "";

        private ManualPending(CommandSourceStack source, ServerLevel world, ServerLevel pocket,
                              int plot, BlockPos productPos, BlockPos injectedPos,
                              BlockPos lampPos, int strength, int deadline) {
            this.source = source;
            this.world = world;
            this.pocket = pocket;
            this.plot = plot;
            this.productPos = productPos;
            this.injectedPos = injectedPos;
            this.lampPos = lampPos;
            this.strength = strength;
            this.deadline = deadline;
        }
    }
    /**
     * Manual-trigger tests between their command and their verdict.
     */
    private static final List<ManualPending> MANUAL = new ArrayList<>();

    /**
     * Uses the same three-cell board as injectTest but at z 40. The controller is in MANUAL mode
     * and has one panel entry (key G, offset zero, strength 9) instead of a face entry. The press
     * itself happens later, in tickManualTests.
     */
    private static int manualTest(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        ServerLevel world = source.getLevel();
        ServerLevel pocket = space.level();

        // The same board as the injection test, further along, so the two
        // can run side by side.
        BlockPos base = new BlockPos(8, 100, 40);
        for (int dx = 0; dx <= 3; dx++) {
            world.setBlock(base.offset(dx, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            world.setBlock(base.offset(dx, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        }
        world.setBlock(base, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        world.setBlock(base.offset(1, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        world.setBlock(base.offset(2, 0, 0), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);

        BlockPos controllerPos = base.offset(0, 2, 3);
        world.setBlock(controllerPos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        if (!(world.getBlockEntity(controllerPos) instanceof RedstoneStructureBlockEntity controller)) {
            refuse(source, "manual test could not place its controller");
            return 0;
        }
        controller.setCorner(false, base);
        controller.setCorner(true, base.offset(2, 0, 0));
        // MANUAL mode is set on the controller and is also passed to the capture request below.
        controller.setIoMode(IoMode.MANUAL);
        // One panel entry: key G pushes this strength into the first cell.
        final int strength = 9;
        // This is entry index 0, the only entry, which is the one pressed later.
        controller.setManualEntry("key.keyboard.g", BlockPos.ZERO, strength, "manual test");

        StructureCapture.Result captured = StructureCapture.capture(world,
                new StructureCapture.Request(base, base.offset(2, 0, 0),
                        IoMode.MANUAL, "manual test", false, true,
                        controllerPos, controller.faces(), controller.manual()),
                RCConfig.structureCaptureLimits());
        if (!captured.allowed()) {
            refuse(source, "manual test could not capture its own circuit: " + captured.refusal());
            return 0;
        }
        StructurePayload payload = captured.captured().payload();
        // An empty manual list means the panel did not survive capture, so there would be nothing
        // to press.
        if (payload.manual().isEmpty()) {
            refuse(source, "manual test: the controller's panel did not reach the payload, "
                    + "so there is nothing to press");
            return 0;
        }

        PocketMaterializer.Result materialized = PocketMaterializer.materialize(
                world, payload, true, world.dimension(), base);
        if (!materialized.materialized()) {
            refuse(source, "manual test could not get a pocket: " + materialized.refusal());
            return 0;
        }

        // The product block the press is made at.
        BlockPos productPos = base.offset(6, 1, 0);
        world.setBlock(productPos, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (!(world.getBlockEntity(productPos) instanceof StructureBlockEntity product)) {
            refuse(source, "manual test could not place its product block");
            return 0;
        }
        product.setStructure(StructureProductData.of(payload, RCConfig.structurePreviewBytes(),
                RCConfig.structurePreviewCells()));
        product.setPlotIndex(materialized.plot());

        RCConfig.LOGGER.info("[redstonecircuit] pocket: manual test preview: {}",
                describe(product.asProduct()));
        BlockPos origin = PocketSpace.originOf(materialized.plot());
        say(source, "manual test: plot " + materialized.plot() + " at "
                + origin.toShortString() + " holds " + materialized.blocks()
                + " block(s); pressing entry 0 of the panel at " + productPos.toShortString()
                + " (io mode " + product.ioMode() + ")", ChatFormatting.AQUA);
        // The injected cell is the plot origin (offset zero), and the lamp is two cells east of
        // it.
        MANUAL.add(new ManualPending(source, world, pocket, materialized.plot(), productPos,
                origin, origin.offset(2, 0, 0), strength,
                source.getServer().getTickCount() + SELF_TEST_TICKS));
        return 1;
    }

    /**
     * On the first call it reads the dark state, presses entry 0 at the product's centre through
     * StructureManualTrigger, and keeps any refusal. Later calls watch the pulse: sawPush latches
     * on full strength with the lamp lit. The test ends on the first tick reading 0 with a dark
     * lamp, or at the deadline.
     */
    private static void tickManualTests(ServerLevel pocket) {
        if (MANUAL.isEmpty()) {
            return;
        }
        MinecraftServer server = pocket.getServer();
        // A fixed id for the test's presser.
        java.util.UUID player = java.util.UUID.nameUUIDFromBytes("redstonecircuit:manualtest".getBytes());
        Iterator<ManualPending> iterator = MANUAL.iterator();
        while (iterator.hasNext()) {
            ManualPending test = iterator.next();
            if (!test.pressed) {
                test.sawDark = pocket.getSignal(test.injectedPos,
                        net.minecraft.core.Direction.EAST) == 0 && !lampLit(pocket, test.lampPos);
                test.pressed = true;
                test.pressedAt = server.getTickCount();
                // Pressed at the block itself, as a player would.
                StructureManualTrigger.Result result = StructureManualTrigger.press(
                        test.world, player, Vec3.atCenterOf(test.productPos), test.productPos, 0);
                // A refused press still moves the test on; the refusal text fails it at the
                // verdict.
                test.refusal = result.accepted() ? "" : result.refusal();
                continue;
            }
            int injected = pocket.getSignal(test.injectedPos, net.minecraft.core.Direction.EAST);
            boolean lit = lampLit(pocket, test.lampPos);
            if (injected == test.strength && lit) {
                test.sawPush = true;
            }
            // A press is a pulse: once pushed, the signal has to end by itself.
            boolean resumed = injected == 0 && !lit;
            // The test ends on the first checking tick where the cell reads 0 and the lamp is
            // dark. The push therefore has to be seen on an earlier tick for sawPush to be true. A
            // signal that never ends runs to the deadline and fails.
            if (!resumed && server.getTickCount() < test.deadline) {
                continue;
            }
            iterator.remove();
            // All four must hold: dark before the press, press accepted, push seen, and back to 0
            // at the end.
            boolean pass = test.sawDark && test.refusal.isEmpty() && test.sawPush && resumed;
            String verdict = pass
                    ? "MANUAL TEST PASSED: the panel's key pushed " + test.strength
                        + " into the plot through the server's own press path (the entry's cell "
                        + "answered " + test.strength + " and the lamp beside it lit), and a press "
                        + "is a pulse - it ended by itself with no release packet to lose"
                    : "MANUAL TEST FAILED: sawDark=" + test.sawDark
                        + " sawPush=" + test.sawPush + " refusal=" + test.refusal
                        + " signal=" + injected + " (wanted " + test.strength
                        + " while pressed, 0 after) lamp=" + lit;
            RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
            say(test.source, verdict, pass ? ChatFormatting.GREEN : ChatFormatting.RED);
            PocketMaterializer.release(pocket, test.plot);
        }
    }

    // --- the preview state machine -----------------------------------------

    /** The published preview border for this controller, if any. */
    @Nullable
    private static StructurePreviews.Entry borderAt(ServerLevel level, BlockPos controller) {
        // Scans the level's published previews and returns the first whose controller position
        // matches. Null means no border is published for that controller.
        for (StructurePreviews.Entry entry : StructurePreviews.snapshot(level)) {
            if (entry.controller().equals(controller)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Checks the two-press preview: nothing is cut or released until a region
     * has been shown and then confirmed, any edit takes the confirmation back,
     * and an oversized region is refused while it is only being previewed.
     *
     * <p>Driven through the same edit functions the controller screen's
     * buttons reach.
     */
    private static int previewTest(CommandContext<CommandSourceStack> context) {
        // Runs synchronously in this call. Each check appends a message to failed instead of
        // stopping, so one run lists every broken step. Only the blocks the release writes are
        // checked later, by tickPreviewTests. The return value reflects only the checks made here.
        CommandSourceStack source = context.getSource();
        ServerLevel world = source.getLevel();
        List<String> failed = new ArrayList<>();

        // Board at z 60: dust, dust, lamp on stone, with the controller four cells along z.
        BlockPos base = new BlockPos(8, 100, 60);
        for (int dx = 0; dx <= 3; dx++) {
            world.setBlock(base.offset(dx, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            world.setBlock(base.offset(dx, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        }
        // The lamp is the block a cut must leave alone.
        world.setBlock(base, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        world.setBlock(base.offset(1, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        world.setBlock(base.offset(2, 0, 0), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);

        BlockPos controllerPos = base.offset(0, 2, 4);
        world.setBlock(controllerPos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        if (!(world.getBlockEntity(controllerPos) instanceof RedstoneStructureBlockEntity controller)) {
            refuse(source, "preview test could not place its controller");
            return 0;
        }

        // CAPTURE mode with the CUT tier. The checks below expect the applied operation to turn
        // the region's cells into air.
        controller.setMode(RedstoneStructureBlockEntity.Mode.CAPTURE);
        controller.setTier(RedstoneStructureBlockEntity.Tier.CUT);
        // Showing a region, no press.
        controller.setPreview(com.sellatra.redstonecircuit.structure.PreviewRegion
                .of(base, base.offset(2, 0, 0)));
        // Setting a preview directly must show it without confirming it: previewing true, armed
        // false.
        if (!controller.isPreviewing() || controller.isPreviewArmed()) {
            failed.add("showing a region left the controller in the wrong state");
        }
        StructurePreviews.Entry shown = borderAt(world, controllerPos);
        if (shown == null) {
            failed.add("showing a region published no border for a client to draw");
        } else if (shown.armed() || !shown.region().equals(controller.preview())) {
            failed.add("the published border is not the region being previewed, or is already confirmed");
        }
        // Showing is not doing: nothing in the world has been touched.
        if (!isDust(world, base) || !isDust(world, base.offset(1, 0, 0)) || !isLamp(world, base.offset(2, 0, 0))) {
            failed.add("showing a region changed the world");
        }

        // Pressed with a null player. Since the region is already showing, this press must report
        // ARMED.
        StructurePreviews.Result second = StructurePreviews.press(world, null, controllerPos);
        if (second.step() != StructurePreviews.Step.ARMED) {
            failed.add("the confirming operation reported " + second.step()
                    + " (" + second.message() + ")");
        }
        // Confirming is not doing either.
        if (!isDust(world, base)) {
            failed.add("confirming the region changed the world");
        }
        StructurePreviews.Entry armed = borderAt(world, controllerPos);
        if (armed == null || !armed.armed()) {
            failed.add("the confirmed border is not marked as confirmed");
        }

        // An edit through the edit path has to take the confirmation back.
        if (!StructureEdits.resizePreview(world, controllerPos, new Vec3i(2, 1, 1)).ok()) {
            failed.add("the edit path refused to resize the region");
        }
        StructurePreviews.Entry edited = borderAt(world, controllerPos);
        if (edited == null || edited.armed()) {
            failed.add("editing the region did not put the confirmation back");
        }
        if (!isDust(world, base)) {
            failed.add("editing the region changed the world");
        }

        // Sets a region 49 blocks long starting at base, through the absolute editor.
        if (!StructureEdits.setRegion(world, controllerPos,
                RegionEditor.absolute(new Vec3i(base.getX(), base.getY(), base.getZ()),
                        new Vec3i(49, 1, 1))).ok()) {
            failed.add("the edit path refused to set a region at all");
        }
        // An oversized region must be refused already at the preview stage.
        StructurePreviews.Result refused = StructurePreviews.press(world, null, controllerPos);
        // The press on the long region must fail with REFUSED. Either ok() being true or any other
        // step is recorded as a failure.
        if (refused.ok() || refused.step() != StructurePreviews.Step.REFUSED) {
            failed.add("a 49-block region was not refused at the preview stage: " + refused.message());
        }

        // Back to the first two dust cells, a 2x1x1 region that leaves the lamp outside.
        if (!StructureEdits.selectCorners(world, controllerPos,
                base, base.offset(1, 0, 0)).ok()) {
            failed.add("the edit path refused to select the two cells");
        }
        // Confirm, then apply.
        StructurePreviews.Result again = StructurePreviews.press(world, null, controllerPos);
        // Two presses in a row: the first should confirm and the second apply. Both results are
        // checked after both presses, so a wrong first step still lets the second press run.
        StructurePreviews.Result taken = StructurePreviews.press(world, null, controllerPos);
        if (again.step() != StructurePreviews.Step.ARMED) {
            failed.add("the region's confirmation reported " + again.step());
        }
        if (taken.step() != StructurePreviews.Step.APPLIED) {
            failed.add("the operation reported " + taken.step() + " (" + taken.message() + ")");
        }
        // A cut must leave air in both region cells and keep the lamp at x 2.
        if (!world.getBlockState(base).isAir() || !world.getBlockState(base.offset(1, 0, 0)).isAir()) {
            failed.add("a cut left the region behind");
        }
        if (!isLamp(world, base.offset(2, 0, 0))) {
            failed.add("the cut took a block outside the region");
        }
        // The cut's result sits in the controller's pending slot, and its width must match the
        // 2-cell region.
        StructureProductData product = controller.pending();
        if (product == null) {
            failed.add("the operation left nothing in the controller's slot");
        } else if (product.size().getX() != 2) {
            failed.add("the slot holds a " + product.size().getX() + "-wide structure, wanted 2");
        }
        if (controller.isPreviewing() || borderAt(world, controllerPos) != null) {
            failed.add("a successful operation did not end the preview");
        }

        // Breaking the controller takes its border down with it.
        BlockPos brokenPos = controllerPos.offset(3, 0, 0);
        // A second controller, three cells east, gets one press to publish a border and is then
        // destroyed without drops. No border may remain for its position.
        world.setBlock(brokenPos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        StructurePreviews.press(world, null, brokenPos);
        world.destroyBlock(brokenPos, false);
        if (borderAt(world, brokenPos) != null) {
            failed.add("the border outlived the controller being broken");
        }

        // Switching the mode ends a preview that is already showing.
        BlockPos switchedPos = controllerPos.offset(6, 0, 0);
        // A third controller, six cells east: a press in CAPTURE mode shows a border, then
        // switching to RELEASE must end it.
        world.setBlock(switchedPos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        if (world.getBlockEntity(switchedPos) instanceof RedstoneStructureBlockEntity switched) {
            switched.setMode(RedstoneStructureBlockEntity.Mode.CAPTURE);
            StructurePreviews.press(world, null, switchedPos);
            switched.setMode(RedstoneStructureBlockEntity.Mode.RELEASE);
            if (switched.isPreviewing() || borderAt(world, switchedPos) != null) {
                failed.add("switching the mode did not end the preview");
            }
        } else {
            failed.add("the mode-switch check could not place its controller");
        }

        // The release half runs only when the cut produced a product.
        if (product != null) {
            // The release half, driven with no player.
            BlockPos target = new BlockPos(8, 100, 70);
            // Target strip at z 70, filled with stone at y -1 and y 0, so every cell the release
            // would write is already occupied.
            for (int dx = 0; dx <= 3; dx++) {
                world.setBlock(target.offset(dx, -1, 0), Blocks.STONE.defaultBlockState(), 3);
                world.setBlock(target.offset(dx, 0, 0), Blocks.STONE.defaultBlockState(), 3);
            }
            controller.setMode(RedstoneStructureBlockEntity.Mode.RELEASE);
            controller.setPending(product);
            // With the 2x1x1 product the volume is 2, and both target cells hold stone, so the
            // preview's overwrite count must read 2.
            int volume = product.size().getX() * product.size().getY() * product.size().getZ();
            // The release's first press is also a preview: it draws the border
            // and writes nothing.
            StructurePreviews.Result releaseShown = StructurePreviews.press(world, null, controllerPos);
            // The first release press must only show the border (SHOWN), and that border must be
            // the product's size.
            if (releaseShown.step() != StructurePreviews.Step.SHOWN) {
                failed.add("the release's first operation reported " + releaseShown.step());
            }
            // A release's starting border is the size of what it would write.
            if (!controller.isPreviewing() || !controller.preview().size().equals(product.size())) {
                failed.add("a release's starting border is not the size of what would be written");
            }
            // Moves the release border onto the target through the edit path.
            if (!StructureEdits.target(world, controllerPos, target).ok()) {
                failed.add("the edit path refused to place the release");
            }
            // The second press must confirm (ARMED) and publish a border flagged as a release,
            // carrying its overwrite count.
            StructurePreviews.Result placed = StructurePreviews.press(world, null, controllerPos);
            StructurePreviews.Entry releaseBorder = borderAt(world, controllerPos);
            if (placed.step() == StructurePreviews.Step.ARMED && releaseBorder != null) {
                if (!releaseBorder.release()) {
                    failed.add("the release's border is not marked as a release");
                }
                if (releaseBorder.overwrite() != volume) {
                    failed.add("the release preview reported " + releaseBorder.overwrite()
                            + " block(s) in the way, wanted " + volume);
                }
            } else {
                failed.add("the placed release preview did not confirm a border");
            }
            // Confirming must not write yet, so the target's first cell is still stone.
            if (!world.getBlockState(target).is(Blocks.STONE)) {
                failed.add("confirming a release wrote into the target already");
            }
            // The third press applies the release. The slot must then be empty and the preview
            // ended. The written blocks are counted on later ticks.
            StructurePreviews.Result releaseDone = StructurePreviews.press(world, null, controllerPos);
            if (releaseDone.step() != StructurePreviews.Step.APPLIED) {
                failed.add("the release reported " + releaseDone.step()
                        + " (" + releaseDone.message() + ")");
            }
            if (controller.pending() != null) {
                failed.add("the release did not consume the slot");
            }
            if (controller.isPreviewing() || borderAt(world, controllerPos) != null) {
                failed.add("the release did not end the preview");
            }

            // The written blocks are checked on later ticks.
            PREVIEW.add(new PreviewPending(source, world, target, product.size(), volume,
                    source.getServer().getTickCount() + SELF_TEST_TICKS));
        }

        // A region written relative to the controller resolves against the
        // controller's position.
        BlockPos relativeCell = controllerPos.offset(1, 0, 0);
        // A relative region with offset (1,0,0) and size 2x1x1 must resolve to a minimum corner
        // one cell east of the controller.
        if (!StructureEdits.setRegion(world, controllerPos,
                RegionEditor.relative(new Vec3i(1, 0, 0), new Vec3i(2, 1, 1))).ok()) {
            failed.add("the editor could not set a region relative to the controller");
        } else if (!controller.preview().min().equals(relativeCell)) {
            failed.add("a relative region did not resolve against the controller: got "
                    + controller.preview().describe() + ", wanted " + relativeCell.toShortString());
        }

        // The table and name editors, re-checked through the controller's
        // own accessors.
        if (!StructureEdits.setFaceEntry(world, controllerPos, Direction.EAST, relativeCell, 9).ok()) {
            failed.add("the editor could not fill a face table");
        }
        // The panel is cleared first, so a non-empty panel afterwards can only come from the
        // setManualEntry call below.
        StructureEdits.clearManual(world, controllerPos);
        if (!StructureEdits.setManualEntry(world, controllerPos,
                "key.keyboard.g", relativeCell, 7, "preview test").ok()) {
            failed.add("the editor could not fill the panel");
        }
        // The rename is checked both by the call's result and by reading the name back.
        if (!StructureEdits.setName(world, controllerPos, "the editor's name").ok()
                || !controller.structureName().equals("the editor's name")) {
            failed.add("the editor could not rename the structure: got " + controller.structureName());
        }
        // setMode with false must leave the controller in CAPTURE, which the mode read back
        // confirms.
        if (!StructureEdits.setMode(world, controllerPos, false).ok()
                || controller.mode() != RedstoneStructureBlockEntity.Mode.CAPTURE) {
            failed.add("the editor could not switch the mode back");
        }
        // Both tables must be non-empty after the edits made through StructureEdits.
        if (controller.faces().isEmpty() || controller.manual().isEmpty()) {
            failed.add("the editor's table edits did not reach the controller");
        }
        // The passing text describes the whole capture half. Any failure lists every collected
        // message, joined by semicolons.
        String verdict = failed.isEmpty()
                ? "PREVIEW TEST PASSED (capture): the first operation showed 3x1x1 and touched "
                + "nothing, the second confirmed it and still touched nothing, an edit put the "
                + "confirmation back, a 49-block region was refused while it was only being "
                + "previewed, and the confirmed operation cut exactly its 2x1x1 cells, kept the "
                + "lamp outside them, filled the slot and took the border down; breaking the "
                + "controller and switching the mode each ended a preview too, and every edit "
                + "the screen's buttons send (a region relative to the controller, a face "
                + "entry, a panel entry, a rename, a mode switch) reached the controller "
                + "through the same functions"
                : "PREVIEW TEST FAILED (capture): " + String.join("; ", failed);
        RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
        say(source, verdict, failed.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED);
        return failed.isEmpty() ? 1 : 0;
    }

    /**
     * Holds what a confirmed release is expected to write: the target corner, the product's size
     * and cell count, and the tick after which the check gives up.
     */
    private static final class PreviewPending {
        private final CommandSourceStack source;
        private final ServerLevel world;
        private final BlockPos target;
        private final Vec3i size;
        private final int volume;
        private final int deadline;

        private PreviewPending(CommandSourceStack source, ServerLevel world, BlockPos target,
                               Vec3i size, int volume, int deadline) {
            this.source = source;
            this.world = world;
            this.target = target;
            this.size = size;
            this.volume = volume;
            this.deadline = deadline;
        }
    }
    /**
     * Release checks waiting for their blocks to appear.
     */
    private static final List<PreviewPending> PREVIEW = new ArrayList<>();

    /** Length of each measured window. */
    private static final int PERF_WINDOW_TICKS = 100;
    /** Wait before the idle window starts. */
    private static final int PERF_SETTLE_TICKS = 300;
    /** Wait after building before the loaded window starts. */
    private static final int PERF_AFTER_BUILD_TICKS = 10;

    /**
     * Counts redstone wire blocks inside the target box each tick, and finishes once the count
     * equals the volume or the deadline passes. A pass also needs StructureRelease to have no jobs
     * left at that moment. No plot is claimed by this test, so none is released.
     */
    private static void tickPreviewTests(ServerLevel pocket) {
        if (PREVIEW.isEmpty()) {
            return;
        }
        MinecraftServer server = pocket.getServer();
        Iterator<PreviewPending> iterator = PREVIEW.iterator();
        while (iterator.hasNext()) {
            PreviewPending test = iterator.next();
            int written = 0;
            // Visits every cell of the size box. With a 2x1x1 product that is two cells, and the
            // count must reach 2.
            for (int x = 0; x < test.size.getX(); x++) {
                for (int y = 0; y < test.size.getY(); y++) {
                    for (int z = 0; z < test.size.getZ(); z++) {
                        if (test.world.getBlockState(test.target.offset(x, y, z)).is(Blocks.REDSTONE_WIRE)) {
                            written++;
                        }
                    }
                }
            }
            // Read every tick, but only the value on the finishing tick counts toward the verdict.
            boolean done = StructureRelease.jobs().isEmpty();
            if (written != test.volume && server.getTickCount() < test.deadline) {
                continue;
            }
            iterator.remove();
            boolean pass = written == test.volume && done;
            String verdict = pass
                    ? "PREVIEW TEST PASSED (release): a release preview reported " + test.volume
                    + " block(s) in the way without writing anything, and the confirmed operation then wrote exactly "
                    + test.volume + " block(s) into " + test.target.toShortString() + " and consumed the slot"
                    : "PREVIEW TEST FAILED (release): wrote " + written + " of " + test.volume + " block(s) into "
                    + test.target.toShortString() + ", jobsDone=" + done;
            RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
            say(test.source, verdict, pass ? ChatFormatting.GREEN : ChatFormatting.RED);
        }
    }

    /** One averaging window read out of the server's own tick-time samples. */
    private record Window(double averageMs, double worstMs, int samples) {
        /**
         * Sums the server's recorded tick times, skipping zero entries as empty slots. Example:
         * 2,000,000 ns and 4,000,000 ns plus one zero give 6,000,000 ns over 2 samples, so 3.0 ms
         * average and 4.0 ms worst. With no non-zero samples the average is 0, so there is no
         * division by zero.
         */
        static Window of(MinecraftServer server) {
            long[] times = server.getTickTimesNanos();
            long total = 0;
            long worst = 0;
            int samples = 0;
            for (long nanos : times) {
                if (nanos > 0) {
                    total += nanos;
                    worst = Math.max(worst, nanos);
                    samples++;
                }
            }
            return new Window(samples == 0 ? 0 : (total / (double) samples) / 1_000_000D,
                    worst / 1_000_000D, samples);
        }
    }

    /**
     * Average server-tick time with {@code count} running structures against
     * an idle baseline, in this server's own milliseconds: an idle window
     * after the world has settled, then a window with the structures built
     * and running.
     */
    private static int perfTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Queues a perf test; the idle and loaded windows are read later, in tickPerfTests.
        CommandSourceStack source = context.getSource();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        int count = IntegerArgumentType.getInteger(context, "count");
        // Any earlier perf record is dropped here, so only the newest one reports.
        PERF.clear();
        // The first deadline covers the settle wait plus the idle window: a test started at tick
        // 1000 reads its idle figures at tick 1400.
        PERF.add(new PerfPending(source, space, count, source.getLevel().dimension(),
                source.getServer().getTickCount() + PERF_SETTLE_TICKS + PERF_WINDOW_TICKS));
        say(source, "perftest: letting the world settle for " + PERF_SETTLE_TICKS
                + " tick(s), then measuring an idle window of " + PERF_WINDOW_TICKS
                + " tick(s), then " + count + " structure(s)", ChatFormatting.AQUA);
        // Returns the requested count as the command result, before anything is built.
        return count;
    }

    /**
     * Holds one perf test across its two phases. idle stays null until the idle window has been
     * read. claimed, pockets, columns and maxColumns are filled in when the structures are built.
     */
    private static final class PerfPending {
        private final CommandSourceStack source;
        private final PocketSpace space;
        private final int count;
        /**
         * The caller's dimension, recorded as the owner of every plot this test claims.
         */
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> ownerDimension;
        private Window idle;
        /**
         * Empty until buildMeasuredStructures runs. Its size is the number of structures actually
         * built, which can be less than count.
         */
        private List<Integer> claimed = List.of();
        private int pockets;
        private int columns;
        private int maxColumns;
        /**
         * Not final, because it is moved forward after the idle reading.
         */
        private int deadline;

        private PerfPending(CommandSourceStack source, PocketSpace space, int count,
                            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> ownerDimension,
                            int deadline) {
            this.source = source;
            this.space = space;
            this.count = count;
            this.ownerDimension = ownerDimension;
            this.deadline = deadline;
        }
    }
    private static final List<PerfPending> PERF = new ArrayList<>();

    /**
     * Does nothing before the deadline. At the first deadline it reads the idle window, builds the
     * structures and sets a second deadline 110 ticks later. At the second deadline it reads the
     * loaded window, reports both windows and their difference, and releases every claimed plot.
     */
    private static void tickPerfTests(ServerLevel pocket) {
        if (PERF.isEmpty()) {
            return;
        }
        MinecraftServer server = pocket.getServer();
        Iterator<PerfPending> iterator = PERF.iterator();
        while (iterator.hasNext()) {
            PerfPending test = iterator.next();
            if (server.getTickCount() < test.deadline) {
                continue;
            }
            if (test.idle == null) {
                test.idle = Window.of(server);
                buildMeasuredStructures(test);
                test.deadline = server.getTickCount() + PERF_AFTER_BUILD_TICKS + PERF_WINDOW_TICKS;
                continue;
            }
            iterator.remove();
            Window loaded = Window.of(server);
            // A positive delta means loaded ticks took longer. Example: idle 2.00 ms and loaded
            // 2.60 ms with 3 structures gives +0.60 ms, or +0.200 ms per structure. With nothing
            // built, the per-structure figure is "n/a".
            double delta = loaded.averageMs() - test.idle.averageMs();
            String perStructure = test.claimed.isEmpty() ? "n/a"
                    : String.format(java.util.Locale.ROOT, "%+.3f", delta / test.claimed.size());
            // Locale.ROOT keeps a dot as the decimal mark whatever the server's locale, so log
            // lines compare across machines.
            String verdict = "PERF TEST (" + test.claimed.size() + " structure(s)): idle "
                    + String.format(java.util.Locale.ROOT, "%.2f", test.idle.averageMs()) + " ms average / "
                    + String.format(java.util.Locale.ROOT, "%.2f", test.idle.worstMs()) + " ms worst, loaded "
                    + String.format(java.util.Locale.ROOT, "%.2f", loaded.averageMs()) + " ms average / "
                    + String.format(java.util.Locale.ROOT, "%.2f", loaded.worstMs()) + " ms worst over "
                    + loaded.samples() + " tick(s) each; delta "
                    + String.format(java.util.Locale.ROOT, "%+.2f", delta) + " ms average ("
                    + perStructure + " ms per structure); pocket budget " + test.pockets
                    + " pocket(s), " + test.columns + "/" + test.maxColumns + " chunk column(s)";
            RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
            // Always green, because the perf test reports figures rather than a pass or fail.
            say(test.source, verdict, ChatFormatting.GREEN);
            for (int plot : test.claimed) {
                test.space.release(plot);
            }
        }
    }

    /** Build and run {@code count} real redstone circuits in the live plots. */
    private static void buildMeasuredStructures(PerfPending test) {
        // Claims up to count plots of size 4, one at a time, all owned by the same fixed position,
        // and builds a running circuit in each. It stops at the first refusal: with room for 5
        // more pockets and a count of 8, it builds 5 and reports the refusal of structure 6.
        ServerLevel pocket = test.space.level();
        List<Integer> claimed = new ArrayList<>();
        BlockPos owner = new BlockPos(2000, 100, 2000);
        for (int i = 0; i < test.count; i++) {
            PocketSpace.Plotted plotted =
                    test.space.claim(4, false, test.ownerDimension, owner);
            if (!plotted.allowed()) {
                // Not an error to swallow: it is the answer to "how many fit".
                refuse(test.source, "the budget refused structure " + (i + 1) + " of "
                        + test.count + ": " + plotted.refusal());
                // After the first refusal, no later claim is attempted.
                break;
            }
            claimed.add(plotted.plot().index());
            buildRunningCircuit(pocket, plotted.plot().index());
        }
        test.claimed = claimed;
        // Budget figures are captured right after building, while every plot is still held, for
        // the final report.
        test.pockets = test.space.budget().usedPockets();
        test.columns = test.space.budget().usedColumns();
        test.maxColumns = test.space.budget().maxColumns();
        say(test.source, "perftest: " + claimed.size() + " structure(s) built and running",
                ChatFormatting.GRAY);
    }

    /** A lever -> dust -> repeater -> lamp line on a stone floor, with the lever thrown. */
    private static void buildRunningCircuit(ServerLevel pocket, int plotIndex) {
        // Builds directly in the plot, with no capture: stone at y 0 for x 0..3, then a lever,
        // dust, a west-facing repeater and a lamp one layer up. The lever is placed unpowered,
        // then cycled on with a neighbour update, so the lamp is driven once the plot ticks.
        BlockPos base = PocketSpace.originOf(plotIndex);
        BlockPos leverPos = base.above();
        for (int dx = 0; dx <= 3; dx++) {
            pocket.setBlock(base.offset(dx, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        pocket.setBlock(leverPos,
                Blocks.LEVER.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock.FACE,
                                net.minecraft.world.level.block.state.properties.AttachFace.FLOOR)
                        .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                                net.minecraft.core.Direction.NORTH), 3);
        pocket.setBlock(leverPos.east(), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        pocket.setBlock(leverPos.east(2), Blocks.REPEATER.defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                        net.minecraft.core.Direction.WEST), 3);
        pocket.setBlock(leverPos.east(3), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        // Cycling POWERED after placement turns the unpowered lever on.
        pocket.setBlock(leverPos, pocket.getBlockState(leverPos).cycle(LeverBlock.POWERED), 3);
        pocket.updateNeighborsAt(leverPos, Blocks.LEVER);
    }

    // --- the transactional release log -------------------------------------

    /**
     * The power-loss test.
     *
     * <p>It starts a long-running release (one block a tick), lets one tick of
     * it run, then drops the in-memory job without finishing, which is what a
     * server going down does, and asserts that the journal was written while
     * work remained, that a recover pass completes the release, and that the
     * journal is removed once it has finished.
     */
    private static int journalTest(CommandContext<CommandSourceStack> context) {
        // Fixed positions in the caller's level; the test shares no state with the pocket.
        CommandSourceStack source = context.getSource();
        ServerLevel world = source.getLevel();
        List<String> failed = new ArrayList<>();

        // The source line is at z 90 and the target at z 96: four gold blocks on stone at the
        // source, and four air cells on stone at the target.
        BlockPos origin = new BlockPos(8, 100, 90);
        BlockPos target = new BlockPos(8, 100, 96);
        for (int dx = 0; dx <= 3; dx++) {
            world.setBlock(origin.offset(dx, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            world.setBlock(origin.offset(dx, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            world.setBlock(target.offset(dx, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            world.setBlock(target.offset(dx, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        }

        // Capture the little line, so the release has a real payload to write.
        StructureCapture.Result captured = StructureCapture.capture(world,
                new StructureCapture.Request(origin, origin.offset(2, 0, 0),
                        IoMode.ACTIVATION_FACES, "journal test", false, false, null),
                RCConfig.structureCaptureLimits());
        if (!captured.allowed()) {
            refuse(source, "journal test could not capture its own blocks: " + captured.refusal());
            return 0;
        }
        // The payload covers x 0..2 of the gold line, 3x1x1; the fourth gold block stays outside
        // it.
        StructurePayload payload = captured.captured().payload();
        try {
            StructureWorldStore.of(source.getServer(), RCConfig.structurePayloadLimits()).add(payload);
        } catch (IOException failedToStore) {
            refuse(source, "journal test could not write its structure: " + failedToStore);
            return 0;
        }
        // The journal file is found by the structure's UUID inside the server's journal directory.
        java.util.UUID id = payload.header().uuid();
        java.nio.file.Path journals = ReleaseJournal.directory(source.getServer());

        // One block a tick, so there is work left for a stop to split.
        StructureRelease.Result started = StructureRelease.start(world, payload, target, true,
                new StructureRelease.Options(1, false));
        // Options(1, ...) writes one block per tick, so a three-block release leaves two blocks
        // for the interruption below to split off.
        if (!started.started()) {
            refuse(source, "journal test could not start its release: " + started.refusal());
            return 0;
        }
        // The journal has to exist before the first block is written.
        if (journalFor(journals, id) == null) {
            failed.add("a multi-tick release must write down where it is before its first block");
        }
        // Let a tick of it run, so some of the line is written and some not.
        StructureRelease.tick(world);
        // After one tick, exactly one target cell must be gold. Only the first row along x is
        // counted, which covers the whole line because the capture is one cell high and one deep.
        int written = 0;
        // The full volume: 3 for the 3x1x1 line.
        int expected = payload.header().size().getX() * payload.header().size().getY()
                * payload.header().size().getZ();
        for (int dx = 0; dx < payload.header().size().getX(); dx++) {
            if (world.getBlockState(target.offset(dx, 0, 0)).is(Blocks.GOLD_BLOCK)) {
                written++;
            }
        }
        if (written != 1) {
            failed.add("one block of a one-block-a-tick release should be written, got " + written);
        }
        if (journalFor(journals, id) == null) {
            failed.add("the record must still be there while the release is unfinished");
        }

        // Now do what turning the server off does: the in-memory job goes,
        // and all that survives is what was on disk and in the world.
        StructureRelease.forgetAll();
        // forgetAll has dropped the in-memory jobs; the file on disk must still be there.
        if (journalFor(journals, id) == null) {
            failed.add("a release that was interrupted must leave its record behind");
        }

        // The repair, then one tick to let the resumed release finish.
        int resumed = ReleaseJournal.recover(source.getServer());
        // The recover result is read as the number of interrupted releases found, so at least one
        // must be reported.
        if (resumed < 1) {
            failed.add("the repair did not find the interrupted release");
        }
        StructureRelease.tick(world);
        // Only a single tick is allowed after recovery. By then all three target cells must be
        // gold and the journal file must be gone.
        int complete = 0;
        for (int dx = 0; dx < payload.header().size().getX(); dx++) {
            if (world.getBlockState(target.offset(dx, 0, 0)).is(Blocks.GOLD_BLOCK)) {
                complete++;
            }
        }
        if (complete != expected) {
            failed.add("the repaired release wrote " + complete + " of " + expected + " block(s)");
        }
        if (journalFor(journals, id) != null) {
            failed.add("the record must be gone once the release has finished");
        }

        String verdict = failed.isEmpty()
                ? "JOURNAL TEST PASSED: a release that one tick of was written, with its record "
                + "on disk, was left to a crash (the in-memory job dropped); the repair resumed "
                + "it and wrote all " + expected + " block(s), and the record was removed when "
                + "it finished"
                : "JOURNAL TEST FAILED: " + String.join("; ", failed);
        RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
        say(source, verdict, failed.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED);
        return failed.isEmpty() ? 1 : 0;
    }

    /**
     * Returns the journal path for the id when a regular file exists there, otherwise null.
     * Existence of the file is the only thing checked.
     */
    @Nullable
    private static java.nio.file.Path journalFor(java.nio.file.Path directory, java.util.UUID id) {
        java.nio.file.Path file = ReleaseJournal.fileOf(directory, id);
        return java.nio.file.Files.isRegularFile(file) ? file : null;
    }

    // --- the weather detector ---------------------------------------------

    /**
     * A weather detector captured into a pocket plot has to follow the
     * source level's sky. It starts watching for rain under a clear sky
     * (dark), then it rains (lit), then it is switched to watch for a clear
     * sky while it still rains (dark), then the sky clears (lit). Each phase
     * waits until the detector and the lamp agree or the phase's deadline
     * passes.
     */
    private static int weatherTest(CommandContext<CommandSourceStack> context) {
        // Captures a single weather detector set to watch for rain, materializes it, and places a
        // lamp beside it directly in the plot. The lamp is not part of the capture.
        CommandSourceStack source = context.getSource();
        ServerLevel world = source.getLevel();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        ServerLevel pocket = space.level();

        BlockPos base = new BlockPos(8, 100, 110);
        // Stone under the detector; the capture takes only the detector's own cell.
        world.setBlock(base.below(), Blocks.STONE.defaultBlockState(), 3);
        world.setBlock(base, RCRegistry.WEATHER_DETECTOR.get().defaultBlockState()
                .setValue(WeatherDetectorBlock.WEATHER, WeatherDetectorBlock.Mode.RAIN), 3);
        StructureCapture.Result captured = StructureCapture.capture(world,
                new StructureCapture.Request(base, base, IoMode.ACTIVATION_FACES,
                        "weather test", false, false, null),
                RCConfig.structureCaptureLimits());
        if (!captured.allowed()) {
            refuse(source, "weather test could not capture its own detector: " + captured.refusal());
            return 0;
        }
        PocketMaterializer.Result materialized = PocketMaterializer.materialize(
                world, captured.captured().payload(), true, world.dimension(), base);
        if (!materialized.materialized()) {
            refuse(source, "weather test could not get a pocket: " + materialized.refusal());
            return 0;
        }
        BlockPos origin = PocketSpace.originOf(materialized.plot());
        // A lamp beside the detector in the plot shows what it answers.
        BlockPos lamp = origin.offset(1, 0, 0);
        // Placed in the pocket after materializing, at origin + (1,0,0).
        pocket.setBlock(lamp, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        // Start under a clear sky.
        world.setWeatherParameters(6000, 0, false, false);
        // The weather is set on the caller's level, not on the pocket, before this record is
        // queued. Phase 0 starts under a clear sky with a 60-tick deadline from now.
        WEATHER.add(new WeatherPending(source, world, pocket, materialized.plot(), origin, lamp,
                source.getServer().getTickCount() + SELF_TEST_TICKS));
        say(source, "weather test: plot " + materialized.plot() + " at " + origin.toShortString()
                + " holds a weather detector, lamp at " + lamp.toShortString()
                + "; clear, then rain, then thunder", ChatFormatting.AQUA);
        return 1;
    }

    /**
     * One weather test. phase runs from 0 to 3, deadline is reset for each phase, and each saw
     * flag records whether its phase answered before its deadline.
     */
    private static final class WeatherPending {
        private final CommandSourceStack source;
        private final ServerLevel world;
        private final ServerLevel pocket;
        private final int plot;
        private final BlockPos detector;
        private final BlockPos lamp;
        /**
         * 0 is a clear sky while watching for rain, 1 is rain while watching for rain, 2 is rain
         * while watching for clear, and 3 is a clear sky while watching for clear.
         */
        private int phase;
        private int deadline;
        private boolean sawDarkUnderRainSetting;
        private boolean sawLitWhileRaining;
        private boolean sawDarkUnderClearSetting;

        private WeatherPending(CommandSourceStack source, ServerLevel world, ServerLevel pocket,
                               int plot, BlockPos detector, BlockPos lamp, int deadline) {
            this.source = source;
            this.world = world;
            this.pocket = pocket;
            this.plot = plot;
            this.detector = detector;
            this.lamp = lamp;
            this.deadline = deadline;
        }
    }
    private static final List<WeatherPending> WEATHER = new ArrayList<>();

    /**
     * Each tick reads the detector's ACTIVE state and the lamp and checks them against the current
     * phase. A phase ends as soon as they agree, or at its deadline. Its flag records which of the
     * two happened, the next condition is set up, and the phase advances with a fresh 60-tick
     * deadline.
     */
    private static void tickWeatherTests(ServerLevel pocket) {
        if (WEATHER.isEmpty()) {
            return;
        }
        MinecraftServer server = pocket.getServer();
        Iterator<WeatherPending> iterator = WEATHER.iterator();
        while (iterator.hasNext()) {
            WeatherPending test = iterator.next();
            boolean lit = lampLit(test.pocket, test.lamp);
            boolean active = detectorActive(test.pocket, test.detector);
            // What each phase expects of the detector and the lamp.
            boolean answering = switch (test.phase) {
                // Phases 0 and 2 expect both detector and lamp off; phases 1 and 3 expect both on.
                case 0 -> !active && !lit;
                case 1 -> active && lit;
                case 2 -> !active && !lit;
                default -> active && lit;
            };
            // A phase that times out is not retried. Its flag stays false and the test moves on,
            // so the final verdict fails.
            if (!answering && server.getTickCount() < test.deadline) {
                continue;
            }
            switch (test.phase) {
                case 0 -> {
                    // Records phase 0, then sets rain without thunder on the caller's level: clear
                    // time 0, weather time 6000 ticks.
                    test.sawDarkUnderRainSetting = answering;
                    // Rain, and no thunder.
                    test.world.setWeatherParameters(0, 6000, true, false);
                }
                case 1 -> {
                    test.sawLitWhileRaining = answering;
                    // The detector's setting is switched inside the pocket plot itself while the
                    // caller's level keeps raining.
                    test.pocket.setBlock(test.detector, test.pocket.getBlockState(test.detector)
                            .setValue(com.sellatra.redstonecircuit.block.WeatherDetectorBlock.WEATHER,
                                    com.sellatra.redstonecircuit.block.WeatherDetectorBlock.Mode.CLEAR), 3);
                }
                case 2 -> {
                    test.sawDarkUnderClearSetting = answering;
                    // Back to a clear sky for the last phase. This also leaves the caller's level
                    // clear once the test ends.
                    test.world.setWeatherParameters(6000, 0, false, false);
                }
                default -> {
                    // Phase 3 ends the test: it removes the record, reports, releases the plot,
                    // and continues so the phase never advances past 3.
                    iterator.remove();
                    boolean pass = test.sawDarkUnderRainSetting && test.sawLitWhileRaining
                            && test.sawDarkUnderClearSetting && answering;
                    String verdict = pass
                            ? "WEATHER TEST PASSED: a weather detector captured into a pocket plot "
                                + "followed the overworld's own sky in both directions - watching 雨天 "
                                + "it was dark under a clear sky and lit while it rained, and watching "
                                + "晴天 it was dark while it was still raining and lit once the sky "
                                + "cleared - so the pocket's environment really is the overworld's"
                            : "WEATHER TEST FAILED: darkUnderRainSetting=" + test.sawDarkUnderRainSetting
                                + " litWhileRaining=" + test.sawLitWhileRaining
                                + " darkUnderClearSetting=" + test.sawDarkUnderClearSetting
                                + " at phase " + test.phase + " active=" + active + " lamp=" + lit
                                + " setting=" + detectorSetting(test.pocket, test.detector)
                                + " pocketRaining=" + test.pocket.isRaining()
                                + " pocketThundering=" + test.pocket.isThundering()
                                + " overworldRaining=" + test.world.isRaining()
                                + " overworldThundering=" + test.world.isThundering();
                    RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
                    say(test.source, verdict, pass ? ChatFormatting.GREEN : ChatFormatting.RED);
                    PocketMaterializer.release(test.pocket, test.plot);
                    continue;
                }
            }
            test.phase++;
            test.deadline = server.getTickCount() + SELF_TEST_TICKS;
        }
    }

    /**
     * False when the cell no longer holds a weather detector.
     */
    private static boolean detectorActive(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(RCRegistry.WEATHER_DETECTOR.get())
                && state.getValue(com.sellatra.redstonecircuit.block.WeatherDetectorBlock.ACTIVE);
    }

    /**
     * Returns the detector's watch setting, or null if the cell holds something else. It is used
     * only in the failure line.
     */
    @Nullable
    private static com.sellatra.redstonecircuit.block.WeatherDetectorBlock.Mode detectorSetting(
            ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(RCRegistry.WEATHER_DETECTOR.get())
                ? state.getValue(com.sellatra.redstonecircuit.block.WeatherDetectorBlock.WEATHER)
                : null;
    }
    // --- ownership & recovery ----------------------------------------------

    private static int ownershipTest(CommandContext<CommandSourceStack> context) {
        // Only queues the source; the test itself runs from tickOwnershipTests.
        CommandSourceStack source = context.getSource();
        OWNERSHIP.addLast(source);
        say(source, "ownership test: queued, it runs about 40s behind the other self tests "
                + "(it calls the real sweep)", ChatFormatting.AQUA);
        return 1;
    }

    /**
     * Sources waiting for an ownership test, served first in, first out.
     */
    private static final java.util.ArrayDeque<CommandSourceStack> OWNERSHIP = new java.util.ArrayDeque<>();
    /** Queued ownership tests run only on server ticks that are a multiple of this. */
    private static final int OWNERSHIP_DELAY_TICKS = 800;

    /**
     * Runs only on server ticks divisible by 800, and then at most one queued test. A test queued
     * at tick 1000 runs at 1600, and a second one queued beside it runs at 2400.
     */
    private static void tickOwnershipTests(ServerLevel pocket) {
        if (OWNERSHIP.isEmpty() || pocket.getServer().getTickCount() % OWNERSHIP_DELAY_TICKS != 0) {
            return;
        }
        CommandSourceStack source = OWNERSHIP.pollFirst();
        if (source != null) {
            runOwnershipTest(source);
        }
    }

    /**
     * Walks one plot through five steps: pick-up, absence, sweep, landing elsewhere, and a rival
     * claim. After each step it checks the saved claim record and the block at the plot origin.
     * Failures are collected; at the end the plot is released and the start cell's floor cleared.
     */
    private static void runOwnershipTest(CommandSourceStack source) {
        ServerLevel world = source.getLevel();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return;
        }
        ServerLevel pocket = space.level();
        List<String> failed = new ArrayList<>();

        // A single lamp, captured as itself.
        BlockPos home = new BlockPos(8, 100, 130);
        world.setBlock(home.below(), Blocks.STONE.defaultBlockState(), 3);
        world.setBlock(home, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        // A single lamp at z 130, captured as a 1x1x1 structure in MANUAL mode.
        StructureCapture.Result captured = StructureCapture.capture(world,
                new StructureCapture.Request(home, home, IoMode.MANUAL,
                        "ownership test", false, false, null),
                RCConfig.structureCaptureLimits());
        if (!captured.allowed()) {
            refuse(source, "ownership test could not capture: " + captured.refusal());
            return;
        }
        PocketMaterializer.Result materialized = PocketMaterializer.materialize(
                world, captured.captured().payload(), true, world.dimension(), home);
        if (!materialized.materialized()) {
            refuse(source, "ownership test could not get a pocket: " + materialized.refusal());
            return;
        }
        int plot = materialized.plot();
        java.util.UUID structureId = captured.captured().payload().header().uuid();

        // The product block that owns the plot, not ticked yet.
        world.setBlock(home.below(), Blocks.STONE.defaultBlockState(), 3);
        // The lamp cell is replaced by a product block carrying the captured structure's id and
        // the plot index. Nothing ticks it here.
        world.setBlock(home, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (world.getBlockEntity(home) instanceof StructureBlockEntity product) {
            product.setStructure(structureId, "ownership test",
                    new net.minecraft.core.Vec3i(1, 1, 1), IoMode.MANUAL, 0);
            product.setPlotIndex(plot);
        } else {
            failed.add("the ownership test could not place the product block that owns the plot");
        }
        // The claim record must already name home as owner before any step runs.
        PocketPlots.Entry before = PocketPlots.get(pocket).entry(plot);
        if (before == null || !before.ownerPos().equals(home)) {
            failed.add("the plot's record must start where the block was placed, was " + before);
        }
        // And what is inside the plot, which every step below must leave exactly as found.
        net.minecraft.world.level.block.state.BlockState insideBefore
                = pocket.getBlockState(PocketSpace.originOf(plot));

        // Step one: the block is picked up and stamped as travelling.
        long now = world.getGameTime();
        // Stamps the plot using the caller's level game time; the stamp read back must equal that
        // exact value.
        if (!PocketSpace.of(pocket).noteTravelling(world.dimension(), home, now)) {
            failed.add("a plot whose block is picked up must be stamped as travelling");
        }
        PocketPlots.Entry travelling = PocketPlots.get(pocket).entry(plot);
        if (travelling == null || travelling.travellingSince() != now) {
            failed.add("and the stamp must be the moment it left, was " + travelling);
        }

        // Step two: the block is not in the world at all; the record has to
        // survive on its own.
        world.setBlock(home, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        // With home set to air, no block holds the plot; only the saved record does.
        if (PocketPlots.get(pocket).entry(plot) == null) {
            failed.add("the record must survive the block being taken out of the world");
        }

        // Step three: the sweep must leave a travelling plot alone.
        java.util.List<Integer> swept = PocketSpace.of(pocket).sweep();
        // sweep returns the indices it reclaimed. The travelling plot must not be among them, and
        // its record and origin block must be unchanged.
        if (swept.contains(plot)) {
            failed.add("THE SWEEP RECLAIMED A PLOT THAT IS TRAVELLING - this is the data loss "
                    + "this test exists for");
        }
        if (PocketPlots.get(pocket).entry(plot) == null) {
            failed.add("and the plot must still be recorded");
        }
        if (!pocket.getBlockState(PocketSpace.originOf(plot)).equals(insideBefore)) {
            failed.add("and its blocks must still be in the pocket, was " + insideBefore
                    + " now " + pocket.getBlockState(PocketSpace.originOf(plot)));
        }

        // Step four: it lands somewhere else. The first tick of the landed
        // block re-owns the plot, with no operator command anywhere.
        BlockPos landed = new BlockPos(12, 100, 134);
        // Landing spot at (12, 100, 134). One server tick of the new product must move the record
        // there and clear the travelling stamp.
        world.setBlock(landed.below(), Blocks.STONE.defaultBlockState(), 3);
        world.setBlock(landed, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (world.getBlockEntity(landed) instanceof StructureBlockEntity landedProduct) {
            landedProduct.setStructure(structureId, "ownership test",
                    new net.minecraft.core.Vec3i(1, 1, 1), IoMode.MANUAL, 0);
            landedProduct.setPlotIndex(plot);
            // Calls the block entity's server tick directly, once, instead of waiting for the
            // world to tick it.
            StructureBlockEntity.serverTick(world, landed, world.getBlockState(landed), landedProduct);
            PocketPlots.Entry after = PocketPlots.get(pocket).entry(plot);
            if (after == null || !after.ownerPos().equals(landed)
                    || !after.ownerDimension().equals(world.dimension())) {
                failed.add("the record must follow the block to where it landed, was " + after);
            } else if (after.travellingSince() != 0L) {
                failed.add("and the travelling stamp must be cleared by the landing");
            }
            if (!pocket.getBlockState(PocketSpace.originOf(plot)).equals(insideBefore)) {
                failed.add("and the plot's blocks must be exactly as they were");
            }
            // A second sweep, with the owner now present, must also leave the plot alone.
            if (PocketSpace.of(pocket).sweep().contains(plot)) {
                failed.add("a plot whose owner is standing right there must never be swept");
            }

            // Step five: a second product block carrying the same plot index
            // must not take the plot away from the one that owns it.
            BlockPos thief = new BlockPos(16, 100, 138);
            // A rival product with a random structure id but the same plot index is ticked once.
            // The record must still name landed as owner.
            world.setBlock(thief, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
            if (world.getBlockEntity(thief) instanceof StructureBlockEntity copy) {
                copy.setStructure(java.util.UUID.randomUUID(), "a copy",
                        new net.minecraft.core.Vec3i(1, 1, 1), IoMode.MANUAL, 0);
                copy.setPlotIndex(plot);
                StructureBlockEntity.serverTick(world, thief, world.getBlockState(thief), copy);
            }
            PocketPlots.Entry still = PocketPlots.get(pocket).entry(plot);
            if (still == null || !still.ownerPos().equals(landed)) {
                failed.add("a second block holding the same plot index must not take the plot over, was " + still);
            }
            // The rival is removed by setting its cell to air, while landed is destroyed below
            // without drops.
            world.setBlock(thief, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);

            // Put the world back the way the test found it.
            world.destroyBlock(landed, false);
        } else {
            failed.add("the ownership test could not place the landed block");
        }
        // Released whatever the outcome, then the stone under home is cleared.
        PocketMaterializer.release(pocket, plot);
        world.setBlock(home.below(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);

        String verdict = failed.isEmpty()
                ? "OWNERSHIP TEST PASSED: a plot survived its block being taken out of the world "
                    + "by a moving structure - it was stamped as travelling, the sweep left it "
                    + "and its blocks alone, the block's own tick re-owned the plot where it "
                    + "landed (stamp cleared), a second block holding the same plot index did "
                    + "not take it over, and the blocks inside were untouched throughout"
                : "OWNERSHIP TEST FAILED: " + String.join("; ", failed);
        RCConfig.LOGGER.info("[redstonecircuit] pocket: {}", verdict);
        say(source, verdict, failed.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private static boolean isDust(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.REDSTONE_WIRE);
    }

    private static boolean isLamp(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.REDSTONE_LAMP);
    }

    /**
     * Claims a size-4 plot directly, owned by the caller's dimension and block position. In this
     * call it builds the lever line at plot coordinates, throws the lever, and queues a Pending
     * record. tickSelfTests later gives the verdict and releases the plot.
     */
    private static int selfTest(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PocketSpace space = pocketOrReport(source);
        if (space == null) {
            return 0;
        }
        ServerLevel pocket = space.level();

        PocketSpace.Plotted claimed = space.claim(4, false, source.getLevel().dimension(),
                BlockPos.containing(source.getPosition()));
        // A refused claim stops here with nothing built.
        if (!claimed.allowed()) {
            refuse(source, "the budget refused a 4\u00b3 self test: " + claimed.refusal());
            return 0;
        }
        BlockPos base = claimed.plot().origin();
        say(source, "plot " + claimed.plot().index() + " at " + base.toShortString()
                + ", building lever -> dust -> repeater -> lamp", ChatFormatting.AQUA);

        // A stone floor at the plot origin, the circuit one block above it.
        BlockPos leverPos = base.above();
        BlockPos dustPos = leverPos.east();
        BlockPos repeaterPos = leverPos.east(2);
        BlockPos lampPos = leverPos.east(3);
        // Stone floor at y 0 for x 0..3. The circuit sits at y 1, so the lever and dust stand on
        // it.
        for (int dx = 0; dx <= 3; dx++) {
            pocket.setBlock(base.offset(dx, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        }

        // A floor-mounted lever.
        BlockState lever = Blocks.LEVER.defaultBlockState()
                .setValue(net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock.FACE,
                        net.minecraft.world.level.block.state.properties.AttachFace.FLOOR)
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                        net.minecraft.core.Direction.NORTH);
        pocket.setBlock(leverPos, lever, 3);
        pocket.setBlock(dustPos, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        // West-facing, so it reads the dust at x 1 and drives the lamp at x 3.
        pocket.setBlock(repeaterPos, Blocks.REPEATER.defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING,
                        net.minecraft.core.Direction.WEST), 3);
        pocket.setBlock(lampPos, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);

        // Throw the lever from code, at plot coordinates.
        pocket.setBlock(leverPos,
                pocket.getBlockState(leverPos).cycle(net.minecraft.world.level.block.LeverBlock.POWERED), 3);
        // The lever was placed unpowered. Cycling POWERED turns it on, and the explicit neighbour
        // update starts the signal down the line.
        pocket.updateNeighborsAt(leverPos, Blocks.LEVER);

        // The deadline is 60 server ticks from now, checked against the server's tick count in
        // tickSelfTests.
        PENDING.add(new Pending(source, base, lampPos, dustPos, repeaterPos,
                claimed.plot().index(), claimed.plot().columns(),
                source.getServer().getTickCount() + SELF_TEST_TICKS));
        say(source, "checking in up to " + SELF_TEST_TICKS + " tick(s)...", ChatFormatting.GRAY);
        return 1;
    }

    /**
     * No instances; every member is static.
     */
    private PocketCommand() {
    }
}
