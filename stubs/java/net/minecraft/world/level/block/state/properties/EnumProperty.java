// Stand-in for Minecraft's EnumProperty: a block-state property over (some of) an enum's constants, serialized in lower case.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private EnumProperty(String name, List<E> values) { super(name, values); }

    static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    @SuppressWarnings("varargs")
    static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, E... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override
    public String getName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}
