// Stand-in for Minecraft's Registry: id <-> value lookup over a fixed set of registered values.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.Identifier;

public interface Registry<T> extends Iterable<T> {
    boolean containsKey(Identifier id);

    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    T getValue(Identifier id);

    Set<Identifier> keySet();
}
