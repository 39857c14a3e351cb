package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.logic.LogicGate;
import com.sellatra.redstonecircuit.network.RCNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The GUI of a logic integrator, with a mode choice and adjustable X/Y.
 *
 * <p>What it shows is the server's say, not the client's: the screen asks the server to re-broadcast the gate's
 * current state twice a second.
 *
 * <p>Typing is committed back after a short quiet spell rather than on every keystroke, and a value the parser
 * does not accept is never sent.
 */
@OnlyIn(Dist.CLIENT)
public final class LogicIntegratorScreen extends Screen {

    /**
     * Panel size in pixels. init() centres it, so a window smaller than this gives negative
     * left/top.
     */
    private static final int WIDTH = 220;
    private static final int HEIGHT = 180;

    private static final int MODE_COLUMNS = 4;
    private static final int MODE_BUTTON_WIDTH = 52;
    private static final int MODE_BUTTON_HEIGHT = 18;
    private static final int FIELD_WIDTH = 40;
    private static final int FIELD_HEIGHT = 18;

    /** How often the screen asks the server for the gate's state, in ticks. */
    private static final int REFRESH_TICKS = 10;
    /** How long a typed X/Y must be quiet before it is sent, in ticks. */
    private static final int SEND_DELAY_TICKS = 4;

    private final BlockPos pos;

    private Button[] modeButtons;
    private EditBox xField;
    private EditBox yField;

    private int left;
    private int top;

    // The gate's current state, refilled by every packet from the server; -1 means unset.
    private int mode;
    private int x = LogicGate.UNSET;
    private int y = LogicGate.UNSET;
    private int facing;
    /**
     * One reading per Direction, indexed by ordinal. store() replaces the whole array with the
     * payload's.
     */
    private int[] readings = new int[Direction.values().length];
    private int inputs;
    private int power;
    private int verdict;

    /** True while a packet is filling the fields in, so that does not bounce back to the server as an edit. */
    private boolean filling;
    /** Ticks until the typed X/Y is sent; 0 = nothing pending. */
    private int sendIn;
    /**
     * Starts at a full interval because the constructor already stored a fresh payload, so the
     * first probe goes out after REFRESH_TICKS ticks.
     */
    private int refreshIn = REFRESH_TICKS;

    public LogicIntegratorScreen(RCNetwork.LogicViewPayload message) {
        super(Component.translatable("redstonecircuit.logic.title"));
        this.pos = message.pos();
        store(message);
    }

    /** Whether this screen shows the gate at {@code target}. */
    public boolean shows(BlockPos target) {
        return pos.equals(target);
    }

    /** A fresh look at the gate arrived; keep it, and keep what the player is typing. */
    public void accept(RCNetwork.LogicViewPayload message) {
        store(message);
        // The fields exist only after init(). Until then storing is enough, because init() fills
        // the fields from the stored values.
        if (xField == null) {
            return;
        }
        // Never overwrite a field the player is editing.
        filling = true;
        try {
            if (!xField.isFocused()) {
                xField.setValue(text(x));
            }
            if (!yField.isFocused()) {
                yField.setValue(text(y));
            }
        } finally {
            filling = false;
        }
        refreshModeButtons();
    }

    private void store(RCNetwork.LogicViewPayload message) {
        mode = message.mode();
        x = message.x();
        y = message.y();
        facing = message.facing();
        readings = message.readings();
        inputs = message.inputs();
        power = message.power();
        verdict = message.verdict();
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;

        LogicGate.Mode[] modes = LogicGate.Mode.values();
        modeButtons = new Button[modes.length];
        for (int i = 0; i < modes.length; i++) {
            // Grid placement, e.g. index 5 with 4 columns is column 1, row 1, at left + 58, top +
            // 44.
            int column = i % MODE_COLUMNS;
            int row = i / MODE_COLUMNS;
            final int chosen = i;
            modeButtons[i] = Button.builder(label(modes[i]), button -> choose(chosen))
                    .bounds(left + 4 + column * (MODE_BUTTON_WIDTH + 2), top + 24 + row * 20,
                            MODE_BUTTON_WIDTH, MODE_BUTTON_HEIGHT)
                    .build();
            addRenderableWidget(modeButtons[i]);
        }

        // Same guard as in accept(), so writing the initial values never counts as an edit.
        filling = true;
        try {
            xField = addRenderableWidget(new EditBox(font, left + 16, top + 72, FIELD_WIDTH, FIELD_HEIGHT,
                    Component.translatable("redstonecircuit.logic.x")));
            yField = addRenderableWidget(new EditBox(font, left + 78, top + 72, FIELD_WIDTH, FIELD_HEIGHT,
                    Component.translatable("redstonecircuit.logic.y")));
            for (EditBox field : List.of(xField, yField)) {
                // At most two characters. typed() still rejects anything LogicGate.isStrength
                // refuses.
                field.setMaxLength(2);
                field.setValue(text(field == xField ? x : y));
                field.setResponder(typed -> edited());
            }
        } finally {
            filling = false;
        }

        addRenderableWidget(Button.builder(Component.translatable("redstonecircuit.logic.close"),
                        button -> onClose())
                .bounds(left + WIDTH / 2 - 30, top + HEIGHT - 24, 60, MODE_BUTTON_HEIGHT)
                .build());

        refreshModeButtons();
    }

    private void choose(int ordinal) {
        mode = ordinal;
        refreshModeButtons();
        // The mode is already a real number; there is nothing to wait for.
        send();
    }

    private void edited() {
        if (filling) {
            return;
        }
        sendIn = SEND_DELAY_TICKS;
        colourFields();
    }

