/*
 * Draws a read-only text summary of an AutoBuildPreviewSettings instance: the layer state, the
 * number of hidden blocks, the only-show item's icon, the ghost alpha as a percentage and the xray
 * state, followed by a fixed list of control hints. The vertical cursor ry moves down by fixed
 * steps of 10, 12 or 18 pixels. The only-show row takes 18 pixels when an icon is drawn and 12
 * when it is not. No text is clipped to h.
 */
package dev.lantaria.autobuild.client.menus.panels.library;

import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AutoBuildPreviewToolsPanel {

    private static final int COL_TITLE = 0xFFF4FBFF;
    private static final int COL_LABEL = 0xFF6EE7D8;
    private static final int COL_VALUE = 0xFFE3EEF3;
    private static final int COL_HINT = 0xFF9FB1B8;
    private static final int COL_BORDER = 0x995C7480;
    private static final int COL_BOX = 0xDE0B111A;

    private final Font tr;
    /**
     * This panel holds a reference to the settings rather than a snapshot, so changes made
     * elsewhere appear on the next render.
     */
    private final AutoBuildPreviewSettings settings;

    public AutoBuildPreviewToolsPanel(Font tr, AutoBuildPreviewSettings settings) {
        this.tr = tr;
        this.settings = settings;
    }

    public void render(GuiGraphics ctx, int x, int y, int w, int h, int maxLayer) {
        AutoBuildGuiTheme.drawPanel(ctx, x, y, w, h);

        int ry = y + 10;
        ctx.drawString(tr, Component.literal("⚙ Preview Tools"), x + 10, ry, COL_TITLE);
        ry += 18;

        ctx.drawString(tr, Component.literal("Layer"), x + 10, ry, COL_LABEL);
        ry += 12;
        // In layer mode this shows the selected layer against maxLayer, which is floored at 0 for
        // display.
        ctx.drawString(tr, Component.literal(settings.isLayerMode() ? "Selected: " + settings.getSelectedLayer() + " / " + Math.max(0, maxLayer) : "Mode: All layers"), x + 10, ry, COL_VALUE);
        ry += 10;
        ctx.drawString(tr, Component.literal("Scroll in preview later"), x + 10, ry, COL_HINT);
        ry += 18;

        ctx.drawString(tr, Component.literal("Block Filter"), x + 10, ry, COL_LABEL);
        ry += 12;
        // Counts through the copy that getHiddenItems returns.
        ctx.drawString(tr, Component.literal("Hidden blocks: " + settings.getHiddenItems().size()), x + 10, ry, COL_VALUE);
        ry += 12;

        Item only = settings.getOnlyShowItem();
        if (only != null) {
            ctx.drawString(tr, Component.literal("Only show:"), x + 10, ry, COL_VALUE);
            // The icon is drawn 4 pixels above the text row so that the taller icon lines up with
            // the label.
            ctx.renderItem(new ItemStack(only), x + 70, ry - 4);
            ry += 18;
        } else {
            ctx.drawString(tr, Component.literal("Only show: none"), x + 10, ry, COL_VALUE);
            ry += 12;
        }

        ctx.drawString(tr, Component.literal("Ghost"), x + 10, ry, COL_LABEL);
        ry += 12;
        // The int cast truncates rather than rounds, so an alpha of 0.999 shows as 99%.
        ctx.drawString(tr, Component.literal("Alpha: " + (int) (settings.getGhostAlpha() * 100f) + "%"), x + 10, ry, COL_VALUE);
        ry += 18;

        ctx.drawString(tr, Component.literal("Xray"), x + 10, ry, COL_LABEL);
        ry += 12;
        // The value is drawn in green when xray is enabled and in the normal value colour when it
        // is not.
        ctx.drawString(tr, Component.literal(settings.isXrayMode() ? "Enabled" : "Disabled"), x + 10, ry, settings.isXrayMode() ? 0xFF80FF80 : COL_VALUE);
        ry += 18;

        ctx.drawString(tr, Component.literal("Planned controls:"), x + 10, ry, COL_LABEL);
        ry += 12;
        ctx.drawString(tr, Component.literal("• Scroll = change layer"), x + 10, ry, COL_HINT);
        ry += 10;
        ctx.drawString(tr, Component.literal("• Click block = hide"), x + 10, ry, COL_HINT);
        ry += 10;
        ctx.drawString(tr, Component.literal("• Middle click = only show"), x + 10, ry, COL_HINT);
        ry += 10;
        ctx.drawString(tr, Component.literal("• +/- = ghost alpha"), x + 10, ry, COL_HINT);
        ry += 10;
        ctx.drawString(tr, Component.literal("• X = toggle xray"), x + 10, ry, COL_HINT);
    }

    /**
     * Draws a one-pixel frame from four fills, one along each edge of the given rectangle.
     */
    private void drawBorder(GuiGraphics ctx, int x, int y, int w, int h, int col) {
        ctx.fill(x, y, x + w, y + 1, col);
        ctx.fill(x, y + h - 1, x + w, y + h, col);
        ctx.fill(x, y, x + 1, y + h, col);
        ctx.fill(x + w - 1, y, x + w, y + h, col);
    }
}
