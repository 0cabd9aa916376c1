// Stand-in for Minecraft's BlockAndTintGetter: a block view with tint and light, as block rendering reads it
// (only implemented by the mod's unused preview views).
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    CardinalLighting cardinalLighting();

    int getBrightness(LightLayer layer, BlockPos pos);

    LevelLightEngine getLightEngine();

    int getHeight();

    int getMinY();
}
