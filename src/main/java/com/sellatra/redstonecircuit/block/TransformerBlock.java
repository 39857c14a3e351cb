/*
 * Computes a transformer's output from the signal on its FACING side and its SETTING, and gives
 * that power out only through the output face. On the server the answer lives in BlockAnswerCache:
 * getSignal reads it, and announce recomputes it when a neighbour changes, when the block is
 * placed or when the setting is edited. announce also updates LIT and wakes the output only if the
 * answer changed. Two screen paths share the same checks: sendView and applyEdit work on a placed
 * block, and sendHostView and applyHostEdit work on a transformer held as a Slot of a host.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.carrier.CarriedBlockRemoval;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.BlockAnswerCache;
import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.logic.TransformerRule;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.mojang.serialization.MapCodec;

import java.util.List;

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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** A plate device that reads the signal on its FACING side and outputs
 *  TransformerRule.answer(reading, SETTING) on its output face. SETTING defaults to 15. */
public class TransformerBlock extends RcPlateBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone; codec() hands this out.
     */
    public static final MapCodec<TransformerBlock> CODEC = simpleCodec(TransformerBlock::new);
    /**
     * Bounded by TransformerRule.MIN and MAX; applySettings and applyHostSettings also require
     * TransformerRule.isOutput before writing.
     */
    public static final IntegerProperty SETTING =
            IntegerProperty.create("setting", TransformerRule.MIN, TransformerRule.MAX);
    /** Whether the block currently outputs power; only displays the answer, never feeds it. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public TransformerBlock(BlockBehaviour.Properties props) {
        super(props);
        // Each property in the state definition needs a value here; LIT starts false and is
        // corrected by announce once onPlace runs.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, Direction.DOWN)
                .setValue(SETTING, TransformerRule.DEFAULT)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<TransformerBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        // Added on top of the plate properties from the parent, so FACING and MOUNT set in the
        // constructor exist alongside these two.
        b.add(SETTING, LIT);
    }

    /** Always a source; getSignal limits the output to the output face. */
    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // direction points from the asking neighbour toward this block, so its opposite is the
        // face toward that neighbour; only the neighbour on the output face gets power, every
        // other side reads 0.
        if (direction.getOpposite() != outputFace(state)) return 0;
        return answerAt(level, pos, state);
    }

    /** The output power; on the server it is read from and stored in BlockAnswerCache. */
    public static int answerAt(BlockGetter level, BlockPos pos, BlockState state) {
        // The reading needs a full Level, so any other getter yields 0.
        if (!(level instanceof Level real)) return 0;
        if (real instanceof ServerLevel server) {
            // A hit skips the recompute; ABSENT marks that no entry exists for this position.
            int cached = BlockAnswerCache.get(server, pos);
            if (cached != BlockAnswerCache.ABSENT) return cached;
        }
        // On a client every call recomputes; on the server the result is stored and reused until
        // announce replaces it or onRemove forgets it.
        int answer = computeAnswer(real, pos, state);
        if (real instanceof ServerLevel server) BlockAnswerCache.put(server, pos, answer);
        return answer;
    }

    private static int computeAnswer(Level level, BlockPos pos, BlockState state) {
        return TransformerRule.answer(reading(level, pos, state), state.getValue(SETTING));
    }

    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos pos, Direction side) {
        // Returning false keeps the level from treating this block as a conductor, so power here
        // comes only from getSignal.
        return false;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Each neighbour change re-reads the input; clients keep no cache, so only the server
        // announces.
        if (level instanceof ServerLevel server) announce(server, pos);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Running at placement fills the cache and sets LIT before a neighbour asks for power.
        if (level instanceof ServerLevel server) announce(server, pos);
    }

    /** Recomputes the answer, updates the cache and LIT, and wakes the output when the answer changed. */
    public static void announce(ServerLevel level, BlockPos pos) {
        BlockState live = level.getBlockState(pos);
        // The position may no longer hold a transformer when this is reached, for example from
        // refreshCarried or a settings edit; then nothing happens.
        if (!(live.getBlock() instanceof TransformerBlock)) return;
        int reading = reading(level, pos, live);
        int fresh = TransformerRule.answer(reading, live.getValue(SETTING));
        // Read before the put, so the change test compares against the value neighbours were last
        // served.
        int old = BlockAnswerCache.get(level, pos);
        BlockAnswerCache.put(level, pos, fresh);
        BlockState to = live;
        // LIT flips only when the answer crosses zero: going from 5 to 9 keeps LIT true and writes
        // no state. UPDATE_CLIENTS sends the change to clients without notifying neighbours.
        if (live.getValue(LIT) != (fresh > 0)) {
            to = live.setValue(LIT, fresh > 0);
            level.setBlock(pos, to, Block.UPDATE_CLIENTS);
        }
        // An unchanged answer means neighbours would read the same power, so none are woken.
        if (old == fresh) return;
        wakeOutput(level, pos, to, reading, fresh, "transformer");
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // State swaps within this block, such as LIT or SETTING changes, also come here; the check
        // below keeps the cache for them.
        super.onRemove(state, level, pos, newState, movedByPiston);
        /** Drop the cached answer once the block is really gone. */
        if (level instanceof ServerLevel server && !state.is(newState.getBlock()))
            BlockAnswerCache.forget(server, pos);
    }

    /** Refreshes a carried transformer at its local position. */
    public static void refreshCarried(ServerLevel level, BlockPos localPos, BlockState state) {
        if (!(state.getBlock() instanceof TransformerBlock)) return;
        // announce looks the block up again at localPos, so the state passed in only decides
        // whether the call is made.
        announce(level, localPos);
    }

    /** Writes a new setting from the settings screen; false when the block or setting is invalid. */
    public static boolean applySettings(ServerLevel level, BlockPos pos, int newSetting) {
        BlockState live = level.getBlockState(pos);
        // Out-of-range settings are rejected before any state is touched.
        if (!(live.getBlock() instanceof TransformerBlock) || !TransformerRule.isOutput(newSetting)) return false;
        BlockState to = live.setValue(SETTING, newSetting);
        // An unchanged setting writes no state, but announce still runs so the cache and LIT are
        // brought up to date.
        if (!to.equals(live)) level.setBlock(pos, to, Block.UPDATE_CLIENTS);
        announce(level, pos);
        return true;
    }

    /** The signal read in through the FACING side. */
    public static int reading(Level level, BlockPos pos, BlockState state) {
        // readingInto comes from the parent plate and reads the side named by FACING.
        return readingInto(level, pos, state.getValue(FACING));
    }

    /** What the edit screen shows: the setting, the live reading and the live answer. */
    public record Readout(int setting, int reading, int power) {}

    public static Readout readout(Level level, BlockPos pos, BlockState state) {
        // On the server the power may come straight from the cache rather than a fresh compute.
        return new Readout(state.getValue(SETTING), reading(level, pos, state), answerAt(level, pos, state));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag, "block.redstonecircuit.transformer.tip",
                RcTooltips.detail("block.redstonecircuit.transformer.tip.detail"));
    }

    @Override
    public void sendView(ServerPlayer player, ServerLevel level, BlockPos pos, boolean open) {
        BlockState live = level.getBlockState(pos);
        if (!(live.getBlock() instanceof TransformerBlock)) return;
        Readout readout = readout(level, pos, live);
        // Values go in the payload's field order: device kind ordinal, setting, three zeros,
        // answer, then reading.
        PacketDistributor.sendToPlayer(player, new RCNetwork.DeviceViewPayload(pos,
                open, DeviceKind.TRANSFORMER.ordinal(), readout.setting(), 0, 0, 0,
                readout.power(), readout.reading()));
    }

    @Override
    public void applyEdit(ServerPlayer player, RCNetwork.DeviceEditPayload payload) {
        // The checks run in this order: server level, loaded chunk, transformer present, distance,
        // permission. Any failure drops the edit and sends no view.
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos pos = payload.pos();
        if (!level.isLoaded(pos)) return;
        BlockState live = level.getBlockState(pos);
        if (!(live.getBlock() instanceof TransformerBlock)) return;
        if (tooFar(player, level, pos)) return;
        if (!mayAnswer(level, player)) return;
        if (payload.verb() == RCNetwork.DeviceEditPayload.Verb.SET) applySettings(level, pos, payload.a());
        // Sent after every verb that passes the checks, so the screen refreshes even when the new
        // setting was rejected.
        sendView(player, level, pos, false);
    }

    /** More than 8 blocks between the player's eyes and the block's drawn position. */
    private static boolean tooFar(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // A carried block is measured at its world position. 64 is 8 squared, so squared distances
        // are compared; at 8.1 blocks the value is 65.61, which is refused.
        BlockPos world = ProductFrame.carriedAt(level, pos).worldPosOf(pos);
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(world)) > 64.0;
    }

    public static void sendHostView(ServerPlayer player, ServerLevel level, BlockPos host, boolean open) {
        // A null slot means the host has no transformer component at that position.
        Slot hostSlot = hostSlot(level, host, ComponentType.TRANSFORMER);
        if (hostSlot == null) {
            // Debug only: logs whether the world store and the carrier index know the position,
            // and what the carrier resolver hits.
            if (RCConfig.debugLog()) {
                CarriedBlockRemoval.Hit hit = CarrierStore.hitAt(level, host);
                RCConfig.LOGGER.info("[redstonecircuit] transformer screen at {}: world store={} carried index={} resolver={}",
                        host.toShortString(), InnerRedstoneStore.get(level).slotAt(host) != null,
                        CarrierStore.slotAt(level, host) != null,
                        hit == null ? "-" : hit.carrier().shortId() + " local=" + hit.localPos().toShortString());
            }
            return;
        }
        // In a slot, transformer holds the setting and power holds the answer, sent in the same
        // layout as sendView.
        PacketDistributor.sendToPlayer(player, new RCNetwork.DeviceViewPayload(host,
                open, DeviceKind.TRANSFORMER.ordinal(), hostSlot.transformer, 0, 0, 0,
                hostSlot.power, hostReading(level, host, hostSlot)));
    }

    public static void applyHostEdit(ServerPlayer player, RCNetwork.DeviceEditPayload payload) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos host = payload.pos();
        if (!level.isLoaded(host)) return;
        Slot hostSlot = hostSlot(level, host, ComponentType.TRANSFORMER);
        // A missing slot ends the edit before the distance and permission checks run.
        if (hostSlot == null) return;
        if (tooFar(player, level, host)) return;
        if (!mayAnswer(level, player)) return;
        if (payload.verb() == RCNetwork.DeviceEditPayload.Verb.SET)
            applyHostSettings(level, host, hostSlot, payload.a());
        sendHostView(player, level, host, false);
    }

    /** Writes a new setting into a hosted transformer slot; false when the slot or setting is invalid. */
    public static boolean applyHostSettings(ServerLevel level, BlockPos host, Slot slot, int newSetting) {
        if (slot == null || slot.type != ComponentType.TRANSFORMER
                || !TransformerRule.isOutput(newSetting)) return false;
        // The setting lives only in the slot, not in a block state, so announceHostSettings has to
        // carry the change on.
        slot.transformer = newSetting;
        announceHostSettings(level, host, slot);
        return true;
    }

}
