// Stand-in for Minecraft's AbstractWidget: a rectangle with a message, active/visible/focused state and a tooltip;
// hit-tests the mouse, turns left clicks into onClick and shows its tooltip (wrapped at 170 px) while hovered.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    static final Font FONT = new Font();
    private static final int TOOLTIP_WIDTH = 170;
    private int x, y;
    protected int width, height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getRight() { return x + width; }

    public int getBottom() { return y + height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public Tooltip getTooltip() { return tooltip; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        // No click sound plays here; Minecraft's widget plays its down sound before onClick.
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /**
     * Takes a bare GLFW key code; Minecraft passes a KeyEvent carrying scancode and modifiers.
     */
    @Override
    public boolean keyPressed(int key) { return false; }

    @Override
    public boolean charTyped(char c) { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        // Shown at the mouse at once; Minecraft's widgets honour the tooltip delay and place it
        // beside the widget.
        if (tooltip != null && isMouseOver(mouseX, mouseY)) graphics.setComponentTooltipForNextFrame(FONT, wrap(tooltip.getMessage()), mouseX, mouseY);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    // Word-wraps the tooltip text to TOOLTIP_WIDTH (hard-breaking words longer than a line); lines keep the message's style.
    private static List<Component> wrap(Component message) {
        List<Component> lines = new ArrayList<>();
        // Breaks by character count, 170 / 6 = 28 characters a line, and a word over 28 is cut
        // every 28; Minecraft splits by rendered glyph widths.
        int max = TOOLTIP_WIDTH / FONT.width("x");
        for (String para : message.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > max) {
                    if (!line.isEmpty()) { lines.add(line(line.toString(), message)); line.setLength(0); }
                    lines.add(line(word.substring(0, max), message));
                    word = word.substring(max);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > max) { lines.add(line(line.toString(), message)); line.setLength(0); }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(line(line.toString(), message));
        }
        return lines;
    }

    private static Component line(String text, Component message) {
        return Component.literal(text).setStyle(message.getStyle());
    }
}
