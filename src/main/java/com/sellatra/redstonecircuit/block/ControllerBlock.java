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
import com.sellatra.redstonecircuit.logic.ControllerRule;
import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Controller — a redstone plate device without a block entity. It reads the signal along its FACING side and emits the
 * {@link ControllerRule} answer for its {@link #MAIN}/{@link #SUB} rule and {@link #X} threshold / {@link #Y} output settings,
 * all kept in the block state. {@link #answerAt} is the one shared, cached reading of that answer.
 */
public class ControllerBlock extends RcPlateBlock {

    public static final MapCodec<ControllerBlock> CODEC = simpleCodec(ControllerBlock::new);
    public static final EnumProperty<ControllerRule.Main> MAIN = EnumProperty.create("main", ControllerRule.Main.class);
    public static final EnumProperty<ControllerRule.Sub> SUB = EnumProperty.create("sub", ControllerRule.Sub.class);
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 15);
    public static final IntegerProperty Y = IntegerProperty.create("y", 1, 15);
    /** True while the rule's answer is above zero. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Default threshold and output level of a fresh controller. */
    private static final int DEFAULT_X = 1;
    /**
     * The defaults must lie inside the property ranges, X 0..15 and Y 1..15, or setValue throws
     * while the default state is built.
     */
    private static final int DEFAULT_Y = 15;

    public ControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, Direction.DOWN)
                .setValue(MAIN, ControllerRule.Main.GREATER)
                .setValue(SUB, ControllerRule.Sub.EQUAL)
                .setValue(X, DEFAULT_X)
                .setValue(Y, DEFAULT_Y)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<ControllerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The super call must run first to keep the plate properties. All five properties must be
        // registered here before the constructor's default state can set them.
        builder.add(MAIN, SUB, X, Y, LIT);
    }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    /**
     * Emits the rule's answer only on the FACING side.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter blockView, BlockPos pos, Direction direction) {
        // Both sides are negated, so this passes only when direction equals FACING; every other
        // side answers 0.
        if (direction.getOpposite() != state.getValue(FACING).getOpposite()) {
            return 0;
        }
        return answerAt(blockView, pos, state);
    }

    /**
     * The rule's answer for the controller at {@code pos}. On a server level the answer is served from
     * {@link BlockAnswerCache} when present and stored there after a fresh evaluation; any non-{@link Level} view answers 0.
     */
    public static int answerAt(BlockGetter blockView, BlockPos pos, BlockState state) {
        // Any non-Level view answers 0 because the reading needs a Level. A client Level computes
        // the answer every time and never caches it.
        if (blockView instanceof Level level) {
            if (level instanceof ServerLevel serverLevel) {
                int cached = BlockAnswerCache.get(serverLevel, pos);
                // A hit returns whatever announce last stored. The Level-only fallback below runs
                // only on a miss.
                if (cached != BlockAnswerCache.ABSENT) return cached;
            }
            int answer = computeAnswer(level, pos, state);
            // Only server answers are stored, so the cache never holds a client-side evaluation.
            if (level instanceof ServerLevel serverLevel) BlockAnswerCache.put(serverLevel, pos, answer);
            return answer;
        }
        return 0;
    }

    /** The uncached rule evaluation — what {@link #answerAt} runs on a miss. */
    private static int computeAnswer(Level level, BlockPos pos, BlockState state) {
        // The argument order must match the call in announce, or the cached and freshly announced
        // answers would differ.
        return ControllerRule.answer(state.getValue(MAIN), state.getValue(SUB),
                reading(level, pos, state), state.getValue(X), state.getValue(Y));
    }

    // Never powered indirectly through a neighbouring solid block.
    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos pos, Direction side) { return false; }

    /**
     * A neighbour changed: the reading may differ now, so re-evaluate through {@link #announce}, which only wakes the
     * output when the answer actually changed.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block changed, BlockPos from, boolean moved) {
        super.neighborChanged(state, level, pos, changed, from, moved);
        if (level instanceof ServerLevel sl) announce(sl, pos);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A fresh placement has nothing cached, so announce sees ABSENT and always wakes the
        // output once.
        if (level instanceof ServerLevel sl) announce(sl, pos);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag, "block.redstonecircuit.controller.tip",
                RcTooltips.detail("block.redstonecircuit.controller.tip.detail"));
    }

    /**
     * Re-evaluates a carried controller at {@code localPos}; does nothing if the state is not a controller.
     */
    public static void refreshCarried(ServerLevel level, BlockPos localPos, BlockState state) {
        if (!(state.getBlock() instanceof ControllerBlock)) return;
        announce(level, localPos);
    }

    /**
     * The port the device UI edits through. Range-checked: a malformed request applies nothing and returns false.
     * Rewrites the settings when they differ and lets {@link #announce} refresh the output.
     */
    public static boolean applySettings(ServerLevel level, BlockPos pos,
                                        ControllerRule.Main main, ControllerRule.Sub sub, int x, int y) {
        BlockState current = level.getBlockState(pos);
        if (!(current.getBlock() instanceof ControllerBlock)) return false;
        if (main == null || sub == null
                || !ControllerRule.isThreshold(x) || !ControllerRule.isOutput(y)) {
            return false;
        }

        // The range checks above keep these setValue calls inside the X and Y property ranges.
        BlockState updated = current
                .setValue(MAIN, main).setValue(SUB, sub)
                .setValue(X, x).setValue(Y, y);
        // The block is rewritten only when a setting actually changed. announce still runs below
        // either way, so the cache and LIT are refreshed even for an unchanged request.
        if (!updated.equals(current)) {
            // The update reaches clients only and wakes no neighbours. Neighbours learn of the
            // change only through announce, and only when the answer moves.
            level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
        }
        announce(level, pos);
        return true;
    }

    /**
     * Re-evaluates the rule, stores the answer in {@link BlockAnswerCache}, keeps {@code LIT} in step with
     * {@code answer > 0}, and wakes the output only when the answer differs from the previously cached one.
     */
    public static void announce(ServerLevel level, BlockPos pos) {
        BlockState controller = level.getBlockState(pos);
        if (!(controller.getBlock() instanceof ControllerBlock)) return;
        int reading = reading(level, pos, controller);
        int answer = ControllerRule.answer(controller.getValue(MAIN), controller.getValue(SUB),
                reading, controller.getValue(X), controller.getValue(Y));
        int previous = BlockAnswerCache.get(level, pos); // -1 when nothing was cached yet, so the first answer still wakes
        // The new answer is stored before the output is woken. Neighbours that react call
        // getSignal, which reads this cache, so they must find the new value.
        BlockAnswerCache.put(level, pos, answer);
        // The relational operator binds tighter than !=, so this compares LIT with the boolean
        // answer > 0. For example, answer 0 with LIT true turns LIT off.
        if (controller.getValue(LIT) != answer > 0) {
            controller = controller.setValue(LIT, answer > 0);
            level.setBlock(pos, controller, Block.UPDATE_CLIENTS);
        }
        // An unchanged answer does not wake the output, even if LIT was just corrected above.
        if (previous == answer) return;
        notifyOutput(level, pos, controller, reading, answer);
    }

    /**
     * The signal the controller at {@code pos} reads along its FACING direction. Public so the device screen shows the
     * same reading the rule is evaluated against.
     */
    public static int reading(Level level, BlockPos pos, BlockState state) {
        Direction back = state.getValue(FACING);
        return readingInto(level, pos, back);
    }

    /**
     * The device view's live readout: the rule settings, facing, current reading and the answer derived from them.
     */
    public record Readout(ControllerRule.Main main, ControllerRule.Sub sub, int x, int y, Direction facing, int reading, int power) {}

    public static Readout readout(Level level, BlockPos pos, BlockState state) {
        return new Readout(state.getValue(MAIN), state.getValue(SUB), state.getValue(X), state.getValue(Y),
                state.getValue(FACING), reading(level, pos, state), answerAt(level, pos, state));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        // Only drop the cached answer when the block is really replaced, not on a state change.
        if (level instanceof ServerLevel sl && !state.is(newState.getBlock())) BlockAnswerCache.forget(sl, pos);
    }

    private static void notifyOutput(ServerLevel level, BlockPos pos, BlockState state, int reading, int answerPower) {
        wakeOutput(level, pos, state, reading, answerPower, "controller");
    }

    @Override
    public void sendView(ServerPlayer player, ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ControllerBlock)) return;
        Readout readout = readout(level, pos, state);
        // Enum ordinals are the wire format. applyEdit maps them back with values()[index], so
        // reordering Main or Sub changes what the client's indices mean.
        PacketDistributor.sendToPlayer(player, new RCNetwork.DeviceViewPayload(pos, open,
                DeviceKind.CONTROLLER.ordinal(), readout.main().ordinal(), readout.sub().ordinal(), readout.x(), readout.y(),
                readout.power(), readout.reading()), new CustomPacketPayload[0]);
    }

    /**
     * Edit from the device UI. Ignored unless the position is loaded, still a controller, within reach of the player and
     * the player may answer; out-of-range rule indices keep the current rule.
     */
    @Override
    public void applyEdit(ServerPlayer player, RCNetwork.DeviceEditPayload payload) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos pos = payload.pos();
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ControllerBlock)) return;
        // Reach is measured against the position where the block is drawn, not against pos itself.
        BlockPos drawn = ProductFrame.carriedAt(level, pos).worldPosOf(pos);
        // 64.0 is a squared distance, which allows up to 8 blocks from the eye to the block
        // centre.
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(drawn)) > 64.0) return;
        if (!mayAnswer(level, player)) return;
        if (payload.verb() == RCNetwork.DeviceEditPayload.Verb.SET) {
            ControllerRule.Main[] mains = ControllerRule.Main.values();
            ControllerRule.Sub[] subs = ControllerRule.Sub.values();
            ControllerRule.Main main = payload.a() >= 0 && payload.a() < mains.length ? mains[payload.a()]
                    : state.getValue(MAIN);
            ControllerRule.Sub sub = payload.b() >= 0 && payload.b() < subs.length ? subs[payload.b()]
                    : state.getValue(SUB);
            // c and d are not checked here. applySettings rejects out-of-range values, and its
            // false result is ignored, so a bad request changes nothing.
            applySettings(level, pos, main, sub, payload.c(), payload.d());
        }
        // A view is sent after every edit that passes the checks, including rejected SETs and
        // other verbs, so the screen resyncs to the server state. Edits that fail the checks get
        // no reply.
        sendView(player, level, pos, false);
    }

    /**
     * Host-specific view: shows the host controller's slot settings, its stored power and the host reading.
     * Without a host slot nothing is sent; with debug logging on, the lookup results are logged instead.
     */
    public static void sendHostView(ServerPlayer player, ServerLevel level, BlockPos hostPos, boolean proxied) {
        Slot slot = hostSlot(level, hostPos);
        // Without a slot, no payload goes to the player. The lookups are only logged, and only
        // when debug logging is on.
        if (slot == null) {
            if (RCConfig.debugLog()) {
                CarriedBlockRemoval.Hit hit = CarrierStore.hitAt(level, hostPos);
                RCConfig.LOGGER.info(
                    "[redstonecircuit] controller screen at {}: world store={} carried index={} resolver={}",
                    hostPos.toShortString(), InnerRedstoneStore.get(level).slotAt(hostPos) != null,
                    CarrierStore.slotAt(level, hostPos) != null,
                    hit == null ? "-" : hit.carrier().shortId() + " local=" + hit.localPos().toShortString());
            }
            return;
        }
        ControllerRule.Setting s = slot.controller;
        // proxied takes the place of the open flag that sendView sends.
        PacketDistributor.sendToPlayer(player, new RCNetwork.DeviceViewPayload(hostPos, proxied,
                DeviceKind.CONTROLLER.ordinal(), s.main().ordinal(), s.sub().ordinal(), s.threshold(), s.output(),
                slot.power, hostReading(level, hostPos, slot)), new CustomPacketPayload[0]);
    }

    /** The host controller's slot, or null when there is none. */
    @Nullable
    private static Slot hostSlot(ServerLevel level, BlockPos hostPos) {
        return hostSlot(level, hostPos, ComponentType.CONTROLLER);
    }

    /**
     * Host-specific edit: applies the settings to the host controller's slot through {@link #applyHostSettings}, under the
     * same loaded / reach / permission checks as {@link #applyEdit}; out-of-range rule indices keep the current rule.
     */
    public static void applyHostEdit(ServerPlayer player, RCNetwork.DeviceEditPayload payload) {
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockPos hostPos = payload.pos();
        if (!level.isLoaded(hostPos)) return;
        Slot slot = hostSlot(level, hostPos);
        if (slot == null) return;
        BlockPos drawn = ProductFrame.carriedAt(level, hostPos).worldPosOf(hostPos);
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(drawn)) > 64.0) return;
        if (!mayAnswer(level, player)) return;
        if (payload.verb() == RCNetwork.DeviceEditPayload.Verb.SET) {
            ControllerRule.Main[] mains = ControllerRule.Main.values();
            ControllerRule.Sub[] subs = ControllerRule.Sub.values();
            ControllerRule.Main main = payload.a() >= 0 && payload.a() < mains.length ? mains[payload.a()]
                    : slot.controller.main();
            ControllerRule.Sub sub = payload.b() >= 0 && payload.b() < subs.length ? subs[payload.b()]
                    : slot.controller.sub();
            // Unlike applySettings, the threshold and output here are not range-checked.
            // applyHostSettings clamps them instead of rejecting them.
            applyHostSettings(level, hostPos, slot, new ControllerRule.Setting(main, sub, payload.c(), payload.d()));
        }
        sendHostView(player, level, hostPos, false);
    }

    /**
     * Stores the clamped setting in a controller slot and announces the change; returns false for a missing or
     * non-controller slot or a null setting.
     */
    public static boolean applyHostSettings(ServerLevel level, BlockPos hostPos, Slot slot,
                                            ControllerRule.Setting candidate) {
        if (slot == null || slot.type != ComponentType.CONTROLLER || candidate == null) return false;
        // Out-of-range values are clamped rather than refused, so a host edit with a valid slot
        // always stores something.
        slot.controller = candidate.clamped();
        announceHostSettings(level, hostPos, slot);
        return true;
    }
}
