// Stand-in for Minecraft's LightLayer: the two kinds of light a level reports brightness for.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
