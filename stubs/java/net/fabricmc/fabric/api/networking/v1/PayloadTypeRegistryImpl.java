// Stand-in for Fabric's payload registry implementation: a concurrent id -> codec map per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class PayloadTypeRegistryImpl<B> implements PayloadTypeRegistry<B> {
    static final PayloadTypeRegistryImpl<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistryImpl<>("serverbound play");
    static final PayloadTypeRegistryImpl<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistryImpl<>("clientbound play");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistryImpl(String direction) {
        this.direction = direction;
    }

    @Override
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        Objects.requireNonNull(codec, "codec");
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered as " + direction);
        }
    }

    @Override
    public StreamCodec<? super B, ?> codec(Identifier id) {
        return codecs.get(id);
    }

    @Override
    public boolean has(Identifier id) {
        return codecs.containsKey(id);
    }
}
