// Stand-in for Minecraft's BlockEntity: extra data the level keeps for one block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos pos;
    private BlockState state;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockPos getBlockPos() { return pos; }

    public BlockState getBlockState() { return state; }

    // The level calls this when the block keeps its entity but changes state (e.g. a chest turned).
    public void setBlockState(BlockState state) { this.state = state; }

    /**
     * This does nothing here, while Minecraft's setChanged marks the block entity's chunk as
     * changed and updates neighbours.
     */
    public void setChanged() {}
}
