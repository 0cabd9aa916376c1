/*
 * Renders the "Required Materials" list for the preview panel as a scrollable grid of one or two
 * columns, where each cell shows an item icon, a trimmed name and a count, with a hover highlight
 * and a tooltip. On each call, render works out the layout from the panel size and stores the
 * visible item count and the column count in fields. mouseScrolled then uses those fields to step
 * and clamp the scroll offset, so scrolling reflects the most recent render. The offset is read
 * from AutoBuildLibrarySessionState when the panel is built and written back on every accepted
 * scroll, so a new panel instance starts where the last one left off.
 */
package dev.lantaria.autobuild.client.menus.panels.library;

import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class AutoBuildListPanel {

    private static final int COL_BORDER = 0x995C7480;
    private static final int COL_BG = 0xDE0B111A;
    private static final int COL_HOVER = 0x66304A5F;

    /**
     * Height of one grid row in pixels; every row position and row count below is a multiple of
     * this.
     */
    private static final int LINE_H = 18;
    private static final int MAX_VISIBLE = 14;

    private final Font tr;

    private int scrollOffset = 0;
    /**
     * These hold MAX_VISIBLE and one column until the first render replaces them with the real
     * layout.
     */
    private int lastVisibleCount = MAX_VISIBLE;
    private int lastColumns = 1;

    public AutoBuildListPanel(Font tr) {
        this.tr = tr;
        // A saved offset may be too large for the current list; render clamps it before drawing.
        this.scrollOffset = AutoBuildLibrarySessionState.listScrollOffset;
    }

    public void render(GuiGraphics ctx, int x, int y, int w, int h,
                       int mouseX, int mouseY, AutoBuildPreviewPanel previewPanel) {

        AutoBuildGuiTheme.drawPanel(ctx, x, y, w, h);

        List<AutoBuildPreviewPanel.PreviewItemEntry> items = previewPanel.getPreviewItemEntries();

        int headerY = y + 8;
        ctx.drawString(tr, Component.literal("Required Materials"), x + 10, headerY, AutoBuildGuiTheme.highlight());

        int listStartY = headerY + 15;
        // A panel exactly 220 pixels wide already gets two columns.
        int columns = w >= 220 ? 2 : 1;
        // Subtracts the header, one text line and a margin from the height, then caps the result
        // between 1 and MAX_VISIBLE; for example, h = 200 and a line height of 9 give (200 - 23 -
        // 9 - 10) / 18 = 8 rows.
        int visibleRows = Math.max(1, Math.min(MAX_VISIBLE, (h - (listStartY - y) - tr.lineHeight - 10) / LINE_H));

        // Space for the scroll footer is reserved only when the list overflows, and the rows are
        // then counted again from the space that is left above it.
        int footerReserve = items.size() > visibleRows * columns ? tr.lineHeight + 6 : 0;
        int listBottomY = y + h - 12 - footerReserve;
        if (footerReserve > 0) visibleRows = Math.max(1, Math.min(visibleRows, (listBottomY - listStartY) / LINE_H));
        int visibleCount = visibleRows * columns;
        // These are recorded before the empty-list return, so scrolling still sees the current
        // layout when there is nothing to draw.
        lastVisibleCount = visibleCount;
        lastColumns = columns;

        if (items.isEmpty()) {
            ctx.drawString(tr, Component.literal(trimToWidth("Select a schematic first", Math.max(20, w - 20))), x + 10, listStartY, AutoBuildGuiTheme.muted());
            return;
        }

        // Pulls the offset back into range when the list has shrunk or the layout now shows more
        // items.
        int max = Math.max(0, items.size() - visibleCount);
        if (scrollOffset > max) scrollOffset = max;
        if (scrollOffset < 0) scrollOffset = 0;

        int start = Math.min(scrollOffset, Math.max(0, items.size() - visibleCount));
        int end = Math.min(items.size(), start + visibleCount);

        int columnGap = 4;
        int cellW = (w - 16 - (columns - 1) * columnGap) / columns;

        // Cells fill row by row: with two columns, items 0 and 1 share the first row and items 2
        // and 3 share the second.
        for (int index = start; index < end; index++) {
            int local = index - start;
            int column = local % columns;
            int row = local / columns;
            int cellX = x + 8 + column * (cellW + columnGap);
            int ry = listStartY + row * LINE_H;

            // Stops before any row whose bottom would run past the list area or into the footer.
            if (ry + LINE_H > listBottomY) {
                break;
            }

            AutoBuildPreviewPanel.PreviewItemEntry entry = items.get(index);
            ItemStack stack = entry.stack();
            // The hit box covers the same rectangle as the hover fill, which starts 2 pixels above
            // the row text.
            boolean hovered = mouseX >= cellX && mouseX <= cellX + cellW
                    && mouseY >= ry - 2 && mouseY <= ry + LINE_H - 2;

            if (hovered) {
                ctx.fill(cellX, ry - 2, cellX + cellW, ry + LINE_H - 2, COL_HOVER);
            }

            ctx.renderItem(stack, cellX + 2, ry);
            String countText = "x" + entry.count();
            int countW = tr.width(countText);
            // Leaves room for the icon on the left and the count on the right, but never trims the
            // name below 20 pixels.
            String name = trimToWidth(stack.getHoverName().getString(), Math.max(20, cellW - 28 - countW - 6));

            ctx.drawString(tr, Component.literal(name), cellX + 22, ry + 3, AutoBuildGuiTheme.text());
            ctx.drawString(tr, Component.literal(countText), cellX + cellW - 4 - countW, ry + 3, AutoBuildGuiTheme.muted());

            if (hovered) {
                ctx.setComponentTooltipForNextFrame(tr, List.of(
                        stack.getHoverName(),
                        Component.literal("Required: " + entry.count()).withStyle(ChatFormatting.GRAY)
                ), mouseX, mouseY);
            }
        }

        // Shows a 1-based range; for example, offset 4 with 16 visible items out of 30 reads
        // "Scroll: 5-20/30".
        if (items.size() > visibleCount) {
            int scrollInfoY = y + h - 8 - tr.lineHeight;
            if (scrollInfoY > listStartY) {
                ctx.drawString(tr, Component.literal(trimToWidth("Scroll: " + (scrollOffset + 1) + "-" + Math.min(items.size(), scrollOffset + visibleCount) + "/" + items.size(), Math.max(20, w - 20))), x + 10, scrollInfoY, AutoBuildGuiTheme.muted());
            }
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button,
                                AutoBuildPreviewPanel previewPanel) {
        return false;
    }

    /**
     * Each wheel step moves by one row, which is lastColumns items, and a positive amount scrolls
     * up. It returns false only when all items fit, and true otherwise, even when the offset was
     * already at a limit.
     */
    public boolean mouseScrolled(double amount, AutoBuildPreviewPanel previewPanel) {
        List<AutoBuildPreviewPanel.PreviewItemEntry> items = previewPanel.getPreviewItemEntries();
        int max = Math.max(0, items.size() - lastVisibleCount);
        if (max <= 0) {
            return false;
        }
        if (amount > 0) {
            scrollOffset -= lastColumns;
        } else if (amount < 0) {
            scrollOffset += lastColumns;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > max) {
            scrollOffset = max;
        }
        AutoBuildLibrarySessionState.listScrollOffset = scrollOffset;
        return true;
    }

    /**
     * Appends one character at a time until the next character plus "..." would exceed maxWidth.
     * If even the first character does not fit, the result is just "...".
     */
    private String trimToWidth(String s, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (tr.width(s) <= maxWidth) return s;

        String dots = "...";
        int dotsW = tr.width(dots);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String next = out.toString() + c;
            if (tr.width(next) + dotsW > maxWidth) break;
            out.append(c);
        }
        return out + dots;
    }

    /**
     * Draws a one-pixel frame as four thin fills along the top, bottom, left and right edges.
     */
    private void drawBorder(GuiGraphics ctx, int x, int y, int w, int h, int col) {
        ctx.fill(x, y, x + w, y + 1, col);
        ctx.fill(x, y + h - 1, x + w, y + h, col);
        ctx.fill(x, y, x + 1, y + h, col);
        ctx.fill(x + w - 1, y, x + w, y + h, col);
    }
}
