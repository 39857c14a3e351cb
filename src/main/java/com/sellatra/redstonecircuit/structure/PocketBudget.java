package com.sellatra.redstonecircuit.structure;

/**
 * The two limits on keeping plot chunks loaded, tracked as plain counters.
 *
 * <p>Crossing either is refused with a reason the operator can act on.
 */
public final class PocketBudget {

    /**
     * @param allowed true when the whole claim fits in both budgets
     * @param reason  empty when allowed, otherwise the operator-readable answer to "why not"
     */
    public record Verdict(boolean allowed, String reason) {

        public static Verdict yes() {
            return new Verdict(true, "");
        }

        public static Verdict no(String reason) {
            return new Verdict(false, reason);
        }
    }

    private final int maxColumns;
    private final int maxPockets;
    private int usedColumns;
    private int usedPockets;

    public PocketBudget(int maxColumns, int maxPockets) {
        // Negative limits count as 0, which refuses every claim.
        this.maxColumns = Math.max(0, maxColumns);
        this.maxPockets = Math.max(0, maxPockets);
    }

    /**
     * Reserves {@code columns} and one pocket for a structure that must keep ticking.
     */
    public Verdict tryClaim(int columns) {
        // This check comes first, so an empty claim never takes a pocket.
        if (columns <= 0) {
            return Verdict.no("a plot that occupies no chunk columns cannot be made to tick");
        }
        // The pocket limit is checked before the column limit, so when both are exceeded the
        // pocket reason is reported.
        if (usedPockets + 1 > maxPockets) {
            return Verdict.no("already " + usedPockets + " pockets ticking, the limit is "
                    + maxPockets + " (structureMaxLoadedPockets)");
        }
        if (usedColumns + columns > maxColumns) {
            return Verdict.no("this structure needs " + columns + " more chunk columns, only "
                    + (maxColumns - usedColumns) + " of " + maxColumns
                    + " are left (structureMaxLoadedColumns)");
        }
        // Counters change only after both checks pass, so a refused claim reserves nothing.
        usedPockets++;
        usedColumns += columns;
        return Verdict.yes();
    }

    /** Returns a reservation. Clamped at zero, so a doubled release cannot mint capacity. */
    public void release(int columns) {
        if (usedPockets > 0) {
            usedPockets--;
        }
        // Pass the same column count that was claimed. Negative counts are ignored.
        usedColumns = Math.max(0, usedColumns - Math.max(0, columns));
    }

    public int usedColumns() {
        return usedColumns;
    }

    public int usedPockets() {
        return usedPockets;
    }

    public int maxColumns() {
        return maxColumns;
    }

    public int maxPockets() {
        return maxPockets;
    }
}
