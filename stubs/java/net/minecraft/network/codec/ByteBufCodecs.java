// Stand-in for Minecraft's ByteBufCodecs: basic codecs over any netty ByteBuf (boolean byte, big-endian int,
// varint, varint-prefixed UTF-8 string) and a varint-counted collection codec.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.Collection;
import java.util.function.IntFunction;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buf) {
            return buf.readBoolean();
        }

        @Override
        public void encode(ByteBuf buf, Boolean value) {
            buf.writeBoolean(value);
        }
    };

    StreamCodec<ByteBuf, Integer> INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            return buf.readInt();
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            buf.writeInt(value);
        }
    };

    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            return new FriendlyByteBuf(buf).readVarInt();
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            new FriendlyByteBuf(buf).writeVarInt(value);
        }
    };

    // At most 32767 characters.
    StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buf) {
            return new FriendlyByteBuf(buf).readUtf(32767);
        }

        @Override
        public void encode(ByteBuf buf, String value) {
            new FriendlyByteBuf(buf).writeUtf(value, 32767);
        }
    };

    // A varint element count, then each element.
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> element) {
        // Minecraft also offers an overload with a maximum element count; this stub has no cap
        // beyond what the buffer holds.
        return new StreamCodec<>() {
            @Override
            public C decode(B buf) {
                int n = new FriendlyByteBuf(buf).readVarInt();
                if (n < 0) throw new IllegalStateException("Negative collection size " + n);
                C c = factory.apply(Math.min(n, 65536));
                for (int i = 0; i < n; i++) c.add(element.decode(buf));
                return c;
            }

            @Override
            public void encode(B buf, C value) {
                new FriendlyByteBuf(buf).writeVarInt(value.size());
                for (V v : value) element.encode(buf, v);
            }
        };
    }
}
