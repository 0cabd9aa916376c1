// Stand-in for Minecraft's DoorHingeSide: the hinge side of a door (block-state property values).
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide { LEFT, RIGHT }
