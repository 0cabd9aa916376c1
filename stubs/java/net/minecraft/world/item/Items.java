// Stand-in for Minecraft's Items: the plain items the mod names, plus constants for the block items that Blocks
// registers (one per block that has an item, same id). Initialising this class fills both registries.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item AIR = reg("air", "Air", 64),
            BUCKET = reg("bucket", "Bucket", 16),
            WATER_BUCKET = reg("water_bucket", "Water Bucket", 1),
            LAVA_BUCKET = reg("lava_bucket", "Lava Bucket", 1),
            FLINT_AND_STEEL = reg("flint_and_steel", "Flint and Steel", 1),
            WOODEN_HOE = reg("wooden_hoe", "Wooden Hoe", 1),
            GOLDEN_HOE = reg("golden_hoe", "Golden Hoe", 1),
            KNOWLEDGE_BOOK = reg("knowledge_book", "Knowledge Book", 1),
            FEATHER = reg("feather", "Feather", 64),
            PAPER = reg("paper", "Paper", 64),
            COMPARATOR = reg("comparator", "Redstone Comparator", 64),
            PLAYER_HEAD = reg("player_head", "Player Head", 64),
            DIAMOND = reg("diamond", "Diamond", 64),
            STICK = reg("stick", "Stick", 64);

    // Block items (registered by Blocks).
    public static final Item STONE = Blocks.STONE.asItem(), GRASS_BLOCK = Blocks.GRASS_BLOCK.asItem(), DIRT = Blocks.DIRT.asItem(),
            COBBLESTONE = Blocks.COBBLESTONE.asItem(), SAND = Blocks.SAND.asItem(), OAK_PLANKS = Blocks.OAK_PLANKS.asItem(),
            SPRUCE_PLANKS = Blocks.SPRUCE_PLANKS.asItem(), OAK_LOG = Blocks.OAK_LOG.asItem(), OAK_STAIRS = Blocks.OAK_STAIRS.asItem(),
            OAK_SLAB = Blocks.OAK_SLAB.asItem(), OAK_DOOR = Blocks.OAK_DOOR.asItem(), OAK_LEAVES = Blocks.OAK_LEAVES.asItem(),
            GLASS = Blocks.GLASS.asItem(), GLASS_PANE = Blocks.GLASS_PANE.asItem(), WHITE_WOOL = Blocks.WHITE_WOOL.asItem(),
            BRICKS = Blocks.BRICKS.asItem(), RED_BED = Blocks.RED_BED.asItem(), CHEST = Blocks.CHEST.asItem(),
            TRAPPED_CHEST = Blocks.TRAPPED_CHEST.asItem(), BARREL = Blocks.BARREL.asItem(), FLOWER_POT = Blocks.FLOWER_POT.asItem(),
            POPPY = Blocks.POPPY.asItem(), TORCH = Blocks.TORCH.asItem(), LEVER = Blocks.LEVER.asItem(),
            REDSTONE_LAMP = Blocks.REDSTONE_LAMP.asItem(), PISTON = Blocks.PISTON.asItem(), IRON_CHAIN = Blocks.IRON_CHAIN.asItem();

    /** Does nothing; calling it makes sure this class, and so both registries, are initialised. */
    public static void bootstrap() {}

    private static Item reg(String id, String name, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), new Item(name, maxStackSize));
    }
}
