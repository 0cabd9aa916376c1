/*
 * These tests check transformRel, which maps a relative cell of a sizeX by sizeZ footprint through
 * optional X and Z mirrors and then quarter turns. They also check transformState, which changes
 * block state properties to match. The first test sweeps rot -1 to 5 over all four flip pairs on a
 * 3x2 footprint. It requires every cell to land on a distinct cell of the turned box and all
 * overloads to agree, and spot values fix the turn direction. The second test ties the two methods
 * together: after transformState, a stair's facing must point from the centre to where
 * transformRel sends that neighbour.
 */
package dev.lantaria.autobuild.schematic;

import static dev.lantaria.autobuild.schematic.RotationUtil.transformRel;
import static dev.lantaria.autobuild.schematic.RotationUtil.transformState;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import org.junit.jupiter.api.Test;

class RotationUtilTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    @Test
    void transformRelKeepsEveryCellInTheTurnedBoxAndMirrorsBeforeTurning() {
        int sx = 3, sz = 2;
        // Including -1, 4 and 5 forces negative and overflowing turns to wrap, so that -1 acts as
        // 3 and 5 as 1.
        for (int rot = -1; rot <= 5; rot++) {
            for (int f = 0; f < 4; f++) {
                // The two bits of f give the four combinations of X and Z mirrors.
                boolean fx = (f & 1) != 0, fz = (f & 2) != 0;
                boolean quarter = (rot & 1) != 0;
                // Odd turns swap the footprint's sides, so 3x2 becomes 2 wide and 3 long.
                int w = quarter ? sz : sx, l = quarter ? sx : sz;
                Set<BlockPos> seen = new HashSet<>();
                for (int x = 0; x < sx; x++) {
                    for (int z = 0; z < sz; z++) {
                        // A non-zero y checks that the height passes through unchanged.
                        BlockPos rel = new BlockPos(x, 7, z);
                        BlockPos t = transformRel(rel, sx, sz, rot, fx, fz);
                        String at = "rot " + rot + " flips " + fx + "," + fz + " " + rel;
                        assertTrue(t.getY() == 7 && t.getX() >= 0 && t.getX() < w && t.getZ() >= 0 && t.getZ() < l, at + " -> " + t);
                        // Six cells mapped into six slots with no repeat means the mapping is
                        // one-to-one.
                        assertTrue(seen.add(t), at + " lands on a used cell " + t);
                        // The overloads the engine calls take the same arguments in other orders.
                        assertEquals(t, transformRel(rel, rot, fx, fz, sx, sz), at);
                        assertEquals(t, transformRel(rel, sx, sz, fx, fz, rot), at);
                    }
                }
            }
        }
        // A quarter turn is counterclockwise seen from above: (x, z) -> (z, sizeX-1-x).
        assertEquals(new BlockPos(0, 0, 2), transformRel(ORIGIN, sx, sz, 1, false, false));
        // A half turn maps (x, z) to (sizeX-1-x, sizeZ-1-z), so (0,0) goes to (2,1).
        assertEquals(new BlockPos(2, 0, 1), transformRel(ORIGIN, sx, sz, 2, false, false));
        // Three quarter turns map (x, z) to (sizeZ-1-z, x), so (0,0) goes to (1,0).
        assertEquals(new BlockPos(1, 0, 0), transformRel(ORIGIN, sx, sz, 3, false, false));
        // -1 wraps to 3 and gives the same cell.
        assertEquals(new BlockPos(1, 0, 0), transformRel(ORIGIN, sx, sz, -1, false, false));
        // flipX maps x to sizeX-1-x, which is 2. flipZ maps z to sizeZ-1-z, which is 1.
        assertEquals(new BlockPos(2, 0, 0), transformRel(ORIGIN, sx, sz, 0, true, false));
        assertEquals(new BlockPos(0, 0, 1), transformRel(ORIGIN, sx, sz, 0, false, true));
        // Mirrored in the schematic's own box first, then turned: (0,0) -> (2,0) -> (0,0).
        assertEquals(new BlockPos(0, 0, 0), transformRel(ORIGIN, sx, sz, 1, true, false));
    }

    @Test
    void transformStateTurnsFacingWithThePositionsAndSwapsHandsOnASingleMirror() {
        // The centre of a 3x3 box keeps all four horizontal neighbours inside the box under any
        // transform.
        BlockPos centre = new BlockPos(1, 0, 1);
        for (int rot = -1; rot <= 5; rot++) {
            for (int f = 0; f < 4; f++) {
                boolean fx = (f & 1) != 0, fz = (f & 2) != 0;
                String at = "rot " + rot + " flips " + fx + "," + fz;
                // c is where the centre lands, which for a 3x3 box is 1,0,1 whatever the
                // transform.
                BlockPos c = transformRel(centre, 3, 3, rot, fx, fz);
                for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                    // A stair facing d from the centre of a 3x3 box must face where that neighbour cell lands.
                    BlockPos n = transformRel(centre.relative(d), 3, 3, rot, fx, fz);
                    BlockState stairs = Blocks.OAK_STAIRS.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, d)
                            .setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.OUTER_LEFT);
                    BlockState t = transformState(stairs, rot, fx, fz);
                    // One step from c along the new facing must reach the neighbour's new cell.
                    assertEquals(n, c.relative(t.getValue(BlockStateProperties.HORIZONTAL_FACING)), at + " " + d);
                    // An odd number of mirrors swaps handedness, so OUTER_LEFT becomes
                    // OUTER_RIGHT. Two mirrors cancel out.
                    assertEquals(fx ^ fz ? StairsShape.OUTER_RIGHT : StairsShape.OUTER_LEFT, t.getValue(BlockStateProperties.STAIRS_SHAPE), at);
                    assertEquals(t, transformState(stairs, fx, fz, rot), at);
                }
                BlockState chest = Blocks.CHEST.defaultBlockState().setValue(BlockStateProperties.CHEST_TYPE, ChestType.LEFT);
                // Chest halves follow the same rule: LEFT becomes RIGHT only under a single
                // mirror.
                assertEquals(fx ^ fz ? ChestType.RIGHT : ChestType.LEFT, transformState(chest, rot, fx, fz).getValue(BlockStateProperties.CHEST_TYPE), at);
                BlockState log = Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
                // Odd turns swap a log's X axis to Z, and mirrors never change an axis.
                assertEquals((rot & 1) != 0 ? Direction.Axis.Z : Direction.Axis.X, transformState(log, rot, fx, fz).getValue(BlockStateProperties.AXIS), at);
                BlockState upright = log.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
                // An upright log is never changed.
                assertEquals(upright, transformState(upright, rot, fx, fz), at);
            }
        }
        BlockState eastStairs = Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST);
        // Facing east, one counterclockwise quarter turn gives north and three give south. An X
        // mirror reverses east to west, and a Z mirror leaves east unchanged.
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]",
                BlockStateParser.serialize(transformState(eastStairs, 1, false, false)));
        assertEquals("minecraft:oak_stairs[facing=south,half=bottom,shape=straight,waterlogged=false]",
                BlockStateParser.serialize(transformState(eastStairs, 3, false, false)));
        assertEquals("minecraft:oak_stairs[facing=west,half=bottom,shape=straight,waterlogged=false]",
                BlockStateParser.serialize(transformState(eastStairs, 0, true, false)));
        assertEquals(eastStairs, transformState(eastStairs, 0, false, true));
    }
}
