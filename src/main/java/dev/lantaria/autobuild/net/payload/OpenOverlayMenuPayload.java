/*
 * Declares a payload with no fields under the autobuild:open_overlay_menu identifier, so its
 * arrival alone is the message. The unit codec writes no bytes and decodes every packet to one
 * shared instance, so the record must keep no components.
 */
package dev.lantaria.autobuild.net.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenOverlayMenuPayload() implements CustomPacketPayload {
    public static final Type<OpenOverlayMenuPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "open_overlay_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenOverlayMenuPayload> CODEC =
            StreamCodec.unit(new OpenOverlayMenuPayload());

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
