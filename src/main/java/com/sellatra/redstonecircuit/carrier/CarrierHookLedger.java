package com.sellatra.redstonecircuit.carrier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which block types got the carried-tool hook on a Create contraption, and which were refused and why. Read by the
 * {@code /rc physics} report.
 */
public final class CarrierHookLedger {

    /** The ledger of the carried-tool hooks. */
    public static final CarrierHookLedger HOOKS = new CarrierHookLedger();

    /** At most this many refusals are named; the rest are counted. */
    private static final int MAX_REFUSALS = 16;

    private final List<String> hooked = new ArrayList<>();
    private final Map<String, String> refused = new LinkedHashMap<>();
    private int unnamedRefusals;

    private CarrierHookLedger() {}

    /** {@code id} now carries the hook. */
    public synchronized void hook(String id) {
        refused.remove(id);
        if (!hooked.contains(id)) hooked.add(id);
    }

    /** {@code id} was not hooked, because {@code why}. The latest reason per block wins. */
    public synchronized void refuse(String id, String why) {
        hooked.remove(id);
        if (refused.containsKey(id) || refused.size() < MAX_REFUSALS) {
            refused.put(id, why);
        } else {
            unnamedRefusals++;
        }
    }

    /** Report lines: one summary of the hooked blocks, then one line per refusal. */
    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("  carried-tool hooks: " + hooked.size() + " hooked"
                + (hooked.isEmpty() ? "" : " " + hooked) + ", " + (refused.size() + unnamedRefusals) + " refused");
        for (Map.Entry<String, String> entry : refused.entrySet()) {
            lines.add("    refused " + entry.getKey() + ": " + entry.getValue());
        }
        if (unnamedRefusals > 0) {
            lines.add("    ...+" + unnamedRefusals + " more refusal(s)");
        }
        return lines;
    }
}
