// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (plain replacement: only what redstonecircuit calls).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** How a player's clicks act: right clicks on blocks (useItemOn) and in the air (useItem), and breaking (at once, no mining progress). */
public class ServerPlayerGameMode {
    /**
     * Unlike the game's version, only instabuild and mayBuild are set here. Minecraft's
     * GameType.updatePlayerAbilities also sets mayfly, flying and invulnerable.
     */
    private ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player, ServerLevel level) {
        this.player = player;
        this.level = level;
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = type;
        // Unlike the game's version, only instabuild and mayBuild are set here. Minecraft's
        // GameType.updatePlayerAbilities also sets mayfly, flying and invulnerable.
        player.getAbilities().instabuild = type == GameType.CREATIVE;
        player.getAbilities().mayBuild = !type.isBlockPlacingRestricted();
        return true;
    }

    /** A right click on a block, in Minecraft's order: event, block with item, block without item, then the item. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) {
            return event.getCancellationResult().result();
        }
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypassBlock = player.isSecondaryUseActive() && holding;
        // Only cancellation of RightClickBlock counts here. Unlike Minecraft, this stub never
        // reads the event's useBlock or useItem settings.
        if (!bypassBlock) {
            ItemInteractionResult withItem = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (withItem.consumesAction()) {
                return withItem.result();
            }
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) {
                    return without;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.getItem().useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.getItem().useOn(context);
    }

    /** A right click in the air: the item's own use; what it hands back (an armour swap's old piece) goes into the hand. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // This stub has no RightClickItem event, cooldown check or creative count restore.
        // Minecraft's useItem has all three.
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) {
            player.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }

    /** Breaks the block at pos for the player: BreakEvent (a cancel stops it), then removal and drops. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled() || player.blockActionRestricted(level, pos, gameModeForPlayer)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState removed = block.playerWillDestroy(level, pos, state, player);
        boolean changed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Drops come without a correct-tool check, and the held tool takes no wear. Minecraft
        // checks harvestability and calls mineBlock first.
        if (!isCreative() && changed) {
            ItemStack tool = player.getMainHandItem().copy();
            block.playerDestroy(level, player, pos, removed, blockEntity, tool);
        }
        return true;
    }

    /** A mining packet; this host breaks the block at once when mining starts. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        // Here the block breaks at once, in any mode and at any hardness, and face and sequence
        // are ignored. Minecraft tracks mining progress and acknowledges the sequence.
        if (action != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            return;
        }
        if (pos.getY() >= maxBuildHeight || !level.mayInteract(player, pos)
                || player.blockActionRestricted(level, pos, gameModeForPlayer)) {
            return;
        }
        if (!level.getBlockState(pos).isAir()) {
            destroyBlock(pos);
        }
    }
}
