/*
 * Empty payload on channel autobuild:flipz. It has the same shape as the X-axis flip payload, so
 * the channel id alone decides how a receiver treats it.
 */
package dev.lantaria.autobuild.net.payload.preview;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FlipZPreviewPayload() implements CustomPacketPayload {
    public static final Type<FlipZPreviewPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "flipz"));

    /**
     * The unit codec sends nothing, and decoding reuses this one instance instead of building a
     * new record each time.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlipZPreviewPayload> CODEC =
            StreamCodec.unit(new FlipZPreviewPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
