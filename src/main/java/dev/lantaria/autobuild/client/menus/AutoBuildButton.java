/*
 * A flat-colored button whose fill, border and text colors come from one of six styles and from
 * whether the mouse is over it. create builds a plain button with a centered label. navigation
 * adds a subtitle and an item icon, drawn as a two-line row with an accent bar and a trailing
 * arrow when the subtitle is not blank. An inactive navigation button is painted as the selected
 * entry rather than greyed out, and labels too wide for the button are cut short with an ellipsis
 * by fit.
 */
package dev.lantaria.autobuild.client.menus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class AutoBuildButton extends Button {
    public enum Style {
        NAVIGATION,
        PRIMARY,
        SECONDARY,
        DANGER,
        DISCORD,
        YOUTUBE
    }

    private final Style style;
    private final Component subtitle;
    private final ItemStack icon;

    /**
     * A null icon becomes ItemStack.EMPTY so rendering can call isEmpty without a null check.
     */
    private AutoBuildButton(int x, int y, int width, int height, Component message, OnPress onPress, Style style, Component subtitle, ItemStack icon) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.style = style;
        this.subtitle = subtitle;
        this.icon = icon == null ? ItemStack.EMPTY : icon;
    }

    public static AutoBuildButton create(Component message, OnPress onPress, Style style, int x, int y, int width, int height) {
        return new AutoBuildButton(x, y, width, height, message, onPress, style, Component.empty(), ItemStack.EMPTY);
    }

    public static AutoBuildButton navigation(Component title, Component subtitle, ItemStack icon, OnPress onPress, int x, int y, int width, int height) {
        return new AutoBuildButton(x, y, width, height, title, onPress, Style.NAVIGATION, subtitle, icon);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        // For navigation, inactive means selected: it gets the brightest fill, the highlight
        // border, a 3-pixel accent bar instead of 1, and bright text.
        boolean selectedNavigation = style == Style.NAVIGATION && !active;

        int background = switch (style) {
            case NAVIGATION -> selectedNavigation ? 0xFF18313B : hovered ? 0xFF162733 : 0xFF0F1B25;
            case PRIMARY -> hovered ? 0xFF55CFC3 : 0xFF2F9F98;
            case SECONDARY -> hovered ? 0xFF203442 : 0xFF15242F;
            case DANGER -> hovered ? 0xFF713941 : 0xFF4A2830;
            case DISCORD -> hovered ? 0xFF6D83E8 : 0xFF5865F2;
            case YOUTUBE -> hovered ? 0xFFFF3333 : 0xFFFF0000;
        };

        int border = switch (style) {
            case PRIMARY -> 0xFF8FF4E8;
            case DANGER -> 0xFFFF8F8F;
            case DISCORD -> 0xFFB8C1FF;
            case YOUTUBE -> 0xFFFFA0A0;
            default -> hovered || selectedNavigation ? 0xFF6EE7D8 : 0xFF385162;
        };

        // Inactive buttons of the other styles fall back to the muted text color.
        int textColor = active || selectedNavigation ? 0xFFF4FBFF : 0xFF9FB1B8;
        graphics.fill(getX(), getY(), getRight(), getBottom(), background);
        graphics.outline(getX(), getY(), getWidth(), getHeight(), border);

        if (style == Style.NAVIGATION) {
            graphics.fill(getX(), getY(), getX() + (selectedNavigation ? 3 : 1), getBottom(), selectedNavigation || hovered ? 0xFF6EE7D8 : 0x995C7480);
        }

        Minecraft client = Minecraft.getInstance();
        // A navigation button with a blank subtitle takes the single centered-label path below.
        if (style == Style.NAVIGATION && !subtitle.getString().isBlank()) {
            int iconX = getX() + 8;
            int iconY = getY() + (getHeight() - 16) / 2;
            if (!icon.isEmpty()) {
                graphics.item(icon, iconX, iconY);
            }

            // Text starts 30 pixels in, past the 16-pixel icon at x + 8, and the width limit keeps
            // clear of the arrow; a 120-wide button allows 72 pixels, never fewer than 20.
            int textX = getX() + 30;
            int maxTextW = Math.max(20, getWidth() - 48);
            graphics.text(client.font, fit(client, getMessage().getString(), maxTextW), textX, getY() + 4, textColor);
            graphics.text(client.font, fit(client, subtitle.getString(), maxTextW), textX, getY() + getHeight() - client.font.lineHeight - 3, 0xFF9FB1B8);
            graphics.text(client.font, ">", getRight() - 13, getY() + (getHeight() - client.font.lineHeight) / 2 + 1, selectedNavigation || hovered ? 0xFF6EE7D8 : 0xFF9FB1B8);
            return;
        }

        graphics.centeredText(client.font, fit(client, getMessage().getString(), Math.max(12, getWidth() - 8)), getX() + getWidth() / 2, getY() + (getHeight() - client.font.lineHeight) / 2 + 1, textColor);
    }

    /**
     * Drops one character at a time until the rest plus "..." fits; if even the ellipsis alone is
     * too wide, the loop empties the string and returns just "...".
     */
    private String fit(Minecraft client, String text, int maxWidth) {
        if (client.font.width(text) <= maxWidth) {
            return text;
        }
        String value = text;
        while (!value.isEmpty() && client.font.width(value + "...") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }
}
