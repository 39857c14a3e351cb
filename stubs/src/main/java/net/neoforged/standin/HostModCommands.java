// Part of the stand-in host: console commands for what Sable and Create do in a game (no physics, no kinetics here),
// registered when the launcher reports that mod loaded (--with sable / --with create):
//   sable assemble <x1> <y1> <z1> <x2> <y2> <z2>    the blocks in that box become a new sub-level, as Sable's
//                                                   assembler makes one (numbered #1, #2, ... in this world)
//   sable move <n> <dx> <dy> <dz>                   sub-level n moves that far, as its physics would carry it
//   sable disassemble <n>                           sub-level n lands: its blocks go back where it is drawn
//   create assemble <x1> <y1> <z1> <x2> <y2> <z2>   the blocks in that box become a contraption anchored at the first
//                                                   corner, as a bearing or piston assembles one: blocks captured,
//                                                   world cells cleared, actors started, then its entity added
//   create move <n> <dx> <dy> <dz>                  contraption n moves that far
//   create disassemble <n>                          contraption n stops and lays its blocks down where it is
//   create schematic save <name> <from> <to>        the schematic and quill: the box saved as <name>.nbt in the
//                                                   client's schematics/ folder (--client)
//   create schematic instant <name> <from> <to>     the quill's instant upload: the server saves the box into the
//                                                   player's schematics/uploaded/Player folder
//   create schematic upload <file>                  a schematic table uploads the local file (--client)
//   create schematic print <file> <anchor> <rotation> <mirror>
//                                                   a creative player's instant print of an uploaded file
//   create schematicannon <pos> <file> <anchor> <rotation> <mirror>
//                                                   a schematicannon at <pos> prints the uploaded file, a block a
//                                                   server tick (rotation: none, clockwise_90, ...; mirror: none,
//                                                   left_right, front_back)
// A player's use aimed at a block a contraption draws goes to that contraption (useOnContraption), as Create's
// contraption interaction does.
package net.neoforged.standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.ServerSchematicLoader;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;
import com.simibubi.create.content.schematics.client.ClientSchematicLoader;
import com.simibubi.create.content.schematics.packet.SchematicPlacePacket;
import com.simibubi.create.foundation.utility.CreatePaths;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

final class HostModCommands {
    private final List<ServerSubLevel> subLevels = new ArrayList<>();
    private final List<ControlledContraptionEntity> contraptions = new ArrayList<>();
    private final List<SchematicannonBlockEntity> cannons = new ArrayList<>();
    private final Host host;

    private HostModCommands(Host host) {
        this.host = host;
    }

    static HostModCommands register(Host host, CommandDispatcher<CommandSourceStack> dispatcher) {
        HostModCommands commands = new HostModCommands(host);
        if (ModList.get().isLoaded("sable")) {
            dispatcher.register(root("sable", commands::assembleSubLevel, commands::moveSubLevel,
                    commands::disassembleSubLevel));
        }
        if (ModList.get().isLoaded("create")) {
            dispatcher.register(root("create", commands::assembleContraption, commands::moveContraption,
                    commands::disassembleContraption)
                    .then(Commands.literal("schematic")
                            .then(Commands.literal("save").then(box(commands::saveOnClient)))
                            .then(Commands.literal("instant").then(box(commands::saveOnServer)))
                            .then(Commands.literal("upload").then(file().executes(reply(commands::upload))))
                            .then(Commands.literal("print").then(file().then(placement(commands::print)))))
                    .then(Commands.literal("schematicannon").then(Commands.argument("pos", BlockPosArgument.blockPos())
                            .then(file().then(placement(commands::startCannon))))));
        }
        return commands;
    }

    /** One server tick of the schematicannons; a cannon that has finished, with nothing in flight, is done. */
    void tick() {
        for (SchematicannonBlockEntity cannon : cannons) {
            cannon.tick();
        }
        cannons.removeIf(cannon -> cannon.state != SchematicannonBlockEntity.State.RUNNING
                && cannon.flyingBlocks.isEmpty());
    }

