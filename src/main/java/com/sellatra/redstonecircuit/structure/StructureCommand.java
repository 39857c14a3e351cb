/*
 * Builds the `structure` branch of the command tree and runs each of its subcommands. Each
 * executor reads its Brigadier arguments and either looks up the block entity at a given position
 * or opens the save's structure store. It then hands the real work to StructureEdits,
 * StructurePreviews, StructureRelease or PocketMaterializer and prints the outcome in chat,
 * coloured by success. Executors return 1 on success and 0 on failure, and the listing commands
 * return how many rows they printed. Nothing is cached between calls: the controller and the store
 * are looked up again on every command.
 */
package com.sellatra.redstonecircuit.structure;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code /rc structure} command tree.
 */
public final class StructureCommand {

    /**
     * Adds one `structure` literal to the caller's root, with every subcommand below it. Numeric
     * ranges are enforced while parsing, before any executor runs: strengths lie between
     * ActivationTable.MIN_STRENGTH and MAX_STRENGTH, `manual press` takes an entry from 0 to 128,
     * `manual remove` takes one from 0 to 512, and each preview size axis runs from 1 to 512.
     * Under `manual`, the `press` literal sits beside the `controller` argument, and Brigadier
     * prefers a matching literal child, so the word `press` is read as the subcommand. `manual
     * add` has two executors: without a label it passes an empty string, and with one the greedy
     * label takes the rest of the line.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Each `.then` below adds a sibling subcommand to `structure`. Most of them take the
        // controller position as their first argument, so the executors can share the same
        // `controller` argument name.
        root.then(Commands.literal("structure")
            .then(Commands.literal("select")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                .then(Commands.argument("to", BlockPosArgument.blockPos())
                    .executes(StructureCommand::select)))))

            .then(Commands.literal("tier")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.literal("cut").executes(c -> tier(c, false)))
                    .then(Commands.literal("copy").executes(c -> tier(c, true)))))

            .then(Commands.literal("face")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.literal("list").executes(StructureCommand::listFaces))
                    .then(Commands.literal("clear")
                        .then(Commands.argument("face", StringArgumentType.word())
                            .suggests(StructureCommand::suggestFaces)
                            .executes(StructureCommand::clearFace)))
                    .then(Commands.literal("set")
                        .then(Commands.argument("face", StringArgumentType.word())
                            .suggests(StructureCommand::suggestFaces)
                            .then(Commands.argument("cell", BlockPosArgument.blockPos())
                            .then(Commands.argument("strength",
                                IntegerArgumentType.integer(ActivationTable.MIN_STRENGTH, ActivationTable.MAX_STRENGTH))
                                .executes(StructureCommand::setFaceEntry)))))))

            .then(Commands.literal("output")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.literal("list").executes(StructureCommand::listOutput))
                    .then(Commands.literal("clear").executes(StructureCommand::clearOutput))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("cell", BlockPosArgument.blockPos())
                        .then(Commands.argument("face", StringArgumentType.word())
                            .suggests(StructureCommand::suggestFaces)
                            .executes(StructureCommand::removeOutput))))
                    .then(Commands.literal("add")
                        .then(Commands.argument("cell", BlockPosArgument.blockPos())
                        .then(Commands.argument("face", StringArgumentType.word())
                            .suggests(StructureCommand::suggestFaces)
                        .then(Commands.argument("strength",
                            IntegerArgumentType.integer(ActivationTable.MIN_STRENGTH, ActivationTable.MAX_STRENGTH))
                            .executes(StructureCommand::addOutput)))))))

            .then(Commands.literal("manual")
                .then(Commands.literal("press")
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("entry", IntegerArgumentType.integer(0, 128))
                            .executes(StructureCommand::pressManual))))
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.literal("list").executes(StructureCommand::listManual))
                    .then(Commands.literal("clear").executes(StructureCommand::clearManual))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("entry", IntegerArgumentType.integer(0, 512))
                            .executes(StructureCommand::removeManual)))
                    .then(Commands.literal("add")
                        .then(Commands.argument("key", StringArgumentType.word())
                        .then(Commands.argument("cell", BlockPosArgument.blockPos())
                        .then(Commands.argument("strength",
                            IntegerArgumentType.integer(ActivationTable.MIN_STRENGTH, ActivationTable.MAX_STRENGTH))
                            .executes(c -> addManual(c, ""))
                            .then(Commands.argument("label", StringArgumentType.greedyString())
                                .executes(c -> addManual(c,
                                    StringArgumentType.getString(c, "label"))))))))))

            .then(Commands.literal("info")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(StructureCommand::info)))

            .then(Commands.literal("mode")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.literal("capture").executes(c -> mode(c, false)))
                    .then(Commands.literal("release").executes(c -> mode(c, true)))))

            .then(Commands.literal("io")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.literal("faces").executes(c -> io(c, false)))
                    .then(Commands.literal("manual").executes(c -> io(c, true)))))

            .then(Commands.literal("name")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(StructureCommand::name))))

            .then(Commands.literal("press")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .executes(StructureCommand::press)))

            .then(Commands.literal("target")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.argument("target", BlockPosArgument.blockPos())
                        .executes(StructureCommand::target))))

            .then(Commands.literal("preview")
                .then(Commands.argument("controller", BlockPosArgument.blockPos())
                    .then(Commands.literal("info").executes(StructureCommand::previewInfo))
                    .then(Commands.literal("size")
                        .then(Commands.argument("x", IntegerArgumentType.integer(1, 512))
                        .then(Commands.argument("y", IntegerArgumentType.integer(1, 512))
                        .then(Commands.argument("z", IntegerArgumentType.integer(1, 512))
                            .executes(StructureCommand::previewSize)))))
                    .then(Commands.literal("move")
                        .then(Commands.argument("min", BlockPosArgument.blockPos())
                            .executes(StructureCommand::previewMove)))
                    .then(Commands.literal("end").executes(StructureCommand::previewEnd))))

            .then(Commands.literal("materialize")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(StructureCommand::materialize)))

            .then(Commands.literal("jobs").executes(StructureCommand::jobs))

            .then(Commands.literal("list").executes(StructureCommand::list))

            .then(Commands.literal("dump")
                .then(Commands.argument("structure", StringArgumentType.greedyString())
                    .suggests(StructureCommand::suggestStructures)
                    .executes(StructureCommand::dump)))

            .then(Commands.literal("give")
                .then(Commands.argument("id", StringArgumentType.string())
                    .executes(StructureCommand::give)))

            .then(Commands.literal("export")
                .then(Commands.argument("id", StringArgumentType.string())
                    .executes(StructureCommand::export)))

            .then(Commands.literal("import")
                .then(Commands.argument("file", StringArgumentType.string())
                    .executes(StructureCommand::importStructure)))
        );
    }

    // ------------------------------------------------------------------ output

    private static void say(CommandSourceStack source, String text,
                            net.minecraft.ChatFormatting colour) {
        // Every message, failures included, goes through sendSuccess with broadcast off, so only
        // the source sees it. The colour is the only thing that marks an error.
        source.sendSuccess(() -> Component.literal(text).withStyle(colour), false);
    }

    /**
     * Opens the structure store for this server with the configured payload limits. It is fetched
     * on each use rather than kept in a field.
     */
    private static StructureWorldStore store(CommandSourceStack source) {
        return StructureWorldStore.of(source.getServer(), RCConfig.structurePayloadLimits());
    }

