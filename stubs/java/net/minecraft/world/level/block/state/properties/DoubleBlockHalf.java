// Stand-in for Minecraft's DoubleBlockHalf: the half of a two-block-tall block (block-state property values).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
