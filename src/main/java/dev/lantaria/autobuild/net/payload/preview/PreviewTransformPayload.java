/*
 * Carries a preview's placement state on channel autobuild:preview_xform: an anchor position, a
 * rot value, two mirror flags and a visibility flag. CODEC writes these in declaration order and
 * reads them back in the same order into the constructor.
 */
package dev.lantaria.autobuild.net.payload.preview;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PreviewTransformPayload(
    BlockPos anchor,
    int rot,
    boolean flipX,
    boolean flipZ,
    boolean showPreview
) implements CustomPacketPayload {

    public static final Type<PreviewTransformPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("autobuild", "preview_xform"));

    /**
     * Packed-long position, always eight bytes.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, BlockPos> BLOCK_POS_CODEC =
        new StreamCodec<>() {
            @Override
            public BlockPos decode(RegistryFriendlyByteBuf buf) {
                return buf.readBlockPos();
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, BlockPos value) {
                buf.writeBlockPos(value);
            }
        };

    private static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL_CODEC =
        new StreamCodec<>() {
            @Override
            public Boolean decode(RegistryFriendlyByteBuf buf) {
                return buf.readBoolean();
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Boolean value) {
                // Boolean.TRUE.equals writes false for a null Boolean instead of failing while
                // unboxing. The record's primitive flags always box to non-null values here.
                buf.writeBoolean(Boolean.TRUE.equals(value));
            }
        };

    /**
     * Layout is an 8-byte anchor, a varint rot, then one byte per flag. A rot from 0 to 127 takes
     * one byte, and any negative rot takes five. So rot 3 with all flags set takes 8 + 1 + 3 = 12
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PreviewTransformPayload> CODEC =
        StreamCodec.composite(
            BLOCK_POS_CODEC, PreviewTransformPayload::anchor,
            ByteBufCodecs.VAR_INT, PreviewTransformPayload::rot,
            BOOL_CODEC, PreviewTransformPayload::flipX,
            BOOL_CODEC, PreviewTransformPayload::flipZ,
            BOOL_CODEC, PreviewTransformPayload::showPreview,
            PreviewTransformPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
