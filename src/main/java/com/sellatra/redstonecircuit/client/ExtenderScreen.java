package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.network.RCNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pulse extender's dialog: its two numbers, seconds and gameticks, plus a live readout.
 *
 * <p>The settings packet carries four fields; this screen sends the two it shows and zero for the
 * other two. The boxes are checked against {@link ExtenderRule} as you type.
 */
@OnlyIn(Dist.CLIENT)
public final class ExtenderScreen extends Screen {

    private static final int WIDTH = 220;
    private static final int HEIGHT = 140;
    private static final int BUTTON_HEIGHT = 18;
    private static final int FIELD_WIDTH = 64;
    private static final int FIELD_HEIGHT = 18;

    /** The label row, the field row, and the left edge of each of the two columns. */
    private static final int LABEL_TOP = 28;
    private static final int FIELD_TOP = 40;
    private static final int COLUMN_SECONDS = 4;
    /**
     * The ticks column starts right of the seconds box: 4 + 64 + 8 = 76 pixels from the left edge.
     */
    private static final int COLUMN_TICKS = COLUMN_SECONDS + FIELD_WIDTH + 8;

    /** How often, in ticks, the open screen asks the server afresh. */
    private static final int REFRESH_TICKS = 10;

    /** How many ticks the typing must pause before the values are sent. */
    private static final int SEND_DELAY_TICKS = 4;

    private final BlockPos pos;

    private EditBox secondsField;
    private EditBox ticksField;

    private int left;
    private int top;

    /** What the device last reported. */
    private int seconds = ExtenderRule.DEFAULT_SECONDS;
    private int ticks = ExtenderRule.DEFAULT_TICKS;

    /** The live readout, from the last reply. */
    private int input;
    private int power;
    /**
     * Filled from the reply's reading field and shown only while holding.
     */
    private int serverTicksLeft;

    /** True while we are writing a reply into the boxes, so the write is not an edit.
     *
     * EditBox.setValue fires its responder, and without this the echo of a server reply
     * reads as the player typing. */
    private boolean filling;

    /** Ticks left before the fields are sent, or 0 when nothing is owed. */
    private int sendIn;

    private int refreshIn = REFRESH_TICKS;

    public ExtenderScreen(RCNetwork.DeviceViewPayload message) {
        super(Component.translatable("redstonecircuit.extender.title"));
        this.pos = message.pos();
        store(message);
    }

    public boolean shows(BlockPos pos) {
        return this.pos.equals(pos);
    }

    /** Adopt a fresh reply and repaint through it. */
    public void accept(RCNetwork.DeviceViewPayload message) {
        store(message);
        if (secondsField != null) {
            filling = true;
            try {
                // Never write into a box while it has the focus: we would be typing the server's
                // words over a number you are still in the middle of.
                fill(secondsField, seconds);
                fill(ticksField, ticks);
            } finally {
                filling = false;
            }
            colourFields();
        }
    }

    /**
     * A null or focused box is left alone. The stored value still changes, so the hold line can
     * differ from a box being typed in.
     */
    private static void fill(EditBox field, int value) {
        if (field != null && !field.isFocused()) {
            field.setValue(Integer.toString(value));
        }
    }

    /**
     * Seconds and ticks are read in the order send() writes them. The third slot here carries the
     * live input, not the zero send() writes there.
     */
    private void store(RCNetwork.DeviceViewPayload message) {
        this.seconds = message.a();
        this.ticks = message.b();
        this.input = message.c();
        this.power = message.power();
        this.serverTicksLeft = message.reading();
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;

        filling = true;
        try {
            // Four characters for seconds. The length only caps typing; whether the number is
            // accepted is up to ExtenderRule.isSeconds.
            secondsField = field(COLUMN_SECONDS, 4, "redstonecircuit.device.seconds", seconds);
            // The ticks box takes at most two digits.
            ticksField = field(COLUMN_TICKS, 2, "redstonecircuit.device.ticks", ticks);
        } finally {
            filling = false;
        }

        addRenderableWidget(Button.builder(Component.translatable("redstonecircuit.device.close"),
                b -> onClose()).bounds(left + WIDTH / 2 - 30, top + HEIGHT - 24, 60, BUTTON_HEIGHT).build());

        colourFields();
    }

