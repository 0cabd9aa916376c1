// Stand-in for Fabric's EventFactory: makes events whose invoker is rebuilt from the listener array on each register.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

/**
 * Only createArrayBacked(type, factory) exists here; Fabric also offers an overload taking an
 * empty invoker, and phase-aware factories.
 */
public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Function<T[], T> invokerFactory;
        private T[] listeners;

        @SuppressWarnings("unchecked")
        ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.invokerFactory = invokerFactory;
            this.listeners = (T[]) Array.newInstance(type, 0);
            this.invoker = invokerFactory.apply(listeners);
        }

        @Override
        public synchronized void register(T listener) {
            Objects.requireNonNull(listener, "listener");
            listeners = Arrays.copyOf(listeners, listeners.length + 1);
            listeners[listeners.length - 1] = listener;
            invoker = invokerFactory.apply(listeners);
        }
    }
}
