// Stand-in for Fabric's Event: listeners are registered; whoever fires the event calls invoker().
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /**
     * Unlike Fabric, this stub has no register overload that takes a phase.
     */
    public abstract void register(T listener);

    public final T invoker() {
        return invoker;
    }
}
