// Stand-in for Minecraft's StateDefinition: builds every BlockState of a block (properties sorted by name, mixed-radix order).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName = new HashMap<>();
    private final int[] strides;
    private final List<S> states;

    /** Only Block/BlockState definitions are supported: the owner must be a Block. */
    @SuppressWarnings("unchecked")
    public StateDefinition(O owner, Property<?>... props) {
        List<Property<?>> sorted = new ArrayList<>(List.of(props));
        sorted.sort(Comparator.comparing((Property<?> p) -> p.getName()));
        // Only duplicate names are rejected here; Minecraft's builder also rejects a property or
        // value name that breaks its naming pattern and a property with fewer than two values.
        for (Property<?> p : sorted) {
            if (byName.put(p.getName(), p) != null) throw new IllegalArgumentException("Duplicate property " + p.getName() + " in " + owner);
        }
        properties = List.copyOf(sorted);
        int n = sorted.size();
        strides = new int[n];
        int total = 1;
        for (int i = n - 1; i >= 0; i--) {
            strides[i] = total;
            total *= sorted.get(i).getPossibleValues().size();
        }
        List<S> list = new ArrayList<>(total);
        StateDefinition<Block, BlockState> self = (StateDefinition<Block, BlockState>) (Object) this;
        for (int idx = 0; idx < total; idx++) {
            Comparable<?>[] values = new Comparable<?>[n];
            for (int i = 0; i < n; i++) {
                List<?> possible = sorted.get(i).getPossibleValues();
                values[i] = (Comparable<?>) possible.get(idx / strides[i] % possible.size());
            }
            list.add((S) new BlockState((Block) owner, self, idx, values));
        }
        states = Collections.unmodifiableList(list);
    }

    public List<S> getPossibleStates() { return states; }

    public Collection<Property<?>> getProperties() { return properties; }

    /** The property with this name, or null. */
    public Property<?> getProperty(String name) { return byName.get(name); }

    List<Property<?>> propertyList() { return properties; }

    int indexOf(Property<?> property) { return properties.indexOf(property); }

    int stride(int propertyIndex) { return strides[propertyIndex]; }
}
