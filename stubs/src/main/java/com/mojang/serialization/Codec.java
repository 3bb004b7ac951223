/** Small working replacement for DataFixerUpper's Codec: only what this mod uses, written from its callers; not the real library. */
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Reads values of {@code A} from any format's data and writes them back, through that format's {@link DynamicOps}. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = Codecs.primitive("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = Codecs.primitive("Int", (ops, in) -> ops.getNumberValue(in).map(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = Codecs.primitive("Long", (ops, in) -> ops.getNumberValue(in).map(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = Codecs.primitive("Float", (ops, in) -> ops.getNumberValue(in).map(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = Codecs.primitive("Double", (ops, in) -> ops.getNumberValue(in).map(Number::doubleValue), DynamicOps::createDouble);
    Codec<String> STRING = Codecs.primitive("String", DynamicOps::getStringValue, DynamicOps::createString);
    Codec<IntStream> INT_STREAM = Codecs.primitive("IntStream", DynamicOps::getIntStream, DynamicOps::createIntList);
    Codec<LongStream> LONG_STREAM = Codecs.primitive("LongStream", DynamicOps::getLongStream, DynamicOps::createLongList);

    /** Whole numbers from {@code min} to {@code max}, both ends included, checked both ways. */
    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    /** Numbers from {@code min} to {@code max}, both ends included, checked both ways. */
    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    /** A map with any keys, written as a string-keyed map; the key codec must write strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return Codecs.map(keyCodec, elementCodec);
    }

    default Codec<List<A>> listOf() {
        return Codecs.list(this, 0, Integer.MAX_VALUE);
    }

    /** A list with from {@code minSize} to {@code maxSize} elements. */
    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return Codecs.list(this, minSize, maxSize);
    }

    /** A required field of a map. */
    default MapCodec<A> fieldOf(String name) {
        return Codecs.field(name, this);
    }

    /** A field that may be absent: read as empty, and not written when empty. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return Codecs.optionalField(name, this);
    }

    /** A field that may be absent: read as {@code defaultValue}, and not written when equal to it. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return Codecs.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> a == null || a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return Codecs.flatXmap(this, a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return Codecs.flatXmap(this, to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return Codecs.flatXmap(this, to, from);
    }

    /** Checks each value read and written. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return Codecs.flatXmap(this, check, check);
    }
}
