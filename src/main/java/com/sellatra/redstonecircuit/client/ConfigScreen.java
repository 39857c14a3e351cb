package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The in-game configuration screen.
 *
 * <p>It lists {@link RCConfig#keys()}, so a key added to the config shows up here with no further edit,
 * and every change is written through {@link RCConfig#set}.
 *
 * <p>Value widgets follow from the type of the key's default:
 * <ul>
 *   <li>{@link Boolean} → a toggle.
 *   <li>finite set ({@link #CYCLES}) → a button that steps to the next value, wrapping around.
 *   <li>{@link Integer} → a {@code [<] value [>]} stepper; one click is one step, and values can only be
 *       increased or decreased, never typed.
 * </ul>
 * Keys of any other type are left out.
 *
 * <p>Labels and tooltips are language keys, attached to each widget ({@link #hint}).
 */
@OnlyIn(Dist.CLIENT)
public final class ConfigScreen extends Screen {
    /** Finite-set values, in cycling order. */
    private static final Map<String, List<Object>> CYCLES = new LinkedHashMap<>();

    /**
     * Colours are hex strings; next() matches them as text, so a stored value differing only in
     * letter case is not found and wraps to the first entry.
     */
    private static final List<Object> PALETTE = values("9FB6FF", "E03020", "FF8C00", "7FE070", "F0E060", "FFFFFF", "000000");

    static {
        CYCLES.put("hostOverlayMode", values("GOGGLES", "ALWAYS", "OFF"));
        // Must stay ascending: next() moves an off-list value to the first entry above it, so 120
        // steps to 150.
        CYCLES.put("hostOverlayAlpha", values(0, 50, 100, 150, 170, 200, 255));
        CYCLES.put("hostOverlayColor", PALETTE);
        CYCLES.put("hostOverlayFrameAlpha", values(0, 50, 100, 150, 170, 200, 255));
        CYCLES.put("hostOverlayFrameColor", PALETTE);
        CYCLES.put("superconductorFrameColor", PALETTE);
        // 5 steps to 8, and 32 wraps to 1.
        CYCLES.put("solverCascadeLimit", values(1, 2, 4, 8, 16, 32));
    }

    private static final int ROW_HEIGHT = 20;

    /** Pitch between rows, so they do not touch. */
    private static final int ROW_PITCH = 22;
    private static final int ARROW_WIDTH = 20;

    /** Top band: title plus the subtitle naming the config source. */
    private static final int HEADER = 38;

    /** Bottom band: the Done button. */
    private static final int FOOTER = 34;

    private static final int TITLE = 0xFFFFFF;
    private static final int LABEL = 0xE0E0E0;
    private static final int DIM = 0xA0A0A0;

    // Mode values that have translated labels; everything else renders as-is.
    private static final Set<String> MODE_LABELS = Set.of("GOGGLES", "ALWAYS", "OFF");

    private final Screen parent;
    private final List<Row> rows;
    private final Map<GuiEventListener, Component> hints = new HashMap<>();

    private int scroll;

    public ConfigScreen(Screen parent) {
        super(Component.translatable("redstonecircuit.configuration.title"));
        this.parent = parent;
        this.rows = collect();
    }

    /**
     * Classifies every key the panel can edit. A key with no current value, or a type the panel has no
     * widget for, is left out.
     */
    private static List<Row> collect() {
        List<Row> rows = new ArrayList<>();
        for (String key : RCConfig.keys()) {
            Object current = RCConfig.current(key);
            // Rows are fixed when the screen is built; a key with no value yet stays hidden until
            // the screen is opened again.
            if (current == null) {
                continue;
            }
            Object fallback = RCConfig.defaultValue(key);
            // Order matters: a Boolean key stays a toggle even if listed in CYCLES, and an Integer
            // key listed in CYCLES cycles instead of stepping.
            if (fallback instanceof Boolean) {
                rows.add(new Row(key, Kind.TOGGLE));
            } else if (CYCLES.containsKey(key)) {
                rows.add(new Row(key, Kind.CYCLE));
            } else if (fallback instanceof Integer) {
                rows.add(new Row(key, Kind.STEP));
            }
        }
        return List.copyOf(rows);
    }

    private static List<Object> values(Object... values) {
        return List.of(values);
    }

    @Override
    protected void init() {
        // Rebuilding the widgets must not leak the previous set of hints.
        this.hints.clear();
        // A resize changes shownRows and so maxScroll. With 10 rows and 4 shown the limit is 6, so
        // a stale offset is pulled back into range.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));

        int left = listLeft();
        int width = rowWidth();
        // Only visible rows get widgets; scrolling rebuilds them.
        for (int index = 0; index < shownRows(); index++) {
            int row = this.scroll + index;
            if (row >= this.rows.size()) {
                break;
            }
            Row entry = this.rows.get(row);
            int top = rowTop(index);
            switch (entry.kind()) {
                case TOGGLE -> addToggle(entry.key(), left, top, width);
                case CYCLE -> addCycle(entry.key(), left, top, width);
                case STEP -> addStep(entry.key(), left, top, width);
            }
        }

        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.done"),
                button -> this.onClose()
        ).bounds(this.width / 2 - 60, this.height - 28, 120, 20).build());
    }

    private void addToggle(String key, int left, int top, int width) {
        Button button = this.addRenderableWidget(Button.builder(
                rowLabel(key),
                pressed -> {
                    // Read the same current() the label shows.
                    Object value = RCConfig.current(key);
                    // A missing or non-Boolean value counts as false, so the first press stores
                    // true.
                    RCConfig.set(key, !(value instanceof Boolean current && current));
                    // The value moved under the label; re-render it now.
                    pressed.setMessage(rowLabel(key));
                }
        ).bounds(left, top, width, 20).build());
        hint(button, key);
    }

    private void addCycle(String key, int left, int top, int width) {
        Button button = this.addRenderableWidget(Button.builder(
                rowLabel(key),
                pressed -> {
                    RCConfig.set(key, next(key));
                    pressed.setMessage(rowLabel(key));
                }
        ).bounds(left, top, width, 20).build());
        hint(button, key);
    }

    /**
     * A {@code [<] label [>]} row for an integer value: one click moves one step, never below {@code 0}.
     */
    private void addStep(String key, int left, int top, int width) {
        Button down = this.addRenderableWidget(Button.builder(
                Component.literal("<"),
                pressed -> step(key, -1)
        ).bounds(left, top, ARROW_WIDTH, 20).build());
        // Both arrows carry the same hint, so focusing either one shows it.
        hint(down, key);

        // The label between the arrows is drawn in render, not on a button.
        Button up = this.addRenderableWidget(Button.builder(
                Component.literal(">"),
                pressed -> step(key, 1)
        ).bounds(left + width - ARROW_WIDTH, top, ARROW_WIDTH, 20).build());
        hint(up, key);
    }

    /**
     * Attaches the widget's tooltip and keeps the same text on hand for the focus line below.
     *
     * <p>A tooltip on a widget is only ever shown for the widget under the <em>mouse</em>; keyboard focus
     * shows none, so the focused widget's hint is drawn separately.
     */
    private void hint(AbstractWidget widget, String key) {
        Component tooltip = Component.translatable(tooltipKey(key));
        widget.setTooltip(Tooltip.create(tooltip));
        this.hints.put(widget, tooltip);
    }

    /** Language key of the value's name. */
    private static String nameKey(String key) {
        return "redstonecircuit.configuration." + key;
    }

    private static String tooltipKey(String key) {
        return nameKey(key) + ".tooltip";
    }

    /** {@code name: value}, built as its own literal rather than a format string. */
    private static Component rowLabel(String key) {
        return Component.translatable(nameKey(key))
                .append(": ")
                .append(display(RCConfig.current(key)));
    }

    private static Component display(Object value) {
        if (value instanceof String text && MODE_LABELS.contains(text)) {
            return Component.translatable("redstonecircuit.configuration.hostOverlayMode." + text);
        }
        return Component.literal(String.valueOf(value));
    }

    /**
     * Next value of a finite set: the entry after {@code key}'s current value when it is in the list,
     * otherwise the first entry <em>above</em> it, so a value outside the set lands back inside it on one
     * press. Only a value above everything (or not a number at all) wraps to the first entry.
     */
    private static Object next(String key) {
        List<Object> table = CYCLES.get(key);
        Object value = RCConfig.current(key);
        for (int index = 0; index < table.size(); index++) {
            // Compared as text, so 150 matches whether it is stored as Integer, Long or "150". The
            // last entry wraps: index 6 of 7 goes to (6 + 1) % 7 = 0.
            if (String.valueOf(table.get(index)).equals(String.valueOf(value))) {
                return table.get((index + 1) % table.size());
            }
        }
        for (Object entry : table) {
            // Only numbers reach this branch; a string not in the list falls through to the first
            // entry.
            if (entry instanceof Number higher && value instanceof Number current
                    && higher.doubleValue() > current.doubleValue()) {
                return entry;
            }
        }
        return table.get(0);
    }

    private static void step(String key, int delta) {
        Object value = RCConfig.current(key);
        // A non-Integer value counts as 0, so "<" stores 0 and ">" stores 1. At Integer.MAX_VALUE,
        // ">" overflows to a negative sum and the floor stores 0.
        int current = value instanceof Integer number ? number : 0;
        RCConfig.set(key, Math.max(0, current + delta));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        int max = maxScroll();
        // Returns false outside the list band so other handlers can take the event. With 5 rows
        // shown the band is y 38 to 148.
        if (max <= 0 || mouseY < HEADER || mouseY > HEADER + shownRows() * ROW_PITCH) {
            return false;
        }
        // One row per wheel event whatever the delta's size, clamped to 0..max.
        int next = Math.max(0, Math.min(max, this.scroll - (int) Math.signum(vertical)));
        if (next != this.scroll) {
            this.scroll = next;
            // Rebuild the widgets so they follow the scrolled list.
            this.rebuildWidgets();
        }
        return true;
    }

    private int rowWidth() {
        // Capped at 320, with 12 pixels spare on each side on narrow windows.
        return Math.min(320, this.width - 24);
    }

    private int listLeft() {
        return (this.width - rowWidth()) / 2;
    }

    private int rowTop(int visibleIndex) {
        return HEADER + visibleIndex * ROW_PITCH;
    }

    private int shownRows() {
        // At least one row, even when the header and footer fill the window.
        return Math.max(1, (this.height - HEADER - FOOTER) / ROW_PITCH);
    }

    private int maxScroll() {
        // 12 rows with 5 shown allows offsets 0 to 7.
        return Math.max(0, this.rows.size() - shownRows());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 10, TITLE);
        // Header subtitle: names the TOML section the panel is editing.
        graphics.drawCenteredString(
                this.font,
                Component.translatable("redstonecircuit.configuration.section.redstonecircuit.common.toml.title"),
                this.width / 2,
                22,
                DIM
        );

        for (int index = 0; index < shownRows(); index++) {
            int row = this.scroll + index;
            if (row >= this.rows.size()) {
                break;
            }
            Row entry = this.rows.get(row);
            if (entry.kind() == Kind.STEP) {
                // Between the arrows, on the buttons' text line.
                graphics.drawString(
                        this.font,
                        rowLabel(entry.key()),
                        listLeft() + ARROW_WIDTH + 4,
                        rowTop(index) + 6,
                        LABEL
                );
            }
        }

        if (maxScroll() > 0) {
            graphics.drawString(this.font, pageLine(), listLeft(), this.height - 24, DIM);
        }

        hintForFocusedRow(mouseX, mouseY);
    }

    private Component pageLine() {
        int first = this.scroll + 1;
        // With scroll 3, 5 shown and 12 rows this reads "4-8 / 12".
        int last = Math.min(this.rows.size(), this.scroll + shownRows());
        return Component.literal(first + "-" + last + " / " + this.rows.size());
    }

    /**
     * Shows the focused widget's tooltip, because hover is the only place {@code hint} shows one.
     * Suppressed while the mouse is over a widget, whose own tooltip is shown instead.
     */
    private void hintForFocusedRow(int mouseX, int mouseY) {
        GuiEventListener focused = this.getFocused();
        Component hint = focused == null ? null : this.hints.get(focused);
        // Skipped whenever the mouse is over any widget, so the two tooltips never compete.
        if (hint != null && this.getChildAt(mouseX, mouseY).isEmpty()) {
            this.setTooltipForNextRenderPass(hint);
        }
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private enum Kind {
        TOGGLE,
        CYCLE,
        STEP
    }

    /** One editable row. */
    private record Row(String key, Kind kind) {
    }
}
