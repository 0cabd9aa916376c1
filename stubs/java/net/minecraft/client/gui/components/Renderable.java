// Stand-in for Minecraft's Renderable: something a Screen draws each frame into a GuiGraphicsExtractor.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
