/*
 * Carries a file name and that file's raw bytes on channel autobuild:upload_schematic. The
 * hand-written codec sends a length-limited UTF-8 name followed by a length-prefixed byte array.
 */
package dev.lantaria.autobuild.net.payload.schematic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UploadSchematicPayload(String fileName, byte[] bytes) implements CustomPacketPayload {
    public static final Type<UploadSchematicPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("autobuild", "upload_schematic"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UploadSchematicPayload> CODEC =
        new StreamCodec<>() {
            @Override
            public UploadSchematicPayload decode(RegistryFriendlyByteBuf buf) {
                // Decoding throws, instead of allocating, when the name exceeds 255 characters or
                // the array exceeds 8 × 1024 × 1024 = 8,388,608 bytes.
                return new UploadSchematicPayload(
                    buf.readUtf(255),
                    buf.readByteArray(8 * 1024 * 1024)
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, UploadSchematicPayload value) {
                // writeUtf fails on names longer than 255 characters, which matches the read
                // limit. The name must therefore be checked before encoding.
                buf.writeUtf(value.fileName(), 255);
                buf.writeByteArray(value.bytes());
            }
        };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