    @Override
    public void tick() {
        super.tick();

        // Each keystroke resets the count to SEND_DELAY_TICKS, so a burst of typing sends once, 4
        // quiet ticks after the last key.
        if (sendIn > 0 && --sendIn == 0) {
            send();
        }

        // A probe every REFRESH_TICKS ticks. The server's answer comes back through accept().
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            PacketDistributor.sendToServer(RCNetwork.LogicEditPayload.probe(pos), new CustomPacketPayload[0]);
        }
    }

    private void send() {
        // Cleared first, so neither tick() nor removed() sends the same edit again.
        sendIn = 0;
        Integer nextX = typed(xField);
        Integer nextY = typed(yField);
        // This also holds back a mode chosen by button: nothing goes out while either field is
        // invalid.
        if (nextX == null || nextY == null) {
            // Half-typed: sit still until the rest arrives, and say so while waiting.
            colourFields();
            return;
        }
        PacketDistributor.sendToServer(RCNetwork.LogicEditPayload.settings(pos,
                LogicGate.Mode.values()[mode], nextX, nextY), new CustomPacketPayload[0]);
    }

    /** The field read as a number, {@code -1} for an empty field, {@code null} for an invalid value. */
    private static Integer typed(EditBox field) {
        // A field not yet created reads as unset rather than invalid.
        if (field == null) {
            return LogicGate.UNSET;
        }
        String text = field.getValue().trim();
        if (text.isEmpty()) {
            return LogicGate.UNSET;
        }
        try {
            int value = Integer.parseInt(text);
            // A number outside the accepted strengths is treated like non-numeric text.
            return LogicGate.isStrength(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(int value) {
        return value == LogicGate.UNSET ? "" : Integer.toString(value);
    }

    private void colourFields() {
        for (EditBox field : List.of(xField, yField)) {
            if (field == null) {
                continue;
            }
            // Grey for a sendable value, red otherwise. An empty field is sendable, as unset.
            field.setTextColor(typed(field) != null ? 0xE0E0E0 : 0xFF5555);
        }
    }

    private void refreshModeButtons() {
        LogicGate.Mode[] modes = LogicGate.Mode.values();
        for (int i = 0; i < modes.length; i++) {
            // Only the button whose ordinal equals mode gets the "chosen" wording.
            modeButtons[i].setMessage(i == mode
                    ? Component.translatable("redstonecircuit.logic.mode.chosen", label(modes[i]))
                    : label(modes[i]));
        }
    }

    private static Component label(LogicGate.Mode mode) {
        return Component.translatable("redstonecircuit.logic.mode." + mode.key());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawString(font, title, left + 4, top + 8, 0xE0E0E0);
        graphics.drawString(font, Component.translatable("redstonecircuit.logic.x"),
                left + 4, top + 77, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.logic.y"),
                left + 66, top + 77, 0xA0A0A0);

        int textWidth = WIDTH - 8;
        graphics.drawString(font, inputsLine(), left + 4, top + 98, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.logic.facing", face(facing)),
                left + 4, top + 112, 0xA0A0A0);
        graphics.drawString(font, fit(verdictLine().getString(), textWidth), left + 4, top + 126,
                verdict == LogicGate.Verdict.OK.ordinal() ? 0x55FF55 : 0xFF5555);
        graphics.drawString(font, fit(ruleLine(), textWidth), left + 4, top + 146, 0x909090);
    }

    private String ruleLine() {
        return Component.translatable("redstonecircuit.logic.rule." + LogicGate.Mode.values()[mode].key())
                .getString();
    }

    private Component inputsLine() {
        List<String> counting = new ArrayList<>();
        for (Direction side : Direction.values()) {
            // inputs is a bit mask by Direction ordinal, e.g. 5 (bits 0 and 2) lists DOWN and
            // NORTH.
            if ((inputs & (1 << side.ordinal())) == 0) {
                continue;
            }
            counting.add(face(side.ordinal()) + " " + readings[side.ordinal()]);
        }
        if (counting.isEmpty()) {
            return Component.translatable("redstonecircuit.logic.inputs.none");
        }
        return Component.translatable("redstonecircuit.logic.inputs", counting.size(),
                String.join("、", counting));
    }

    private Component verdictLine() {
        LogicGate.Mode gate = LogicGate.Mode.values()[mode];
        // Exhaustive over Verdict without a default, so a new constant will not compile until it
        // gets a case here.
        return switch (LogicGate.Verdict.values()[verdict]) {
            case OK -> Component.translatable("redstonecircuit.logic.output", power);
            case WRONG_INPUT_COUNT -> Component.translatable("redstonecircuit.logic.notworking.count",
                    gate.neededInputs(), Integer.bitCount(inputs));
            case X_UNSET -> Component.translatable("redstonecircuit.logic.notworking.x");
            case Y_UNSET -> Component.translatable("redstonecircuit.logic.notworking.y");
        };
    }

    /** A side's translated name, the same words the wrench reports. */
    private static String face(int ordinal) {
        Direction side = Direction.values()[ordinal];
        return Component.translatable("message.redstonecircuit.wrench.face." + side.getName()).getString();
    }

    /** Trims text to fit the given width, ending it with "..." when cut. */
    private String fit(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Leaves room for the ellipsis and clamps at 0, so a width narrower than "..." yields just
        // the ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    @Override
    public void removed() {
        // Closing mid-typing: do not throw the pending input away.
        if (sendIn > 0) {
            send();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so the twice-a-second refresh stays
        // meaningful.
        return false;
    }
}
