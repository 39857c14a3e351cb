package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.logic.ControllerRule;
import com.sellatra.redstonecircuit.logic.DeviceKind;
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
 * The controller's dialog: pick the {@code main} (which reading to watch), pick the {@code sub}
 * (how it is compared), type the threshold {@code x} (0..15) and the output {@code y}, which also
 * has to be one {@link ControllerRule#isOutput} accepts.
 *
 * <p>Typing is debounced: a burst of keystrokes becomes one send a few ticks after the typing
 * stops, and the boxes are recoloured as you type.
 */
@OnlyIn(Dist.CLIENT)
public final class ControllerScreen extends Screen {

    private static final int WIDTH = 220;
    private static final int HEIGHT = 190;
    private static final int BUTTON_HEIGHT = 18;
    private static final int MAIN_BUTTON_WIDTH = 60;
    private static final int SUB_BUTTON_WIDTH = 52;
    private static final int SUB_BUTTON_GAP = 2;
    private static final int FIELD_WIDTH = 40;
    private static final int FIELD_HEIGHT = 18;

    /** How often, in ticks, the open screen asks the server afresh. */
    private static final int REFRESH_TICKS = 10;

    /** How many ticks the typing must pause before the values are sent. */
    private static final int SEND_DELAY_TICKS = 4;

    private final BlockPos pos;
    private Button[] mainButtons;
    private Button[] subButtons;
    private EditBox xField;
    private EditBox yField;

    private int left;
    private int top;

    private int main;
    private int sub;
    /**
     * The constructor calls store(), so these starting values are replaced before anything is
     * drawn.
     */
    private int x = 1;
    private int y = 15;

    /**
     * Live values from the last reply; they are only drawn, never sent back.
     */
    private int reading;
    private int power;

    /**
     * True while we are writing an incoming reply into the boxes. A field's responder fires on
     * {@link EditBox#setValue} as well as on typing, and we must not hear an echo of our own
     * writing as the person deciding.
     */
    private boolean filling;

    /** Ticks left before the values are sent, or 0 when nothing is owed. */
    private int sendIn;

    /**
     * The first probe goes out 10 ticks after the screen opens, not at once.
     */
    private int refreshIn = REFRESH_TICKS;

    public ControllerScreen(RCNetwork.DeviceViewPayload message) {
        super(Component.translatable("redstonecircuit.controller.title"));
        this.pos = message.pos();
        store(message);
    }

    /** True when this open screen is showing the controller at {@code pos}. */
    public boolean shows(BlockPos pos) {
        return this.pos.equals(pos);
    }

    /** Adopt a fresh reply and repaint through it. */
    public void accept(RCNetwork.DeviceViewPayload message) {
        store(message);
        if (xField != null) {
            filling = true;
            try {
                // Never write into a box while it has the focus: we would be typing the server's
                // words over a number you are still in the middle of.
                if (!xField.isFocused()) {
                    xField.setValue(Integer.toString(x));
                }
                if (!yField.isFocused()) {
                    yField.setValue(Integer.toString(y));
                }
            } finally {
                filling = false;
            }
            refreshButtons();
            colourFields();
        }
    }

    /**
     * The server's values are kept even while a box has the focus. The boxes are then left alone,
     * but the condition line shows these stored numbers, not what is being typed.
     */
    private void store(RCNetwork.DeviceViewPayload message) {
        this.main = message.a();
        this.sub = message.b();
        this.x = message.c();
        this.y = message.d();
        this.reading = message.reading();
        this.power = message.power();
    }

    @Override
    protected void init() {
        // Centre the dialog; for example, a 480-wide window gives left = (480 - 220) / 2 = 130.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;

        ControllerRule.Main[] mains = ControllerRule.Main.values();
        mainButtons = new Button[mains.length];
        for (int i = 0; i < mains.length; i++) {
            final int index = i;
            // The button index is the enum ordinal that is stored in main and sent, so button
            // order has to follow the enum order. Button i starts at left + 4 + i * 62, so the
            // third one starts at left + 128.
            mainButtons[i] = addRenderableWidget(Button.builder(label(mains[i]), b -> chooseMain(index))
                    .bounds(left + 4 + i * (MAIN_BUTTON_WIDTH + 2), top + 42, MAIN_BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }

        ControllerRule.Sub[] subs = ControllerRule.Sub.values();
        subButtons = new Button[subs.length];
        for (int i = 0; i < subs.length; i++) {
            final int index = i;
            subButtons[i] = addRenderableWidget(Button.builder(label(subs[i]), b -> chooseSub(index))
                    .bounds(left + 4 + i * (SUB_BUTTON_WIDTH + SUB_BUTTON_GAP), top + 80, SUB_BUTTON_WIDTH,
                            BUTTON_HEIGHT).build());
        }

        // Guard the whole build, so no setValue made here counts as an edit.
        filling = true;
        try {
            xField = addRenderableWidget(new EditBox(font, left + 4, top + 116, FIELD_WIDTH, FIELD_HEIGHT,
                    Component.translatable("redstonecircuit.device.threshold")));
            yField = addRenderableWidget(new EditBox(font, left + 112, top + 116, FIELD_WIDTH, FIELD_HEIGHT,
                    Component.translatable("redstonecircuit.device.output")));
            // Two digits cover 0..15, the whole range either number can have.
            xField.setMaxLength(2);
            yField.setMaxLength(2);
            xField.setValue(Integer.toString(x));
            yField.setValue(Integer.toString(y));
            for (EditBox field : new EditBox[] {xField, yField}) {
                // A keystroke only schedules a send; see edited().
                field.setResponder(typed -> edited());
            }
        } finally {
            filling = false;
        }

        addRenderableWidget(Button.builder(Component.translatable("redstonecircuit.device.close"),
                b -> onClose()).bounds(left + WIDTH / 2 - 30, top + HEIGHT - 22, 60, BUTTON_HEIGHT).build());

        refreshButtons();
        colourFields();
    }

    private void chooseMain(int ordinal) {
        // A button choice goes out at once with whatever the boxes say. When a box is invalid,
        // send() drops the whole packet, so the choice stays local until the boxes are valid.
        main = ordinal;
        refreshButtons();
        send();
    }

    private void chooseSub(int ordinal) {
        sub = ordinal;
        refreshButtons();
        send();
    }

    /** A box changed: recolour it now, send it when the typing stops. */
    private void edited() {
        if (filling) {
            return;
        }
        // Restart the delay so a burst of typing becomes one send.
        sendIn = SEND_DELAY_TICKS;
        colourFields();
    }

    @Override
    public void tick() {
        super.tick();
        // Count down only while a send is owed. With a delay of 4, the send happens on the fourth
        // tick after the last keystroke.
        if (sendIn > 0 && --sendIn == 0) {
            send();
        }
        // Probe every 10 ticks, half a second at 20 ticks per second, whether or not anything
        // changed; the replies come back through accept().
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            PacketDistributor.sendToServer(RCNetwork.DeviceEditPayload.probe(pos, DeviceKind.CONTROLLER));
        }
    }

    /** Send what the boxes say now, if they say something sensible. */
    private void send() {
        // Clear the debt first, so removed() does not send the same values again, and a rejected
        // send waits for the next edit instead of retrying.
        sendIn = 0;
        Integer typedX = typed(xField);
        Integer typedY = typed(yField);
        if (typedX == null || typedY == null || !ControllerRule.isOutput(typedY)) {
            // Nothing valid to send - and we do not invent one, because the whole point is that
            // you choose it. Say why, in the box itself.
            colourFields();
            return;
        }
        PacketDistributor.sendToServer(RCNetwork.DeviceEditPayload.settings(pos, DeviceKind.CONTROLLER,
                main, sub, typedX, typedY));
    }

    private static Integer typed(EditBox field) {
        if (field == null) {
            return null;
        }
        // Surrounding spaces are ignored. An empty box, a lone sign, or anything outside 0..15
        // reads as null.
        String text = field.getValue().trim();
        try {
            int value = Integer.parseInt(text);
            return value >= 0 && value <= 15 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Colour both boxes for what they hold: white when the value is valid, red when it is not.
     * The output box also has to pass {@link ControllerRule#isOutput}.
     */
    private void colourFields() {
        Integer typedX = typed(xField);
        Integer typedY = typed(yField);
        if (xField != null) {
            xField.setTextColor(typedX == null ? 0xFF5555 : 0xE0E0E0);
        }
        if (yField != null) {
            yField.setTextColor(typedY != null && ControllerRule.isOutput(typedY) ? 0xE0E0E0 : 0xFF5555);
        }
    }

    private void refreshButtons() {
        ControllerRule.Main[] mains = ControllerRule.Main.values();
        for (int i = 0; i < mains.length; i++) {
            // This needs the buttons built by init(). accept() only calls it once the boxes exist,
            // and init() creates those after the buttons.
            mainButtons[i].setMessage(marked(i == main, label(mains[i])));
        }
        ControllerRule.Sub[] subs = ControllerRule.Sub.values();
        for (int i = 0; i < subs.length; i++) {
            subButtons[i].setMessage(marked(i == sub, label(subs[i])));
        }
    }

    private static Component marked(boolean chosen, Component text) {
        return chosen ? Component.translatable("redstonecircuit.device.chosen", text) : text;
    }

    private static Component label(ControllerRule.Main value) {
        return Component.translatable("redstonecircuit.controller.main." + value.key());
    }

    private static Component label(ControllerRule.Sub value) {
        return Component.translatable("redstonecircuit.controller.sub." + value.key());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, left + 4, top + 8, 0xE0E0E0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.main"), left + 4, top + 28, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.sub"), left + 4, top + 66, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.threshold"), left + 4, top + 104, 0xA0A0A0);
        graphics.drawString(font, Component.translatable("redstonecircuit.device.output"), left + 112, top + 104, 0xA0A0A0);
        graphics.drawString(font, conditionLine(), left + 4, top + 140, 0x909090);
        graphics.drawString(font, live(), left + 4, top + 152, power > 0 ? 0x55FF55 : 0x808080);
    }

    private Component conditionLine() {
        // main and sub index the enum arrays directly, so a value outside their ordinal range
        // throws while drawing.
        String condition = ControllerRule.condition(ControllerRule.Main.values()[main],
                ControllerRule.Sub.values()[sub], x);
        return Component.translatable("redstonecircuit.controller.condition", condition, y);
    }

    private Component live() {
        return Component.translatable("redstonecircuit.controller.live", reading, power);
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
        // Not a pause screen: in single player the world keeps running, so the live reading and
        // the probes go on while the dialog is open.
        return false;
    }
}
