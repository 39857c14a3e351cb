// Part of the stand-in host: the server console. Lines go to the server's command dispatcher, as on a dedicated
// server; the host adds only the plain commands needed to build a rig, act on it as a player and read it back:
//   setblock <x> <y> <z> <block[prop=value,...]>     place a block state (neighbours are updated)
//   tick <count>                                     run that many server ticks now
//   weather clear|rain|thunder                       set the weather for a while, as vanilla's /weather does
//   gamemode survival|creative                       set the player's game mode, as vanilla's /gamemode does
//   summon <entity> <x> <y> <z>                      put a new entity (e.g. minecraft:cow) on that block's floor
//   inspect <x> <y> <z>                              print the state, the signal it gives toward each side, the
//                                                    direct signal and the best signal it receives
//   player hold <item>|empty [count]                 hand the stand-in player (joined on first use) an item
//   player use <x> <y> <z> <face> [sneak]            use the held item (or the empty hand) on a block face
//                                                    (on a block a Create contraption draws: on the contraption)
//   player use                                       use the held item in the air (armour and the goggles go on)
//   player look <direction>                          turn the player that way (placed blocks take their facing from it)
//   player break <x> <y> <z> [face]                  mine a block as the player, aiming at that face (else the one
//                                                    it looks at)
//   player attack <x> <y> <z>                        hit the living entity standing there
//   player put <slot>                                move the held stack into that slot of the container opened by use
//   player craft <item> x9                           craft the 3x3 grid given row by row (air for an empty cell); the
//                                                    result goes to the player
//   player tp <dimension> <x> <y> <z>                teleport the player, into that dimension's level
//   player respawn                                   respawn the player at the world spawn, as after a death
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
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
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
        // Unlike vanilla's /setblock, the only mode read is destroy, given as a trailing word
        // inside the state text (see setBlock). There is no keep mode and no block-entity data,
        // and a placement that changes nothing is still reported as placed, where vanilla's
        // command fails.
        dispatcher.register(Commands.literal("setblock")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("state", StringArgumentType.greedyString())
                                .executes(this::setBlock))));
        // Unlike vanilla's /tick, which has subcommands such as rate, freeze and step, this takes
        // only a count. It runs that many ticks at once through the host before it replies.
        dispatcher.register(Commands.literal("tick")
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 100000)).executes(context -> {
                    int count = IntegerArgumentType.getInteger(context, "count");
                    host.tick(count);
                    return reply(context, "Ran " + count + " tick(s); game time " + server.overworld().getGameTime());
                })));
        LiteralArgumentBuilder<CommandSourceStack> weather = Commands.literal("weather");
        // The tick ranges are the defaults that vanilla's /weather draws from when no duration is
        // given. There is no duration argument here, so the time is always random within the
        // range.
        weather.then(Commands.literal("clear").executes(context -> weather(context, 12000, 180000, false, false)));
        weather.then(Commands.literal("rain").executes(context -> weather(context, 12000, 24000, true, false)));
        weather.then(Commands.literal("thunder").executes(context -> weather(context, 3600, 15600, true, true)));
        dispatcher.register(weather);
        dispatcher.register(Commands.literal("summon")
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(context -> {
                            ResourceLocation id = ResourceLocationArgument.getId(context, "entity");
                            ServerLevel level = context.getSource().getLevel();
                            Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                                    .map(type -> type.create(level))
                                    .orElseThrow(() -> new IllegalArgumentException("cannot summon " + id));
                            // Unlike vanilla's /summon, the position is a block, and the entity
                            // goes to the bottom centre of that block. No NBT is read, and a mob
                            // is not given finalizeSpawn, so vanilla's spawn-time set-up is
                            // skipped.
                            entity.moveTo(Vec3.atBottomCenterOf(BlockPosArgument.getBlockPos(context, "pos")));
                            level.addFreshEntity(entity);
                            return reply(context, "Summoned new " + entity.getName().getString());
                        }))));
        dispatcher.register(Commands.literal("gamemode")
                .then(Commands.argument("mode", StringArgumentType.word()).executes(context -> {
                    GameType mode = GameType.valueOf(
                            StringArgumentType.getString(context, "mode").toUpperCase(Locale.ROOT));
                    player().setGameMode(mode);
                    return reply(context, "Set the player's game mode to " + mode.name().toLowerCase(Locale.ROOT));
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
        playerRoot.then(Commands.literal("use").executes(this::useInAir)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("face", StringArgumentType.word())
                                .executes(context -> use(context, false))
                                .then(Commands.literal("sneak").executes(context -> use(context, true))))));
        playerRoot.then(Commands.literal("look")
                .then(Commands.argument("direction", StringArgumentType.word()).executes(context -> {
                    Direction look = direction(context, "direction");
                    ServerPlayer user = player();
                    if (look.getAxis().isHorizontal()) {
                        user.setYRot(look.toYRot());
                    }
                    user.setXRot(look.getStepY() * -90.0F);
                    return reply(context, "The player looks " + look.getName());
                })));
        playerRoot.then(Commands.literal("break")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(context -> mine(context, Direction.orderedByNearest(player())[0].getOpposite()))
                        .then(Commands.argument("face", StringArgumentType.word())
                                .executes(context -> mine(context, direction(context, "face"))))));
        playerRoot.then(Commands.literal("attack")
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(this::attack)));
        playerRoot.then(Commands.literal("put")
                .then(Commands.argument("slot", IntegerArgumentType.integer(0)).executes(context -> {
                    ServerPlayer user = player();
                    if (user.containerMenu == null) {
                        throw new IllegalArgumentException("no container is open; use one first");
                    }
                    int index = IntegerArgumentType.getInteger(context, "slot");
                    String before = describe(user.getMainHandItem());
                    Slot slot = user.containerMenu.getSlot(index);
                    slot.safeInsert(user.getMainHandItem());
                    return reply(context, "Put " + before + " into slot " + index + ": it holds "
                            + describe(slot.getItem()) + "; holding " + describe(user.getMainHandItem()));
                })));
        playerRoot.then(Commands.literal("craft")
                .then(Commands.argument("grid", StringArgumentType.greedyString()).executes(this::craft)));
        playerRoot.then(Commands.literal("tp")
                .then(Commands.argument("dimension", ResourceLocationArgument.id())
                        .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(context -> {
                            ResourceLocation id = ResourceLocationArgument.getId(context, "dimension");
                            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                            if (level == null) {
                                throw new IllegalArgumentException("no dimension " + id);
                            }
                            Vec3 to = Vec3.atBottomCenterOf(BlockPosArgument.getBlockPos(context, "pos"));
                            ServerPlayer user = player();
                            user.teleportTo(level, to.x, to.y, to.z, user.getYRot(), user.getXRot());
                            return reply(context, "Teleported Player to " + id + " at " + to);
                        }))));
        playerRoot.then(Commands.literal("respawn").executes(context -> {
            ServerPlayer user = server.getPlayerList().respawn(player());
            return reply(context, "The player respawned in " + user.serverLevel().dimension().location() + " at "
                    + user.blockPosition().toShortString());
        }));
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
        String text = StringArgumentType.getString(context, "state").strip();
        boolean destroy = text.endsWith(" destroy");
        BlockState state = parseState(destroy ? text.substring(0, text.length() - " destroy".length()) : text);
        ServerLevel level = context.getSource().getLevel();
        // As vanilla's /setblock: "destroy" breaks the old block with its drops, a plain replace empties it first.
        if (destroy) {
            level.destroyBlock(pos, true);
        } else {
            Clearable.tryClear(level.getBlockEntity(pos));
        }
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
        // Items lying in the cell, as a player standing there sees them.
        StringBuilder items = new StringBuilder();
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos))) {
            items.append(items.isEmpty() ? " | items " : ", ").append(describe(item.getItem()));
        }
        return reply(context, pos.toShortString() + ": " + level.getBlockState(pos) + " | signal" + signal
                + " | direct" + direct + " | receives " + level.getBestNeighborSignal(pos) + items);
    }

    private int hold(CommandContext<CommandSourceStack> context) {
        String[] words = StringArgumentType.getString(context, "item").strip().split("\\s+");
        ItemStack stack = stack(words[0], words.length > 1 ? Integer.parseInt(words[1]) : 1);
        player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        return reply(context, "The player holds " + describe(stack));
    }

    private int use(CommandContext<CommandSourceStack> context, boolean sneak) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        Direction face = direction(context, "face");
        ServerPlayer user = player();
        Vec3 at = standBefore(user, pos, face);
        user.setShiftKeyDown(sneak);
        ItemStack held = user.getMainHandItem();
        String before = describe(held);
        AbstractContainerMenu menu = user.containerMenu;
        Boolean onContraption = HostModCommands.useOnContraption(user, pos, face);
        Object result = onContraption != null
                ? "the contraption " + (onContraption ? "handled it" : "did not handle it")
                : user.gameMode.useItemOn(user, user.serverLevel(), held, InteractionHand.MAIN_HAND,
                        new BlockHitResult(at, face, pos, false));
        user.setShiftKeyDown(false);
        return reply(context, "Used " + before + " on " + pos.toShortString() + " " + face.getName()
                + (sneak ? " sneaking" : "") + ": " + result + "; now " + user.serverLevel().getBlockState(pos)
                + ", holding " + describe(user.getMainHandItem())
                + (user.containerMenu != menu ? "; its container is open" : ""));
    }

    /** Mines as the client's packet asks: the game mode's break action, on the face the player aims at. */
    private int mine(CommandContext<CommandSourceStack> context, Direction face) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        ServerPlayer user = player();
        standBefore(user, pos, face);
        ServerLevel level = user.serverLevel();
        user.gameMode.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, face,
                level.getMaxBuildHeight(), 0);
        return reply(context, "Mined " + pos.toShortString() + " " + face.getName() + ": now "
                + level.getBlockState(pos));
    }

    private int attack(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(context, "pos");
        ServerPlayer user = player();
        ServerLevel level = user.serverLevel();
        LivingEntity target = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), entity -> entity != user)
                .stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("nothing alive at " + pos.toShortString()));
        float health = target.getHealth();
        user.attack(target);
        StringBuilder beside = new StringBuilder();
        for (Entity near : level.getEntities(target, target.getBoundingBox().inflate(1.0), entity -> entity != user)) {
            beside.append(' ').append(near.getName().getString());
        }
        return reply(context, "Hit the " + target.getName().getString() + ": health " + health + " -> "
                + target.getHealth() + "; beside it now:" + (beside.isEmpty() ? " nothing" : beside));
    }

    /** A crafting table's grid: the recipe that matches it makes the result, which goes to the player. */
    private int craft(CommandContext<CommandSourceStack> context) {
        List<ItemStack> cells = new ArrayList<>();
        for (String item : StringArgumentType.getString(context, "grid").strip().split("\\s+")) {
            cells.add(stack(item, 1));
        }
        CraftingInput grid = CraftingInput.of(3, 3, cells);
        ServerPlayer user = player();
        ServerLevel level = user.serverLevel();
        ItemStack result = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level)
                .map(recipe -> recipe.value().assemble(grid, level.registryAccess())).orElse(ItemStack.EMPTY);
        String made = result.isEmpty() ? "No recipe matches that grid" : "Crafted " + describe(result);
        user.addItem(result);
        return reply(context, made);
    }

    /** Vanilla's /weather: the overworld's weather, for a random time of {@code min} to {@code max} ticks. */
    private int weather(CommandContext<CommandSourceStack> context, int min, int max, boolean rain, boolean thunder) {
        ServerLevel level = server.overworld();
        int time = min + level.random.nextInt(max - min + 1);
        level.setWeatherParameters(rain ? 0 : time, rain ? time : 0, rain, thunder);
        return reply(context, "Set the weather to " + (thunder ? "rain & thunder" : rain ? "rain" : "clear"));
    }

    /** Puts the player a block out from the face it reaches; returns the middle of that face. */
    private static Vec3 standBefore(ServerPlayer user, BlockPos pos, Direction face) {
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        user.moveTo(at.x + face.getStepX(), at.y + face.getStepY(), at.z + face.getStepZ());
        return at;
    }

    private static Direction direction(CommandContext<CommandSourceStack> context, String name) {
        Direction direction = Direction.byName(StringArgumentType.getString(context, name).toLowerCase(Locale.ROOT));
        if (direction == null) {
            throw new IllegalArgumentException("no such " + name + "; use down, up, north, south, west or east");
        }
        return direction;
    }

    private int useInAir(CommandContext<CommandSourceStack> context) {
        ServerPlayer user = player();
        String before = describe(user.getMainHandItem());
        var result = user.gameMode.useItem(user, user.serverLevel(), user.getMainHandItem(), InteractionHand.MAIN_HAND);
        return reply(context, "Used " + before + " in the air: " + result + "; holding "
                + describe(user.getMainHandItem()) + ", wearing " + describe(user.getItemBySlot(EquipmentSlot.HEAD))
                + " on the head");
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

    /** Count and item, with the components set on the stack beyond the item's own (e.g. "+redstonecircuit:goggles"). */
    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "an empty hand";
        }
        StringBuilder text = new StringBuilder(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        for (DataComponentType<?> type : BuiltInRegistries.DATA_COMPONENT_TYPE) {
            if (stack.has(type) && !stack.getItem().components().containsKey(type)) {
                text.append(" +").append(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            }
        }
        return text.toString();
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
