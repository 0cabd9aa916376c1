/*
 * Carries a signed block offset, dx, dy and dz, as one payload on channel autobuild:nudge. The
 * composite codec turns the three record components into bytes and back.
 */
package dev.lantaria.autobuild.net.payload.preview;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NudgePreviewPayload(int dx, int dy, int dz) implements CustomPacketPayload {
    public static final Type<NudgePreviewPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "nudge"));

    /**
     * ByteBufCodecs.INT writes fixed four-byte integers, so every body is exactly 12 bytes, and an
     * offset of -1 costs no more than 1. The fields go out in dx, dy, dz order, and the
     * constructor reads them back in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NudgePreviewPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, NudgePreviewPayload::dx,
                    ByteBufCodecs.INT, NudgePreviewPayload::dy,
                    ByteBufCodecs.INT, NudgePreviewPayload::dz,
                    NudgePreviewPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
