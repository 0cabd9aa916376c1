// Stand-in for Minecraft's Blocks: the stand-in block table. Each line registers a block (and, unless flagged
// NO_ITEM, its BlockItem under the same id) with its map colour, sound, flags and properties.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    private static final int NO_ITEM = Block.NO_ITEM, SUPPORT = Block.SUPPORT, INVISIBLE = Block.INVISIBLE;
    private static final int GONE = NO_ITEM | INVISIBLE;

    public static final Block
            AIR = reg("air", MapColor.NONE, SoundType.EMPTY, GONE),
            CAVE_AIR = reg("cave_air", MapColor.NONE, SoundType.EMPTY, GONE),
            VOID_AIR = reg("void_air", MapColor.NONE, SoundType.EMPTY, GONE),
            STONE = reg("stone", MapColor.STONE, SoundType.STONE, 0),
            GRASS_BLOCK = reg("grass_block", MapColor.GRASS, SoundType.GRASS, 0),
            DIRT = reg("dirt", MapColor.DIRT, SoundType.GRAVEL, 0),
            COBBLESTONE = reg("cobblestone", MapColor.STONE, SoundType.STONE, 0),
            BEDROCK = reg("bedrock", MapColor.STONE, SoundType.STONE, 0),
            SAND = reg("sand", MapColor.SAND, SoundType.SAND, 0),
            OAK_PLANKS = reg("oak_planks", MapColor.WOOD, SoundType.WOOD, 0),
            SPRUCE_PLANKS = reg("spruce_planks", MapColor.PODZOL, SoundType.WOOD, 0),
            OAK_LOG = reg("oak_log", MapColor.WOOD, SoundType.WOOD, 0, AXIS),
            OAK_STAIRS = reg("oak_stairs", MapColor.WOOD, SoundType.WOOD, 0, HORIZONTAL_FACING, HALF, STAIRS_SHAPE, WATERLOGGED),
            OAK_SLAB = reg("oak_slab", MapColor.WOOD, SoundType.WOOD, 0, SLAB_TYPE, WATERLOGGED),
            OAK_DOOR = reg("oak_door", MapColor.WOOD, SoundType.WOOD, SUPPORT, HORIZONTAL_FACING, DOUBLE_BLOCK_HALF, DOOR_HINGE, OPEN, POWERED),
            OAK_LEAVES = reg("oak_leaves", MapColor.PLANT, SoundType.GRASS, 0, DISTANCE, PERSISTENT, WATERLOGGED),
            GLASS = reg("glass", MapColor.NONE, SoundType.GLASS, 0),
            GLASS_PANE = reg("glass_pane", MapColor.NONE, SoundType.GLASS, 0, NORTH, EAST, SOUTH, WEST, WATERLOGGED),
            WHITE_WOOL = reg("white_wool", MapColor.SNOW, SoundType.WOOL, 0),
            BRICKS = reg("bricks", MapColor.COLOR_RED, SoundType.STONE, 0),
            RED_BED = reg("red_bed", MapColor.COLOR_RED, SoundType.WOOD, 0, HORIZONTAL_FACING, BED_PART, OCCUPIED),
            CHEST = reg("chest", MapColor.WOOD, SoundType.WOOD, 0, HORIZONTAL_FACING, CHEST_TYPE, WATERLOGGED),
            TRAPPED_CHEST = reg("trapped_chest", MapColor.WOOD, SoundType.WOOD, 0, HORIZONTAL_FACING, CHEST_TYPE, WATERLOGGED),
            BARREL = reg("barrel", MapColor.WOOD, SoundType.WOOD, 0, FACING, OPEN),
            FLOWER_POT = reg("flower_pot", MapColor.NONE, SoundType.STONE, SUPPORT),
            POPPY = reg("poppy", MapColor.PLANT, SoundType.GRASS, SUPPORT),
            POTTED_POPPY = reg("potted_poppy", MapColor.NONE, SoundType.STONE, SUPPORT | NO_ITEM),
            SHORT_GRASS = reg("short_grass", MapColor.PLANT, SoundType.GRASS, SUPPORT),
            FERN = reg("fern", MapColor.PLANT, SoundType.GRASS, SUPPORT),
            DEAD_BUSH = reg("dead_bush", MapColor.WOOD, SoundType.GRASS, SUPPORT),
            TALL_GRASS = reg("tall_grass", MapColor.PLANT, SoundType.GRASS, SUPPORT, DOUBLE_BLOCK_HALF),
            LARGE_FERN = reg("large_fern", MapColor.PLANT, SoundType.GRASS, SUPPORT, DOUBLE_BLOCK_HALF),
            VINE = reg("vine", MapColor.PLANT, SoundType.GRASS, 0, UP, NORTH, EAST, SOUTH, WEST),
            SNOW = reg("snow", MapColor.SNOW, SoundType.SNOW, SUPPORT, LAYERS),
            TORCH = reg("torch", MapColor.NONE, SoundType.WOOD, SUPPORT),
            LEVER = reg("lever", MapColor.NONE, SoundType.STONE, SUPPORT, ATTACH_FACE, HORIZONTAL_FACING, POWERED),
            STONE_PRESSURE_PLATE = reg("stone_pressure_plate", MapColor.STONE, SoundType.STONE, SUPPORT, POWERED),
            REDSTONE_LAMP = reg("redstone_lamp", MapColor.NONE, SoundType.GLASS, 0, LIT),
            PISTON = reg("piston", MapColor.STONE, SoundType.STONE, 0, FACING, EXTENDED),
            STICKY_PISTON = reg("sticky_piston", MapColor.STONE, SoundType.STONE, 0, FACING, EXTENDED),
            PISTON_HEAD = reg("piston_head", MapColor.STONE, SoundType.STONE, NO_ITEM, FACING),
            MOVING_PISTON = reg("moving_piston", MapColor.STONE, SoundType.STONE, GONE, FACING),
            IRON_CHAIN = reg("iron_chain", MapColor.METAL, SoundType.CHAIN, 0, AXIS, WATERLOGGED),
            WATER = reg("water", MapColor.WATER, SoundType.EMPTY, GONE | Block.WATER, LEVEL),
            LAVA = reg("lava", MapColor.FIRE, SoundType.EMPTY, GONE | Block.LAVA, LEVEL),
            FIRE = reg("fire", MapColor.FIRE, SoundType.WOOL, NO_ITEM, AGE_15),
            SOUL_FIRE = reg("soul_fire", MapColor.COLOR_LIGHT_BLUE, SoundType.WOOL, NO_ITEM),
            NETHER_PORTAL = reg("nether_portal", MapColor.NONE, SoundType.GLASS, NO_ITEM, HORIZONTAL_AXIS),
            END_PORTAL = reg("end_portal", MapColor.COLOR_BLACK, SoundType.EMPTY, NO_ITEM),
            END_PORTAL_FRAME = reg("end_portal_frame", MapColor.COLOR_GREEN, SoundType.GLASS, 0, HORIZONTAL_FACING),
            BARRIER = reg("barrier", MapColor.NONE, SoundType.STONE, INVISIBLE),
            LIGHT = reg("light", MapColor.NONE, SoundType.EMPTY, INVISIBLE, WATERLOGGED),
            COMMAND_BLOCK = reg("command_block", MapColor.COLOR_BROWN, SoundType.METAL, 0, FACING, CONDITIONAL),
            CHAIN_COMMAND_BLOCK = reg("chain_command_block", MapColor.COLOR_GREEN, SoundType.METAL, 0, FACING, CONDITIONAL),
            REPEATING_COMMAND_BLOCK = reg("repeating_command_block", MapColor.COLOR_PURPLE, SoundType.METAL, 0, FACING, CONDITIONAL),
            STRUCTURE_BLOCK = reg("structure_block", MapColor.COLOR_LIGHT_GRAY, SoundType.STONE, 0),
            JIGSAW = reg("jigsaw", MapColor.COLOR_LIGHT_GRAY, SoundType.STONE, 0),
            VAULT = reg("vault", MapColor.STONE, SoundType.METAL, 0, HORIZONTAL_FACING);

    static {
        // Minecraft's Blocks registers only its own minecraft-namespace blocks, but this stub also
        // registers one block under another namespace.
        reg("examplemod:copper_gear", MapColor.COLOR_ORANGE, SoundType.METAL, 0); // a block of another mod
    }

    private static Block reg(String id, MapColor color, SoundType sound, int flags, Property<?>... properties) {
        Identifier key = id.indexOf(':') < 0 ? Identifier.withDefaultNamespace(id) : Identifier.parse(id);
        Block block = BuiltInRegistries.BLOCK.register(key, new Block(color, sound, flags, properties));
        // Minecraft's Blocks registers no items, because block items come from Items. This stub
        // registers the BlockItem here, under the block's own id, in the same step as the block.
        if ((flags & NO_ITEM) == 0) BuiltInRegistries.ITEM.register(key, new BlockItem(block));
        return block;
    }
}
