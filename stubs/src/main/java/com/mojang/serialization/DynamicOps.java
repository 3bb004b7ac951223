/** Small working replacement for DataFixerUpper's DynamicOps: only what this mod uses, written from its callers; not the real library. */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/**
 * One data format (JSON, tags, ...) as codecs see it: how to make and take apart numbers, booleans, strings,
 * lists and string-keyed maps of {@code T}. Formats implement the abstract methods; the defaults build on them.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(List<T> values);

    /** A map from the entries in their order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    /** The entries of a map, in their order. */
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt).toList());
    }

    default T createLongList(LongStream values) {
        return createList(values.mapToObj(this::createLong).toList());
    }

    default DataResult<IntStream> getIntStream(T input) {
        return numbers(input).map(l -> l.stream().mapToInt(Number::intValue));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return numbers(input).map(l -> l.stream().mapToLong(Number::longValue));
    }

    private DataResult<List<Number>> numbers(T input) {
        return getList(input).flatMap(list -> {
            List<Number> out = new ArrayList<>();
            for (T element : list) {
                DataResult<Number> n = getNumberValue(element);
                if (n.isError()) return DataResult.error(() -> "Not a list of numbers: " + input);
                out.add(n.getOrThrow());
            }
            return DataResult.success(out);
        });
    }
}
