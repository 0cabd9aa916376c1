/*
 * Carries an int selector and a block position from server to client, encoded in that order.
 */
package dev.lantaria.autobuild.net.payload.export;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> Client: define a posição da seleção visual no cliente. */
public record SetSelectionPosPayload(int which, BlockPos pos) implements CustomPacketPayload {
    public static final Type<SetSelectionPosPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "set_selection_pos"));

    /**
     * The selector `which` is a VarInt, so values 0 through 127 take one byte and negative values
     * take five. The codec accepts any int and checks no range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSelectionPosPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SetSelectionPosPayload::which,
                    BlockPos.STREAM_CODEC, SetSelectionPosPayload::pos,
                    SetSelectionPosPayload::new
                    );

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
