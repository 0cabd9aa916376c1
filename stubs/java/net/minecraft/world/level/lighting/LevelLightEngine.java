// Stand-in for Minecraft's LevelLightEngine: a type only (dead render code passes it around).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