    /**
     * Returns the controller block entity at pos. When anything else is there, it prints the red
     * "no redstone structure block" line and returns null, so each caller must check for null and
     * stop. Each failed call prints that line again.
     */
    private static RedstoneStructureBlockEntity controller(CommandSourceStack source, BlockPos pos) {
        if (source.getLevel().getBlockEntity(pos) instanceof RedstoneStructureBlockEntity found) {
            return found;
        }
        say(source, "no redstone structure block at " + pos.toShortString(),
            net.minecraft.ChatFormatting.RED);
        return null;
    }

    /**
     * Turns a StructureEdits.Result into one chat line, aqua when ok and red otherwise. It returns
     * the matching Brigadier result, 1 for ok and 0 for not.
     */
    private static int report(CommandSourceStack source, StructureEdits.Result result) {
        say(source, result.message(),
            result.ok() ? net.minecraft.ChatFormatting.AQUA : net.minecraft.ChatFormatting.RED);
        return result.ok() ? 1 : 0;
    }

    // ----------------------------------------------------------------- region

    private static int select(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Each getLoadedBlockPos call throws a CommandSyntaxException when its position is
        // unloaded or outside the world. In that case selectCorners is never reached and Brigadier
        // reports the error itself.
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.selectCorners(
            source.getLevel(),
            BlockPosArgument.getLoadedBlockPos(c, "controller"),
            BlockPosArgument.getLoadedBlockPos(c, "from"),
            BlockPosArgument.getLoadedBlockPos(c, "to")));
    }

    /**
     * Runs the controller's preview step through StructurePreviews.press and prints its main
     * message plus one grey, indented line per detail. The message is red on failure, green when
     * the step reached APPLIED, and aqua for any other successful step. getPlayer is null when the
     * command is not run by a player, and that null is passed on as is.
     */
    private static int press(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        if (!(source.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) {
            say(source, "that is not a server level", net.minecraft.ChatFormatting.RED);
            return 0;
        }
        var result = com.sellatra.redstonecircuit.network.StructurePreviews.press(
            level, source.getPlayer(), BlockPosArgument.getLoadedBlockPos(c, "controller"));
        say(source, result.message(),
            !result.ok() ? net.minecraft.ChatFormatting.RED
                : result.step() == com.sellatra.redstonecircuit.network.StructurePreviews.Step.APPLIED
                    ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.AQUA);
        for (String detail : result.details()) {
            say(source, "  " + detail, net.minecraft.ChatFormatting.GRAY);
        }
        return result.ok() ? 1 : 0;
    }

    /**
     * `release` calls this with true and `capture` with false. The flag is passed unchanged to
     * StructureEdits.setMode.
     */
    private static int mode(CommandContext<CommandSourceStack> c, boolean release)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.setMode(source.getLevel(),
            BlockPosArgument.getLoadedBlockPos(c, "controller"), release));
    }

    /**
     * `manual` calls this with true and `faces` with false. The flag picks the controller's io
     * mode in StructureEdits.setIoMode.
     */
    private static int io(CommandContext<CommandSourceStack> c, boolean manual)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.setIoMode(source.getLevel(),
            BlockPosArgument.getLoadedBlockPos(c, "controller"), manual));
    }

    /**
     * The name is a greedy string, so it may contain spaces and runs to the end of the command
     * line.
     */
    private static int name(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.setName(source.getLevel(),
            BlockPosArgument.getLoadedBlockPos(c, "controller"),
            StringArgumentType.getString(c, "name")));
    }

    /**
     * Moves the controller's target and reports the result first. Only after a success, and only
     * while the controller is previewing, does it add a grey line counting the blocks inside the
     * previewed region that StructureRelease.occupied finds. The controller is looked up again for
     * each check. The return value follows the target result alone, never that extra count.
     */
    private static int target(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        BlockPos controller = BlockPosArgument.getLoadedBlockPos(c, "controller");
        StructureEdits.Result result = StructureEdits.target(
            source.getLevel(), controller, BlockPosArgument.getLoadedBlockPos(c, "target"));
        report(source, result);
        // Report how many blocks the previewed region would overwrite.
        if (result.ok() && controller(source, controller) != null
                && controller(source, controller).isPreviewing()) {
            com.sellatra.redstonecircuit.structure.PreviewRegion region =
                controller(source, controller).preview();
            say(source, "  "
                    + StructureRelease.occupied(source.getLevel(), region.min(), region.size())
                    + " block(s) are in the way and would be overwritten",
                net.minecraft.ChatFormatting.GRAY);
        }
        return result.ok() ? 1 : 0;
    }

    /**
     * Ends the controller's preview through StructureEdits.cancel and reports its result.
     */
    private static int previewEnd(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.cancel(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller")));
    }

    /**
     * Shows the controller's previewed region, its volume, its mode, and whether the preview is
     * armed. It returns 0 when there is no controller or nothing is being previewed. That second
     * case still prints in aqua, because it is information rather than an error.
     */
    private static int previewInfo(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        BlockPos controller = BlockPosArgument.getLoadedBlockPos(c, "controller");
        RedstoneStructureBlockEntity found = controller(source, controller);
        if (found == null) {
            return 0;
        }
        if (!found.isPreviewing()) {
            say(source, "this controller is previewing nothing", net.minecraft.ChatFormatting.AQUA);
            return 0;
        }
        com.sellatra.redstonecircuit.structure.PreviewRegion region = found.preview();
        say(source, "previewing " + region.describe() + " (" + region.volume() + " block(s)), mode "
                + found.mode() + (found.isPreviewArmed()
                    ? ", CONFIRMED - the next operation does it" : ", nothing has happened to the world yet"),
            net.minecraft.ChatFormatting.AQUA);
        // The region is checked against the configured payload limits and the level's build height
        // range. A refusal adds one red line, but the command still returns 1, because the info
        // itself was shown.
        var refusal = region.refusal(RCConfig.structurePayloadLimits(), source.getLevel().getMinBuildHeight(),
            source.getLevel().getMaxBuildHeight());
        if (refusal.isPresent()) {
            say(source, "  this region cannot be used: " + refusal.get(),
                net.minecraft.ChatFormatting.RED);
        }
        return 1;
    }

    /**
     * The `min` position becomes the region's new minimum corner. The resize and the refusal
     * checks are left to StructureEdits.movePreview.
     */
    private static int previewMove(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.movePreview(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"),
            BlockPosArgument.getLoadedBlockPos(c, "min")));
    }

    /**
     * Each axis is already limited to 1 to 512 by the argument type. For example, `size 4 3 8`
     * reaches resizePreview as Vec3i(4, 3, 8).
     */
    private static int previewSize(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.resizePreview(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"),
            new Vec3i(IntegerArgumentType.getInteger(c, "x"),
                      IntegerArgumentType.getInteger(c, "y"),
                      IntegerArgumentType.getInteger(c, "z"))));
    }

    // -------------------------------------------------------------- capture

    private static int tier(CommandContext<CommandSourceStack> c, boolean copy)
            throws CommandSyntaxException {
        // `copy` calls this with true and `cut` with false. The player is passed along and is null
        // when the command runs from the console.
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.setTier(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"), copy,
            source.getPlayer()));
    }

    // -------------------------------------------------------------- face table

    private static int listFaces(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Prints the face activation table one face at a time, in Direction enum order, skipping
        // faces with no entries. Each entry shows as `local@strength`: a north entry at local (1,
        // 0, 2) with strength 15 prints `  north -> 1, 0, 2@15 `. It returns the total entry
        // count, so an empty table gives 0.
        CommandSourceStack source = c.getSource();
        BlockPos controller = BlockPosArgument.getLoadedBlockPos(c, "controller");
        RedstoneStructureBlockEntity found = controller(source, controller);
        if (found == null) {
            return 0;
        }
        say(source, "io mode " + found.ioMode()
                + "; a face with no entries does nothing when it is energized",
            net.minecraft.ChatFormatting.AQUA);
        int total = 0;
        for (Direction face : Direction.values()) {
            java.util.List<ActivationTable.FaceEntry> entries =
                ActivationTable.entries(found.faces(), face);
            total += entries.size();
            if (!entries.isEmpty()) {
                StringBuilder line = new StringBuilder("  " + face.getName() + " -> ");
                for (ActivationTable.FaceEntry entry : entries) {
                    line.append(entry.localPos().toShortString()).append('@')
                        .append(entry.strength()).append(' ');
                }
                say(source, line.toString(), net.minecraft.ChatFormatting.GRAY);
            }
        }
        say(source, total + " cell(s) in the table, in selection-local coordinates",
            net.minecraft.ChatFormatting.GRAY);
        return total;
    }

    /**
     * Offers the six direction names, such as north or up, while the face argument is being typed.
     */
    private static CompletableFuture<Suggestions> suggestFaces(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder builder) {
        for (Direction face : Direction.values()) {
            builder.suggest(face.getName());
        }
        return builder.buildFuture();
    }

    /**
     * Matches the typed word against the direction names ignoring case, so `NORTH` and `north`
     * both give Direction.NORTH. On no match it prints the list of valid names and returns null,
     * and every caller then returns 0 without touching the controller.
     */
    @Nullable
    private static Direction face(CommandSourceStack source, String name) {
        for (Direction direction : Direction.values()) {
            if (direction.getName().equalsIgnoreCase(name)) {
                return direction;
            }
        }
        say(source, "'" + name + "' is not a face: use north, east, south, west, up or down",
            net.minecraft.ChatFormatting.RED);
        return null;
    }

    /**
     * The face name is checked before the controller position is read. A bad face therefore stops
     * the command even when the controller position is also wrong.
     */
    private static int clearFace(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        Direction face = face(source, StringArgumentType.getString(c, "face"));
        if (face == null) {
            return 0;
        }
        return report(source, StructureEdits.clearFace(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"), face));
    }

    /**
     * The cell is read as an ordinary loaded world position. Anything beyond that, including how
     * it becomes the table's local coordinates, is left to StructureEdits.setFaceEntry.
     */
    private static int setFaceEntry(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        Direction face = face(source, StringArgumentType.getString(c, "face"));
        if (face == null) {
            return 0;
        }
        return report(source, StructureEdits.setFaceEntry(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"), face,
            BlockPosArgument.getLoadedBlockPos(c, "cell"),
            IntegerArgumentType.getInteger(c, "strength")));
    }

    // ----------------------------------------------------------------- info

    private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Describes whatever sits at pos. It tries a controller first and then a placed structure
        // block, and prints red and returns 0 when pos is neither. For a controller it shows mode,
        // tier, io mode and preview state, and, when the controller holds a pending product, that
        // product's name, id and preview.
        CommandSourceStack source = c.getSource();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        if (source.getLevel().getBlockEntity(pos) instanceof RedstoneStructureBlockEntity found) {
            say(source, "controller at " + pos.toShortString()
                    + ": mode " + found.mode() + ", tier " + found.tier()
                    + ", io " + found.ioMode()
                    + ", previewing "
                    + (found.isPreviewing()
                        ? found.preview().describe() + (found.isPreviewArmed() ? " CONFIRMED" : "")
                        : "nothing"),
                net.minecraft.ChatFormatting.AQUA);
            com.sellatra.redstonecircuit.structure.StructureProductData pending =
                found.pending();
            say(source, pending == null ? "  holding nothing"
                    : "  holding " + pending.name() + " (" + pending.id() + ")",
                net.minecraft.ChatFormatting.GRAY);
            if (pending != null) {
                say(source, "  preview: " + StructureActions.describe(pending),
                    net.minecraft.ChatFormatting.GRAY);
            }
            // `entr(ies)` and `row(s)` are printed as they are, with no check for singular or
            // plural.
            say(source, "  face table: " + countFaceEntries(found.faces())
                    + " cell(s), manual panel " + found.manual().size()
                    + " entr(ies), output " + found.output().size() + " row(s)",
                net.minecraft.ChatFormatting.GRAY);
            return 1;
        }
        // This branch runs only when pos is not a controller. A missing structure block still
        // prints its preview and table counts, taken from whatever asProduct and faces return.
        if (source.getLevel().getBlockEntity(pos) instanceof StructureBlockEntity product) {
            say(source, "structure at " + pos.toShortString() + ": "
                    + (product.isMissing()
                        ? "MISSING - no id, or its file is not in this save (the placeholder case)"
                        : product.structureName() + " (" + product.structureId() + ") "
                            + product.size().getX() + "x" + product.size().getY() + "x"
                            + product.size().getZ()),
                net.minecraft.ChatFormatting.AQUA);
            say(source, "  preview: " + StructureActions.describe(product.asProduct()),
                net.minecraft.ChatFormatting.GRAY);
            say(source, "  face table: " + countFaceEntries(product.faces())
                    + " cell(s), output " + product.output().size() + " row(s); plot "
                    + product.plotIndex(), net.minecraft.ChatFormatting.GRAY);
            return 1;
        }
        say(source, "nothing of ours at " + pos.toShortString(), net.minecraft.ChatFormatting.RED);
        return 0;
    }

    // ----------------------------------------------------------------- manual

    private static int listManual(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Lists the manual panel with each entry's index in brackets. That index is the one
        // `manual remove` takes. It returns the entry count, so an empty panel gives 0.
        CommandSourceStack source = c.getSource();
        BlockPos controller = BlockPosArgument.getLoadedBlockPos(c, "controller");
        RedstoneStructureBlockEntity found = controller(source, controller);
        if (found == null) {
            return 0;
        }
        say(source, "io mode " + found.ioMode() + "; keys do something only in manual mode ("
                + IoMode.MANUAL.getSerializedName() + ")", net.minecraft.ChatFormatting.AQUA);
        java.util.List<ActivationTable.ManualEntry> manual = found.manual();
        for (int index = 0; index < manual.size(); index++) {
            ActivationTable.ManualEntry entry = manual.get(index);
            say(source, "  [" + index + "] " + entry.key() + " -> "
                    + entry.localPos().toShortString() + "@" + entry.strength()
                    + (entry.label().isEmpty() ? "" : " (" + entry.label() + ")"),
                net.minecraft.ChatFormatting.GRAY);
        }
        // The limit shown is read from RCConfig on each call. This listing does not enforce it.
        say(source, manual.size() + " entr(ies), in selection-local coordinates; the limit is "
                + RCConfig.structureManualEntryLimit(), net.minecraft.ChatFormatting.GRAY);
        return manual.size();
    }

    /**
     * Looks up the controller first, so a wrong position gets the usual red message and a 0 return
     * before StructureEdits is called. The same position argument is then read a second time for
     * clearManual.
     */
    private static int clearManual(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        BlockPos controller = BlockPosArgument.getLoadedBlockPos(c, "controller");
        RedstoneStructureBlockEntity found = controller(source, controller);
        if (found == null) {
            return 0;
        }
        return report(source, StructureEdits.clearManual(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller")));
    }

    /**
     * `label` is an empty string when the command was typed without one. The key is a single word,
     * so keys contain no spaces.
     */
    private static int addManual(CommandContext<CommandSourceStack> c, String label)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.setManualEntry(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"),
            StringArgumentType.getString(c, "key"),
            BlockPosArgument.getLoadedBlockPos(c, "cell"),
            IntegerArgumentType.getInteger(c, "strength"), label));
    }

    /**
     * `entry` is the bracketed index that `manual list` prints. An index past the end of the list
     * is left to StructureEdits.clearManualEntry.
     */
    private static int removeManual(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.clearManualEntry(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"),
            IntegerArgumentType.getInteger(c, "entry")));
    }

    // ------------------------------------------------------------------ output

    private static int listOutput(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Lists the output rows with their indices. While a region is previewed, each local cell
        // is also shown in world coordinates by offsetting it from the region's minimum corner.
        // For example, min (10, 64, -5) and local (1, 2, 3) give world (11, 66, -2). It returns
        // the row count.
        CommandSourceStack source = c.getSource();
        BlockPos controller = BlockPosArgument.getLoadedBlockPos(c, "controller");
        RedstoneStructureBlockEntity found = controller(source, controller);
        if (found == null) {
            return 0;
        }
        say(source, "output: while a watched cell carries a signal (any non-zero counts), its"
                + " face answers with the row's strength; nothing latches and nothing fires once",
            net.minecraft.ChatFormatting.AQUA);
        java.util.List<ActivationTable.OutputEntry> output = found.output();
        // min stays null when nothing is previewed. That null selects the local-only form of each
        // line below.
        BlockPos min = found.isPreviewing() ? found.preview().min() : null;
        for (int index = 0; index < output.size(); index++) {
            ActivationTable.OutputEntry entry = output.get(index);
            // Without a previewed region only the local position can be shown.
            String where = min == null ? entry.localPos().toShortString() + " (local; no region is selected)"
                : min.offset(entry.localPos()).toShortString()
                    + " (local " + entry.localPos().toShortString() + ")";
            say(source, "  [" + index + "] " + entry.face().getName() + " <- "
                    + where + " answers " + entry.strength(),
                net.minecraft.ChatFormatting.GRAY);
        }
        say(source, output.size() + " row(s); several rows may watch one face, and the stronger one wins",
            net.minecraft.ChatFormatting.GRAY);
        return output.size();
    }

    /**
     * Removes every output row through StructureEdits.clearOutput. Unlike clearManual, it does not
     * look up the controller first.
     */
    private static int clearOutput(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.clearOutput(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller")));
    }

    /**
     * Argument order here is cell, then face, then strength, which differs from `face set` (face,
     * then cell). The Brigadier tree in attach matches this order.
     */
    private static int addOutput(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        Direction face = face(source, StringArgumentType.getString(c, "face"));
        if (face == null) {
            return 0;
        }
        return report(source, StructureEdits.setOutputEntry(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"),
            BlockPosArgument.getLoadedBlockPos(c, "cell"), face,
            IntegerArgumentType.getInteger(c, "strength")));
    }

    /**
     * A row is identified by its cell and face together. Whether no match counts as a failure is
     * decided by StructureEdits.clearOutputEntry.
     */
    private static int removeOutput(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        Direction face = face(source, StringArgumentType.getString(c, "face"));
        if (face == null) {
            return 0;
        }
        return report(source, StructureEdits.clearOutputEntry(
            source.getLevel(), BlockPosArgument.getLoadedBlockPos(c, "controller"),
            BlockPosArgument.getLoadedBlockPos(c, "cell"), face));
    }

    /**
     * Presses one manual entry on the block at pos, with entry being an index limited to 0 to 128
     * while parsing. The player may be null from the console and is passed on.
     */
    private static int pressManual(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        return report(source, StructureEdits.pressManual(
            source.getLevel(), source.getPlayer(),
            BlockPosArgument.getLoadedBlockPos(c, "pos"),
            IntegerArgumentType.getInteger(c, "entry")));
    }

    /**
     * Sums the entry lists that ActivationTable.entries returns for each of the six directions.
     * `info` uses this total for both controllers and placed structure blocks.
     */
    private static int countFaceEntries(java.util.Map<Direction, java.util.List<ActivationTable.FaceEntry>> faces) {
        int total = 0;
        for (Direction face : Direction.values()) {
            total += ActivationTable.entries(faces, face).size();
        }
        return total;
    }

    // ---------------------------------------------------------------- library

    private static int list(CommandContext<CommandSourceStack> c) {
        // Copies the store's headers into a new list before sorting, so the store's own list is
        // left in its order. The sort ignores case, so `adder` comes before `Bus`. Files the store
        // could not read are only counted, in a yellow line, and the command returns the number of
        // structures listed.
        CommandSourceStack source = c.getSource();
        StructureWorldStore store = store(source);
        java.util.List<PayloadHeader> headers =
            new java.util.ArrayList<>(store.headers());
        headers.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        say(source, headers.size() + " structure(s) in " + store.structuresDirectory(),
            net.minecraft.ChatFormatting.AQUA);
        for (PayloadHeader header : headers) {
            say(source, "  " + header.name() + "  " + header.size().getX() + "x"
                    + header.size().getY() + "x" + header.size().getZ() + "  "
                    + header.uuid(), net.minecraft.ChatFormatting.GRAY);
        }
        int unreadable = store.unreadable();
        if (unreadable > 0) {
            say(source, "  " + unreadable + " file(s) could not be read and are not listed",
                net.minecraft.ChatFormatting.YELLOW);
        }
        return headers.size();
    }

    /**
     * Accepts either a UUID or a structure name. The argument is trimmed, then parsed as a UUID
     * first. A well-formed id that the store lacks fails at once, so a name that happens to look
     * like a UUID is never searched by name.
     */
    private static int dump(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        StructureWorldStore store = store(source);
        String argument = StringArgumentType.getString(c, "structure").trim();
        java.util.UUID id;
        try {
            id = java.util.UUID.fromString(argument);
            if (!store.contains(id)) {
                say(source, "no structure " + argument + " in this save - that is the"
                        + " missing-placeholder case, not an empty structure",
                    net.minecraft.ChatFormatting.RED);
                return 0;
            }
        } catch (IllegalArgumentException notAnId) {
            java.util.List<PayloadHeader>
                named = new java.util.ArrayList<>();
            for (PayloadHeader header
                    : store.headers()) {
                if (header.name().equalsIgnoreCase(argument)) {
                    named.add(header);
                }
            }
            if (named.size() != 1) {
                say(source, named.isEmpty()
                        ? "no structure in this save is called '" + argument
                            + "' (/rc structure list shows them)"
                        : named.size() + " structures are called '" + argument
                            + "': give the id one of them has",
                    net.minecraft.ChatFormatting.RED);
                return 0;
            }
            id = named.get(0).uuid();
        }
        StructurePayload payload;
        try {
            payload = store.load(id);
        } catch (java.io.IOException unreadable) {
            say(source, "could not read " + id + ": " + unreadable, net.minecraft.ChatFormatting.RED);
            return 0;
        }
        // The dump text goes to the server log one line at a time. Chat only gets the line count
        // and the structure's name, and the preview sizes come from the same config values `give`
        // uses.
        java.util.List<String> lines = StructureDump
            .lines(payload, RCConfig.structurePreviewBytes(), RCConfig.structurePreviewCells());
        for (String line : lines) {
            RCConfig.LOGGER.info("{}", line);
        }
        say(source, "dumped " + lines.size() + " line(s) of \"" + payload.header().name()
                + "\" to the log: raw outermost layers first, then the preview's",
            net.minecraft.ChatFormatting.GREEN);
        return 1;
    }

    /**
     * Suggests structure names, not ids. Names with spaces still work because `dump` reads a
     * greedy string.
     */
    private static CompletableFuture<Suggestions> suggestStructures(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder builder) {
        for (PayloadHeader header
                : store(c.getSource()).headers()) {
            builder.suggest(header.name());
        }
        return builder.buildFuture();
    }

    /**
     * Parses a structure id. On bad input it prints a red line and returns null, which give and
     * export check for before doing anything else.
     */
    private static java.util.UUID id(CommandSourceStack source, String argument) {
        try {
            return java.util.UUID.fromString(argument);
        } catch (IllegalArgumentException notAnId) {
            say(source, "'" + argument + "' is not a structure id", net.minecraft.ChatFormatting.RED);
            return null;
        }
    }

    /**
     * Checks happen in this order: the id must parse, the payload must load, then a player must be
     * running the command. A console caller with a valid id is therefore refused only after the
     * load. The item is built from the payload with the configured preview sizes, and if the
     * inventory will not take it, it is dropped into the world at the player instead.
     */
    private static int give(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        java.util.UUID id = id(source, StringArgumentType.getString(c, "id"));
        if (id == null) {
            return 0;
        }
        StructurePayload payload =
            store(source).loadOrNull(id);
        if (payload == null) {
            say(source, "no readable structure " + id + " in this save - that is the"
                    + " missing-placeholder case, not an empty structure", net.minecraft.ChatFormatting.RED);
            return 0;
        }
        if (source.getPlayer() == null) {
            say(source, "a player has to run this: the item goes into their inventory",
                net.minecraft.ChatFormatting.RED);
            return 0;
        }
        net.minecraft.world.item.ItemStack stack =
            com.sellatra.redstonecircuit.RCRegistry.structureStack(
                com.sellatra.redstonecircuit.structure.StructureProductData.of(
                    payload, RCConfig.structurePreviewBytes(), RCConfig.structurePreviewCells()));
        if (!source.getPlayer().addItem(stack)) {
            source.getPlayer().drop(stack, false);
        }
        say(source, "gave " + payload.header().name(), net.minecraft.ChatFormatting.GREEN);
        return 1;
    }

    /**
     * Exports by id only; a name is not accepted here. Any IOException from exportTo is printed in
     * red with a 0 return, and success prints the path that was written.
     */
    private static int export(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        java.util.UUID id = id(source, StringArgumentType.getString(c, "id"));
        if (id == null) {
            return 0;
        }
        try {
            java.nio.file.Path written = store(source).exportTo(id);
            say(source, "exported to " + written, net.minecraft.ChatFormatting.GREEN);
            return 1;
        } catch (java.io.IOException failed) {
            say(source, "export failed: " + failed, net.minecraft.ChatFormatting.RED);
            return 0;
        }
    }

    /**
     * Imports a bare file name out of the exports directory; anything that
     * looks like a path is refused.
     */
    private static int importStructure(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        String file = StringArgumentType.getString(c, "file");
        // These checks run on the raw argument, so a plain name containing two dots in a row, such
        // as `a..b`, is refused as well.
        if (file.contains("/") || file.contains("\\") || file.contains("..")) {
            say(source, "give a file name, not a path", net.minecraft.ChatFormatting.RED);
            return 0;
        }
        StructureWorldStore store = store(source);
        // `.nbt` is appended only when it is missing, so `adder` and `adder.nbt` both resolve to
        // exports/adder.nbt.
        java.nio.file.Path sourceFile = store.exportsDirectory()
            .resolve(file.endsWith(".nbt") ? file : file + ".nbt");
        try {
            java.util.UUID imported = store.importFrom(sourceFile);
            // The payload is loaded again only to show its name. If that load fails, the message
            // still reports the imported id and the command still counts as a success.
            StructurePayload payload =
                store.loadOrNull(imported);
            say(source, "imported as " + imported
                    + (payload == null ? "" : " (" + payload.header().name() + ")"),
                net.minecraft.ChatFormatting.GREEN);
            return 1;
        } catch (java.io.IOException failed) {
            say(source, "import failed: " + failed, net.minecraft.ChatFormatting.RED);
            return 0;
        }
    }

    // --------------------------------------------------------------- release

    private static int jobs(CommandContext<CommandSourceStack> c) {
        // Lists the release jobs StructureRelease reports, each with its name, origin and
        // placed/total block count. It returns the job count, so when none are running it prints a
        // grey line and returns 0.
        CommandSourceStack source = c.getSource();
        java.util.List<StructureRelease.Job> jobs = StructureRelease.jobs();
        if (jobs.isEmpty()) {
            say(source, "no release is running", net.minecraft.ChatFormatting.GRAY);
            return 0;
        }
        for (StructureRelease.Job job : jobs) {
            say(source, "  " + job.name() + " at " + job.origin().toShortString() + ": "
                    + job.placed() + "/" + job.total() + " block(s)",
                net.minecraft.ChatFormatting.GRAY);
        }
        return jobs.size();
    }

    /**
     * Gives a placed structure block its own pocket plot. It refuses, with a 0 return, when pos
     * holds no structure block, when the block has no structure id, when its plot index is already
     * zero or more, or when the payload cannot be read. A negative plot index is what counts here
     * as having no plot.
     */
    private static int materialize(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        if (!(source.getLevel().getBlockEntity(pos) instanceof StructureBlockEntity product)) {
            say(source, "no structure block at " + pos.toShortString(), net.minecraft.ChatFormatting.RED);
            return 0;
        }
        if (product.isMissing()) {
            say(source, "this structure block holds no structure id (the placeholder case)",
                net.minecraft.ChatFormatting.RED);
            return 0;
        }
        if (product.plotIndex() >= 0) {
            say(source, "it is already in pocket plot " + product.plotIndex(),
                net.minecraft.ChatFormatting.YELLOW);
            return 0;
        }
        StructureWorldStore store = store(source);
        StructurePayload payload =
            store.loadOrNull(product.structureId());
        if (payload == null) {
            say(source, "MISSING: no readable structure " + product.structureId()
                    + " in this save", net.minecraft.ChatFormatting.RED);
            return 0;
        }
        // PocketMaterializer gets the payload, the configured capture context shell, the dimension
        // key and the block's position. A refusal comes back in the result rather than as an
        // exception.
        com.sellatra.redstonecircuit.structure.pocket.PocketMaterializer.Result result =
            com.sellatra.redstonecircuit.structure.pocket.PocketMaterializer.materialize(
                source.getLevel(), payload, RCConfig.structureCaptureContextShell(),
                source.getLevel().dimension(), pos);
        if (!result.materialized()) {
            say(source, "could not give it a pocket: " + result.refusal(), net.minecraft.ChatFormatting.RED);
            return 0;
        }
        // The plot index is stored on the block only after a successful materialize, so a refused
        // attempt leaves the block able to try again.
        product.setPlotIndex(result.plot());
        say(source, "structure " + product.structureName() + " is now running in pocket plot "
                + result.plot() + " (" + result.blocks() + " block(s))",
            net.minecraft.ChatFormatting.GREEN);
        return 1;
    }

    /**
     * The class only holds static command handlers, so this private constructor is its only
     * constructor and nothing else can create one.
     */
    private StructureCommand() {
    }
}
