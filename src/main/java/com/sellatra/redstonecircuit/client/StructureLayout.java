package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The structure panel's layout, described as named slots rather than numbers
 * scattered through the screens.
 *
 * <p>The slot kinds:
 * <ul>
 *   <li>{@code FIELD} — a text field;</li>
 *   <li>{@code BUTTON} — a button;</li>
 *   <li>{@code CAPTION} — a legend drawn above a field;</li>
 *   <li>{@code LINE} — informational text (no width — read {@link #w} as 0);</li>
 *   <li>{@code ROWS} — a repeated region: {@code y} is the first row, {@code h}
 *       the pitch between rows;</li>
 *   <li>{@code GRID} — {@code w} and {@code h} are the grid's column and row
 *       pitch.</li>
 * </ul>
 * Slots are screen-relative and carry no scale or padding.
 */
@OnlyIn(Dist.CLIENT)
final class StructureLayout {

    /** Gaps between grid cells, in pixels. */
    static final int GRID_GAP_X = 4;
    static final int GRID_GAP_Y = 2;

    enum Kind { CAPTION, FIELD, BUTTON, LINE, ROWS, GRID }

    /**
     * Which of w and h hold a width and height, a pitch or nothing depends on kind; the caption
     * and line builders always store w 0 and h 8.
     */
    record Slot(String id, Kind kind, int x, int y, int w, int h) {}

    /**
     * Static initializers run top to bottom, so this map must be declared above the first static
     * block or defaults() would store into null; a repeated id keeps its first position but takes
     * the later slot.
     */
    private static final Map<String, Slot> SLOTS = new LinkedHashMap<>();

    static {
        // Runs before the panel, faces, output and file blocks below, so a later block reusing an
        // id would override a default.
        defaults();
    }

    // ── region screen ───────────────────────────────────────────────────
    /** The default slots. */
    private static void defaults() {
        // Built by rows(), so x is stored as 0 and the pitch of 0 puts every row at y 22.
        rows("header.row",                22,  0);

        caption("region.name.caption",     8,  44);
        field  ("region.name.field",       8,  54, 220, 16);
        button ("region.rename.button",   232, 54, 100, 16);
        line   ("region.slot.line",        8,  70);

        button ("region.reading.button",   8,  92, 324, 18);

        caption("region.offsetX.caption",  8, 116);
        caption("region.offsetY.caption", 112, 116);
        caption("region.offsetZ.caption", 216, 116);
        caption("region.offset.note",     292, 116);
        field  ("region.offsetX.field",    8, 128, 100, 16);
        field  ("region.offsetY.field",  112, 128, 100, 16);
        field  ("region.offsetZ.field",  216, 128, 100, 16);

        caption("region.sizeX.caption",    8, 152);
        caption("region.sizeY.caption",  112, 152);
        caption("region.sizeZ.caption",  216, 152);
        caption("region.size.note",      292, 152);
        field  ("region.sizeX.field",      8, 164, 100, 16);
        field  ("region.sizeY.field",    112, 164, 100, 16);
        field  ("region.sizeZ.field",    216, 164, 100, 16);

        button ("region.apply.button",     8, 180, 140, 18);
        button ("region.here.button",    152, 180,  90, 18);
        button ("region.takeout.button", 246, 180,  86, 18);

        line   ("region.state.line",       8, 206);
        button ("region.operate.button",   8, 222, 120, 18);
        button ("region.cancel.button",  132, 222, 100, 18);
        button ("region.close.button",   236, 222,  96, 18);

        button ("region.locked.button",    8,  64, 324, 18);
    }

    // ── panel ───────────────────────────────────────────────────────────
    static {
        line   ("panel.header.line",       8, 44);
        // Read through the GRID meaning, column c and row r start at x 8 + 54c and y 60 + 18r;
        // column 2, row 1 is at (116, 78).
        grid   ("panel.grid",              8, 60,  54, 18);
        caption("panel.key.caption",       8, 172);
        caption("panel.cellX.caption",   126, 172);
        caption("panel.cellY.caption",   160, 172);
        caption("panel.cellZ.caption",   194, 172);
        caption("panel.strength.caption", 228, 172);
        field  ("panel.key.field",       8, 182, 114, 16);
        field  ("panel.cellX.field",   126, 182,  30, 16);
        field  ("panel.cellY.field",   160, 182,  30, 16);
        field  ("panel.cellZ.field",   194, 182,  30, 16);
        field  ("panel.strength.field", 228, 182,  26, 16);
        button ("panel.add.button",        8, 202,  66, 18);
        button ("panel.remove.button",    78, 202,  44, 18);
        line   ("panel.hint.line",       128, 206);
        button ("panel.scroll.back",     292, 44,  18, 16);
        button ("panel.scroll.forward",  314, 44,  18, 16);
    }

    // ── faces ───────────────────────────────────────────────────────────
    static {
        line   ("faces.header.line",       8, 44);
        // Row n starts at y 62 + 20n, so the third row (n = 2) is at y 102.
        rows   ("faces.rows",             62, 20);   // first row 62, pitch 20
        button ("faces.face.button",      78, 160,  44, 18);
        field  ("faces.cellX.field",     126, 160,  48, 16);
        field  ("faces.cellY.field",     178, 160,  48, 16);
        field  ("faces.cellZ.field",     230, 160,  48, 16);
        field  ("faces.strength.field",  282, 160,  22, 16);
        caption("faces.cellX.caption",   126, 148);
        caption("faces.cellY.caption",   178, 148);
        caption("faces.cellZ.caption",   230, 148);
        caption("faces.strength.caption", 282, 148);
        button ("faces.add.button",        8, 160,  66, 18);
        // Placed at the first row's y of 62, beside the row list rather than below it.
        button ("faces.remove.button",   296,  62,  36, 18);
        line   ("faces.hint.line",         8, 182);
        button ("faces.scroll.back",     292, 44,  18, 16);
        button ("faces.scroll.forward",  314, 44,  18, 16);
    }

    // ── output faces ────────────────────────────────────────────────────
    static {
        line   ("output.header.line",      8, 44);
        // Uses the same numbers as the faces block under its own ids, so moving a faces slot
        // leaves these in place.
        rows   ("output.rows",            62, 20);
        button ("output.face.button",     78, 160,  44, 18);
        field  ("output.cellX.field",    126, 160,  48, 16);
        field  ("output.cellY.field",    178, 160,  48, 16);
        field  ("output.cellZ.field",    230, 160,  48, 16);
        field  ("output.strength.field", 282, 160,  22, 16);
        caption("output.cellX.caption",  126, 148);
        caption("output.cellY.caption",  178, 148);
        caption("output.cellZ.caption",  230, 148);
        caption("output.strength.caption", 282, 148);
        button ("output.add.button",       8, 160,  66, 18);
        button ("output.remove.button",   296, 62,  36, 18);
        line   ("output.hint.line",        8, 182);
        button ("output.scroll.back",    292, 44,  18, 16);
        button ("output.scroll.forward", 314, 44,  18, 16);
    }

    // ── file panel ──────────────────────────────────────────────────────
    static {
        // All eight are LINE slots, so only x and y carry meaning and w reads as 0.
        line   ("files.structures.line",      8,  52);
        line   ("files.structures.path",      8,  64);
        line   ("files.export.line",          8,  84);
        line   ("files.export.path",          8,  96);
        line   ("files.commands.line",        8, 124);
        line   ("files.export.cmd.line",      8, 136);
        line   ("files.import.cmd.line",      8, 148);
        line   ("files.note.line",            8, 176);
    }

    // ── slot builders ───────────────────────────────────────────────────

    private static void caption(String id, int x, int y) { put(new Slot(id, Kind.CAPTION, x, y, 0, 8)); }

    /**
     * Same fixed height of 8 as captions, so text rows can be spaced by reading h.
     */
    private static void line(String id, int x, int y) { put(new Slot(id, Kind.LINE, x, y, 0, 8)); }

    private static void field(String id, int x, int y, int w, int h) {
        put(new Slot(id, Kind.FIELD, x, y, w, h));
    }

    private static void button(String id, int x, int y, int w, int h) {
        put(new Slot(id, Kind.BUTTON, x, y, w, h));
    }

    /**
     * The region has no left edge of its own, so x is stored as 0; top goes in y and pitch in h,
     * matching the ROWS reading in the class comment.
     */
    private static void rows(String id, int top, int pitch) {
        put(new Slot(id, Kind.ROWS, 0, top, 0, pitch));
    }

    /**
     * Column pitch goes into w and row pitch into h, so w and h read a pitch here, not a size.
     */
    private static void grid(String id, int x, int y, int columnPitch, int rowPitch) {
        put(new Slot(id, Kind.GRID, x, y, columnPitch, rowPitch));
    }

    /**
     * Keyed by id alone; the kind plays no part, so a field and a button with one id cannot both
     * exist.
     */
    private static void put(Slot slot) { SLOTS.put(slot.id(), slot); }

    // ── accessors ───────────────────────────────────────────────────────

    /** The slot named {@code id}; a missing name warns and returns an empty slot. */
    static Slot of(String id) {
        Slot slot = SLOTS.get(id);
        if (slot == null) {
            // Logs on every lookup of a missing id, since nothing records that it was already
            // reported.
            RCConfig.LOGGER.warn("[redstonecircuit] no such UI slot '{}'", id);
            return new Slot(id, Kind.LINE, 0, 0, 0, 8);
        }
        return slot;
    }

    /**
     * Each shortcut does a full lookup, so a missing id here warns and yields 0.
     */
    static int x(String id) { return of(id).x(); }

    static int y(String id) { return of(id).y(); }

    static int w(String id) { return of(id).w(); }

    static int h(String id) { return of(id).h(); }

    /**
     * Only static members are used; no instance is ever made.
     */
    private StructureLayout() {}
}
