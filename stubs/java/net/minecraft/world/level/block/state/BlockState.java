// Stand-in for Minecraft's BlockState: one canonical combination of a block's property values, with rotate/mirror,
// fluid, survival, sound and render-shape queries (the last four are answered by the Block).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private static final BooleanProperty[] SIDE_PROPS = {BlockStateProperties.NORTH, BlockStateProperties.EAST,
            BlockStateProperties.SOUTH, BlockStateProperties.WEST};

    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    private final int index;
    private final Comparable<?>[] values;
    private FluidState fluidState;

    BlockState(Block owner, StateDefinition<Block, BlockState> definition, int index, Comparable<?>[] values) {
        this.owner = owner;
        this.definition = definition;
        this.index = index;
        this.values = values;
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean isAir() { return owner == Blocks.AIR || owner == Blocks.CAVE_AIR || owner == Blocks.VOID_AIR; }

    public Collection<Property<?>> getProperties() { return definition.getProperties(); }

    public boolean hasProperty(Property<?> property) { return definition.indexOf(property) >= 0; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + owner);
        return (T) values[i];
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + owner);
        List<T> possible = property.getPossibleValues();
        int to = possible.indexOf(value);
        if (to < 0) throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner + ", it is not an allowed value");
        int from = possible.indexOf(values[i]);
        return definition.getPossibleStates().get(index + (to - from) * definition.stride(i));
    }

    public FluidState getFluidState() {
        FluidState f = fluidState;
        if (f == null) fluidState = f = owner.getFluidState(this);
        return f;
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public SoundType getSoundType() { return owner.getSoundType(this); }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    /** A hash of the position (not of the state), used to pick random model variants. */
    public long getSeed(BlockPos pos) {
        // The hash is position-only, as in Minecraft, but its mixing differs from Minecraft's
        // Mth.getSeed, so a position gets a different seed here.
        long h = pos.asLong() * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 32)) * 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }

    /** Turns facing (horizontal), axis (x <-> z on quarter turns) and the north/east/south/west sides. */
    public BlockState rotate(Rotation rotation) {
        if (rotation == Rotation.NONE) return this;
        // In Minecraft each block class rotates its own state. This stub uses one generic rule for
        // all blocks: it turns every Direction value, swaps the x and z axes on quarter turns and
        // moves the side flags.
        return transform(d -> turn(d, rotation), rotation != Rotation.CLOCKWISE_180, false);
    }

    /** FRONT_BACK mirrors along x (east <-> west), LEFT_RIGHT along z (north <-> south); handed shapes swap sides. */
    public BlockState mirror(Mirror mirror) {
        if (mirror == Mirror.NONE) return this;
        Direction.Axis flipped = mirror == Mirror.FRONT_BACK ? Direction.Axis.X : Direction.Axis.Z;
        // In Minecraft each block class mirrors its own state. This stub flips directions along
        // one axis and swaps every chest, hinge and stair handedness for all blocks alike.
        return transform(d -> d.getAxis() == flipped ? d.getOpposite() : d, false, true);
    }

    private BlockState transform(UnaryOperator<Direction> turn, boolean swapAxes, boolean swapHands) {
        BlockState s = this;
        List<Property<?>> props = definition.propertyList();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            Object nv = v;
            if (v instanceof Direction d) nv = turn.apply(d);
            else if (swapAxes && v instanceof Direction.Axis a && a != Direction.Axis.Y) nv = a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            else if (swapHands) nv = otherHand(v);
            if (nv != v) s = s.with(props.get(i), nv);
        }
        for (int i = 0; i < SIDES.length; i++) {
            if (hasProperty(SIDE_PROPS[i])) s = s.setValue(sideProperty(turn.apply(SIDES[i])), getValue(SIDE_PROPS[i]));
        }
        return s;
    }

    private static Object otherHand(Object v) {
        return switch (v) {
            case ChestType c -> c == ChestType.LEFT ? ChestType.RIGHT : c == ChestType.RIGHT ? ChestType.LEFT : c;
            case DoorHingeSide h -> h == DoorHingeSide.LEFT ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT;
            case StairsShape sh -> switch (sh) {
                case INNER_LEFT -> StairsShape.INNER_RIGHT;
                case INNER_RIGHT -> StairsShape.INNER_LEFT;
                case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
                case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
                default -> sh;
            };
            default -> v;
        };
    }

    private static Direction turn(Direction d, Rotation r) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (r) {
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
            default -> d;
        };
    }

    private static BooleanProperty sideProperty(Direction d) {
        for (int i = 0; i < SIDES.length; i++) if (SIDES[i] == d) return SIDE_PROPS[i];
        throw new IllegalArgumentException("Not a horizontal side: " + d);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private BlockState with(Property property, Object value) { return setValue(property, (Comparable) value); }

    /** As the game writes it: "Block{minecraft:oak_stairs}[facing=east,half=bottom,...]", no brackets without properties. */
    @Override
    public String toString() {
        String serialized = BlockStateParser.serialize(this);
        int bracket = serialized.indexOf('[');
        return owner + (bracket < 0 ? "" : serialized.substring(bracket));
    }
}
