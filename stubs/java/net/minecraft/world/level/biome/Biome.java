// Stand-in for Minecraft's Biome: a type only (Holder<Biome> in dead render code).
package net.minecraft.world.level.biome;

public final class Biome {
}
