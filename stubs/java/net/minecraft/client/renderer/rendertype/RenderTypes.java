// Stand-in for Minecraft's RenderTypes: the RenderType instances the mod asks for, one per kind.
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block");

    private RenderTypes() {
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }
}
