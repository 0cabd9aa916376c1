// Stand-in for Minecraft's StreamCodec: encodes a value into a buffer and decodes it back; composite
// codecs write their fields one after another in argument order.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Minecraft's StreamCodec also has map, apply, dispatch and composites of more fields; this stub
 * offers only unit and composites of one to five fields.
 */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    // Writes nothing and always decodes to `value`; encoding any other value is an error.
    static <B, V> StreamCodec<B, V> unit(V value) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return value;
            }

            @Override
            public void encode(B buffer, V v) {
                if (!Objects.equals(v, value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
            }
        };
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B b) {
                return factory.apply(c1.decode(b));
            }

            @Override
            public void encode(B b, C v) {
                c1.encode(b, g1.apply(v));
            }
        };
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, BiFunction<T1, T2, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B b) {
                T1 v1 = c1.decode(b);
                return factory.apply(v1, c2.decode(b));
            }

            @Override
            public void encode(B b, C v) {
                c1.encode(b, g1.apply(v));
                c2.encode(b, g2.apply(v));
            }
        };
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            Function3<T1, T2, T3, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B b) {
                T1 v1 = c1.decode(b);
                T2 v2 = c2.decode(b);
                return factory.apply(v1, v2, c3.decode(b));
            }

            @Override
            public void encode(B b, C v) {
                c1.encode(b, g1.apply(v));
                c2.encode(b, g2.apply(v));
                c3.encode(b, g3.apply(v));
            }
        };
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4, Function4<T1, T2, T3, T4, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B b) {
                T1 v1 = c1.decode(b);
                T2 v2 = c2.decode(b);
                T3 v3 = c3.decode(b);
                return factory.apply(v1, v2, v3, c4.decode(b));
            }

            @Override
            public void encode(B b, C v) {
                c1.encode(b, g1.apply(v));
                c2.encode(b, g2.apply(v));
                c3.encode(b, g3.apply(v));
                c4.encode(b, g4.apply(v));
            }
        };
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            Function5<T1, T2, T3, T4, T5, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B b) {
                T1 v1 = c1.decode(b);
                T2 v2 = c2.decode(b);
                T3 v3 = c3.decode(b);
                T4 v4 = c4.decode(b);
                return factory.apply(v1, v2, v3, v4, c5.decode(b));
            }

            @Override
            public void encode(B b, C v) {
                c1.encode(b, g1.apply(v));
                c2.encode(b, g2.apply(v));
                c3.encode(b, g3.apply(v));
                c4.encode(b, g4.apply(v));
                c5.encode(b, g5.apply(v));
            }
        };
    }
}
