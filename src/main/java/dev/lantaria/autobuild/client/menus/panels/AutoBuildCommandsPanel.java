/*
 * Draws a fixed help list of commands in titled sections, with a tooltip for whichever line the
 * mouse is over. render lays out lines from top to bottom, and each helper returns the y for the
 * next line. line records a hit box in hoverLines, which render clears at the start of each frame.
 * After all lines are drawn, drawHoveredTooltip shows the tooltip of the first box that contains
 * the mouse. Usable width is rightW minus pad on both sides.
 */
package dev.lantaria.autobuild.client.menus.panels;

import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class AutoBuildCommandsPanel {
    private final Font textRenderer;
    private final int rightW;
    private final int pad;

    private static final int LINE_H = 12;
    private static final int SECTION_H = 14;

    private static final int COL_LINE_HOVER = 0xFFE6E6E6;

    /**
     * Hit boxes for the current frame only. They are filled by line and read by
     * drawHoveredTooltip.
     */
    private final List<HoverLine> hoverLines = new ArrayList<>();

    public AutoBuildCommandsPanel(Font textRenderer, int rightW, int pad) {
        this.textRenderer = textRenderer;
        this.rightW = rightW;
        this.pad = pad;
    }

    public void render(GuiGraphics context, int rx, int ry, int mouseX, int mouseY) {
        // Clearing first stops boxes from the previous frame from matching.
        this.hoverLines.clear();
        drawFitted(context, "Commands & keybind help", rx, ry, AutoBuildGuiTheme.title());
        ry += 18;

        ry = section(context, rx, ry, "Open & browse");
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild menu", tip("Open menu", "Opens the AutoBuild interface."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild help", tip("Help", "Shows AutoBuild command help in chat."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild list", tip("Server library", "Lists schematics available to the server."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild load < file>", tip("Load", "Loads a schematic from the server library."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuildlocal list | load < file>", tip("Local library", "Lists or uploads files from your local AutoBuild folder."));

        // The extra 3 pixels add space between sections.
        ry = section(context, rx, ry + 3, "Build");
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild start | pause | stop", tip("Build controls", "Start, pause or stop the current build."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild unload", tip("Unload", "Unloads the current schematic and preview."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild undo <1-50|all>", tip("Undo", "Undo 1 to 50 steps, or undo all placed blocks."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild speed <1-400>", tip("Speed", "Sets the build speed from 1 to 400 blocks per tick."));

        ry = section(context, rx, ry + 3, "Create & preview");
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild pos1 | pos2 | export", tip("Create schematic", "Set both selection corners and open the export screen."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild give <previewtool|selectiontool>", tip("Tools", "Gives the preview tool or selection wand."));
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild preview <on|off>", tip("Preview", "Shows or hides the loaded schematic preview."));
        ry = line(context, rx, ry, mouseX, mouseY, "/upload", tip("Community upload", "Opens the AutoBuild website upload form.", "Upload a selection or a selected .schem/.litematic file."));

        ry = section(context, rx, ry + 3, "Materials");
        ry = line(context, rx, ry, mouseX, mouseY, "/autobuild materials | missing", tip("Materials", "Shows required materials or gives missing items in Creative."));

        drawFitted(context, "Tip: hover a command for details", rx, ry + 6, AutoBuildGuiTheme.muted());

        // This must run after every line call, because the hit boxes are recorded during those
        // calls.
        drawHoveredTooltip(context, mouseX, mouseY);
    }

    private int section(final GuiGraphics ctx, final int x, int y, final String title) {
        ctx.drawString(this.textRenderer, Component.literal(title), x, y, AutoBuildGuiTheme.highlight());
        return y + SECTION_H;
    }

    private int line(final GuiGraphics ctx, final int x, final int y, final int mouseX, final int mouseY, final String s, final List<Component> tooltip) {
        final int w = this.rightW - this.pad * 2;
        // Both edges are inclusive, so the pixel row at y + LINE_H also belongs to the next line's
        // top. Since drawHoveredTooltip takes the first match, the upper line wins there.
        final boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + LINE_H;

        final int col = hovered ? COL_LINE_HOVER : AutoBuildGuiTheme.text();

        if (hovered) {
            ctx.fill(x - 3, y - 1, x + w + 3, y + LINE_H - 1, AutoBuildGuiTheme.ROW_HOVER);
        }

        // Leaves 4 pixels of slack inside the highlight, with a floor of 20 pixels for narrow
        // panels.
        ctx.drawString(this.textRenderer, Component.literal(fit(s, Math.max(20, w - 4))), x, y, col);

        this.hoverLines.add(new HoverLine(x, y, w, LINE_H, tooltip));
        return y + LINE_H;
    }

    private void drawHoveredTooltip(final GuiGraphics ctx, final int mouseX, final int mouseY) {
        for (final HoverLine hoverLine : this.hoverLines) {
            if (hoverLine.contains(mouseX, mouseY)) {
                ctx.setComponentTooltipForNextFrame(this.textRenderer, hoverLine.tooltip, mouseX, mouseY);
                return;
            }
        }
    }

    private void drawFitted(GuiGraphics ctx, String text, int x, int y, int color) {
        ctx.drawString(this.textRenderer, Component.literal(fit(text, this.rightW - this.pad * 2)), x, y, color);
    }

    /**
     * A width of zero or less gives an empty string. Otherwise it drops one character at a time
     * until the text plus "..." fits. If nothing fits, only "..." remains.
     */
    private String fit(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (this.textRenderer.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        String value = text;
        while (!value.isEmpty() && this.textRenderer.width(value + suffix) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + suffix;
    }

    /**
     * The section-sign prefixes are legacy formatting codes: §b colours the title aqua and §7
     * colours each detail line gray.
     */
    private static List<Component> tip(String title, String... lines) {
        final List<Component> out = new ArrayList<>(lines.length + 1);
        out.add(Component.literal("§b" + title));
        for (String s : lines) {
            out.add(Component.literal("§7" + s));
        }
        return out;
    }

    private static final class HoverLine {
        final int x;
        final int y;
        final int w;
        final int h;
        final List<Component> tooltip;

        HoverLine(final int x, final int y, final int w, final int h, final List<Component> tooltip) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.tooltip = tooltip;
        }

        /**
         * Inclusive on all edges, matching the hover test in line.
         */
        boolean contains(final int mx, final int my) {
            return mx >= this.x && mx <= this.x + this.w && my >= this.y && my <= this.y + this.h;
        }
    }
}
