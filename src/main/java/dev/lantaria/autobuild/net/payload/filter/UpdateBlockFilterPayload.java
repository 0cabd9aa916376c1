/*
 * Uses the same wire format as BlockFilterStatePayload: one list of disabled block id strings,
 * count first and then each id, decoded into an ArrayList. Only the identifier
 * autobuild:update_block_filter separates the two, so a receiver tells them apart by type and not
 * by contents.
 */
package dev.lantaria.autobuild.net.payload.filter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateBlockFilterPayload(List<String> disabledBlockIds) implements CustomPacketPayload {
    public static final Type<UpdateBlockFilterPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "update_block_filter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateBlockFilterPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.<RegistryFriendlyByteBuf, String, List<String>>collection(ArrayList::new, ByteBufCodecs.STRING_UTF8),
                    UpdateBlockFilterPayload::disabledBlockIds, UpdateBlockFilterPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
