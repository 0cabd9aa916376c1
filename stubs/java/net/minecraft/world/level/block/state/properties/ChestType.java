// Stand-in for Minecraft's ChestType: the kind of chest half (block-state property values).
package net.minecraft.world.level.block.state.properties;

public enum ChestType { SINGLE, LEFT, RIGHT }
