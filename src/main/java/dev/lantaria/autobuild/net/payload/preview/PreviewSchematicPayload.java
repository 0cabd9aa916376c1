/*
 * Carries a block preview: three dimensions plus a list of positions, each paired with a block
 * state, on channel autobuild:preview_schem. A small codec handles positions and another handles
 * states. ENTRY_CODEC joins them for each entry, and CODEC adds the sizes and the list, so
 * encoding and decoding walk the same field order.
 */
package dev.lantaria.autobuild.net.payload.preview;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record PreviewSchematicPayload(
        int sizeX,
        int sizeY,
        int sizeZ,
        List<BlockEntry> blocks
) implements CustomPacketPayload {

    public static final Type<PreviewSchematicPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("autobuild", "preview_schem"));

    /**
     * One preview block: a position and the state to show there. It is written as one position
     * followed by one state id.
     */
    public record BlockEntry(BlockPos relPos, BlockState state) {
    }

    /**
     * Uses the buffer's packed-long form of a block position, which is always eight bytes per
     * position.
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

    // Block states are sent as their global state id, written as a varint
    private static final StreamCodec<RegistryFriendlyByteBuf, BlockState> BLOCK_STATE_CODEC =
        new StreamCodec<>() {
            @Override
            public BlockState decode(RegistryFriendlyByteBuf buf) {
                return Block.stateById(buf.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, BlockState value) {
                // Ids come from the running game's block-state registry. Both ends need the same
                // block registrations for an id to map back to the same state.
                buf.writeVarInt(Block.getId(value));
            }
        };

    /**
     * Each entry is eight position bytes followed by a state id of one or more bytes. Ids from 0
     * to 127 take one byte.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, BlockEntry> ENTRY_CODEC =
        StreamCodec.composite(
            BLOCK_POS_CODEC, BlockEntry::relPos,
            BLOCK_STATE_CODEC, BlockEntry::state,
            BlockEntry::new
        );

    /**
     * Wire order is three varint sizes, then a varint entry count, then the entries. For example,
     * sizes 5, 3, 5 with two entries whose state ids are below 128 take 3 + 1 + 2 × (8 + 1) = 22
     * bytes. Decoded entries are collected into a new ArrayList.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PreviewSchematicPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PreviewSchematicPayload::sizeX,
            ByteBufCodecs.VAR_INT, PreviewSchematicPayload::sizeY,
            ByteBufCodecs.VAR_INT, PreviewSchematicPayload::sizeZ,
            ByteBufCodecs.collection(ArrayList::new, ENTRY_CODEC), PreviewSchematicPayload::blocks,
            PreviewSchematicPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
