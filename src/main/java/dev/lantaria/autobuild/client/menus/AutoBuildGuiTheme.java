/*
 * Holds the shared ARGB palette, with alpha in the top byte, and small fill-based drawing helpers
 * for the mod's screens. The title, text, muted and highlight getters pick a color from the client
 * setting textColorTheme and read it on every call, so a change shows on the next draw. Values
 * other than 1 to 4 use the default constants. drawInset and drawButtonGlow are built on
 * drawBorder.
 */
package dev.lantaria.autobuild.client.menus;

import dev.lantaria.autobuild.client.AutoBuildClientSettings;

import net.minecraft.client.gui.GuiGraphics;

public final class AutoBuildGuiTheme {
    public static final int SCRIM = 0x5C03070C;
    public static final int PANEL = 0xDE0B111A;
    public static final int PANEL_ALT = 0xC6142230;
    public static final int PANEL_INNER = 0x8C07111B;
    public static final int ROW = 0x441B2D3D;
    public static final int ROW_HOVER = 0x66304A5F;
    public static final int SELECTED = 0x88428C93;
    public static final int BORDER = 0xFF385162;
    public static final int BORDER_SOFT = 0x995C7480;
    public static final int HIGHLIGHT = 0xFF6EE7D8;
    public static final int HIGHLIGHT_SOFT = 0xAA3FB7AE;
    public static final int TITLE = 0xFFF4FBFF;
    public static final int TEXT = 0xFFE3EEF3;
    public static final int MUTED = 0xFF9FB1B8;
    public static final int WARNING = 0xFFFFC76E;
    public static final int ERROR = 0xFFFF8F8F;
    public static final int GOOD = 0xFF8CFFB0;

    private AutoBuildGuiTheme() {}

    public static int title() {
        return switch (AutoBuildClientSettings.textColorTheme) {
            case 1 -> 0xFFFFFFFF;
            case 2 -> 0xFFFFE2A3;
            case 3 -> 0xFFE8FFE8;
            case 4 -> 0xFFFFE7F8;
            default -> TITLE;
        };
    }

    public static int text() {
        return switch (AutoBuildClientSettings.textColorTheme) {
            case 1 -> 0xFFEDEDED;
            case 2 -> 0xFFFFD17A;
            case 3 -> 0xFFBFF0CA;
            case 4 -> 0xFFFFB8E8;
            default -> TEXT;
        };
    }

    public static int muted() {
        return switch (AutoBuildClientSettings.textColorTheme) {
            case 1 -> 0xFFB6B6B6;
            case 2 -> 0xFFC9A76A;
            case 3 -> 0xFF8FB89B;
            case 4 -> 0xFFC991B8;
            default -> MUTED;
        };
    }

    public static int highlight() {
        return switch (AutoBuildClientSettings.textColorTheme) {
            case 1 -> 0xFFFFFFFF;
            case 2 -> 0xFFFFC76E;
            case 3 -> 0xFF8CFFB0;
            case 4 -> 0xFFFF8FDA;
            default -> HIGHLIGHT;
        };
    }

    /**
     * Fills the body, then draws the top and bottom edges in BORDER and the sides in the softer
     * BORDER_SOFT, plus a 2-pixel translucent band just inside the top edge.
     */
    public static void drawPanel(GuiGraphics ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + h, PANEL);
        ctx.fill(x, y, x + w, y + 1, BORDER);
        ctx.fill(x, y + h - 1, x + w, y + h, BORDER);
        ctx.fill(x, y, x + 1, y + h, BORDER_SOFT);
        ctx.fill(x + w - 1, y, x + w, y + h, BORDER_SOFT);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 3, 0x444B8F96);
    }

    public static void drawInset(GuiGraphics ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + h, PANEL_INNER);
        drawBorder(ctx, x, y, w, h, BORDER_SOFT);
    }

    /**
     * Four 1-pixel strips inside the rectangle; the corner pixels are filled twice, which shows
     * only with translucent colors.
     */
    public static void drawBorder(GuiGraphics ctx, int x, int y, int w, int h, int color) {
        ctx.fill(x, y, x + w, y + 1, color);
        ctx.fill(x, y + h - 1, x + w, y + h, color);
        ctx.fill(x, y, x + 1, y + h, color);
        ctx.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * An 18-pixel accent segment in the theme highlight, a 4-pixel gap, then a soft line to x + w.
     */
    public static void drawSectionRule(GuiGraphics ctx, int x, int y, int w) {
        ctx.fill(x, y, x + 18, y + 1, highlight());
        ctx.fill(x + 22, y, x + w, y + 1, BORDER_SOFT);
    }

    /**
     * The fill covers the whole area from 2 pixels outside the button inward, including its
     * center, so only a ring stays visible if the button is drawn afterwards.
     */
    public static void drawButtonGlow(GuiGraphics ctx, int x, int y, int w, int h, int color) {
        ctx.fill(x - 2, y - 2, x + w + 2, y + h + 2, color);
        drawBorder(ctx, x - 2, y - 2, w + 4, h + 4, BORDER_SOFT);
    }
}
