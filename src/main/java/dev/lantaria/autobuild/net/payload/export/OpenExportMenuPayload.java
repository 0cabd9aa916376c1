/*
 * Declares the field-less autobuild:open_export_menu payload, which ExportPayloads registers as
 * clientbound, so receiving it is the whole signal. StreamCodec.unit writes no bytes and always
 * decodes to the single instance created here.
 */
package dev.lantaria.autobuild.net.payload.export;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenExportMenuPayload() implements CustomPacketPayload {
    public static final Type<OpenExportMenuPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "open_export_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenExportMenuPayload> CODEC =
            StreamCodec.unit(new OpenExportMenuPayload());

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
