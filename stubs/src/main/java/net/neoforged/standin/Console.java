// Part of the stand-in host: the server console. Lines go to the server's command dispatcher, as on a dedicated
// server; the host adds only the plain commands needed to build a rig and read it back:
//   setblock <x> <y> <z> <block[prop=value,...]>     place a block state (neighbours are updated)
//   tick <count>                                     run that many server ticks now
//   inspect <x> <y> <z>                              print the state, the signal it gives toward each side, the
//                                                    direct signal and the best signal it receives
//   player hold <item>|empty [count]                 hand the stand-in player (joined on first use) an item
//   player use <x> <y> <z> <face> [sneak]            use the held item (or the empty hand) on a block face
//   player break <x> <y> <z>                         break a block as the player
//   player move <x> <y> <z>                          have the player stand in that cell
//   player armour head <item>|empty                  wear an item on the head
//   player run <command>                             run a command as the player (feedback printed here)
//   save                                             save the world
// Feedback is printed, and kept for the caller of execute(), with what the player was told ("[to Player] ...").
package net.neoforged.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Console implements CommandSource {
    private final Host host;
    private final MinecraftServer server;
    private final List<String> output = new ArrayList<>();

    Console(Host host) {
        this.host = host;
        this.server = host.server();
    }

    /** Runs one console line; returns the feedback it printed. */
    public List<String> execute(String line) {
        output.clear();
        String command = line.strip();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSource(this), command);
        ServerPlayer player = host.existingPlayer();
        if (player != null) {
            for (Component message : player.messages()) {
                sendSystemMessage(Component.literal("[to Player] " + message.getString()));
            }
            player.messages().clear();
        }
        return List.copyOf(output);
    }

    @Override
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        output.add(text);
        System.out.println(text);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    private ServerPlayer player() {
        return host.player();
    }

    void registerHostCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("state", StringArgumentType.greedyString())
                                .executes(this::setBlock))));
        dispatcher.register(Commands.literal("tick")
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 100000)).executes(context -> {
                    int count = IntegerArgumentType.getInteger(context, "count");
                    host.tick(count);
                    return reply(context, "Ran " + count + " tick(s); game time " + server.overworld().getGameTime());
                })));
        dispatcher.register(Commands.literal("inspect")
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(this::inspect)));
        dispatcher.register(Commands.literal("save").executes(context -> {
            server.saveEverything(false, true, true);
            return reply(context, "Saved the world");
        }));
        LiteralArgumentBuilder<CommandSourceStack> playerRoot = Commands.literal("player");
        playerRoot.then(Commands.literal("hold")
                .then(Commands.argument("item", StringArgumentType.greedyString()).executes(this::hold)));
        playerRoot.then(Commands.literal("use")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("face", StringArgumentType.word())
                                .executes(context -> use(context, false))
                                .then(Commands.literal("sneak").executes(context -> use(context, true))))));
        playerRoot.then(Commands.literal("break")
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(context -> {
                    BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
                    boolean broken = player().gameMode.destroyBlock(pos);
                    return reply(context, (broken ? "Broke " : "Could not break ") + pos.toShortString());
                })));
        playerRoot.then(Commands.literal("move")
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(context -> {
                    BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
                    player().moveTo(Vec3.atBottomCenterOf(pos));
                    return reply(context, "The player stands in " + pos.toShortString());
                })));
        playerRoot.then(Commands.literal("run")
                .then(Commands.argument("command", StringArgumentType.greedyString()).executes(context -> {
                    ServerPlayer user = player();
                    CommandSourceStack asPlayer = new CommandSourceStack(this, user.position(), user.serverLevel(), 4,
                            user.getName().getString(), user.getName(), server, user);
                    server.getCommands().performPrefixedCommand(asPlayer, StringArgumentType.getString(context, "command"));
                    return 1;
                })));
        playerRoot.then(Commands.literal("armour").then(Commands.literal("head")
                .then(Commands.argument("item", StringArgumentType.greedyString()).executes(context -> {
                    ItemStack stack = stack(StringArgumentType.getString(context, "item").strip(), 1);
                    player().setItemSlot(EquipmentSlot.HEAD, stack);
                    return reply(context, "The player wears " + describe(stack) + " on the head");
                }))));
        dispatcher.register(playerRoot);
    }

    private int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        BlockState state = parseState(StringArgumentType.getString(context, "state"));
        ServerLevel level = context.getSource().getLevel();
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return reply(context, "Placed " + state + " at " + pos.toShortString());
    }

    private int inspect(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        ServerLevel level = context.getSource().getLevel();
        StringBuilder signal = new StringBuilder();
        StringBuilder direct = new StringBuilder();
        for (Direction direction : Direction.values()) {
            signal.append(' ').append(direction.getName()).append('=').append(level.getSignal(pos, direction));
            direct.append(' ').append(direction.getName()).append('=').append(level.getDirectSignal(pos, direction));
        }
        return reply(context, pos.toShortString() + ": " + level.getBlockState(pos) + " | signal" + signal
                + " | direct" + direct + " | receives " + level.getBestNeighborSignal(pos));
    }

    private int hold(CommandContext<CommandSourceStack> context) {
        String[] words = StringArgumentType.getString(context, "item").strip().split("\\s+");
        ItemStack stack = stack(words[0], words.length > 1 ? Integer.parseInt(words[1]) : 1);
        player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        return reply(context, "The player holds " + describe(stack));
    }

    private int use(CommandContext<CommandSourceStack> context, boolean sneak) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        Direction face = Direction.byName(StringArgumentType.getString(context, "face").toLowerCase(Locale.ROOT));
        if (face == null) {
            throw new IllegalArgumentException("no such face; use down, up, north, south, west or east");
        }
        ServerPlayer user = player();
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        user.moveTo(at.x + face.getStepX(), at.y + face.getStepY(), at.z + face.getStepZ());
        user.setShiftKeyDown(sneak);
        ItemStack held = user.getMainHandItem();
        String before = describe(held);
        var result = user.gameMode.useItemOn(user, user.serverLevel(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(at, face, pos, false));
        user.setShiftKeyDown(false);
        return reply(context, "Used " + before + " on " + pos.toShortString() + " " + face.getName()
                + (sneak ? " sneaking" : "") + ": " + result + "; now " + user.serverLevel().getBlockState(pos)
                + ", holding " + describe(user.getMainHandItem()));
    }

    private static int reply(CommandContext<CommandSourceStack> context, String text) {
        context.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    private static ItemStack stack(String item, int count) {
        if (item.equals("empty")) {
            return ItemStack.EMPTY;
        }
        ResourceLocation id = ResourceLocation.parse(item);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(id), count);
    }

    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "an empty hand" : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /** Parses {@code namespace:block[property=value,...]}. */
    static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        ResourceLocation id = ResourceLocation.parse(bracket < 0 ? text.strip() : text.substring(0, bracket).strip());
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("unknown block " + id);
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            String body = text.substring(bracket + 1, text.lastIndexOf(']'));
            for (String pair : body.split(",")) {
                if (pair.isBlank()) {
                    continue;
                }
                String[] parts = pair.split("=", 2);
                Property<?> property = block.getStateDefinition().getProperty(parts[0].strip());
                if (property == null || parts.length < 2) {
                    throw new IllegalArgumentException(id + " has no property " + parts[0].strip());
                }
                state = with(state, property, parts[1].strip());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new IllegalArgumentException(property.getName() + " cannot be " + value)));
    }
}
