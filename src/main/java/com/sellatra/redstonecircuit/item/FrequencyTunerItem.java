/*
 * Tunes Sync Torches into channels on the server, whether the torch stands in the world, is a
 * component hosted inside a block, or rides a carrier. The static use finds the target, checking
 * carriers before the world store. It reads the channel stored on the stack under TUNER_CHANNEL
 * and lets TunerRule.decide pick an action. It applies that action through SyncGroups join or
 * leave followed by tick, then shows the player a yellow message. A sneaking use that lands on no
 * torch goes through clear, which drops the stack's channel; the Item.use override routes plain
 * air clicks there.
 */
package com.sellatra.redstonecircuit.item;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.carrier.CarriedBlockRemoval;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.SyncGroups;
import com.sellatra.redstonecircuit.logic.SyncTorchRule;
import com.sellatra.redstonecircuit.logic.TunerRule;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Frequency Tuner: it tunes Sync Torches into synchronous groups by carrying a <em>channel</em> between clicks.
 * A sneaking use that lands on no Sync Torch lets the carried channel go.
 */
public class FrequencyTunerItem extends Item {

    public FrequencyTunerItem(Properties properties) {
        super(properties);
    }

    /**
     * Tunes the Sync Torch at {@code pos} — in the world, or held by a carrier — or, failing that, lets the hand's
     * tone go.
     */
    public static boolean use(ServerLevel level, ServerPlayer player, InteractionHand hand, BlockPos pos) {
        // The carrier lookup runs first, so a carried torch at this position wins over whatever
        // world block is there.
        SyncGroups.CarriedTarget carried = carriedTargetAt(level, pos);
        Target target = carried != null ? Target.of(carried) : targetAt(level, pos);
        // With no torch here, the result is whatever clear returns: false unless the player
        // sneaks, isn't looking at a torch, and the stack holds a channel.
        if (!target.present()) return clear(level, player, hand);

        ItemStack stack = player.getItemInHand(hand);
        TunerRule.Channel held = channelOf(stack);
        // A channel component that is present but not bound counts as an empty hand.
        boolean handHasChannel = held != null && held.isBound();
        String here = dimensionId(level);
        // The dimension id is the level key's location as a string; a bound channel from any other
        // dimension marks the hand as foreign.
        boolean foreign = handHasChannel && !held.inDimension(here);

        // The fourth flag is true only when the hand holds a channel and the torch's channel
        // equals its number, for example both 7.
        TunerRule.Action action = TunerRule.decide(handHasChannel,
                foreign,
                target.hasChannel(),
                handHasChannel && target.channel() == held.number(),
                player.isSecondaryUseActive());

        // Starts as the hand's channel number, or 0 when the hand holds none; BIND or MOVE with an
        // empty hand replaces it with a fresh channel.
        int joined = handHasChannel ? held.number() : 0;
        switch (action) {
            case BIND, MOVE -> {
                if (!handHasChannel) {
                    // The new channel is written onto the stack before the join, so later clicks
                    // with this tuner add torches to the same group.
                    joined = SyncGroups.newChannel(level);
                    setChannel(stack, new TunerRule.Channel(joined, here));
                }
                // A carried torch joins through its carrier rather than the world store.
                if (carried != null) {
                    SyncGroups.joinCarried(level, carried.carrier(), carried.local(), joined);
                } else {
                    SyncGroups.join(level, pos, joined);
                }
                // The groups are ticked inside this same call, right after the membership change
                // and before the message is sent.
                SyncGroups.tick(level);
            }
            // COPY changes only the stack: it takes the torch's channel and stamps it with the
            // current dimension, leaving the torch as it was.
            case COPY -> setChannel(stack, new TunerRule.Channel(target.channel(), here));
            case UNBIND -> {
                if (carried != null) {
                    SyncGroups.leaveCarried(level, carried.carrier(), carried.local());
                } else {
                    SyncGroups.leave(level, pos);
                }
                SyncGroups.tick(level);
            }
            // Any other action changes nothing, though it may still carry a message.
            default -> {
            }
        }

        TunerRule.Message said = action.message();
        // COPY names the torch's channel; the others name joined, so a hand bound to 7 that MOVEs
        // a torch reports 7. Either way the click counts as handled.
        if (said != null) message(player, said, action == TunerRule.Action.COPY ? target.channel() : joined);
        return true;
    }

    /**
     * Lets the hand's tone go on a sneaking use, unless the player is looking at a Sync Torch.
     */
    public static boolean clear(ServerLevel level, ServerPlayer player, InteractionHand hand) {
        // Without sneaking, a use never clears.
        if (!player.isSecondaryUseActive()) return false;
        // A click on a torch is tuning, not clearing.
        if (lookingAtSyncTorch(level, player)) return false;
        ItemStack stack = player.getItemInHand(hand);
        // A stack without a channel returns false and shows no message.
        if (channelOf(stack) == null) return false;
        setChannel(stack, null);
        message(player, TunerRule.Message.CLEARED, 0);
        return true;
    }

