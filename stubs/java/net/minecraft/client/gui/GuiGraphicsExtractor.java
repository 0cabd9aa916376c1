// Stand-in for Minecraft's GuiGraphicsExtractor: draws the GUI with Java2D into a BufferedImage of the GUI size (scale 1),
// recording every text it draws and the tooltips set this frame (the last one is drawn on top when image() is read).
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int color) {}

    // RGB of the sixteen chat colours, in ChatFormatting order.
    private static final int[] CHAT_RGB = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    // DejaVu Sans Mono (the usual "Monospaced") at 10 px advances ~6 px; glyphs are placed on the 6 px grid anyway.
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final Font METRICS = new Font();
    private static final int BACKGROUND = 0xFF3C4A57;

    private final BufferedImage image;
    private final Graphics2D g;
    private final List<Text> texts = new ArrayList<>();
    private final List<List<String>> tooltips = new ArrayList<>();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private List<Component> pendingTooltip;
    private int tooltipX, tooltipY;

    public GuiGraphicsExtractor(int width, int height) {
        // Everything is rasterised at once into this image with Java2D; Minecraft draws the GUI on
        // the GPU through its own render pipeline.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setColor(new Color(BACKGROUND, true));
        g.fillRect(0, 0, width, height);
        g.setComposite(AlphaComposite.SrcOver);
        g.setFont(AWT_FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public BufferedImage image() {
        drawPendingTooltip();
        return image;
    }

    public List<Text> texts() {
        return Collections.unmodifiableList(texts);
    }

    public List<List<String>> tooltips() {
        return Collections.unmodifiableList(tooltips);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        if ((color >>> 24) == 0 || x1 == x2 || y1 == y2) return;
        g.setColor(new Color(color, true));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        if (text == null || text.isEmpty() || (color >>> 24) == 0) return;
        texts.add(new Text(text, x, y, color));
        drawGlyphs(text, x, y, color);
    }

    // A component is drawn in its style colour (if it has one) with the given alpha.
    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, styled(text, color));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    // A 16x16 icon: a square in the block's map colour (grey for items without one) with the name's first letter and the count.
    public void item(ItemStack stack, int x, int y) {
        // Minecraft renders the item's model here instead of a coloured square.
        if (stack == null || stack.isEmpty()) return;
        Item item = stack.getItem();
        int argb = Block.byItem(item).defaultMapColor().calculateARGBColor(MapColor.Brightness.NORMAL);
        if (argb == 0) argb = 0xFF8B8B8B;
        fill(x + 1, y + 1, x + 15, y + 15, argb);
        outline(x + 1, y + 1, 14, 14, 0xFF000000 | (argb >> 1 & 0x7F7F7F));
        String name = item.getName().getString().strip();
        if (!name.isEmpty()) {
            int rgb = argb & 0xFFFFFF;
            int luma = ((rgb >> 16) * 3 + (rgb >> 8 & 0xFF) * 6 + (rgb & 0xFF)) / 10;
            drawGlyphs(name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(), x + 5, y + 4, luma > 150 ? 0xFF202020 : 0xFFFFFFFF);
        }
        if (stack.getCount() > 1) {
            String count = String.valueOf(stack.getCount());
            drawGlyphs(count, x + 17 - METRICS.width(count), y + 9, 0xFFFFFFFF);
        }
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        if (r.width < 0 || r.height < 0) r = new Rectangle(r.x, r.y, 0, 0);
        scissors.push(r);
        g.setClip(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
        g.setClip(scissors.peek());
    }

    // Draws an image scaled into the rectangle (sprites and dynamic textures from GuiGraphics).
    public void drawImage(BufferedImage source, int x, int y, int width, int height) {
        g.drawImage(source, x, y, width, height, null);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        if (lines == null || lines.isEmpty()) return;
        tooltips.add(lines.stream().map(Component::getString).toList());
        pendingTooltip = List.copyOf(lines);
        tooltipX = x;
        tooltipY = y;
    }

    private void drawPendingTooltip() {
        if (pendingTooltip == null) return;
        List<Component> lines = pendingTooltip;
        pendingTooltip = null;
        int w = 0;
        for (Component line : lines) w = Math.max(w, METRICS.width(line));
        int h = lines.size() * 10 - 2;
        int x = tooltipX + 12, y = tooltipY - 12;
        if (x + w + 4 > image.getWidth()) x = Math.max(4, tooltipX - 16 - w);
        if (y + h + 4 > image.getHeight()) y = image.getHeight() - h - 4;
        y = Math.max(4, y);
        g.setClip(null);
        // A flat box and border; Minecraft draws tooltip backgrounds and frames from GUI sprites.
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        outline(x - 3, y - 3, w + 6, h + 6, 0xFF5000A0);
        for (int i = 0; i < lines.size(); i++) drawGlyphs(lines.get(i).getString(), x, y + i * 10, styled(lines.get(i), 0xFFFFFFFF));
        g.setClip(scissors.peek());
    }

    // Places each code point on the font's grid, with vanilla's shadow (a quarter of the colour, one pixel down-right).
    private void drawGlyphs(String text, int x, int y, int color) {
        if ((color >>> 24) == 0) return;
        int shadow = (color & 0xFF000000) | (color >> 2 & 0x3F3F3F);
        for (int pass = 1; pass >= 0; pass--) {
            g.setColor(new Color(pass == 1 ? shadow : color, true));
            int cx = x + pass;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                String glyph = new String(Character.toChars(cp));
                if (!Character.isWhitespace(cp)) g.drawString(glyph, cx, y + pass + 7);
                // Every glyph advances 6 px; in Minecraft's default font narrow letters such as i
                // and l advance less.
                cx += METRICS.width(glyph);
                i += Character.charCount(cp);
            }
        }
    }

    private static int styled(Component text, int color) {
        ChatFormatting c = text.getStyle().getColor();
        return c != null && c.isColor() ? (color & 0xFF000000) | CHAT_RGB[c.ordinal()] : color;
    }
}
