// Stand-in for Minecraft's DefaultedRegistry: a registry whose lookups of unknown ids give the default value (air).
// Every query first runs the bootstrap hook, so the registry is filled (by class initialisation) before it is read.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;

public final class DefaultedRegistry<T> implements Registry<T> {
    private final Identifier defaultKey;
    private final Runnable bootstrap;
    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public DefaultedRegistry(Identifier defaultKey, Runnable bootstrap) {
        this.defaultKey = defaultKey;
        this.bootstrap = bootstrap;
    }

    public T register(Identifier id, T value) {
        if (byKey.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id);
        if (keys.containsKey(value)) throw new IllegalStateException("Value registered twice: " + id);
        byKey.put(id, value);
        keys.put(value, id);
        return value;
    }

    @Override
    public boolean containsKey(Identifier id) {
        bootstrap.run();
        return id != null && byKey.containsKey(id);
    }

    @Override
    public Identifier getKey(T value) {
        // An unregistered value gives null here, unlike Minecraft's defaulted registry, whose
        // getKey falls back to the default id.
        bootstrap.run();
        return keys.get(value);
    }

    @Override
    public T getValue(Identifier id) {
        bootstrap.run();
        T value = id == null ? null : byKey.get(id);
        return value != null ? value : byKey.get(defaultKey);
    }

    @Override
    public Set<Identifier> keySet() {
        bootstrap.run();
        return Collections.unmodifiableSet(byKey.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap.run();
        return Collections.unmodifiableCollection(byKey.values()).iterator();
    }
}
