// Stand-in for Minecraft's BedPart: the half of a bed (block-state property values).
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
