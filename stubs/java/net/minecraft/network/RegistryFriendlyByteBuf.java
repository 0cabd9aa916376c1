// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer type play payload codecs use; no registry access needed here.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Takes no RegistryAccess and offers no registry lookup, unlike Minecraft's constructor.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
