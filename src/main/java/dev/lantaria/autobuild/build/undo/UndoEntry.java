/*
 * One recorded block change: a position and the block state it held before, which undo writes
 * back.
 */
package dev.lantaria.autobuild.build.undo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record UndoEntry(BlockPos pos, BlockState prevState) {

}
