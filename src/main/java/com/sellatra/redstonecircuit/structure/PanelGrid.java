package com.sellatra.redstonecircuit.structure;

/**
 * Slot arithmetic for the paged panels: how many pages a list needs, where a page starts, and how
 * many entries fall on it.
 */
public final class PanelGrid {

    public static final int COLUMNS = 6;
    public static final int ROWS = 6;
    public static final int PER_PAGE = COLUMNS * ROWS;

    /** The page count for {@code total} items; never less than one. */
    public static int pages(int total) {
        int entries = Math.max(0, total);
        // Ceiling division. For example, 0 or 36 entries give 1 page, and 37 give 2. Negative
        // totals count as 0.
        return Math.max(1, (entries + PER_PAGE - 1) / PER_PAGE);
    }

    /** The first entry index shown on {@code page}. */
    public static int firstIndex(int page) {
        // Negative pages map to the first page.
        return page <= 0 ? 0 : page * PER_PAGE;
    }

    /** How many of {@code total} entries fall on {@code page}. */
    public static int count(int total, int page) {
        int entries = Math.max(0, total);
        int first = firstIndex(page);
        // A page past the end gives 0. For example, 40 entries on page 1 give 4.
        return Math.max(0, Math.min(PER_PAGE, entries - first));
    }

    /** The page carrying entry {@code index}. */
    public static int pageOf(int index) {
        return index / PER_PAGE;
    }

    private PanelGrid() {
    }
}
