/*
 * Carries a full snapshot of build settings, eight flags and two integers, on channel
 * autobuild:open_settings_menu. The encode and decode methods are written by hand, so the order of
 * their calls is the wire format itself. Nothing in the bytes labels a field.
 */
package dev.lantaria.autobuild.net.payload.settings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenSettingsMenuPayload(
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
    public static final Type<OpenSettingsMenuPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("autobuild", "open_settings_menu"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSettingsMenuPayload> CODEC =
        new StreamCodec<>() {
            @Override
            public OpenSettingsMenuPayload decode(RegistryFriendlyByteBuf buf) {
                // Arguments are read in constructor order. Each read must match the write at the
                // same position in encode, or every later field shifts and decodes as the wrong
                // type.
                return new OpenSettingsMenuPayload(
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
            public void encode(RegistryFriendlyByteBuf buf, OpenSettingsMenuPayload value) {
                // Layout is two booleans, varint pastePerTick, six booleans, then varint
                // chestPullRadius. With pastePerTick 200 and chestPullRadius 8 the body is 8 + 2 +
                // 1 = 11 bytes. A varint takes one byte up to 127, two bytes up to 16383, and five
                // bytes for any negative value.
                buf.writeBoolean(value.perLayer());
                buf.writeBoolean(value.instant());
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
