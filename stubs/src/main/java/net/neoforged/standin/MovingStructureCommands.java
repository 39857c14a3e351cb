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
package net.neoforged.standin;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

final class MovingStructureCommands {
    private final List<ServerSubLevel> subLevels = new ArrayList<>();
    private final List<ControlledContraptionEntity> contraptions = new ArrayList<>();

    private MovingStructureCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        MovingStructureCommands commands = new MovingStructureCommands();
        if (ModList.get().isLoaded("sable")) {
            dispatcher.register(commands.root("sable", commands::assembleSubLevel, commands::moveSubLevel,
                    commands::disassembleSubLevel));
        }
        if (ModList.get().isLoaded("create")) {
            dispatcher.register(commands.root("create", commands::assembleContraption, commands::moveContraption,
                    commands::disassembleContraption));
        }
    }

    private interface Step {
        String run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException;
    }

    private LiteralArgumentBuilder<CommandSourceStack> root(String name, Step assemble, Step move, Step disassemble) {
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

    private static com.mojang.brigadier.Command<CommandSourceStack> reply(Step step) {
        return context -> {
            String text = step.run(context);
            context.getSource().sendSuccess(() -> Component.literal(text), false);
            return 1;
        };
    }

    private String assembleSubLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos from = BlockPosArgument.getBlockPos(context, "from");
        BlockPos to = BlockPosArgument.getBlockPos(context, "to");
        List<BlockPos> blocks = new ArrayList<>();
        BlockPos.betweenClosed(from, to).forEach(pos -> blocks.add(pos.immutable()));
        ServerSubLevel subLevel = SubLevelAssemblyHelper.assembleBlocks(context.getSource().getLevel(), from, blocks,
                new BoundingBox3i(from, to));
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
        List<BlockPos> blocks = new ArrayList<>();
        BlockPos.betweenClosed(from, BlockPosArgument.getBlockPos(context, "to"))
                .forEach(pos -> blocks.add(pos.immutable()));
        var level = context.getSource().getLevel();
        Contraption contraption = new Contraption();
        if (!contraption.assemble(level, from, blocks)) {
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

    private static <T> T pick(List<T> assembled, CommandContext<CommandSourceStack> context, String what) {
        int n = IntegerArgumentType.getInteger(context, "n");
        if (n > assembled.size()) {
            throw new IllegalArgumentException("no " + what + " #" + n + " was assembled in this world");
        }
        return assembled.get(n - 1);
    }
}
