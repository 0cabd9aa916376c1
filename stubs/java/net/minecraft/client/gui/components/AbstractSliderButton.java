// Stand-in for Minecraft's AbstractSliderButton: a value in 0..1 set by clicking/dragging (mouse x over the width)
// or by the left/right keys; each change calls applyValue(), then updateMessage().
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /**
     * A fixed step; Minecraft's slider moves 1/(width - 8) per arrow key.
     */
    private static final double KEY_STEP = 0.01;
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!active || !visible || event.button() != 0) return false;
        setValueFromMouse(event.x());
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        if (!active || !visible || (key != 262 && key != 263)) return false;
        setValue(value + (key == 263 ? -KEY_STEP : KEY_STEP));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        // The full width maps to 0..1 here, so x gives 0 and x + width gives 1; Minecraft maps the
        // track inset 4 px at each end, (mouseX - x - 4) / (width - 8).
        setValue((mouseX - getX()) / width);
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        graphics.fill(getX(), getY(), getRight(), getBottom(), active ? 0xFF4C4C4C : 0xFF2C2C2C);
        graphics.outline(getX(), getY(), getWidth(), getHeight(), hovered || isFocused() ? 0xFFFFFFFF : 0xFF000000);
        int handle = getX() + (int) Math.round(value * (width - 8));
        graphics.fill(handle, getY(), handle + 8, getBottom(), active ? 0xFFB0B0B0 : 0xFF707070);
        graphics.centeredText(FONT, getMessage(), getX() + width / 2, getY() + (height - FONT.lineHeight) / 2 + 1, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
