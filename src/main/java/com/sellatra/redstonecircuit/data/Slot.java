package com.sellatra.redstonecircuit.data;

import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ControllerRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.logic.TransformerRule;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * One component standing inside a host block, with everything it remembers.
 *
 * <p>The fields are read and written in place by the solver, the screens and the tools; whoever
 * changes a stored slot marks its store dirty.
 */
public final class Slot {
    public ComponentType type;
    /** The output strength, 0..15. */
    public int power;
    /** The input (attachment) side; one-way parts put out at its opposite. */
    public Direction facing = Direction.NORTH;
    /** A lever's or trigger's switched state. */
    public boolean powered;
    /** A repeater's delay setting, 1..4. */
    public int delay = 1;
    public ComparatorMode mode = ComparatorMode.COMPARE;
    /** A fixed strength this slot supplies on its own; -1 when none. */
    public int injectedPower = -1;
    public ControllerRule.Setting controller = ControllerRule.Setting.DEFAULT;
    public int transformer = TransformerRule.DEFAULT;
    public ClockRule.Setting clock = ClockRule.Setting.DEFAULT;
    public ExtenderRule.Setting extender = ExtenderRule.Setting.DEFAULT;
    public long extenderDeadline = ExtenderRule.NO_DEADLINE;
    /** A trigger's last read input, for its rising edge. */
    public boolean triggerInput;
    /** The input the solver last read, shown on the screens; -1 when never read. */
    public int lastInput = -1;
    /** A sync torch's channel; -1 when it is in none. */
    public int syncGroup = -1;
    /** A sync torch's input faces, one bit per {@link Direction#get3DDataValue()}. */
    public byte syncInputs;
    /** Sides the wrench locked. */
    public final Set<Direction> forcedOn = EnumSet.noneOf(Direction.class);
    /** Sides the wrench cut. */
    public final Set<Direction> forcedOff = EnumSet.noneOf(Direction.class);

    public Slot(ComponentType type) {
        this.type = type;
    }

    public boolean hasInjectedPower() {
        return injectedPower >= 0;
    }

    // Wrench connections

    public void setConnection(Direction side, ConnectionState state) {
        forcedOn.remove(side);
        forcedOff.remove(side);
        switch (state) {
            case ON -> forcedOn.add(side);
            case OFF -> forcedOff.add(side);
            case AUTO -> { }
        }
    }

    public void clearConnections() {
        forcedOn.clear();
        forcedOff.clear();
    }

    public boolean isExplicitlyCut(Direction side) {
        return forcedOff.contains(side);
    }

    /** A lock pins the sides it names; every other side is cut while one is set. */
    public boolean isRoutingLocked() {
        return !forcedOn.isEmpty();
    }

    /** Whether a signal may pass this side at all. */
    public boolean isOpen(Direction side) {
        if (forcedOff.contains(side)) return false;
        return forcedOn.isEmpty() || forcedOn.contains(side);
    }

    public Slot copy() {
        Slot out = new Slot(type);
        out.power = power;
        out.facing = facing;
        out.powered = powered;
        out.delay = delay;
        out.mode = mode;
        out.injectedPower = injectedPower;
        out.controller = controller;
        out.transformer = transformer;
        out.clock = clock;
        out.extender = extender;
        out.extenderDeadline = extenderDeadline;
        out.triggerInput = triggerInput;
        out.lastInput = lastInput;
        out.syncGroup = syncGroup;
        out.syncInputs = syncInputs;
        out.forcedOn.addAll(forcedOn);
        out.forcedOff.addAll(forcedOff);
        return out;
    }

    // NBT

    public void save(CompoundTag tag) {
        tag.putString("type", type.name());
        tag.putInt("power", power);
        if (facing != null) tag.putByte("facing", (byte) facing.get3DDataValue());
        tag.putBoolean("powered", powered);
        tag.putInt("delay", delay);
        tag.putString("mode", mode.name());
        if (hasInjectedPower()) tag.putInt("injected", injectedPower);
        CompoundTag controllerTag = new CompoundTag();
        controller.save(controllerTag);
        tag.put("controller", controllerTag);
        tag.putInt("transformer", transformer);
        CompoundTag clockTag = new CompoundTag();
        clock.save(clockTag);
        tag.put("clock", clockTag);
        CompoundTag extenderTag = new CompoundTag();
        extender.save(extenderTag);
        tag.put("extender", extenderTag);
        if (extenderDeadline != ExtenderRule.NO_DEADLINE) tag.putLong("extenderDeadline", extenderDeadline);
        tag.putBoolean("triggerInput", triggerInput);
        tag.putInt("lastInput", lastInput);
        tag.putInt("syncGroup", syncGroup);
        tag.putByte("syncInputs", syncInputs);
        tag.putByte("forcedOn", mask(forcedOn));
        tag.putByte("forcedOff", mask(forcedOff));
    }

