// Stand-in for Minecraft's ColorResolver: a type only (parameter of the dead-code getBlockTint).
package net.minecraft.world.level;

public interface ColorResolver {
}
