// Stand-in for Minecraft's Property: a named block-state property with a fixed list of values and their serialized names.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Equality is identity here; Minecraft's Property overrides equals and hashCode.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    /** The serialized name of a value, as in "facing=north". */
    public abstract String getName(T value);

    public Optional<T> getValue(String serialized) {
        for (T v : values) {
            if (getName(v).equals(serialized)) return Optional.of(v);
        }
        return Optional.empty();
    }

    @Override
    public String toString() { return name + values; }
}
