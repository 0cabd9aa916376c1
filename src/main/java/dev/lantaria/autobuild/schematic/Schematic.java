/*
 * Holds a loaded structure's X/Y/Z extents and the block states placed at positions relative to
 * its origin.
 */
package dev.lantaria.autobuild.schematic;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record Schematic(int sizeX, int sizeY, int sizeZ, List<Schematic.BlockEntry> blocks) {

  public record BlockEntry(BlockPos relPos, BlockState state) {}
}
