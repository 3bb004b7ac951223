/** Stand-in for Minecraft's StreamCodec: only what this mod uses; not the real library. Really writes and reads bytes. */
package net.minecraft.network.codec;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Does not extend StreamDecoder and StreamEncoder as the game's StreamCodec does, so a codec here
 * cannot be passed where one of those is expected.
 */
public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** Writes a value to a buffer (buffer first). */
    @FunctionalInterface
    interface StreamEncoder<B, V> {
        void encode(B buf, V value);
    }

    /** Writes a value to a buffer (value first: a value's own write method). */
    @FunctionalInterface
    interface StreamMemberEncoder<B, V> {
        void encode(V value, B buf);
    }

    @FunctionalInterface
    interface StreamDecoder<B, V> {
        V decode(B buf);
    }

    /** Turns one codec into another (e.g. a list of its values). */
    @FunctionalInterface
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }

    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(buf, value);
            }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((buf, value) -> encoder.encode(value, buf), decoder);
    }

    static <B, V> StreamCodec<B, V> unit(V instance) {
        return of((buf, value) -> {
            if (!value.equals(instance)) throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
        }, buf -> instance);
    }

    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) {
        return operation.apply(this);
    }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buf, value) -> self.encode(buf, from.apply(value)), buf -> to.apply(self.decode(buf)));
    }

    @SuppressWarnings("unchecked")
    default <S extends B> StreamCodec<S, V> cast() {
        return (StreamCodec<S, V>) this;
    }

    interface Fn3<A, B, C, R> { R apply(A a, B b, C c); }

    interface Fn4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }

    interface Fn5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    interface Fn6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }

    interface Fn7<A, B, C, D, E, F, G, R> { R apply(A a, B b, C c, D d, E e, F f, G g); }

    interface Fn8<A, B, C, D, E, F, G, H, R> { R apply(A a, B b, C c, D d, E e, F f, G g, H h); }

    static <B, C, T1> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            Function<T1, C> ctor) {
        return of((buf, v) -> c1.encode(buf, g1.apply(v)), buf -> ctor.apply(c1.decode(buf)));
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            java.util.function.BiFunction<T1, T2, C> ctor) {
        return of((buf, v) -> {
            c1.encode(buf, g1.apply(v));
            c2.encode(buf, g2.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf);
            T2 b = c2.decode(buf);
            return ctor.apply(a, b);
        });
    }

    /** Two codecs in a row as one codec of both values: each composite below hands its last two fields to the one before. */
    private static <B, X, Y> StreamCodec<B, Map.Entry<X, Y>> pair(StreamCodec<? super B, X> x, StreamCodec<? super B, Y> y) {
        return composite(x, Map.Entry::getKey, y, Map.Entry::getValue, AbstractMap.SimpleImmutableEntry::new);
    }

    private static <C, X, Y> Function<C, Map.Entry<X, Y>> both(Function<C, X> x, Function<C, Y> y) {
        return v -> new AbstractMap.SimpleImmutableEntry<>(x.apply(v), y.apply(v));
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            Fn3<T1, T2, T3, C> ctor) {
        return composite(c1, g1, pair(c2, c3), both(g2, g3),
                (a, p) -> ctor.apply(a, p.getKey(), p.getValue()));
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            Fn4<T1, T2, T3, T4, C> ctor) {
        return composite(c1, g1, c2, g2, pair(c3, c4), both(g3, g4),
                (a, b, p) -> ctor.apply(a, b, p.getKey(), p.getValue()));
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            Fn5<T1, T2, T3, T4, T5, C> ctor) {
        return composite(c1, g1, c2, g2, c3, g3, pair(c4, c5), both(g4, g5),
                (a, b, c, p) -> ctor.apply(a, b, c, p.getKey(), p.getValue()));
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            Fn6<T1, T2, T3, T4, T5, T6, C> ctor) {
        return composite(c1, g1, c2, g2, c3, g3, c4, g4, pair(c5, c6), both(g5, g6),
                (a, b, c, d, p) -> ctor.apply(a, b, c, d, p.getKey(), p.getValue()));
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            StreamCodec<? super B, T7> c7, Function<C, T7> g7,
            Fn7<T1, T2, T3, T4, T5, T6, T7, C> ctor) {
        return composite(c1, g1, c2, g2, c3, g3, c4, g4, c5, g5, pair(c6, c7), both(g6, g7),
                (a, b, c, d, e, p) -> ctor.apply(a, b, c, d, e, p.getKey(), p.getValue()));
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            StreamCodec<? super B, T7> c7, Function<C, T7> g7,
            StreamCodec<? super B, T8> c8, Function<C, T8> g8,
            Fn8<T1, T2, T3, T4, T5, T6, T7, T8, C> ctor) {
        return composite(c1, g1, c2, g2, c3, g3, c4, g4, c5, g5, c6, g6, pair(c7, c8), both(g7, g8),
                (a, b, c, d, e, f, p) -> ctor.apply(a, b, c, d, e, f, p.getKey(), p.getValue()));
    }
}
