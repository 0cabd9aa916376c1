/*
 * Field-less payload on channel autobuild:rotate. Its arrival is the whole message, because the
 * unit codec writes no bytes and decoding returns one shared instance.
 */
package dev.lantaria.autobuild.net.payload.preview;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RotatePreviewPayload() implements CustomPacketPayload {
    /**
     * This id is what type() reports, so it decides which handler receives the otherwise empty
     * payload.
     */
    public static final Type<RotatePreviewPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "rotate"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RotatePreviewPayload> CODEC =
            StreamCodec.unit(new RotatePreviewPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
