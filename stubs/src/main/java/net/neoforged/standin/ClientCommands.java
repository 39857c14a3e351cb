// Part of the stand-in host: console commands for the person at the client running in this process (single player),
// doing with the open screen what the mouse and keyboard would:
//   client screen                 print the open screen: what it draws, then its text fields by number (red ones marked)
//   client click <label> [#<n>]   click the visible, active button with that label (the n-th of them, from 1)
//   client type <field> <text>    click text field <field>, clear it and type the text
//   client scroll <rows>          turn the mouse wheel over the screen (down for positive rows), then print it
//   client close                  press Escape
//   client config <modid>         open the mod's config screen as the mod list's config button does
//   client jade <x> <y> <z>       print the lines Jade shows for the block (when Jade is loaded)
//   client tooltip [head]         print the tooltip of the held item (or of the worn helmet), as hovering it shows
//   client frame                  print the block entities the last frame drew and the vertices each one drew
//   client mods                   open NeoForge's mod list and print the mod names it draws
package net.neoforged.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.ModListScreen;
import snownee.jade.impl.WailaClientRegistration;

final class ClientCommands {
    private static final int RED = 0xFF5555;
    private static final Pattern NTH = Pattern.compile("(.*) #(\\d+)");

    private ClientCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("client")
                .then(Commands.literal("screen").executes(context -> reply(context, describe(screen()))))
                .then(Commands.literal("click")
                        .then(Commands.argument("label", StringArgumentType.greedyString()).executes(context -> {
                            String label = StringArgumentType.getString(context, "label");
                            Matcher nth = NTH.matcher(label);
                            String text = nth.matches() ? nth.group(1) : label;
                            Button button = widgets(screen(), Button.class).stream()
                                    .filter(b -> b.visible && b.active && b.getMessage().getString().equals(text))
                                    .skip(nth.matches() ? Integer.parseInt(nth.group(2)) - 1 : 0)
                                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no button " + label));
                            screen().mouseClicked(button.getX() + 1, button.getY() + 1, 0);
                            return reply(context, "Clicked " + label);
                        })))
                .then(Commands.literal("type")
                        .then(Commands.argument("field", IntegerArgumentType.integer(0))
                                .then(Commands.argument("text", StringArgumentType.greedyString()).executes(context -> {
                                    Screen screen = screen();
                                    EditBox field = widgets(screen, EditBox.class)
                                            .get(IntegerArgumentType.getInteger(context, "field"));
                                    screen.mouseClicked(field.getX() + 1, field.getY() + 1, 0);
                                    field.moveCursorToEnd();
                                    while (!field.getValue().isEmpty()) {
                                        screen.keyPressed(259, 0, 0);
                                    }
                                    for (char typed : StringArgumentType.getString(context, "text").toCharArray()) {
                                        screen.charTyped(typed, 0);
                                    }
                                    return reply(context, "Typed " + field.getValue());
                                }))))
                .then(Commands.literal("scroll")
                        .then(Commands.argument("rows", IntegerArgumentType.integer()).executes(context -> {
                            Screen screen = screen();
                            int rows = IntegerArgumentType.getInteger(context, "rows");
                            for (int i = 0; i < Math.abs(rows); i++) {
                                screen.mouseScrolled(screen.width / 2.0, screen.height / 4.0, 0, -Math.signum(rows));
                            }
                            return reply(context, describe(screen));
                        })))
                .then(Commands.literal("close").executes(context -> {
                    screen().keyPressed(256, 0, 0);
                    return reply(context, "Pressed Escape; open screen: " + Minecraft.getInstance().screen);
                }))
                .then(Commands.literal("config")
                        .then(Commands.argument("modid", StringArgumentType.word()).executes(context -> {
                            ModContainer mod = ModList.get().getModContainerById(StringArgumentType.getString(context,
                                    "modid")).orElseThrow();
                            IConfigScreenFactory factory = mod.getCustomExtension(IConfigScreenFactory.class)
                                    .orElseThrow(() -> new IllegalArgumentException("the mod has no config screen"));
                            Minecraft.getInstance().setScreen(factory.createScreen(mod, Minecraft.getInstance().screen));
                            return reply(context, describe(screen()));
                        })))
                .then(Commands.literal("jade")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(context -> {
                            List<String> lines = new ArrayList<>();
                            for (Component line : WailaClientRegistration.instance().tooltip(
                                    Minecraft.getInstance().level, BlockPosArgument.getBlockPos(context, "pos"))) {
                                lines.add(line.getString());
                            }
                            return reply(context, "Jade: " + String.join(" | ", lines));
                        })))
                .then(Commands.literal("tooltip").executes(context -> tooltip(context, EquipmentSlot.MAINHAND))
                        .then(Commands.literal("head").executes(context -> tooltip(context, EquipmentSlot.HEAD))))
                .then(Commands.literal("frame").executes(context -> {
                    List<String> drawn = new ArrayList<>();
                    for (Map.Entry<BlockEntity, Long> entry : Minecraft.getInstance().drawnBlockEntities().entrySet()) {
                        drawn.add(entry.getKey().getBlockPos().toShortString() + " "
                                + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entry.getKey().getType()) + ": "
                                + entry.getValue() + " vertices");
                    }
                    return reply(context, "Block entities drawn: " + String.join(" | ", drawn));
                }))
                .then(Commands.literal("mods").executes(context -> {
                    Minecraft.getInstance().setScreen(new ModListScreen(Minecraft.getInstance().screen));
                    return reply(context, describe(screen()));
                })));
    }

    /** The lines the player sees hovering the item in the slot. */
    private static int tooltip(CommandContext<CommandSourceStack> context, EquipmentSlot slot) {
        Player player = Minecraft.getInstance().player;
        List<String> lines = new ArrayList<>();
        for (Component line : player.getItemBySlot(slot).getTooltipLines(Item.TooltipContext.of(player.level()), player,
                TooltipFlag.NORMAL)) {
            lines.add(line.getString());
        }
        return reply(context, "Tooltip: " + String.join(" | ", lines));
    }

    private static Screen screen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    private static String describe(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0.0F);
        StringBuilder fields = new StringBuilder();
        List<EditBox> boxes = widgets(screen, EditBox.class);
        for (int i = 0; i < boxes.size(); i++) {
            fields.append(' ').append(i).append('=').append(boxes.get(i).getValue())
                    .append(boxes.get(i).getTextColor() == RED ? " (red)" : "");
        }
        return screen.getClass().getSimpleName() + ": " + String.join(" | ", graphics.strings())
                + "\n  fields:" + fields;
    }

    private static <T> List<T> widgets(Screen screen, Class<T> type) {
        return screen.children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static int reply(CommandContext<CommandSourceStack> context, String text) {
        context.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }
}
