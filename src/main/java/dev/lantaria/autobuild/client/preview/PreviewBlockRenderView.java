/*
 * Presents the client world with preview block states laid over it, so block rendering code can
 * draw a schematic as if it were placed. Every lookup first turns its position into a world
 * position by adding the movable base set by setBase. Block and fluid states come from the shared
 * previewBlocks map when it has that position, and from the world otherwise. Tint, light and
 * height always come from the world. Both maps are held by reference and keyed by BlockPos.asLong
 * of world positions, so their owner can fill them after construction.
 */
package dev.lantaria.autobuild.client.preview;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/**
 * BlockAndTintGetter that overlays preview block states on top of the client world,
 * with positions taken relative to a movable base.
 */
final class PreviewBlockRenderView implements BlockAndTintGetter {
    private final ClientLevel world;
    private final Long2ObjectOpenHashMap<BlockState> previewBlocks;
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities;
    /**
     * Starts at BlockPos.ZERO, so before the first setBase call positions pass through unchanged.
     */
    private BlockPos base = BlockPos.ZERO;

    PreviewBlockRenderView(ClientLevel world, Long2ObjectOpenHashMap<BlockState> previewBlocks, Long2ObjectOpenHashMap<BlockEntity> blockEntities) {
        this.world = world;
        this.previewBlocks = previewBlocks;
        this.blockEntities = blockEntities;
    }

    void setBase(BlockPos base) {
        this.base = base;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockPos worldPos = toWorldPos(pos);
        BlockState previewState = previewBlocks.get(worldPos.asLong());
        return previewState != null ? previewState : world.getBlockState(worldPos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        BlockPos worldPos = toWorldPos(pos);
        BlockState previewState = previewBlocks.get(worldPos.asLong());
        // A preview block hides any world fluid at its position; the fluid comes from the preview
        // state itself.
        return previewState != null ? previewState.getFluidState() : world.getFluidState(worldPos);
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return world.getBlockTint(toWorldPos(pos), resolver);
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return world.cardinalLighting();
    }

    @Override
    public int getBrightness(LightLayer lightType, BlockPos pos) {
        return world.getBrightness(lightType, toWorldPos(pos));
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return world.getChunkSource().getLightEngine();
    }

    @Override
    public int getHeight() {
        return world.getHeight();
    }

    @Override
    public int getMinY() {
        return world.getMinY();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Block entities come only from the preview map, so a position without an entry yields
        // null even where the world has one.
        return blockEntities.get(toWorldPos(pos).asLong());
    }


    private BlockPos toWorldPos(BlockPos pos) {
        // The identity check returns base itself for the shared ZERO instance instead of
        // allocating a new position. Any other pos is offset, so (1, 2, 3) with base (10, 64, 10)
        // becomes (11, 66, 13).
        return pos == BlockPos.ZERO ? base : base.offset(pos);
    }
}
