// Stand-in for Minecraft's AttachFace: the surface a lever or button is attached to (block-state property values).
package net.minecraft.world.level.block.state.properties;

public enum AttachFace { FLOOR, WALL, CEILING }
