// Stand-in for Minecraft's Block: a block type with its states, map colour, sound, item form and survival rule.
// Also keeps the global state id table (Block.getId / Block.stateById) in registration order.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block implements ItemLike {
    // Flags used by the Blocks table.
    static final int NO_ITEM = 1, SUPPORT = 2, INVISIBLE = 4, WATER = 8, LAVA = 16;

    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();
    /** Default property values: the first of these a property allows, else its first value (distance: its last). */
    private static final List<Object> PREFERRED_DEFAULTS = List.of(Direction.NORTH, Direction.Axis.Y, Half.BOTTOM, SlabType.BOTTOM,
            DoubleBlockHalf.LOWER, BedPart.FOOT, AttachFace.WALL, Boolean.FALSE);

    private final MapColor mapColor;
    private final SoundType soundType;
    private final int flags;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private final BlockState defaultState;
    private Item item;

    Block(MapColor mapColor, SoundType soundType, int flags, Property<?>... properties) {
        this.mapColor = mapColor;
        this.soundType = soundType;
        this.flags = flags;
        this.stateDefinition = new StateDefinition<>(this, properties);
        BlockState state = stateDefinition.getPossibleStates().get(0);
        // In Minecraft each block class registers its own default state. This stub picks it for
        // every block by one shared rule based on PREFERRED_DEFAULTS.
        for (Property<?> p : properties) state = withDefault(state, p);
        this.defaultState = state;
        for (BlockState s : stateDefinition.getPossibleStates()) {
            IDS.put(s, STATES_BY_ID.size());
            STATES_BY_ID.add(s);
        }
    }

    private static <T extends Comparable<T>> BlockState withDefault(BlockState state, Property<T> p) {
        List<T> values = p.getPossibleValues();
        if (p == BlockStateProperties.DISTANCE) return state.setValue(p, values.get(values.size() - 1));
        for (Object preferred : PREFERRED_DEFAULTS) {
            int i = values.indexOf(preferred);
            if (i >= 0) return state.setValue(p, values.get(i));
        }
        return state;
    }

    public static BlockState stateById(int id) {
        BlockState air = Blocks.AIR.defaultBlockState(); // also makes sure all blocks are registered
        return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : air;
    }

    public static int getId(BlockState state) {
        Integer id = state == null ? null : IDS.get(state);
        return id == null ? 0 : id;
    }

    public static Block byItem(Item item) { return item instanceof BlockItem bi ? bi.getBlock() : Blocks.AIR; }

    public BlockState defaultBlockState() { return defaultState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public MapColor defaultMapColor() { return mapColor; }

    /** The English name, made from the id: "oak_planks" -> "Oak Planks". */
    public MutableComponent getName() {
        // Minecraft's getName returns a translatable component keyed by the block's description
        // id. This stub builds a literal English text from the registry path instead, so the name
        // never changes with the language.
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        if (id == null) return Component.literal("Unknown Block");
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    /** The block item registered under this block's id, or AIR when the block has none. */
    @Override
    public Item asItem() {
        Item i = item;
        if (i == null) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(this);
            Item found = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            item = i = found instanceof BlockItem bi && bi.getBlock() == this ? found : Items.AIR;
        }
        return i;
    }

    // The per-state behaviour behind BlockState's methods of the same name.

    public FluidState getFluidState(BlockState state) {
        if ((flags & (WATER | LAVA)) != 0) {
            return new FluidState((flags & WATER) != 0 ? Fluids.WATER : Fluids.LAVA, state.getValue(BlockStateProperties.LEVEL));
        }
        boolean waterlogged = state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED);
        return new FluidState(waterlogged ? Fluids.WATER : Fluids.EMPTY, 0);
    }

    public SoundType getSoundType(BlockState state) { return soundType; }

    public RenderShape getRenderShape(BlockState state) { return (flags & INVISIBLE) != 0 ? RenderShape.INVISIBLE : RenderShape.MODEL; }

    /**
     * Blocks that need support survive only on a non-air, non-fluid block: below them, or for levers the block
     * they are attached to. An upper half survives only on its own lower half.
     */
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Minecraft decides survival in each block class with its own checks, such as whether the
        // supporting face is sturdy. This stub applies one shared rule to every block flagged
        // SUPPORT and lets every other block survive anywhere.
        if ((flags & SUPPORT) == 0) return true;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = level.getBlockState(pos.below());
            return below.is(this) && below.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
        }
        Direction toward = Direction.DOWN;
        if (state.hasProperty(BlockStateProperties.ATTACH_FACE)) {
            toward = switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
                case FLOOR -> Direction.DOWN;
                case CEILING -> Direction.UP;
                case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
            };
        }
        BlockState support = level.getBlockState(pos.relative(toward));
        return !support.isAir() && (support.getBlock().flags & (WATER | LAVA)) == 0;
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
