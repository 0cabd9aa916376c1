// Stand-in for Minecraft's Font: plain monospaced metrics (6 px per character, 9 px lines); GuiGraphicsExtractor draws the glyphs.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public Font() {}

    public int width(String text) {
        // Each code point counts 6 px; Minecraft sums per-glyph advances.
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }
}
