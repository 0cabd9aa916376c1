// Stand-in for Minecraft's DataVersion: the number that dates saved data.
package net.minecraft.world.level.storage;

public record DataVersion(int version) {}
