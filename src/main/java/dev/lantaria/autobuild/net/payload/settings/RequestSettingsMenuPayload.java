/*
 * Empty payload on channel autobuild:request_settings_menu. The unit codec sends no bytes, so the
 * request carries nothing beyond its channel id.
 */
package dev.lantaria.autobuild.net.payload.settings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RequestSettingsMenuPayload() implements CustomPacketPayload {
    public static final Type<RequestSettingsMenuPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("autobuild", "request_settings_menu"));

    /**
     * Decoding always returns this one instance. Encoding writes nothing at all.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSettingsMenuPayload> CODEC =
        StreamCodec.unit(new RequestSettingsMenuPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
