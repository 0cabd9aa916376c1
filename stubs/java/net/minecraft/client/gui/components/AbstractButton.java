// Stand-in for Minecraft's AbstractButton: a widget pressed by a left click or Enter/Space; draws a plain button, then its contents.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(int key) {
        if (!active || !visible || (key != 257 && key != 335 && key != 32)) return false;
        // No click sound is played; Minecraft's button plays one before onPress.
        onPress();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        // Flat fills stand in for Minecraft's button sprites.
        graphics.fill(getX(), getY(), getRight(), getBottom(), !active ? 0xFF2C2C2C : hovered ? 0xFF7A8AA8 : 0xFF6C6C6C);
        graphics.outline(getX(), getY(), getWidth(), getHeight(), active && (hovered || isFocused()) ? 0xFFFFFFFF : 0xFF000000);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
