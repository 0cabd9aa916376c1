/*
 * Requests work on a selection given only by its two corner positions; unlike
 * ExportSelectionPayload, it carries no name and no flags.
 */
package dev.lantaria.autobuild.net.payload.export;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C2S: ask server to serialize the selection and send it back. */
public record PrepareSelectionUploadPayload(BlockPos pos1, BlockPos pos2) implements CustomPacketPayload {
    public static final Type<PrepareSelectionUploadPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "prepare_selection_upload"));

    /**
     * The corners are encoded pos1 then pos2, each through BlockPos.STREAM_CODEC, and decoding
     * rebuilds them in the same order for the constructor. The codec imposes no ordering between
     * the corners, so either one may hold the smaller coordinates.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PrepareSelectionUploadPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, PrepareSelectionUploadPayload::pos1,
                    BlockPos.STREAM_CODEC, PrepareSelectionUploadPayload::pos2,
                    PrepareSelectionUploadPayload::new
                    );

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
