// Stand-in for Minecraft's BakedQuad: one face of a block model, named by the state and the face it covers.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public record BakedQuad(BlockState state, Direction direction) {}
