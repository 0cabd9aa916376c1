// Stand-in for Minecraft's BlockStateModel: the model of a block state, which adds its parts for a random variant pick.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);
}
