// Stand-in for Minecraft's GuiEventListener: the input a Screen routes to its children (mouse, keys, typed chars, focus); all ignored by default.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(int key) { return false; }

    default boolean charTyped(char c) { return false; }

    default boolean isMouseOver(double mouseX, double mouseY) { return false; }

    default void setFocused(boolean focused) {}

    default boolean isFocused() { return false; }
}
