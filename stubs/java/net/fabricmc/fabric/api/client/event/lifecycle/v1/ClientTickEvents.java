// Stand-in for Fabric's ClientTickEvents: END_CLIENT_TICK, fired at the end of every client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

/**
 * Only END_CLIENT_TICK exists here; Fabric also defines START_CLIENT_TICK and the world-tick
 * events.
 */
public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
            callbacks -> client -> {
                for (EndTick callback : callbacks) callback.onEndTick(client);
            });

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
