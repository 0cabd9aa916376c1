// Stand-in for Minecraft's BlockStateModelSet: gives each block state a plain cube model (one part, one quad per face);
// states that do not render as a MODEL get a model with no parts.
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModel get(BlockState state) {
        // Models are baked on first request and cached per state. Minecraft bakes every block
        // state model when resources load.
        return models.computeIfAbsent(state, BlockStateModelSet::bake);
    }

    private static BlockStateModel bake(BlockState state) {
        if (state.getRenderShape() != RenderShape.MODEL) return (random, parts) -> { };
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) faces.put(d, List.of(new BakedQuad(state, d)));
        BlockStateModelPart cube = d -> d == null ? List.of() : faces.get(d);
        return (random, parts) -> parts.add(cube);
    }
}
