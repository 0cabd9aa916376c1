/*
 * Network payload carrying one step count, registered under the autobuild:undo type id and written
 * to the wire as a single int.
 */
package dev.lantaria.autobuild.net.payload.undo;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UndoPayload(int steps) implements CustomPacketPayload {

  public static final Type<UndoPayload> ID =
      new Type<>(Identifier.fromNamespaceAndPath("autobuild", "undo"));

  /**
   * The codec writes only the steps field as a four-byte int, and on read the record constructor
   * rebuilds the payload from it.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, UndoPayload> CODEC =
      StreamCodec.composite(ByteBufCodecs.INT, UndoPayload::steps, UndoPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return ID;
  }
}
