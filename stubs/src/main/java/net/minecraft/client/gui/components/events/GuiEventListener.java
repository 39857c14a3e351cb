// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and keyboard input. Every input is refused unless overridden. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
