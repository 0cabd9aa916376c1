// Stand-in for Minecraft's BlockStateProperties: the shared property constants the stand-in blocks are built from.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged"), POWERED = BooleanProperty.create("powered"),
            LIT = BooleanProperty.create("lit"), EXTENDED = BooleanProperty.create("extended"), OPEN = BooleanProperty.create("open"),
            OCCUPIED = BooleanProperty.create("occupied"), PERSISTENT = BooleanProperty.create("persistent"),
            CONDITIONAL = BooleanProperty.create("conditional"), UP = BooleanProperty.create("up"), NORTH = BooleanProperty.create("north"),
            EAST = BooleanProperty.create("east"), SOUTH = BooleanProperty.create("south"), WEST = BooleanProperty.create("west");

    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class),
            HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class),
            HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);

    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15), AGE_15 = IntegerProperty.create("age", 0, 15),
            LAYERS = IntegerProperty.create("layers", 1, 8), DISTANCE = IntegerProperty.create("distance", 1, 7);
}
