/*
 * Carries the same ten settings fields as OpenSettingsMenuPayload, in the same order and with the
 * same wire layout, on channel autobuild:update_settings. For equal values the two bodies are byte
 * for byte identical, so only the channel id tells them apart. Adding, removing or reordering a
 * field means changing both encode and decode here.
 */
package dev.lantaria.autobuild.net.payload.settings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateSettingsPayload(
        boolean perLayer,
        boolean instant,
        int pastePerTick,
        boolean showPreview,
        boolean previewAfterPause,
        boolean previewAfterStop,
        boolean playPlacementSounds,
        boolean requireClearArea,
        boolean pullFromNearbyChests,
        int chestPullRadius
) implements CustomPacketPayload {
    public static final Type<UpdateSettingsPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("autobuild", "update_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateSettingsPayload> CODEC =
        new StreamCodec<>() {
            @Override
            public UpdateSettingsPayload decode(RegistryFriendlyByteBuf buf) {
                // Reads follow constructor order and must mirror the writes in encode one for one.
                // Swapping two booleans would decode silently with the wrong values, and moving a
                // varint would misread every later field.
                return new UpdateSettingsPayload(
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readVarInt()
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, UpdateSettingsPayload value) {
                buf.writeBoolean(value.perLayer());
                buf.writeBoolean(value.instant());
                // A negative pastePerTick or chestPullRadius still encodes but takes five varint
                // bytes. With both integers between 0 and 127 the body is 8 + 1 + 1 = 10 bytes.
                buf.writeVarInt(value.pastePerTick());
                buf.writeBoolean(value.showPreview());
                buf.writeBoolean(value.previewAfterPause());
                buf.writeBoolean(value.previewAfterStop());
                buf.writeBoolean(value.playPlacementSounds());
                buf.writeBoolean(value.requireClearArea());
                buf.writeBoolean(value.pullFromNearbyChests());
                buf.writeVarInt(value.chestPullRadius());
            }
        };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
