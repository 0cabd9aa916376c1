// Stand-in for the older GuiGraphics drawing API, bridged onto a GuiGraphicsExtractor: fills, component text, items,
// scissor, tooltips, classpath GUI sprites and DynamicTextures from the TextureManager.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private static final Map<Identifier, Optional<BufferedImage>> SPRITES = new ConcurrentHashMap<>();
    private final GuiGraphicsExtractor out;

    public GuiGraphics(GuiGraphicsExtractor out) {
        this.out = out;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        out.fill(x1, y1, x2, y2, color);
    }

    public void drawString(Font font, Component text, int x, int y, int color) {
        out.text(font, text, x, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        // This also draws the stack count, which Minecraft's renderItem leaves to
        // renderItemDecorations.
        out.item(stack, x, y);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        out.enableScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
        out.disableScissor();
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        out.setComponentTooltipForNextFrame(font, lines, x, y);
    }

    // assets/<ns>/textures/gui/sprites/<path>.png from the classpath, scaled to the box; a missing sprite is a magenta box.
    public void drawSprite(Identifier sprite, int x, int y, int width, int height) {
        // Read straight from the classpath and cached for the whole run, misses included;
        // Minecraft takes GUI sprites from an atlas rebuilt on resource reload.
        BufferedImage img = SPRITES.computeIfAbsent(sprite, GuiGraphics::loadSprite).orElse(null);
        if (img == null) out.fill(x, y, x + width, y + height, 0xFFFF00FF);
        else out.drawImage(img, x, y, width, height);
    }

    // The DynamicTexture registered under the id, scaled to the box; nothing when there is none.
    public void drawTexture(Identifier texture, int x, int y, int width, int height) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic)) return;
        NativeImage pixels = dynamic.getPixels();
        if (pixels == null) return;
        // Rebuilt pixel by pixel on every call; Minecraft draws the texture already uploaded to
        // the GPU.
        BufferedImage img = new BufferedImage(pixels.getWidth(), pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < pixels.getHeight(); py++)
            for (int px = 0; px < pixels.getWidth(); px++) img.setRGB(px, py, pixels.getPixel(px, py));
        out.drawImage(img, x, y, width, height);
    }

    private static Optional<BufferedImage> loadSprite(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/textures/gui/sprites/" + id.getPath() + ".png";
        try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
