/*
 * Holds a file name, raw schematic bytes and an error string, and serializes them with a
 * hand-written codec that sets length caps on read.
 */
package dev.lantaria.autobuild.net.payload.export;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** S2C: server returns the serialized .schem bytes (or an error). */
public record PreparedSelectionUploadPayload(String fileName, byte[] bytes, String error) implements CustomPacketPayload {
    public static final Type<PreparedSelectionUploadPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "prepared_selection_upload"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PreparedSelectionUploadPayload> CODEC =
            new StreamCodec<>() {
                // Decode must mirror the order used by encode: name, then byte array, then error.
                // A read fails on a name longer than 255 characters, an array longer than 8 * 1024
                // * 1024 = 8,388,608 bytes, or an error longer than 1024 characters.
                @Override public PreparedSelectionUploadPayload decode(RegistryFriendlyByteBuf buf) {
                    String file = buf.readUtf(255);
                    byte[] data = buf.readByteArray(8 * 1024 * 1024); // cap alto por arquivos grandes
                    String err  = buf.readUtf(1024);
                    return new PreparedSelectionUploadPayload(file, data, err);
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, PreparedSelectionUploadPayload v) {
                    buf.writeUtf(v.fileName, 255);
                    // The byte array is written with no length limit, so only decode bounds its
                    // size.
                    buf.writeByteArray(v.bytes);
                    buf.writeUtf(v.error, 1024);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
