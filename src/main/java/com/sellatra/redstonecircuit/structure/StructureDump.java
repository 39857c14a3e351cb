/*
 * Turns a structure payload into readable text lines: a title, then a section for the raw grid and
 * one for its preview. lines asks StructurePreview for the preview under byte and cell budgets and
 * stops after the raw section if there is none. For each grid, add computes air flags from the
 * palette once and passes them to the legend, the face summary and a map of each face's outermost
 * plane from OuterLayers. symbol turns each palette index into one character using these flags.
 */
package com.sellatra.redstonecircuit.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;

/**
 * Renders a structure payload and its preview as text lines: a palette legend, a
 * per-face summary and a map of the outermost plane of each face.
 */
public final class StructureDump {

    /**
     * Prepended to every line produced.
     */
    public static final String PREFIX = "[redstonecircuit] ";

    /** Initial capacity of a face map line. */
    public static final int MAX_LINE = 60;

    public static final char AIR = '.';
    public static final char UNKNOWN = '?';
    /** Symbol for palette indices that have no base-36 digit. */
    public static final char BEYOND = '*';

    /** Length at which wrapped lists start a new line. */
    public static final int MAX_PROSE_LINE = 110;

    /** Largest number of rows or columns printed in a face map; larger faces are sampled. */
    public static final int MAX_MAP_SIDE = 32;

    /**
     * The two budgets are handed to StructurePreview and echoed in the preview's description line.
     */
    public static List<String> lines(StructurePayload payload, int maxBytes, int maxCells) {
        List<String> out = new ArrayList<>();

        PayloadHeader header = payload.header();
        out.add(PREFIX + "structure dump: \"" + header.name() + "\" " + header.uuid());

        // Raw grid first, then the preview.
        add(out, "raw", header.size(), payload.indices(), payload.palette());

        StructurePreview preview = StructurePreview.ofPayload(payload, maxBytes, maxCells);
        // Without a preview the raw section is still returned.
        if (preview == null) {
            out.add(PREFIX + "preview: none, there is no payload");
            return out;
        }

        String what = "preview(scale=" + preview.scale() + ")";
        out.add(PREFIX + what + " " + preview.describe() + " (budgets "
                + maxBytes + " byte(s), " + maxCells + " cell(s))");
        add(out, what, preview.size(), preview.cells(), preview.palette());
        return out;
    }

    /** One grid: palette, summary, one map per face. */
    private static void add(List<String> out, String what, net.minecraft.core.Vec3i size,
                            IndexArray cells, List<CompoundTag> palette) {
        // air[i] says whether palette entry i is air; later steps index it by palette index.
        boolean[] air = airFlags(palette);

        out.add(PREFIX + what + " " + size.getX() + "x" + size.getY() + "x" + size.getZ()
                + " palette=" + palette.size() + " cells=" + cells.count()
                + " non-air=" + nonAir(cells, air)
                + " (the outermost plane of each face follows)");

        legend(out, what, palette, air);
        summary(out, what, size, cells, air);

        for (Direction face : OuterLayers.FACES) {
            picture(out, what, face, OuterLayers.of(size, cells, face), air);
        }
    }

    private static void legend(List<String> out, String what,
                               List<CompoundTag> palette, boolean[] air) {
        List<String> entries = new ArrayList<>(palette.size());
        for (int index = 0; index < palette.size(); index++) {
            // Each legend entry shows the palette entry's "Name" tag.
            entries.add(index + "=" + palette.get(index).getString("Name")
                    + (air[index] ? "(air)" : ""));
        }
        // The two symbols that are not indices are explained once, not per face it occurs on.
        entries.add("'" + AIR + "'=air, '" + UNKNOWN + "'=no cell, '" + BEYOND + "'=index "
                + Character.MAX_RADIX + " or higher");
        wrap(out, PREFIX + what + " palette: ", PREFIX + "  ", entries, ", ");
    }

    private static void summary(List<String> out, String what, net.minecraft.core.Vec3i size,
                                IndexArray cells, boolean[] air) {
        List<String> perFace = new ArrayList<>(6);
        for (Direction face : OuterLayers.FACES) {
            OuterLayers.Layer layer = OuterLayers.of(size, cells, face);
            int total = layer.rows() * layer.columns();
            // isEmpty is false for indices outside the palette, so cells shown as '?' are counted
            // as non-air.
            int filled = layer.count(index -> !isEmpty(air, index));

            perFace.add(OuterLayers.label(face) + " " + filled + "/" + total
                    + " (" + percent(filled, total) + ")");

            out.add(PREFIX + what + " " + OuterLayers.label(face) + " face ("
                    + OuterLayers.axisName(face) + "=" + layer.layer() + "): "
                    + "non-air " + filled + "/" + total + ", air " + (total - filled) + "/" + total);
        }
        wrap(out, PREFIX + what + " outer layers (non-air / cells): ", PREFIX + "  ", perFace, " | ");
    }