    /**
     * Whether the player's line of sight, reaching one block past the interaction range, ends on a Sync Torch, in the
     * world or on a carrier.
     */
    private static boolean lookingAtSyncTorch(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        // The ray reaches one block beyond the interaction range: a range of 4.5 gives a 5.5-block
        // ray from the eyes.
        Vec3 reach = eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 1));
        // OUTLINE shapes are used and fluids are ignored, so water between the player and the
        // torch doesn't stop the ray.
        ClipContext clip = new ClipContext(eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        BlockHitResult hit = level.clip(clip);
        // A missed clip still reports a block position, so the two target checks, carried first,
        // decide the result.
        return hit != null && ( carriedTargetAt(level, hit.getBlockPos()) != null
                || targetAt(level, hit.getBlockPos()).present() );
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client this always passes; on the server it succeeds only when clear actually
        // dropped a channel.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer
                && clear(server, serverPlayer, hand)) {
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    @Nullable
    public static TunerRule.Channel channelOf(ItemStack stack) {
        // An empty stack yields null without reading its components.
        return stack.isEmpty() ? null : stack.get(RCRegistry.TUNER_CHANNEL.get());
    }

    public static void setChannel(ItemStack stack, @Nullable TunerRule.Channel channel) {
        // Passing null removes the component rather than storing an empty value.
        if (channel == null) stack.remove(RCRegistry.TUNER_CHANNEL.get());
        else stack.set(RCRegistry.TUNER_CHANNEL.get(), channel);
    }

    private static String dimensionId(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /** What a click landed on: a Sync Torch, carrying this channel, or nothing of the kind. */
    private record Target(boolean present, int channel) {
        static final Target NOT_A_TORCH = new Target(false, 0);

        static Target of(SyncGroups.CarriedTarget carried) {
            // A carried torch with no channel is recorded with 0.
            return new Target(true, carried.hasChannel() ? carried.channel() : 0);
        }

        boolean hasChannel() { return SyncTorchRule.isChannel(channel); }
    }

    /**
     * A torch riding a carrier, found through the carrier hit at {@code pos} or, failing that, the owned host plot
     * there.
     */
    @Nullable
    private static SyncGroups.CarriedTarget carriedTargetAt(ServerLevel level, BlockPos pos) {
        // While the carrier store is inactive, only world positions are tuned.
        if (!CarrierStore.isActive()) return null;
        CarriedBlockRemoval.Hit hit = CarrierStore.hitAt(level, pos);
        // If no carrier block is hit directly, an owned host plot at this position is tried,
        // provided its structure passes structureIsAlive.
        if (hit == null) hit = CarrierStore.ownedHostAtPlot(level, pos, CarrierStore::structureIsAlive);
        return hit == null ? null : SyncGroups.carriedTarget(level, hit.carrier(), hit.localPos());
    }

    private static Target targetAt(ServerLevel level, BlockPos pos) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // A placed Sync Torch block keeps its channel in the store, keyed by position.
        if (level.getBlockState(pos).getBlock() instanceof SyncTorchBlock) {
            int channel = store.syncTorchChannelAt(pos);
            // Values that SyncTorchRule doesn't accept as a channel are recorded as 0.
            return new Target(true, SyncTorchRule.isChannel(channel) ? channel : 0);
        }
        // A Sync Torch component hosted inside a block.
        Slot slot = store.slotAt(pos);
        // A hosted torch keeps its channel in the slot's syncGroup field.
        if (slot != null && slot.type == ComponentType.SYNC_TORCH) {
            return new Target(true, SyncTorchRule.isChannel(slot.syncGroup) ? slot.syncGroup : 0);
        }

        return Target.NOT_A_TORCH;
    }

    private static void message(ServerPlayer player, TunerRule.Message message, int channel) {
        // Only messages that name a channel receive the number as a translation argument.
        MutableComponent text = message.namesChannel()
                ? Component.translatable(message.key(), channel)
                : Component.translatable(message.key());
        // Passing true shows the text above the hotbar rather than in chat.
        player.displayClientMessage(text.withStyle(ChatFormatting.YELLOW), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TunerRule.Channel channel = channelOf(stack);
        // A missing or unbound channel shows the "none" line.
        tooltip.add(channel != null && channel.isBound()
                ? RcTooltips.state("item.redstonecircuit.frequency_tuner.channel", channel.number())
                : RcTooltips.state("item.redstonecircuit.frequency_tuner.channel.none"));
        // The tip line and its detail are appended through RcTooltips along with the tooltip flag.
        RcTooltips.append(tooltip, flag,
                "item.redstonecircuit.frequency_tuner.tip",
                RcTooltips.detail("item.redstonecircuit.frequency_tuner.tip.detail"));
    }
}
