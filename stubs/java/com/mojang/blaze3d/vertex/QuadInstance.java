// Stand-in for Blaze3D's QuadInstance: the per-quad colour, light and overlay applied when a baked quad is put.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int color = 0xFFFFFFFF;
    private int lightCoords;
    private int overlayCoords;

    public void setColor(int argb) { color = argb; }

    public void setLightCoords(int packed) { lightCoords = packed; }

    public void setOverlayCoords(int packed) { overlayCoords = packed; }
}
