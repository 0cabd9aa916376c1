/*
 * Defines a payload with no fields, so only its arrival carries meaning. StreamCodec.unit writes
 * no bytes, and decoding always returns the single instance built here.
 */
package dev.lantaria.autobuild.net.payload.preview;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FlipXPreviewPayload() implements CustomPacketPayload {
    /**
     * Channel id autobuild:flipx. type() returns it, and it is the only thing that tells this
     * empty payload apart from the other flag-free ones.
     */
    public static final Type<FlipXPreviewPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "flipx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlipXPreviewPayload> CODEC =
            StreamCodec.unit(new FlipXPreviewPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
