/*
 * A client-only settings dialog for the clock device at one block position, built from a
 * DeviceViewPayload and kept open while the game runs. Five fields hold the period (seconds and
 * ticks), the output strength and the pulse width (seconds and ticks); edits are debounced and
 * sent to the server only when every field passes the ClockRule checks. Every REFRESH_TICKS ticks
 * it sends a probe to the server, and accept folds each new payload into the stored values and the
 * unfocused fields. The status lines are computed locally from the client's game time with
 * ClockRule, falling back to the server's figures when no level is loaded.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.network.RCNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class ClockScreen extends Screen {
    private static final int WIDTH = 372;
    private static final int HEIGHT = 156;
    private static final int BUTTON_HEIGHT = 18;
    private static final int FIELD_WIDTH = 64;
    private static final int FIELD_HEIGHT = 18;
    private static final int GROUP_TOP = 16;
    private static final int LABEL_TOP = 28;
    private static final int FIELD_TOP = 40;
    private static final int COLUMN_SECONDS = 4;
    private static final int COLUMN_TICKS = 76;
    private static final int COLUMN_STRENGTH = 148;
    private static final int COLUMN_PULSE_SECONDS = 220;
    private static final int COLUMN_PULSE_TICKS = 292;
    /**
     * Ticks between two probe requests, sent whether or not anything was edited.
     */
    private static final int REFRESH_TICKS = 10;
    /**
     * Debounce for edits: each change resets the countdown, so a burst of typing produces one
     * send, SEND_DELAY_TICKS ticks after the last keystroke.
     */
    private static final int SEND_DELAY_TICKS = 4;

    private final BlockPos pos;
    private EditBox secondsField;
    private EditBox ticksField;
    private EditBox strengthField;
    private EditBox pulseSecondsField;
    private EditBox pulseTicksField;
    private int left;
    private int top;
    private int seconds = ClockRule.DEFAULT_SECONDS;
    private int ticks = ClockRule.DEFAULT_TICKS;
    private int strength = ClockRule.DEFAULT_STRENGTH;
    /**
     * The pulse is kept as one width in ticks; the two pulse fields are split from it and
     * recombined in typedPulse.
     */
    private int pulse = ClockRule.DEFAULT_PULSE_TICKS;
    private int power;
    private int serverTicksToEdge;
    /**
     * Set while this class writes field text itself, so edited() ignores those responder calls and
     * a refill from the server never schedules a send.
     */
    private boolean filling;
    /**
     * Ticks left before a pending send; zero means nothing is pending.
     */
    private int sendIn;
    private int refreshIn = REFRESH_TICKS;

    public ClockScreen(RCNetwork.DeviceViewPayload message) {
        super(Component.translatable("redstonecircuit.clock.title"));
        pos = message.pos();
        store(message);
    }

    public boolean shows(BlockPos pos) {
        return this.pos.equals(pos);
    }

    /**
     * Stored values are always updated, but fields are refilled only once init has created them; a
     * null secondsField means init has not run yet.
     */
    public void accept(RCNetwork.DeviceViewPayload message) {
        store(message);
        if (secondsField == null) {
            return;
        }

        // The flag is cleared in finally so a failing setValue cannot leave later user edits
        // ignored.
        filling = true;
        try {
            fill(secondsField, seconds);
            fill(ticksField, ticks);
            fill(strengthField, strength);
            fill(pulseSecondsField, ClockRule.pulseSeconds(pulse));
            fill(pulseTicksField, ClockRule.pulseTicks(pulse));
        } finally {
            filling = false;
        }
        // Refilled text can change which fields are valid, so colours are recomputed.
        colourFields();
    }

    private static void fill(EditBox field, int value) {
        // A focused field is left alone so a server refresh does not overwrite what the user is
        // typing.
        if (field != null && !field.isFocused()) {
            field.setValue(Integer.toString(value));
        }
    }

    /**
     * Payload slots a, b, c and d carry seconds, ticks, strength and pulse width; reading is the
     * server's count of ticks to the next edge.
     */
    private void store(RCNetwork.DeviceViewPayload message) {
        seconds = message.a();
        ticks = message.b();
        strength = message.c();
        pulse = message.d();
        power = message.power();
        serverTicksToEdge = message.reading();
    }

    @Override
    protected void init() {
        // Centres the panel; recomputed each time init runs, for example after a resize.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;

        filling = true;
        try {
            secondsField = field(COLUMN_SECONDS, 4, "redstonecircuit.device.seconds", seconds);
            ticksField = field(COLUMN_TICKS, 2, "redstonecircuit.device.ticks", ticks);
            strengthField = field(COLUMN_STRENGTH, 2, "redstonecircuit.device.output", strength);
            pulseSecondsField = field(COLUMN_PULSE_SECONDS, 4, "redstonecircuit.device.seconds",
                    ClockRule.pulseSeconds(pulse));
            pulseTicksField = field(COLUMN_PULSE_TICKS, 2, "redstonecircuit.device.ticks",
                    ClockRule.pulseTicks(pulse));
        } finally {
            filling = false;
        }

        addRenderableWidget(Button.builder(Component.translatable("redstonecircuit.device.close"), button -> onClose())
                .bounds(left + WIDTH / 2 - 30, top + HEIGHT - BUTTON_HEIGHT - 6, 60, BUTTON_HEIGHT)
                .build());
        colourFields();
    }

    /**
     * The responder is attached after the initial value is set, and from then on every text change
     * goes through edited().
     */
    private EditBox field(int x, int maxLength, String label, int value) {
        EditBox box = addRenderableWidget(new EditBox(font, left + x, top + FIELD_TOP, FIELD_WIDTH, FIELD_HEIGHT,
                Component.translatable(label)));
        box.setMaxLength(maxLength);
        box.setValue(Integer.toString(value));
        box.setResponder(typed -> edited());
        return box;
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
        // Decrements only while a send is pending and fires on the tick it reaches zero: an edit
        // sets 4, and the send happens on the fourth tick after.
        if (sendIn > 0 && --sendIn == 0) {
            send();
        }
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            PacketDistributor.sendToServer(RCNetwork.DeviceEditPayload.probe(pos, DeviceKind.CLOCK));
        }
    }

    /**
     * Invalid input drops the send and only recolours; nothing is retried until the next edit
     * restarts the countdown.
     */
    private void send() {
        sendIn = 0;
        Integer seconds = typed(secondsField, true);
        Integer ticks = typedTicks();
        Integer strength = typed(strengthField, false);
        Integer pulse = typedPulse();
        if (seconds == null || ticks == null || strength == null || pulse == null) {
            colourFields();
            return;
        }
        PacketDistributor.sendToServer(RCNetwork.DeviceEditPayload.settings(pos, DeviceKind.CLOCK, seconds, ticks,
                strength, pulse));
    }

    /**
     * allowZero picks the rule: true accepts 0 up to ClockRule.MAX_SECONDS, false defers to
     * ClockRule.isStrength. Blank or non-numeric text yields null.
     */
    private static Integer typed(EditBox field, boolean allowZero) {
        if (field == null) {
            return null;
        }
        try {
            int value = Integer.parseInt(field.getValue().trim());
            if (allowZero ? value < 0 || value > ClockRule.MAX_SECONDS : !ClockRule.isStrength(value)) {
                return null;
            }
            return value;
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /**
     * Ticks must pass both the seconds range from typed and ClockRule.isTicks.
     */
    private Integer typedTicks() {
        Integer value = typed(ticksField, true);
        return value != null && ClockRule.isTicks(value) ? value : null;
    }

    /**
     * The pulse is valid only as a whole: 2 seconds and 3 ticks becomes 2 * TICKS_PER_SECOND + 3,
     * which must then pass ClockRule.isPulse.
     */
    private Integer typedPulse() {
        Integer seconds = typed(pulseSecondsField, true);
        Integer ticks = typed(pulseTicksField, true);
        if (seconds == null || ticks == null || !ClockRule.isTicks(ticks)) {
            return null;
        }
        int width = seconds * ClockRule.TICKS_PER_SECOND + ticks;
        return ClockRule.isPulse(width) ? width : null;
    }

    /**
     * Invalid text is drawn red, valid text light grey; both pulse fields share one verdict
     * because validity depends on their combination.
     */
    private void colourFields() {
        if (secondsField == null) {
            return;
        }
        secondsField.setTextColor(typed(secondsField, true) == null ? 0xFF5555 : 0xE0E0E0);
        ticksField.setTextColor(typedTicks() == null ? 0xFF5555 : 0xE0E0E0);
        strengthField.setTextColor(typed(strengthField, false) == null ? 0xFF5555 : 0xE0E0E0);
        pulseSecondsField.setTextColor(typedPulse() == null ? 0xFF5555 : 0xE0E0E0);
        pulseTicksField.setTextColor(typedPulse() == null ? 0xFF5555 : 0xE0E0E0);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, left + 4, top + 8, 0xE0E0E0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.period"), left + COLUMN_SECONDS,
                top + GROUP_TOP, 0x808080);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.pulse"), left + COLUMN_PULSE_SECONDS,
                top + GROUP_TOP, 0x808080);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.seconds"), left + COLUMN_SECONDS,
                top + LABEL_TOP, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.ticks"), left + COLUMN_TICKS,
                top + LABEL_TOP, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.output"), left + COLUMN_STRENGTH,
                top + LABEL_TOP, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.seconds"), left + COLUMN_PULSE_SECONDS,
                top + LABEL_TOP, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.ticks"), left + COLUMN_PULSE_TICKS,
                top + LABEL_TOP, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.clock.rule"), left + 4, top + 64, 0x909090);
        graphics.drawString(font, periodLine(), left + 4, top + 80, 0xC0C0C0);
        // Green while the clock is emitting, grey while silent.
        graphics.drawString(font, liveLine(), left + 4, top + 92, live() ? 0x55FF55 : 0x808080);
        graphics.drawString(font, nextLine(), left + 4, top + 104, 0x808080);
    }

    private Component periodLine() {
        return Component.translatable("redstonecircuit.clock.period", ClockRule.period(seconds, ticks), seconds, ticks);
    }

    /** A pulse at least as long as the period gives a constant output with no edges. */
    private boolean constant() {
        // A zero period never counts as constant, so its countdown line is still shown.
        int period = ClockRule.period(seconds, ticks);
        return period > 0 && pulse >= period;
    }

    private boolean live() {
        Integer local = localPower();
        // The locally computed output wins; the server's power is used only when there is no
        // level.
        return local != null ? local > 0 : power > 0;
    }

    private Component liveLine() {
        Integer local = localPower();
        int now = local != null ? local : power;
        return Component.translatable(now > 0 ? "redstonecircuit.clock.emitting" : "redstonecircuit.clock.silent",
                now);
    }

    private Component nextLine() {
        // A constant output has no edge to count down to, so the countdown is replaced by the
        // no-edge message.
        if (constant()) {
            return Component.translatable("redstonecircuit.clock.noedge");
        }
        Integer local = localCountdown();
        return Component.translatable("redstonecircuit.clock.next", local != null ? local : serverTicksToEdge);
    }

    private long gameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        // -1 marks the absence of a level; localPower and localCountdown treat any negative time
        // as unknown.
        return minecraft.level == null ? -1L : minecraft.level.getGameTime();
    }

    /**
     * The output computed locally from the shown settings and the client's game time with the shared
     * {@link ClockRule}; {@code null} when there is no level, in which case the server's figure is used.
     */
    private Integer localPower() {
        long now = gameTime();
        return now < 0 ? null : ClockRule.answer(now, seconds, ticks, strength, pulse);
    }

    private Integer localCountdown() {
        long now = gameTime();
        int period = ClockRule.period(seconds, ticks);
        // Null without a level or with a non-positive period, so nextLine falls back to the
        // server's serverTicksToEdge.
        return now >= 0 && period > 0 ? ClockRule.ticksToEdge(now, period, pulse) : null;
    }

    @Override
    public void removed() {
        // Flushes a pending edit on close so typing within the debounce delay is still sent.
        if (sendIn > 0) {
            send();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
