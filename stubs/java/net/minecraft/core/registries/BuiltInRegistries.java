// Stand-in for Minecraft's BuiltInRegistries: the block and item registries (defaulted to air).
// Queries trigger Items' class initialisation, which first fills the block registry (and block items) via Blocks.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(Identifier.withDefaultNamespace("air"), Items::bootstrap);
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(Identifier.withDefaultNamespace("air"), Items::bootstrap);
}
