/*
 * Drives a redstone clock block whose on/off level is worked out from the game time and a
 * per-position setting kept in the world store; the LIT state only mirrors that level. Callers run
 * tickStanding periodically, and it calls announce for each stored clock that is loaded; announce
 * flips LIT and wakes the output when the computed level differs. Placing a clock stores a default
 * setting. Removing it forgets the setting only when the block type changes. Screen edits pass
 * through validation, distance and permission checks, then a stored setting or a host slot's clock
 * field is rewritten and re-announced.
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
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.LongIterator;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 时钟元件:按游戏刻周期输出脉冲,给外面一个输出接口。
 *
 * <p>电平由游戏时间和这颗钟的设置算出,设置存在世界表里;LIT 外形反映当前电平。</p>
 */
public class ClockBlock extends RcPlateBlock {
    public static final MapCodec<ClockBlock> CODEC = simpleCodec(ClockBlock::new);

    /** 当前是否在输出。 */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ClockBlock(Properties properties) {
        super(properties);
        // New clocks start unlit; announce then corrects LIT on placement, so this default lasts
        // only until onPlace runs on the server.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, Direction.DOWN)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<ClockBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    // ── 接口 ──

    /** 它有一个输出接口。 */
    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /** 邻居读它,只在输出侧有信号;亮着时输出设置里的强度。 */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Only the side that faces outputFace gives a signal; every other side reads 0 regardless
        // of LIT.
        if (side.getOpposite() != outputFace(state)) {
            return 0;
        }
        // The strength comes from the stored setting, not from the state, so editing strength
        // changes the output without any new block state.
        return state.getValue(LIT) ? settingAt(level, pos).strength() : 0;
    }

    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos pos, Direction side) {
        // Returning false keeps this block from passing weak power through itself as a solid block
        // would.
        return false;
    }

    // ── 设置的真相在世界表,外形只是它的影子 ──

    /**
     * 这颗钟此刻的设置。没有就用默认设置(非服务端视角也会落到这);这里不写回。
     */
    public static ClockRule.Setting settingAt(BlockGetter level, BlockPos pos) {
        // Off the server, or when no store or no entry exists, the caller gets DEFAULT; nothing is
        // written here, so a read never creates an entry.
        if (level instanceof ServerLevel server) {
            InnerRedstoneStore store = InnerRedstoneStore.get(server);
            ClockRule.Setting setting = store == null ? null : store.clockAt(pos);
            if (setting != null) {
                return setting;
            }
        }
        return ClockRule.Setting.DEFAULT;
    }

    // ── 读数(屏 / 包 / 画面叠字同一份)──

    /** 一颗钟此刻全部可见的状态:当前设置、输出强度、离下一次换电平的剩余游戏刻。 */
    public record Readout(ClockRule.Setting setting, int power, int ticksToEdge) {
    }

    /** 按当前外形和游戏时间算读数。 */
    public static Readout readout(ServerLevel level, BlockPos pos, BlockState state) {
        ClockRule.Setting setting = settingAt(level, pos);
        // Power reflects the current LIT state rather than a fresh computation, so it can lag
        // until the next announce; ticksToEdge is computed from the game time.
        boolean on = state.getValue(LIT);
        return new Readout(setting, on ? setting.strength() : 0,
                ClockRule.ticksToEdge(level.getGameTime(), setting.period(), setting.pulse()));
    }

    /** 看一眼电平该是多少,按需改外形并唤醒邻居。 */
    public static void announce(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The position may have changed block since it was queued, so non-clocks are ignored.
        if (!(state.getBlock() instanceof ClockBlock)) {
            return;
        }
        ClockRule.Setting setting = settingAt(level, pos);
        boolean on = ClockRule.isOn(level.getGameTime(), setting.period(), setting.pulse());
        // Bailing out when LIT already matches avoids a block update and neighbour wake every tick
        // while the level is steady.
        if (state.getValue(LIT) == on) {
            return;
        }
        state = state.setValue(LIT, on);
        // UPDATE_CLIENTS redraws the look only; neighbours are woken explicitly on the next line
        // with the new strength, or 0 when switching off.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        wakeOutput(level, pos, state, 0, on ? setting.strength() : 0, "clock");
    }

    /** 扫一遍世界表里所有已加载的钟,逐个对齐电平。 */
    public static void tickStanding(ServerLevel level) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // An empty or absent store skips the key iteration entirely.
        if (store == null || store.clockCount() == 0) {
            return;
        }
        LongIterator it = store.clockKeys().iterator();
        while (it.hasNext()) {
            BlockPos pos = BlockPos.of(it.nextLong());
            // Unloaded positions are skipped so the scan never loads chunks, and stale keys whose
            // block is no longer a clock are passed over, not removed.
            if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof ClockBlock) {
                announce(level, pos);
            }
        }
    }

    // ── 在场 / 挪走 ──

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server) {
            // The default is stored before announce so that settingAt reads the same setting that
            // is now persisted.
            keepASetting(server, pos);
            // 放下后按当前游戏刻对齐外形和电平。
            announce(server, pos);
        }
    }

    /** 世界表里还没有这颗钟的设置就存一份默认的。 */
    private static void keepASetting(ServerLevel level, BlockPos pos) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // An existing entry is kept, so a block re-placed over a remembered position keeps its old
        // setting.
        if (store.clockAt(pos) == null) {
            store.putClock(pos, ClockRule.Setting.DEFAULT);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        // Only a change of block type forgets the setting; the LIT flips done by announce replace
        // the state with the same block and must keep it.
        if (level instanceof ServerLevel server && !state.is(newState.getBlock())) {
            InnerRedstoneStore.get(server).forgetClock(pos);
        }
    }

    // ── 搬运中 ──

    /** 刷新那颗搬着走的钟的电平;不是钟就什么都不做。 */
    public static void refreshCarried(ServerLevel level, BlockPos localPos, BlockState state) {
        // Callers may pass any carried block state; only clocks are announced, at their local
        // position.
        if (state.getBlock() instanceof ClockBlock) {
            announce(level, localPos);
        }
    }

    // ── 提示 ──

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag, "block.redstonecircuit.clock.tip",
                RcTooltips.detail("block.redstonecircuit.clock.tip.detail"));
    }

    // ── 调设置(屏发回来):按 Setting.of 规整 → 存世界表 → 重报一次外形 ──

    public static boolean applySettings(ServerLevel level, BlockPos pos, ClockRule.Setting setting) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ClockBlock) || setting == null) {
            return false;
        }
        // Setting.of normalises the incoming values before they are stored, so the store holds the
        // normalised form rather than the raw one.
        ClockRule.Setting wanted = ClockRule.Setting.of(setting.seconds(), setting.ticks(), setting.strength(),
                setting.pulse());
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // Read before the write so the return value can report a real change; with no earlier
        // entry, equals(null) is false and the call counts as changed.
        ClockRule.Setting before = store.clockAt(pos);
        store.putClock(pos, wanted);
        // 重报:改了设置可能让它本刻就翻。
        announce(level, pos);
        // The store is written and announced even when nothing changed; the boolean only tells the
        // caller whether the setting differs.
        return !wanted.equals(before);
    }

    // ── 看和调(屏现场)──
    // 读数现查现发;进屏拿一次完整设置。

    @Override
    public void sendView(ServerPlayer player, ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ClockBlock)) {
            return;
        }
        Readout readout = readout(level, pos, state);
        // The kind is sent as the DeviceKind ordinal, followed by the four setting fields, then
        // power and ticks to the next edge, in that fixed order.
        PacketDistributor.sendToPlayer(player, new RCNetwork.DeviceViewPayload(pos, open, DeviceKind.CLOCK.ordinal(),
                readout.setting().seconds(), readout.setting().ticks(),
                readout.setting().strength(), readout.setting().pulse(),
                readout.power(), readout.ticksToEdge()));
    }

    @Override
    public void applyEdit(ServerPlayer player, RCNetwork.DeviceEditPayload payload) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = payload.pos();
        // Checked before getBlockState so a packet naming an unloaded position cannot force a
        // chunk load.
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ClockBlock)) {
            return;
        }
        // Each guard returns silently with no reply; only a request that passes all of them gets
        // the view resent below.
        if (tooFar(player, level, pos)) {
            return;
        }
        if (!mayAnswer(level, player)) {
            return;
        }
        // Any verb other than SET just refreshes the view; a SET with an out-of-range field is
        // dropped but still refreshed.
        if (payload.verb() == RCNetwork.DeviceEditPayload.Verb.SET) {
            ClockRule.Setting wanted = wanted(payload.a(), payload.b(), payload.c(), payload.d());
            if (wanted != null) {
                applySettings(level, pos, wanted);
            }
        }
        sendView(player, level, pos, false);  // 不关屏,回发一次最新读数
    }

    /** 报文的四个原始值 → 合法的目标设置;任一分量越界(包打错、作弊)整个不收。 */
    @Nullable
    public static ClockRule.Setting wanted(int seconds, int ticks, int strength, int pulse) {
        // Validation is all-or-nothing: one bad field, for example an out-of-range strength,
        // rejects the whole setting instead of clamping it.
        if (!ClockRule.isSeconds(seconds) || !ClockRule.isTicks(ticks)
                || !ClockRule.isStrength(strength) || !ClockRule.isPulse(pulse)) {
            return null;
        }
        return new ClockRule.Setting(seconds, ticks, strength, pulse);
    }

    /** 距离闸:制品内的钟按它在世界里的位置算。 */
    private static boolean tooFar(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The position is mapped through ProductFrame so that a clock carried inside a product is
        // measured where it is drawn in the world.
        BlockPos drawn = ProductFrame.carriedAt(level, pos).worldPosOf(pos);
        // 64 is the squared limit, so the reach is 8 blocks from the eye to the block centre; at 9
        // blocks, 81 > 64 and the edit is refused.
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(drawn)) > 64.0;
    }

    // ── 宿主格位:调的是宿主格位里的 clock 字段 ──

    /** 宿主格位里的钟看读数:设置和电平都来自格位。 */
    public static void sendHostView(ServerPlayer player, ServerLevel level, BlockPos host, boolean open) {
        Slot slot = hostSlot(level, host, ComponentType.CLOCK);
        if (slot == null) {
            // A missing slot sends nothing to the player; with debug logging on, the three places
            // a slot could be found are logged to show which lookup failed.
            if (RCConfig.debugLog()) {
                CarriedBlockRemoval.Hit hit = CarrierStore.hitAt(level, host);
                RCConfig.LOGGER.info("[redstonecircuit] clock screen at {}: world store={} carried index={} resolver={}",
                        host.toShortString(),
                        InnerRedstoneStore.get(level).slotAt(host) != null,
                        CarrierStore.slotAt(level, host) != null,
                        hit == null ? "-" : hit.carrier().shortId() + " local=" + hit.localPos().toShortString());
            }
            return;
        }
        ClockRule.Setting s = slot.clock;
        PacketDistributor.sendToPlayer(player, new RCNetwork.DeviceViewPayload(host, open, DeviceKind.CLOCK.ordinal(),
                s.seconds(), s.ticks(), s.strength(), s.pulse(), slot.power,
                ClockRule.ticksToEdge(level.getGameTime(), s.period(), s.pulse())));
    }

    public static void applyHostEdit(ServerPlayer player, RCNetwork.DeviceEditPayload payload) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos host = payload.pos();
        if (!level.isLoaded(host)) {
            return;
        }
        Slot slot = hostSlot(level, host, ComponentType.CLOCK);
        // A missing slot and a distant player are refused together, before the permission check.
        if (slot == null || tooFar(player, level, host)) {
            return;
        }
        if (!mayAnswer(level, player)) {
            return;
        }
        if (payload.verb() == RCNetwork.DeviceEditPayload.Verb.SET) {
            ClockRule.Setting wanted = wanted(payload.a(), payload.b(), payload.c(), payload.d());
            if (wanted != null) {
                applyHostSettings(level, host, slot, wanted);
            }
        }
        sendHostView(player, level, host, false);
    }

    /** 宿主格位改设置:写格位字段并当场重报。 */
    public static boolean applyHostSettings(ServerLevel level, BlockPos host, Slot slot,
                                            ClockRule.Setting setting) {
        // Guards against a slot of another component type, whose clock field would not be the one
        // being driven.
        if (slot == null || slot.type != ComponentType.CLOCK || setting == null) {
            return false;
        }
        ClockRule.Setting before = slot.clock;
        ClockRule.Setting wanted = ClockRule.Setting.of(setting.seconds(), setting.ticks(), setting.strength(),
                setting.pulse());
        // The slot object is changed in place, so whatever holds this slot sees the new setting
        // without a separate store write.
        slot.clock = wanted;
        announceHostSettings(level, host, slot);  // 重报:调周期可能让它本刻就翻
        // As with applySettings, the result reports only whether the normalised setting differs
        // from the one before.
        return !wanted.equals(before);
    }
}
