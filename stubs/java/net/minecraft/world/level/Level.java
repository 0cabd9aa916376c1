// Stand-in for Minecraft's Level: sparse block storage over a flat world (grass/dirt/stone floor, bedrock at -64) plus chest/barrel block entities.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

public abstract class Level implements LevelReader {
    private final boolean clientSide;
    // Only positions that differ from the generated flat world are stored.
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();

    protected Level(boolean clientSide) { this.clientSide = clientSide; }

    public boolean isClientSide() { return clientSide; }

    /**
     * The minimum y and the height are fixed here for every level, while Minecraft takes both from
     * the level's dimension type.
     */
    public int getMinY() { return -64; }

    public int getHeight() { return 384; }

    private boolean outside(int y) { return y < getMinY() || y >= getMinY() + getHeight(); }

    private BlockState generated(int y) {
        if (y >= 0) return Blocks.AIR.defaultBlockState();
        if (y == -1) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= -3) return Blocks.DIRT.defaultBlockState();
        if (y > getMinY()) return Blocks.STONE.defaultBlockState();
        if (y == getMinY()) return Blocks.BEDROCK.defaultBlockState();
        return Blocks.VOID_AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (outside(y)) return Blocks.VOID_AIR.defaultBlockState();
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : generated(y);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    // Flags (neighbour updates, client sync) have no effect here: nothing reacts to a change.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (outside(y)) return false;
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        long key = pos.asLong();
        if (state.equals(generated(y))) blocks.remove(key);
        else blocks.put(key, state);

        BlockEntity be = blockEntities.get(key);
        if (be != null && state.getBlock() != old.getBlock()) {
            blockEntities.remove(key);
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST)) {
            blockEntities.put(key, new ChestBlockEntity(pos.immutable(), state));
        } else if (state.is(Blocks.BARREL)) {
            blockEntities.put(key, new BarrelBlockEntity(pos.immutable(), state));
        }
        return true;
    }

    // Breaks the block without giving anything: it becomes air, or a water source if it was waterlogged.
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        boolean wet = state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED);
        return setBlock(pos, (wet ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 3);
    }
}
