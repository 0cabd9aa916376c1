// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates meaning "no overlay".
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /**
     * This stub uses zero. Minecraft packs NO_OVERLAY from the coordinates 0 and 10, so its value
     * is not zero.
     */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