    public static Slot load(CompoundTag tag) {
        Slot slot = new Slot(typeOf(tag.getString("type")));
        slot.power = Math.max(0, Math.min(15, tag.getInt("power")));
        slot.facing = tag.contains("facing") ? Direction.from3DDataValue(tag.getByte("facing")) : Direction.NORTH;
        slot.powered = tag.getBoolean("powered");
        slot.delay = tag.contains("delay") ? Math.max(1, Math.min(4, tag.getInt("delay"))) : 1;
        slot.mode = "SUBTRACT".equals(tag.getString("mode")) ? ComparatorMode.SUBTRACT : ComparatorMode.COMPARE;
        slot.injectedPower = tag.contains("injected") ? tag.getInt("injected") : -1;
        slot.controller = ControllerRule.Setting.load(tag.getCompound("controller"));
        slot.transformer = tag.contains("transformer") ? TransformerRule.clamp(tag.getInt("transformer")) : TransformerRule.DEFAULT;
        slot.clock = tag.contains("clock") ? ClockRule.Setting.load(tag.getCompound("clock")) : ClockRule.Setting.DEFAULT;
        slot.extender = tag.contains("extender") ? ExtenderRule.Setting.load(tag.getCompound("extender")) : ExtenderRule.Setting.DEFAULT;
        slot.extenderDeadline = tag.contains("extenderDeadline") ? tag.getLong("extenderDeadline") : ExtenderRule.NO_DEADLINE;
        slot.triggerInput = tag.getBoolean("triggerInput");
        slot.lastInput = tag.contains("lastInput") ? tag.getInt("lastInput") : -1;
        slot.syncGroup = tag.contains("syncGroup") ? tag.getInt("syncGroup") : -1;
        slot.syncInputs = tag.getByte("syncInputs");
        unmask(tag.getByte("forcedOn"), slot.forcedOn);
        unmask(tag.getByte("forcedOff"), slot.forcedOff);
        return slot;
    }

    private static ComponentType typeOf(String name) {
        for (ComponentType type : ComponentType.values()) {
            if (type.name().equals(name)) return type;
        }
        // An unknown name (a newer save) reads as plain dust.
        return ComponentType.DUST;
    }

    private static byte mask(Set<Direction> sides) {
        int bits = 0;
        for (Direction side : sides) bits |= 1 << side.get3DDataValue();
        return (byte) bits;
    }

    private static void unmask(byte bits, Set<Direction> into) {
        for (Direction side : Direction.values()) {
            if ((bits & (1 << side.get3DDataValue())) != 0) into.add(side);
        }
    }

    /**
     * Every field but the solver's last reading on one line; two slots that describe the same are the same component.
     */
    public String describe() {
        return type.name().toLowerCase(Locale.ROOT)
                + " facing=" + name(facing)
                + " power=" + power
                + " powered=" + powered
                + " delay=" + delay
                + " mode=" + mode
                + " injected=" + injectedPower
                + " controller=" + controller
                + " transformer=" + transformer
                + " clock=" + clock
                + " extender=" + extender
                + " deadline=" + (extenderDeadline == ExtenderRule.NO_DEADLINE ? "none" : Long.toString(extenderDeadline))
                + " triggerInput=" + triggerInput
                + " syncGroup=" + syncGroup
                + " syncInputs=" + syncInputs
                + " on=" + sides(forcedOn)
                + " off=" + sides(forcedOff);
    }

    private static String name(@Nullable Direction direction) {
        return direction == null ? "none" : direction.getName();
    }

    private static String sides(Set<Direction> set) {
        StringBuilder out = new StringBuilder("[");
        for (Direction side : Direction.values()) {
            if (!set.contains(side)) continue;
            if (out.length() > 1) out.append(',');
            out.append(side.getName());
        }
        return out.append(']').toString();
    }

    @Override
    public String toString() {
        return describe();
    }
}
