// Stand-in for Minecraft's BlockStateParser: only serialize, the block id with its property values as the game's
// commands write them.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}

    /** "minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]", no brackets without properties. */
    public static String serialize(BlockState state) {
        StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        String sep = "[";
        for (Property<?> property : state.getProperties()) {
            sb.append(sep).append(property.getName()).append('=').append(valueName(state, property));
            sep = ",";
        }
        return state.getProperties().isEmpty() ? sb.toString() : sb.append(']').toString();
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
