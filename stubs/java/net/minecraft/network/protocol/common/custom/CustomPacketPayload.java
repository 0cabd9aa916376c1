// Stand-in for Minecraft's CustomPacketPayload: a mod network payload, identified by its Type's id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
        public Type {
            java.util.Objects.requireNonNull(id, "id");
        }
    }
}
