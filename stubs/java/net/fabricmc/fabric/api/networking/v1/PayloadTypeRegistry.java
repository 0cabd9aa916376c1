// Stand-in for Fabric's PayloadTypeRegistry: per-direction map from payload id to its stream codec.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * register returns nothing here, while Fabric's returns the registered type and codec.
 */
public interface PayloadTypeRegistry<B> {
    // Throws IllegalArgumentException if the id is already registered in this direction.
    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    // The codec registered for the id, or null.
    StreamCodec<? super B, ?> codec(Identifier id);

    boolean has(Identifier id);

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return PayloadTypeRegistryImpl.SERVERBOUND_PLAY;
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return PayloadTypeRegistryImpl.CLIENTBOUND_PLAY;
    }
}
