/*
 * Maps schematic-relative positions and block states through optional X/Z mirroring and then a
 * number of quarter turns. Flips are applied before rotation in both transformRel and
 * transformState, so positions and facings stay in step. The extra overloads only reorder
 * arguments.
 */
package dev.lantaria.autobuild.schematic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public final class RotationUtil {

  private RotationUtil() {}

  public static BlockPos transformRel(
      BlockPos rel, int sizeX, int sizeZ, int rot, boolean flipX, boolean flipZ) {
    int x = rel.getX();
    int y = rel.getY();
    int z = rel.getZ();

    // Mirrors within the footprint: with sizeX 5, x 0 becomes 4.
    if (flipX) x = (sizeX - 1) - x;
    if (flipZ) z = (sizeZ - 1) - z;

    // Normalizes rot to 0..3 so negatives work: rot -1 gives 3.
    int r = ((rot % 4) + 4) % 4;
    // Each turn maps (x, z) to (z, sizeX-1-x) and swaps the sizes: in a 3x2 footprint, (0,0) goes
    // to (0,2) in a 2x3 one.
    for (int i = 0; i < r; i++) {
      int nx = z;
      int nz = (sizeX - 1) - x;
      x = nx;
      z = nz;

      int tmp = sizeX;
      sizeX = sizeZ;
      sizeZ = tmp;
    }

    return new BlockPos(x, y, z);
  }

  public static BlockState transformState(BlockState state, int rot, boolean flipX, boolean flipZ) {
    if (flipX) state = state.mirror(Mirror.FRONT_BACK);
    if (flipZ) state = state.mirror(Mirror.LEFT_RIGHT);
    state = state.rotate(toBlockRotation(rot));

    return state;
  }

  private static Rotation toBlockRotation(int rot) {
    int r = ((rot % 4) + 4) % 4;
    return switch (r) {
      case 1 -> Rotation.COUNTERCLOCKWISE_90;
      case 2 -> Rotation.CLOCKWISE_180;
      case 3 -> Rotation.CLOCKWISE_90;
      default -> Rotation.NONE;
    };
  }

  public static BlockPos transformRel(
      BlockPos rel, int sizeX, int sizeZ, boolean flipX, boolean flipZ, int rot) {
    return transformRel(rel, sizeX, sizeZ, rot, flipX, flipZ);
  }

  public static BlockPos transformRel(
      BlockPos rel, int rot, boolean flipX, boolean flipZ, int sizeX, int sizeZ) {
    return transformRel(rel, sizeX, sizeZ, rot, flipX, flipZ);
  }

  public static BlockState transformState(BlockState state, boolean flipX, boolean flipZ, int rot) {
    return transformState(state, rot, flipX, flipZ);
  }
}
