// Stand-in for Minecraft's DynamicTexture: a texture over a NativeImage (no GPU: GuiGraphics.drawTexture reads the pixels);
// closing it frees the image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    // Nothing to copy without a GPU; uploading a closed texture is still an error.
    public void upload() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture " + label.get());
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
