/*
 * Carries the export request from client to server: two corner positions, a file name and two
 * flags. ExportServerHandlers passes these fields unchanged to SelectionExporter.exportToSchem.
 */
package dev.lantaria.autobuild.net.payload.export;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C2S: user confirmed export with coordinates and options. */
public record ExportSelectionPayload(
        BlockPos pos1,
        BlockPos pos2,
        String   name,
        boolean  includeAir,
        boolean  includeBlockEntities
) implements CustomPacketPayload {
    public static final Type<ExportSelectionPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "export_selection"));

    /**
     * The composite codec writes and reads fields in exactly the listed order: both BlockPos
     * values, the UTF-8 name, then the two booleans. Reordering entries on only one side would
     * misread every packet, since nothing on the wire labels the fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExportSelectionPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ExportSelectionPayload::pos1,
                    BlockPos.STREAM_CODEC, ExportSelectionPayload::pos2,
                    ByteBufCodecs.STRING_UTF8, ExportSelectionPayload::name,
                    ByteBufCodecs.BOOL, ExportSelectionPayload::includeAir,
                    ByteBufCodecs.BOOL, ExportSelectionPayload::includeBlockEntities,
                    ExportSelectionPayload::new
                    );
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
