// Stand-in for Minecraft's EditBox: a one-line text field (value, cursor, max length, hint, responder on every change);
// a click focuses it and places the cursor, typed chars insert while focused, keys edit and move the cursor.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int BACKSPACE = 259, DELETE = 261, RIGHT = 262, LEFT = 263, HOME = 268, END = 269;
    private final Font font;
    private String value = "";
    private int cursor;
    private int scroll;
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = v.length();
        change(v);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            cursor = Math.min(cursor, maxLength);
            change(value.substring(0, maxLength));
        }
    }

    public void setHint(Component hint) { this.hint = hint; }

    public Component getHint() { return hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    private void change(String v) {
        if (v.equals(value)) return;
        value = v;
        if (responder != null) responder.accept(v);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        // The column assumes every character is as wide as "x". Minecraft's EditBox measures the
        // actual text instead, so a click on text of mixed widths can put the cursor a character
        // or more off.
        int col = (int) Math.round((event.x() - getX() - 4) / font.width("x"));
        cursor = Math.max(0, Math.min(value.length(), firstVisible() + col));
    }

    @Override
    public boolean charTyped(char c) {
        if (!isFocused() || !active || c < 32 || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) {
            String v = value.substring(0, cursor) + c + value.substring(cursor);
            cursor++;
            change(v);
        }
        return true;
    }

    /**
     * There is no selection, clipboard or Ctrl word editing here, and the key code is the only
     * input, with no modifiers. Minecraft's EditBox supports all of these.
     */
    @Override
    public boolean keyPressed(int key) {
        if (!isFocused() || !active) return false;
        switch (key) {
            case BACKSPACE -> {
                if (cursor > 0) {
                    String v = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    change(v);
                }
            }
            case DELETE -> { if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1)); }
            case LEFT -> cursor = Math.max(0, cursor - 1);
            case RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case HOME -> cursor = 0;
            case END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    private int visibleChars() {
        return Math.max(1, (width - 8) / font.width("x"));
    }

    // The shown window of the value moves only as far as needed to keep the cursor in view.
    private int firstVisible() {
        int visible = visibleChars();
        if (cursor < scroll) scroll = cursor;
        if (cursor > scroll + visible) scroll = cursor - visible;
        scroll = Math.max(0, Math.min(scroll, value.length() - visible));
        return scroll;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        int textX = getX() + 4, textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && !isFocused() && hint != null) {
            graphics.text(font, hint, textX, textY, 0xFF707070);
        } else {
            int start = firstVisible();
            graphics.text(font, value.substring(start, Math.min(value.length(), start + visibleChars())), textX, textY, active ? 0xFFE0E0E0 : 0xFF707070);
            if (isFocused()) {
                int cx = textX + font.width(value.substring(start, cursor));
                graphics.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
            }
        }
    }
}
