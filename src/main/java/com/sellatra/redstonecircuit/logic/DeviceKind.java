package com.sellatra.redstonecircuit.logic;

import net.minecraft.util.StringRepresentable;

/**
 * The four devices that carry a panel of numbers.
 *
 * <h3>Stable ids</h3>
 *
 * <ul>
 *   <li>0 = CONTROLLER</li>
 *   <li>1 = TRANSFORMER</li>
 *   <li>2 = CLOCK</li>
 *   <li>3 = EXTENDER</li>
 * </ul>
 *
 * <p>The ordinal is looked up by {@link #byOrdinal}, so entries are only ever appended.</p>
 */
public enum DeviceKind implements StringRepresentable {

    /**
     * Ordinals are the stable ids that byOrdinal reads, so inserting or reordering entries changes
     * what stored numbers mean.
     */
    CONTROLLER("controller"),
    TRANSFORMER("transformer"),
    CLOCK("clock"),
    EXTENDER("extender");

    /** The largest number that can be typed into a field, set or read, whichever side it is on. */
    public static final int MAX_SETTING = Math.max(
            ControllerRule.MAX,
            Math.max(15, ClockRule.MAX_SECONDS));

    /** The largest number that can be shown as a reading. */
    public static final int MAX_READING = Math.max(MAX_SETTING, ClockRule.MAX_PERIOD);

    private final String name;

    DeviceKind(String name) { this.name = name; }

    @Override
    public String getSerializedName() { return name; }

    public String key() { return name; }

    /** The device with this ordinal, or {@code null} for anything out of range. */
    public static @org.jetbrains.annotations.Nullable DeviceKind byOrdinal(int ordinal) {
        DeviceKind[] all = values();
        // A negative or too-large ordinal gives null rather than throwing, so callers must check
        // for it.
        return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
    }
}
