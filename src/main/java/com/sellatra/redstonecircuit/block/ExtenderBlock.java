package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.BlockAnswerCache;
import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.logic.ExtenderDeadlines;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

public class ExtenderBlock extends RcPlateBlock {
    public static final MapCodec<ExtenderBlock> CODEC = simpleCodec(ExtenderBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ExtenderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, Direction.DOWN)
                .setValue(LIT, false));
    }

    @Override protected MapCodec<ExtenderBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    /**
     * Powers only the block in front of its output face; every other side reads 0.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The side given is the face of the neighbour that is asking, so its opposite is a face of
        // this block. Only when that face is the output face does the block return its answer.
        if (side.getOpposite() != outputFace(state)) return 0;
        return answerAt(level, pos, state);
    }

    /**
     * It speaks only through {@link #getSignal} and is never strongly powered through.
     */
    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos pos, Direction side) {
        // Returning false means a neighbour asking this block for power gets only getSignal. It
        // never gets power conducted through the block from around it.
        return false;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block by, BlockPos from, boolean moved) {
        super.neighborChanged(state, level, pos, by, from, moved);
        // Any neighbour change may change the input, so the server re-measures the deadline and
        // answer. Clients do nothing here.
        if (level instanceof ServerLevel server) announce(server, pos);
    }

    /* A newly placed extender gets a setting before its first answer is worked out. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        if (level instanceof ServerLevel server) {
            // This must run before announce, which reads the setting through settingAt. It also
            // stores this position among the extender keys that tickStanding walks.
            keepASetting(server, pos);
            announce(server, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        // onRemove also runs when only the state changes, such as LIT flipping. Stored data is
        // dropped only when a different block replaces this one.
        if (level instanceof ServerLevel server && !state.is(newState.getBlock())) {
            InnerRedstoneStore.get(server).forgetExtender(pos);
            /* Drop the running deadline and the remembered answer along with the block. */
            ExtenderDeadlines.forget(server, pos);
            BlockAnswerCache.forget(server, pos);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, java.util.List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag, "block.redstonecircuit.extender.tip", RcTooltips.detail("block.redstonecircuit.extender.tip.detail"));
    }

    /* === The device's settings === */

    /**
     * The setting stored for the extender at {@code pos}, or the DEFAULT when
     * none is stored. Asking never writes anything down.
     */
    public static ExtenderRule.Setting settingAt(BlockGetter level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            InnerRedstoneStore store = InnerRedstoneStore.get(server);
            ExtenderRule.Setting set = store == null ? null : store.extenderAt(pos);
            if (set != null) return set;
        }
        // Off the server, or with no stored entry, every caller sees DEFAULT.
        return ExtenderRule.Setting.DEFAULT;
    }

    /**
     * Everything the device's window shows: the settings in force, what it is
     * taking in, what it answers, and how many ticks its current delay has left.
     */
    public record Readout(ExtenderRule.Setting setting, int reading, int power, int ticksLeft) {}

    public static Readout readout(Level level, BlockPos pos, BlockState state) {
        /* Deadlines are only kept on the server; elsewhere there is nothing left to show. */
        int ticksLeft = level instanceof ServerLevel server
                ? ExtenderRule.ticksLeft(level.getGameTime(), ExtenderDeadlines.get(server, pos))
                : 0;
        return new Readout(
                settingAt(level, pos), reading(level, pos, state), answerAt(level, pos, state), ticksLeft);
    }

    /* === The signals it works from === */

    /**
     * The input signal, read into the way the block is facing.
     */
    public static int reading(Level level, BlockPos pos, BlockState state) {
        return readingInto(level, pos, state.getValue(FACING));
    }

    /**
     * What it radiates: the cached answer when the server has one, otherwise
     * one computed from the live input and the running deadline.
     */
    public static int answerAt(BlockGetter level, BlockPos pos, BlockState state) {
        if (level instanceof Level lvl) {
            if (lvl instanceof ServerLevel server) {
                int cached = BlockAnswerCache.get(server, pos);
                // While a remembered answer exists it wins over the live input. Only ABSENT falls
                // through to a fresh computation.
                if (cached != BlockAnswerCache.ABSENT) return cached;
            }
            return computeAnswer(lvl, pos, state);
        }
        // A BlockGetter that is not a Level has no clock or input to read, so the answer is 0.
        return 0;
    }

    private static int computeAnswer(Level level, BlockPos pos, BlockState state) {
        int in = reading(level, pos, state);
        // A live input passes straight through. The delay only matters once the input drops to 0.
        if (in > 0) return in;
        if (level instanceof ServerLevel server) {
            long now = level.getGameTime();
            // A negative cached value counts as no earlier power, so the rule always gets an
            // answer of 0 or more.
            int before = Math.max(0, BlockAnswerCache.get(server, pos));
            return ExtenderRule.answer(now, 0, before, ExtenderDeadlines.get(server, pos));
        }
        return 0;
    }

    /* === The delay === */

    /**
     * Re-measures the input against the running deadline, stores the new
     * deadline and answer, updates the lit state to match, and wakes the output
     * when the answer changed.
     */
    public static void announce(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ExtenderBlock)) return;

        long now = level.getGameTime();
        int in = reading(level, pos, state);
        ExtenderRule.Setting setting = settingAt(level, pos);
        long end = ExtenderRule.deadline(now, in, setting.holdTicks(),
                ExtenderDeadlines.get(level, pos));
        // The deadline is stored first because the answer below is computed against this new end,
        // not the old one.
        ExtenderDeadlines.put(level, pos, end);
        // previous is read before the put below. The change test then compares the old answer with
        // the new one.
        int previous = BlockAnswerCache.get(level, pos);
        int next = ExtenderRule.answer(now, in, Math.max(0, previous), end);
        BlockAnswerCache.put(level, pos, next);

        BlockState write = state;
        // LIT is written only when it differs, and with UPDATE_CLIENTS alone, so this write
        // notifies no neighbours. Waking them is left to wakeOutput.
        if (state.getValue(LIT) != next > 0) {
            write = state.setValue(LIT, next > 0);
            level.setBlock(pos, write, Block.UPDATE_CLIENTS);
        }
        // The LIT write above happens before this return. That keeps the look in step even when
        // the power level stays the same.
        if (previous == next) return; // answer unchanged, nothing to wake

        wakeOutput(level, pos, write, in, next, "extender");
    }

    /**
     * Re-announces every loaded standing extender, so a delay can run out
     * even when no block update arrives.
     */
    public static void tickStanding(ServerLevel level) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // An empty key set returns before any chunk check is made.
        if (store == null || store.extenderKeys().isEmpty()) return;
        for (long key : store.extenderKeys()) {
            BlockPos pos = BlockPos.of(key);
            // isLoaded first, so an unloaded chunk is not loaded just to read its clock.
            if (!level.isLoaded(pos)) continue;
            // A stored key may point at a position that no longer holds an extender. Such
            // positions are skipped rather than announced.
            if (level.getBlockState(pos).getBlock() instanceof ExtenderBlock) {
                announce(level, pos);
            }
        }
    }

    /** Gives an extender the default setting if it has none stored yet. */
    private static void keepASetting(ServerLevel level, BlockPos pos) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        if (store.extenderAt(pos) == null) {
            store.putExtender(pos, ExtenderRule.Setting.DEFAULT);
        }
    }

    /* === Carried extenders === */

    /**
     * Refreshes a carried extender at its local position through {@link #announce}.
     */
    public static void refreshCarried(ServerLevel level, BlockPos local, BlockState was) {
        if (!(was.getBlock() instanceof ExtenderBlock)) return;
        announce(level, local);
    }

    /* === Settings edits === */

    /**
     * Stores a new setting for the extender at {@code pos} and re-announces it.
     * Returns whether the stored setting changed. Performs no permission check;
     * callers must check {@link #mayAnswer} themselves.
     */
    public static boolean applySettings(ServerLevel level, BlockPos pos,
                                        ExtenderRule.Setting settings) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ExtenderBlock) || settings == null) return false;
        ExtenderRule.Setting wanted = ExtenderRule.Setting.of(settings.seconds(), settings.ticks());
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // Compared against what was stored before, not against what was asked for.
        ExtenderRule.Setting before = store.extenderAt(pos);
        store.putExtender(pos, wanted);
        // announce runs even when the new setting equals the old one.
        announce(level, pos);
        // This is also true when nothing was stored before, since before is then null.
        return !wanted.equals(before);
    }

    @Override
    public void sendView(ServerPlayer player, ServerLevel level, BlockPos screenPos, boolean openScreen) {
        BlockState state = level.getBlockState(screenPos);
        if (!(state.getBlock() instanceof ExtenderBlock)) return;
        Readout readout = readout(level, screenPos, state);
        // The second reading slot is always 0 for an extender.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new RCNetwork.DeviceViewPayload(
                screenPos, openScreen, DeviceKind.EXTENDER.ordinal(),
                readout.setting().seconds(), readout.setting().ticks(),
                readout.reading(), 0, readout.power(), readout.ticksLeft()));
    }

    @Override
    public void applyEdit(ServerPlayer player, RCNetwork.DeviceEditPayload edit) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos screenPos = edit.pos();
        if (!level.isLoaded(screenPos)) return;
        BlockState clicked = level.getBlockState(screenPos);
        if (!(clicked.getBlock() instanceof ExtenderBlock)) return;
        // Every failed check returns without a reply, so the client gets no refreshed view.
        if (tooFar(player, level, screenPos)) return;
        if (!mayAnswer(level, player)) return;

        if (edit.verb() == RCNetwork.DeviceEditPayload.Verb.SET) {
            ExtenderRule.Setting wanted = wanted(edit.a(), edit.b());
            if (wanted != null) applySettings(level, screenPos, wanted);
        }
        // The view is sent even when the edit was dropped or changed nothing, so the screen shows
        // the stored values again.
        sendView(player, level, screenPos, false);
    }

    /**
     * The setting a received edit asks for, or null when either value is out
     * of range. Shared by the placed-block path ({@link #applyEdit}) and the
     * carried-host path ({@link #applyHostEdit}).
     */
    @Nullable
    public static ExtenderRule.Setting wanted(int seconds, int ticks) {
        // Both values must pass their range checks. Otherwise the result is null and the edit is
        // dropped.
        return ExtenderRule.isSeconds(seconds) && ExtenderRule.isTicks(ticks)
                ? new ExtenderRule.Setting(seconds, ticks) : null;
    }

    /**
     * Reach is measured against where the block is drawn in the world, which
     * differs from its local position while it is carried.
     */
    private static boolean tooFar(ServerPlayer player, ServerLevel level, BlockPos local) {
        BlockPos drawn = com.sellatra.redstonecircuit.carrier.ProductFrame
                .carriedAt(level, local).worldPosOf(local);
        // 64 is a squared distance. An eye more than 8 blocks from the centre of the drawn
        // position is refused.
        return player.getEyePosition().distanceToSqr(
                net.minecraft.world.phys.Vec3.atCenterOf(drawn)) > 64.0;
    }

    /* === Extenders held in a host's slot === */

    /** Sends the screen view of an extender held in the host's slot. */
    public static void sendHostView(ServerPlayer player, ServerLevel level,
                                    BlockPos host, boolean openScreen) {
        Slot slot = hostSlot(level, host, ComponentType.EXTENDER);
        if (slot == null) {
            // With debug logging on, this reports which lookup found the host, then leaves the
            // screen unopened.
            if (com.sellatra.redstonecircuit.RCConfig.debugLog()) {
                var hit = CarrierStore.hitAt(level, host);
                com.sellatra.redstonecircuit.RCConfig.LOGGER.info(
                        "[redstonecircuit] extender screen at {}: world store={} carried index={} resolver={}",
                        host.toShortString(), InnerRedstoneStore.get(level).slotAt(host) != null,
                        CarrierStore.slotAt(level, host) != null,
                        hit == null ? "-" : hit.carrier().shortId() + " local=" + hit.localPos().toShortString());
            }
            return;
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new RCNetwork.DeviceViewPayload(host, openScreen, DeviceKind.EXTENDER.ordinal(),
                        slot.extender.seconds(), slot.extender.ticks(),
                        hostReading(level, host, slot), 0, slot.power,
                        ExtenderRule.ticksLeft(level.getGameTime(), slot.extenderDeadline)));
    }

    /** The arriving edit, against the host's own slot. */
    public static void applyHostEdit(ServerPlayer player, RCNetwork.DeviceEditPayload edit) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos host = edit.pos();
        if (!level.isLoaded(host)) return;
        Slot slot = hostSlot(level, host, ComponentType.EXTENDER);
        if (slot == null || tooFar(player, level, host)) return;
        if (!mayAnswer(level, player)) return;

        if (edit.verb() == RCNetwork.DeviceEditPayload.Verb.SET) {
            ExtenderRule.Setting wanted = wanted(edit.a(), edit.b());
            if (wanted != null) applyHostSettings(level, host, slot, wanted);
        }
        sendHostView(player, level, host, false);
    }

    /** The same as {@link #applySettings}, against the host's slot; performs no permission check either. */
    public static boolean applyHostSettings(ServerLevel level, BlockPos host, Slot slot,
                                            ExtenderRule.Setting settings) {
        if (slot == null || slot.type != ComponentType.EXTENDER || settings == null) return false;
        // before is captured ahead of the overwrite, so the result compares the new setting with
        // the old slot value.
        ExtenderRule.Setting before = slot.extender;
        ExtenderRule.Setting wanted = ExtenderRule.Setting.of(settings.seconds(), settings.ticks());
        slot.extender = wanted;
        announceHostSettings(level, host, slot);
        return !wanted.equals(before);
    }
}
