/*
 * Transfers a list of disabled block id strings under autobuild:block_filter_state. The collection
 * codec writes a VarInt count followed by each id as UTF-8, then decodes into a new ArrayList,
 * which keeps order and duplicates. An empty list costs one byte.
 */
package dev.lantaria.autobuild.net.payload.filter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BlockFilterStatePayload(List<String> disabledBlockIds) implements CustomPacketPayload {
    public static final Type<BlockFilterStatePayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "block_filter_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BlockFilterStatePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.<RegistryFriendlyByteBuf, String, List<String>>collection(ArrayList::new, ByteBufCodecs.STRING_UTF8),
                    BlockFilterStatePayload::disabledBlockIds, BlockFilterStatePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
