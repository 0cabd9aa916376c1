// Stand-in for Minecraft's BlockStateModelPart: a piece of a block model, giving its quads per cull face (null = unculled).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction direction);
}