    /**
     * Every box gets the same responder, so an edit to either restarts one shared delay and both
     * values go out together.
     */
    private EditBox field(int column, int maxLength, String label, int value) {
        EditBox field = addRenderableWidget(new EditBox(font, left + column, top + FIELD_TOP, FIELD_WIDTH,
                FIELD_HEIGHT, Component.translatable(label)));
        field.setMaxLength(maxLength);
        field.setValue(Integer.toString(value));
        field.setResponder(typed -> edited());
        return field;
    }

    /** A box changed: recolour now, send when the typing stops. */
    private void edited() {
        if (filling) {
            return;
        }
        // Restart the delay on every keystroke; four quiet ticks after the last one, both boxes
        // are sent.
        sendIn = SEND_DELAY_TICKS;
        colourFields();
    }

    @Override
    public void tick() {
        super.tick();
        // Count down only while a send is owed, sending on the tick it reaches zero.
        if (sendIn > 0 && --sendIn == 0) {
            send();
        }
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            PacketDistributor.sendToServer(RCNetwork.DeviceEditPayload.probe(pos, DeviceKind.EXTENDER));
        }
    }

    /** Send what the boxes say now, if they say something sensible. */
    private void send() {
        // Clear the debt first, so removed() does not resend, and a rejected send waits for the
        // next edit instead of retrying.
        sendIn = 0;
        Integer seconds = typedSeconds();
        Integer ticks = typedTicks();
        if (seconds == null || ticks == null) {
            // Nothing valid to send - and we do not invent one; the player types them. Say why,
            // in the box itself.
            colourFields();
            return;
        }
        PacketDistributor.sendToServer(RCNetwork.DeviceEditPayload.settings(pos, DeviceKind.EXTENDER,
                seconds, ticks, 0, 0));
    }

    private static Integer typed(EditBox field) {
        if (field == null) {
            return null;
        }
        try {
            // No range check here; a negative or oversized number is left for ExtenderRule to
            // reject.
            return Integer.parseInt(field.getValue().trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** The seconds box read as a duration, or {@code null} when it does not say a valid one. */
    private Integer typedSeconds() {
        Integer value = typed(secondsField);
        return value != null && ExtenderRule.isSeconds(value) ? value : null;
    }

    /** The ticks box read as a gametick count, or {@code null} when it does not say a valid one. */
    private Integer typedTicks() {
        Integer value = typed(ticksField);
        return value != null && ExtenderRule.isTicks(value) ? value : null;
    }

    /**
     * Colour both boxes for what they hold: white when it is a valid number, red when it is not.
     * The rule is down in {@link ExtenderRule}.
     */
    private void colourFields() {
        // Both boxes are made together in init(), so checking one covers the other.
        if (secondsField != null) {
            secondsField.setTextColor(typedSeconds() == null ? 0xFF5555 : 0xE0E0E0);
            ticksField.setTextColor(typedTicks() == null ? 0xFF5555 : 0xE0E0E0);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, left + 4, top + 8, 0xE0E0E0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.seconds"),
                left + COLUMN_SECONDS, top + LABEL_TOP, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.ticks"),
                left + COLUMN_TICKS, top + LABEL_TOP, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.extender.rule"),
                left + COLUMN_SECONDS, top + 64, 0x909090);
        graphics.drawString(font, holdLine(), left + COLUMN_SECONDS, top + 80, 0xC0C0C0);
        graphics.drawString(font, nowLine(), left + COLUMN_SECONDS, top + 92, power > 0 ? 0x55FF55 : 0x808080);
    }

    private Component holdLine() {
        // Worked from the last reported values, not the boxes, so it changes only once the server
        // has taken an edit. A hold of 0 shows the off line instead.
        int hold = ExtenderRule.holdTicks(seconds, ticks);
        return hold == 0
                ? Component.translatable("redstonecircuit.extender.off")
                : Component.translatable("redstonecircuit.extender.hold", hold, seconds, ticks);
    }

    private Component nowLine() {
        // No power: silent. With input: passing it on. Otherwise holding, with the ticks left
        // that the server reported.
        if (power <= 0) {
            return Component.translatable("redstonecircuit.extender.silent");
        }
        if (input > 0) {
            return Component.translatable("redstonecircuit.extender.passing", input, power);
        }
        return Component.translatable("redstonecircuit.extender.holding", power, serverTicksLeft);
    }

    @Override
    public void removed() {
        // Send a pending edit rather than lose it when the screen closes inside the send delay.
        if (sendIn > 0) {
            send();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the readout keeps moving in single player while the dialog is
        // open.
        return false;
    }
}
