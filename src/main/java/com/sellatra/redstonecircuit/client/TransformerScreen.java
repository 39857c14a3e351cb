package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.logic.TransformerRule;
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
 * Configuration for one {@code Transformer} host.
 *
 * A Transformer has exactly one setting, so there is nothing to switch between.
 * Instead the screen also shows the **live reading and resulting output**, which
 * are refreshed from the server while the screen is open.
 */
@OnlyIn(Dist.CLIENT)
public final class TransformerScreen extends Screen {

    private static final int WIDTH = 220;
    private static final int HEIGHT = 120;
    private static final int BUTTON_HEIGHT = 18;
    private static final int FIELD_WIDTH = 40;
    private static final int FIELD_HEIGHT = 18;

    /** Fetch interval while open, so the live readout is not frozen on first view. */
    private static final int REFRESH_TICKS = 10;
    /** Idle ticks before a freshly typed value is sent. */
    private static final int SEND_DELAY_TICKS = 4;

    private final BlockPos pos;

    private EditBox settingField;

    private int left;
    private int top;
    private int setting = TransformerRule.DEFAULT;
    /** The value the host reads. */
    private int reading;
    /** The output the host sends onward. */
    private int power;

    /**
     * Raised while code itself writes into the field, so the responder sees a programmatic fill
     * and schedules no send.
     */
    private boolean filling;
    /**
     * Ticks until the pending value is sent. Zero means nothing is pending.
     */
    private int sendIn;
    private int refreshIn = REFRESH_TICKS;

    public TransformerScreen(RCNetwork.DeviceViewPayload message) {
        super(Component.translatable("redstonecircuit.transformer.title"));
        this.pos = message.pos();
        store(message);
    }

    public boolean shows(BlockPos target) {
        return pos.equals(target);
    }

    /** Applies a server view, leaving a focused field untouched. */
    public void accept(RCNetwork.DeviceViewPayload message) {
        store(message);
        if (settingField != null) {
            // setValue fires the responder, so the guard keeps a server refresh from counting as a
            // user edit.
            filling = true;
            try {
                // A focused field keeps what the user is typing, even though a refresh arrives
                // every REFRESH_TICKS.
                if (!settingField.isFocused()) {
                    settingField.setValue(Integer.toString(setting));
                }
            } finally {
                filling = false;
            }
            // Recoloured even when the text was kept, since a focused field may hold a value that
            // is now invalid.
            colourField();
        }
    }

    private void store(RCNetwork.DeviceViewPayload message) {
        setting = message.setting();
        reading = message.reading();
        power = message.power();
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;

        filling = true;
        try {
            settingField = new EditBox(font, left + 4, top + 40, FIELD_WIDTH, FIELD_HEIGHT,
                    Component.translatable("redstonecircuit.device.output"));
            // At most two characters can be typed. Whether the number is allowed is still decided
            // by TransformerRule.isOutput in typed().
            settingField.setMaxLength(2);
            settingField.setValue(Integer.toString(setting));
            settingField.setResponder(typed -> edited());
            addRenderableWidget(settingField);
        } finally {
            filling = false;
        }

        // Centred along the bottom edge.
        addRenderableWidget(Button.builder(Component.translatable("redstonecircuit.device.close"), button -> onClose())
                .bounds(left + WIDTH / 2 - 30, top + HEIGHT - 24, 60, BUTTON_HEIGHT)
                .build());

        colourField();
    }

    private void edited() {
        if (filling) {
            return;
        }
        // Each keystroke restarts the countdown, so only the value left after SEND_DELAY_TICKS
        // quiet ticks is sent. For example, with 4, the send goes out on the fourth tick after the
        // last edit.
        sendIn = SEND_DELAY_TICKS;
        colourField();
    }

    @Override
    public void tick() {
        super.tick();
        // Fires once, on the tick the countdown reaches zero. A zero counter is never decremented,
        // so no repeat sends happen.
        if (sendIn > 0 && --sendIn == 0) {
            send();
        }
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            // A probe re-reads the live values without changing anything, so they
            // do not freeze at the moment the screen was opened.
            PacketDistributor.sendToServer(
                    RCNetwork.DeviceEditPayload.probe(pos, DeviceKind.TRANSFORMER));
        }
    }

    private void send() {
        // Cleared first so that removed() will not send the same value a second time.
        sendIn = 0;
        Integer typed = typed(settingField);
        // An unparseable or out-of-rule value sends nothing and leaves the field red until it is
        // corrected.
        if (typed == null) {
            colourField();
            return;
        }
        PacketDistributor.sendToServer(
                RCNetwork.DeviceEditPayload.settings(pos, DeviceKind.TRANSFORMER, typed, 0, 0, 0));
    }

    /** The typed value, or {@code null} when it is not a valid output. */
    private static Integer typed(EditBox field) {
        if (field == null) {
            return null;
        }
        try {
            int value = Integer.parseInt(field.getValue().trim());
            return TransformerRule.isOutput(value) ? value : null;
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    private void colourField() {
        if (settingField != null) {
            settingField.setTextColor(typed(settingField) == null ? 0xFF5555 : 0xE0E0E0);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawString(font, title, left + 4, top + 8, 0xE0E0E0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.output"),
                left + 4, top + 28, 0xA0A0A0);

        graphics.drawString(font, Component.translatable("redstonecircuit.transformer.rule"),
                left + 4, top + 68, 0x909090);
        // Green while the host is putting out power.
        graphics.drawString(font, live(), left + 4, top + 80, power > 0 ? 0x55FF55 : 0x808080);
    }

    private Component live() {
        return Component.translatable("redstonecircuit.transformer.live", reading, power);
    }

    @Override
    public void removed() {
        // Flushes an edit still inside its delay, so a value typed just before closing is not
        // lost.
        if (sendIn > 0) {
            send();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
