// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Where screens draw. Nothing is drawn; the strings asked for are kept, in the order they were drawn. */
public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();

    /** The strings drawn through this graphics so far. */
    public List<String> strings() {
        return strings;
    }

    /** Draws the text with its top-left at (x, y) and returns the x after it. */
    public int drawString(Font font, String text, int x, int y, int color) {
        strings.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }
}