    private static void picture(List<String> out, String what, Direction face,
                                OuterLayers.Layer layer, boolean[] air) {
        // Faces wider than MAX_MAP_SIDE are sampled with a stride.
        int rowStep = Math.max(1, (layer.rows() + MAX_MAP_SIDE - 1) / MAX_MAP_SIDE);
        int columnStep = Math.max(1, (layer.columns() + MAX_MAP_SIDE - 1) / MAX_MAP_SIDE);
        // The sampling note appears only when either axis is strided.
        String strided = rowStep <= 1 && columnStep <= 1 ? ""
                : ", sampled every " + rowStep + " of " + layer.rows()
                + " rows and every " + columnStep + " of " + layer.columns() + " columns";

        out.add(PREFIX + what + " " + OuterLayers.label(face) + " face map ("
                + OuterLayers.rowAxisName(face) + " down the rows, "
                + OuterLayers.axisName(face) + "=" + layer.layer() + strided + "):");

        StringBuilder line = new StringBuilder(MAX_LINE);
        for (int row = 0; row < layer.rows(); row += rowStep) {
            // One builder is reused and reset for every row.
            line.setLength(0);
            line.append(PREFIX).append("  ");
            // Row label, padded to four characters.
            line.append(pad(OuterLayers.rowAxisName(face) + layer.rowCoordinate(row), 4));
            for (int column = 0; column < layer.columns(); column += columnStep) {
                line.append(symbol(layer.at(row, column), air));
            }
            out.add(line.toString());
        }
    }

    /**
     * A palette index as a base-36 digit; air and indices outside the palette get
     * their own symbols.
     */
    public static char symbol(int paletteIndex, boolean[] air) {
        // Out-of-palette indices give '?', air gives '.', 0-35 give '0'-'9' then lowercase 'a'-'z'
        // (11 gives 'b'), and 36 or more give '*'.
        if (paletteIndex < 0 || paletteIndex >= air.length) {
            return UNKNOWN;
        }
        if (air[paletteIndex]) {
            return AIR;
        }
        return paletteIndex < Character.MAX_RADIX
                ? Character.forDigit(paletteIndex, Character.MAX_RADIX) : BEYOND;
    }

    /**
     * True only for a valid index flagged as air; negative or too-large indices are not empty.
     */
    public static boolean isEmpty(boolean[] air, int paletteIndex) {
        return paletteIndex >= 0 && paletteIndex < air.length && air[paletteIndex];
    }

    private static int nonAir(IndexArray cells, boolean[] air) {
        int filled = 0;
        for (int index = 0; index < cells.count(); index++) {
            if (!isEmpty(air, cells.get(index))) {
                filled++;
            }
        }
        return filled;
    }

    private static boolean[] airFlags(List<CompoundTag> palette) {
        boolean[] air = new boolean[palette.size()];
        for (int index = 0; index < palette.size(); index++) {
            air[index] = StructurePreview.isAir(palette.get(index));
        }
        return air;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot; 3 of 8 gives "37.5%", and a zero total gives
     * "0.0%" instead of dividing by zero.
     */
    private static String percent(int part, int total) {
        if (total <= 0) {
            return "0.0%";
        }
        return String.format(Locale.ROOT, "%.1f%%", 100.0 * part / total);
    }

    private static String pad(String text, int width) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < width) {
            padded.append(' ');
        }
        return padded.toString();
    }

    /**
     * First line {@code first}, every later one {@code indent}, tokens never split.
     */
    private static void wrap(List<String> out, String first, String indent,
                             List<String> tokens, String separator) {
        StringBuilder line = new StringBuilder(first);
        boolean started = false;
        for (String token : tokens) {
            if (started && line.length() + separator.length() + token.length() > MAX_PROSE_LINE) {
                out.add(line.toString());
                line = new StringBuilder(indent);
                started = false;
            }
            if (started) {
                line.append(separator);
            }
            line.append(token);
            started = true;
        }
        out.add(line.toString());
    }

    private StructureDump() {}
}