    /**
     * Create's contraption interaction: a use aimed at a block a contraption draws at {@code pos} goes to that
     * contraption, with the block's local position. Null when no contraption draws a block there.
     */
    @Nullable
    static Boolean useOnContraption(ServerPlayer player, BlockPos pos, Direction face) {
        List<AbstractContraptionEntity> entities =
                player.serverLevel().getEntitiesOfClass(AbstractContraptionEntity.class, new AABB(pos));
        for (AbstractContraptionEntity entity : entities) {
            for (BlockPos local : entity.getContraption().getBlocks().keySet()) {
                if (BlockPos.containing(entity.toGlobalVector(Vec3.atCenterOf(local), 1.0F)).equals(pos)) {
                    return entity.handlePlayerInteraction(player, local, face, InteractionHand.MAIN_HAND);
                }
            }
        }
        return null;
    }

    private interface Step {
        String run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> root(String name, Step assemble, Step move,
                                                                  Step disassemble) {
        return Commands.literal(name)
                .then(Commands.literal("assemble").then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos()).executes(reply(assemble)))))
                .then(Commands.literal("move").then(number()
                        .then(Commands.argument("by", BlockPosArgument.blockPos()).executes(reply(move)))))
                .then(Commands.literal("disassemble").then(number().executes(reply(disassemble))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> number() {
        return Commands.argument("n", IntegerArgumentType.integer(1));
    }

    private static Command<CommandSourceStack> reply(Step step) {
        return context -> {
            String text = step.run(context);
            context.getSource().sendSuccess(() -> Component.literal(text), false);
            return 1;
        };
    }

    private String assembleSubLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos from = BlockPosArgument.getBlockPos(context, "from");
        BlockPos to = BlockPosArgument.getBlockPos(context, "to");
        ServerSubLevel subLevel = SubLevelAssemblyHelper.assembleBlocks(context.getSource().getLevel(), from,
                blocks(context), new BoundingBox3i(from, to));
        if (subLevel == null) {
            throw new IllegalArgumentException("nothing to assemble there, or the box does not fit in one plot");
        }
        subLevels.add(subLevel);
        return "Assembled sub-level #" + subLevels.size() + ": its plot is around "
                + subLevel.getPlot().getCenterBlock().toShortString() + ", drawn at " + from.toShortString();
    }

    private String moveSubLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerSubLevel subLevel = pick(subLevels, context, "sub-level");
        BlockPos by = BlockPosArgument.getBlockPos(context, "by");
        subLevel.logicalPose().position().add(by.getX(), by.getY(), by.getZ());
        return "Moved sub-level #" + IntegerArgumentType.getInteger(context, "n") + " by " + by.toShortString();
    }

    private String disassembleSubLevel(CommandContext<CommandSourceStack> context) {
        ServerSubLevel subLevel = pick(subLevels, context, "sub-level");
        SubLevelContainer.getContainer(context.getSource().getLevel())
                .removeSubLevel(subLevel, SubLevelRemovalReason.DISASSEMBLED);
        return "Disassembled sub-level #" + IntegerArgumentType.getInteger(context, "n")
                + ": its blocks are back in the world";
    }

    private String assembleContraption(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos from = BlockPosArgument.getBlockPos(context, "from");
        ServerLevel level = context.getSource().getLevel();
        Contraption contraption = new Contraption();
        if (!contraption.assemble(level, from, blocks(context))) {
            throw new IllegalArgumentException("nothing there can move");
        }
        contraption.removeBlocksFromWorld(level, BlockPos.ZERO);
        contraption.startMoving(level);
        ControlledContraptionEntity entity = ControlledContraptionEntity.create(level, contraption);
        level.addFreshEntity(entity);
        contraptions.add(entity);
        return "Assembled contraption #" + contraptions.size() + " at " + from.toShortString();
    }

    private String moveContraption(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ControlledContraptionEntity entity = pick(contraptions, context, "contraption");
        BlockPos by = BlockPosArgument.getBlockPos(context, "by");
        entity.setPos(entity.position().add(by.getX(), by.getY(), by.getZ()));
        return "Moved contraption #" + IntegerArgumentType.getInteger(context, "n") + " by " + by.toShortString();
    }

    private String disassembleContraption(CommandContext<CommandSourceStack> context) {
        pick(contraptions, context, "contraption").disassemble();
        return "Disassembled contraption #" + IntegerArgumentType.getInteger(context, "n")
                + ": its blocks are back in the world";
    }

    /** The cells of the box between the "from" and "to" corners. */
    private static List<BlockPos> blocks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        List<BlockPos> blocks = new ArrayList<>();
        BlockPos.betweenClosed(BlockPosArgument.getBlockPos(context, "from"),
                BlockPosArgument.getBlockPos(context, "to")).forEach(pos -> blocks.add(pos.immutable()));
        return blocks;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> box(Step save) {
        return Commands.argument("name", StringArgumentType.word())
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos()).executes(reply(save))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> file() {
        return Commands.argument("file", StringArgumentType.word());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> placement(Step step) {
        return Commands.argument("anchor", BlockPosArgument.blockPos())
                .then(Commands.argument("rotation", StringArgumentType.word())
                        .then(Commands.argument("mirror", StringArgumentType.word()).executes(reply(step))));
    }

    private String saveOnClient(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Level level = Minecraft.getInstance().level;
        if (level == null) {
            throw new IllegalArgumentException("no client is running; start with --client");
        }
        return save(context, CreatePaths.SCHEMATICS_DIR, level);
    }

    private String saveOnServer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return save(context, CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve(host.player().getGameProfile().getName()),
                context.getSource().getLevel());
    }

    private static String save(CommandContext<CommandSourceStack> context, Path dir, Level level)
            throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "name");
        SchematicExport.saveSchematic(dir, name, true, level, BlockPosArgument.getBlockPos(context, "from"),
                BlockPosArgument.getBlockPos(context, "to"));
        return "Saved " + dir.resolve(name + ".nbt");
    }

    private String upload(CommandContext<CommandSourceStack> context) {
        if (Minecraft.getInstance().level == null) {
            throw new IllegalArgumentException("no client is running; start with --client");
        }
        String file = StringArgumentType.getString(context, "file");
        ClientSchematicLoader client = new ClientSchematicLoader();
        ServerSchematicLoader server = new ServerSchematicLoader();
        client.startNewUpload(file);
        if (!client.isUploading(file)) {
            throw new IllegalArgumentException("no local schematic " + file + " to upload");
        }
        while (client.isUploading(file)) {
            client.tick(server, host.player());
        }
        return "Uploaded " + file;
    }

    private String print(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        new SchematicPlacePacket(schematic(context)).handle(host.player());
        return "Asked to print " + StringArgumentType.getString(context, "file") + " at "
                + BlockPosArgument.getBlockPos(context, "anchor").toShortString()
                + (host.player().isCreative() ? "" : " (only a creative player may)");
    }

    private String startCannon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        SchematicannonBlockEntity cannon = new SchematicannonBlockEntity(null, pos, Blocks.STONE.defaultBlockState());
        cannon.setLevel(context.getSource().getLevel());
        cannon.initializePrinter(schematic(context));
        if (cannon.state != SchematicannonBlockEntity.State.RUNNING) {
            throw new IllegalArgumentException("the schematicannon cannot print that: " + cannon.statusMsg);
        }
        cannons.add(cannon);
        return "The schematicannon at " + pos.toShortString() + " prints "
                + StringArgumentType.getString(context, "file");
    }

    private ItemStack schematic(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ItemStack stack = SchematicItem.create(context.getSource().getLevel(),
                StringArgumentType.getString(context, "file"), host.player().getGameProfile().getName());
        stack.set(AllDataComponents.SCHEMATIC_ANCHOR, BlockPosArgument.getBlockPos(context, "anchor"));
        stack.set(AllDataComponents.SCHEMATIC_ROTATION, Rotation.valueOf(word(context, "rotation")));
        stack.set(AllDataComponents.SCHEMATIC_MIRROR, Mirror.valueOf(word(context, "mirror")));
        return stack;
    }

    private static String word(CommandContext<CommandSourceStack> context, String name) {
        return StringArgumentType.getString(context, name).toUpperCase(Locale.ROOT);
    }

    private static <T> T pick(List<T> assembled, CommandContext<CommandSourceStack> context, String what) {
        int n = IntegerArgumentType.getInteger(context, "n");
        if (n > assembled.size()) {
            throw new IllegalArgumentException("no " + what + " #" + n + " was assembled in this world");
        }
        return assembled.get(n - 1);
    }
}
