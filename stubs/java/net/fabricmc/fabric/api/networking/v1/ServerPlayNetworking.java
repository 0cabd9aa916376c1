// Stand-in for Fabric's ServerPlayNetworking: payloads round-trip through their codecs; sends go to clientSink, receive() feeds the receivers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    // Where payloads sent to a player's client end up (after encode + decode).
    public static BiConsumer<ServerPlayer, CustomPacketPayload> clientSink =
            (player, payload) -> System.out.println("[to " + player.getName().getString() + "] " + payload);

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    // Returns false and keeps the old receiver if one is already registered for this id.
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id()
                    + ": the payload type is not registered serverbound");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Unlike Fabric, which writes to the player's connection, this stub encodes and decodes
        // the payload and hands the decoded copy to clientSink; leftover bytes throw.
        CustomPacketPayload decoded = roundTrip(PayloadTypeRegistry.clientboundPlay(), payload, "clientbound");
        clientSink.accept(player, decoded);
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    // Delivers a payload as if the player's client had sent it; ignored if nobody receives that id.
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(PayloadTypeRegistry.serverboundPlay(), payload, "serverbound");
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(decoded.type().id());
        if (handler != null) {
            // The receiver runs on the calling thread, while Fabric runs play receivers on the
            // server thread.
            handler.receive(decoded, new ContextImpl(player, player.getServer()));
        }
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry,
            CustomPacketPayload payload, String direction) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered " + direction);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
            CustomPacketPayload decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " unread bytes after decoding");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    /**
     * Unlike Fabric's context, this one has no responseSender().
     */
    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    private record ContextImpl(ServerPlayer player, MinecraftServer server) implements Context {
    }
}
