// Stand-in for Minecraft's net.minecraft.client.gui.Font (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.gui;

/**
 * Text metrics without glyph files: every character is {@link #CHAR_WIDTH} pixels wide (the common width of the
 * default font).
 */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        // Every code point counts here, section-sign codes included (e.g. "§cab" is 24); Minecraft
        // gives formatting codes no width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }
}
