/*
 * Sends block replacement rules as two string lists of block ids, sources and targets.
 */
package dev.lantaria.autobuild.net.payload.filter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateBlockReplacementsPayload(
        List<String> sources,   // from block ids
        List<String> targets    // to block ids
) implements CustomPacketPayload {

    public static final Type<UpdateBlockReplacementsPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("autobuild", "update_block_replacements"));

    /**
     * Each list is written with its own VarInt count, sources first, so the two lengths travel
     * independently. Index i of sources matches index i of targets only if the sender kept the
     * lists parallel, and decoding keeps each list's order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateBlockReplacementsPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.<RegistryFriendlyByteBuf, String, List<String>>collection(ArrayList::new, ByteBufCodecs.STRING_UTF8),
                    UpdateBlockReplacementsPayload::sources,
                    ByteBufCodecs.<RegistryFriendlyByteBuf, String, List<String>>collection(ArrayList::new, ByteBufCodecs.STRING_UTF8),
                    UpdateBlockReplacementsPayload::targets,
                    UpdateBlockReplacementsPayload::new
                    );

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
