// Stand-in for Minecraft's CardinalLighting: a type only (dead render code passes it around).
package net.minecraft.world.level;

public interface CardinalLighting {
}
