// Stand-in for Minecraft's ClientLevel: the client's view of the world; blocks, fluids and block entities are read
// from (and written to) the source level, the server's level, so both sides see the same world.
// The lighting/tint/biome queries only feed dead render code and return plain values.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public class ClientLevel extends Level {
    private static final CardinalLighting LIGHTING = new CardinalLighting() {};
    private static final Holder<Biome> PLAINS = new Holder.Direct<>(new Biome());

    private final Level source;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(Level source) {
        super(true);
        this.source = source;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return source.getFluidState(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return source.setBlock(pos, state, flags); }

    @Override
    public int getMinY() { return source.getMinY(); }

    @Override
    public int getHeight() { return source.getHeight(); }

    /**
     * Every position returns the same holder of a default Biome. Minecraft's ClientLevel looks up
     * the biome stored for that position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }

    public CardinalLighting cardinalLighting() { return LIGHTING; }

    // No tint: white.
    public int getBlockTint(BlockPos pos, ColorResolver resolver) { return 0xFFFFFF; }

    // Full daylight, no block light.
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    public ClientChunkCache getChunkSource() { return chunkSource; }
}
