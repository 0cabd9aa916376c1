// Stand-in for Blaze3D's NativeImage: a CPU image of ARGB int pixels (zeroed), bounds-checked, unusable after close().
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        // The zeroed flag is ignored: a Java array always starts at zero, while the real
        // NativeImage leaves its memory uninitialised when zeroed is false.
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int py = y; py < y + height; py++)
            for (int px = x; px < x + width; px++) setPixel(px, py, argb);
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }
}
