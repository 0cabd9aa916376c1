// Stand-in for Fabric's ClientPlayNetworking: sends are checked against (and encoded with) their serverbound codec and
// handed to serverSink; receive() feeds a payload from the server to the receiver registered for its id.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    // The connection to the server: receives every payload the client sends; null = not connected.
    public static volatile Consumer<CustomPacketPayload> serverSink;

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    // Returns false and keeps the old receiver if one is already registered for this id.
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id()
                    + ": the payload type is not registered clientbound");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * True whenever connected and the id is registered serverbound here; Fabric also requires the
     * server to have announced that it receives the channel.
     */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return serverSink != null && PayloadTypeRegistry.serverboundPlay().has(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered serverbound");
        Consumer<CustomPacketPayload> sink = serverSink;
        if (sink == null) throw new IllegalStateException("Not connected");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
        } finally {
            buf.release();
        }
        // The buffer only shows that encoding succeeds; the sink gets the original payload object,
        // not a decoded copy.
        sink.accept(payload);
    }

    // Delivers a payload from the server; true if a receiver ran, false if none is registered for its id.
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        Minecraft client = Minecraft.getInstance();
        // Runs the receiver on the calling thread at once, while Fabric runs play receivers on the
        // client thread.
        handler.receive(payload, () -> client);
        return true;
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
