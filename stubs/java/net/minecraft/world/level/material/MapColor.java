// Stand-in for Minecraft's MapColor: a block's colour on maps, shaded by a brightness into an ARGB int.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000), GRASS = new MapColor(1, 0x7FB238), SAND = new MapColor(2, 0xF7E9A3),
            WOOL = new MapColor(3, 0xC7C7C7), FIRE = new MapColor(4, 0xFF0000), METAL = new MapColor(6, 0xA7A7A7),
            PLANT = new MapColor(7, 0x007C00), SNOW = new MapColor(8, 0xFFFFFF), DIRT = new MapColor(10, 0x976D4D),
            STONE = new MapColor(11, 0x707070), WATER = new MapColor(12, 0x4040FF), WOOD = new MapColor(13, 0x8F7748),
            COLOR_ORANGE = new MapColor(15, 0xD87F33), COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8),
            COLOR_LIGHT_GRAY = new MapColor(22, 0x999999), COLOR_PURPLE = new MapColor(24, 0x7F3FB2),
            COLOR_BROWN = new MapColor(26, 0x664C33), COLOR_GREEN = new MapColor(27, 0x667F33), COLOR_RED = new MapColor(28, 0x993333),
            COLOR_BLACK = new MapColor(29, 0x191919), PODZOL = new MapColor(34, 0x815631);

    private final int id;
    private final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** Opaque ARGB of this colour shaded by the brightness; NONE is fully transparent (0). */
    public int calculateARGBColor(Brightness brightness) {
        if (id == 0) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255, g = (col >> 8 & 0xFF) * m / 255, b = (col & 0xFF) * m / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255), LOWEST(135);

        final int modifier;

        Brightness(int modifier) { this.modifier = modifier; }
    }
}
