// Stand-in for Minecraft's Mirror: LEFT_RIGHT mirrors along z (north <-> south), FRONT_BACK along x (east <-> west).
package net.minecraft.world.level.block;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
