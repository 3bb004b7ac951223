/** Stand-in helper for DataFixerUpper's codecs: the codec kinds this mod uses; not the real library. */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/** The implementations behind {@link Codec}'s factories. */
final class Codecs {
    private Codecs() {
    }

    /** A value stored directly in the format, read and written by the two ops functions. */
    @SuppressWarnings("unchecked")
    static <A> Codec<A> primitive(String name, BiFunction<DynamicOps<Object>, Object, DataResult<A>> read,
                                  BiFunction<DynamicOps<Object>, A, Object> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                // A null value gives an error result in this stub, while DataFixerUpper's
                // primitive codecs pass it on to the ops, where unboxing or the format throws.
                if (input == null) return DataResult.error(() -> "No value to write as " + name);
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) ops, input);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <A, S> Codec<S> flatXmap(Codec<A> codec, Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                DataResult<A> a = (DataResult<A>) from.apply(input);
                return a.flatMap(value -> codec.encodeStart(ops, value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @Override
            public String toString() {
                return codec + "[mapped]";
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element, int minSize, int maxSize) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                if (input.size() < minSize || input.size() > maxSize) return DataResult.error(() -> sizeError(input.size()));
                List<T> out = new ArrayList<>(input.size());
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(() -> r.error().orElseThrow().message());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>(list.size());
                    List<String> errors = new ArrayList<>();
                    for (T t : list) {
                        DataResult<A> r = element.parse(ops, t);
                        r.resultOrPartial(errors::add).ifPresent(out::add);
                    }
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), List.copyOf(out));
                    if (out.size() < minSize || out.size() > maxSize) return DataResult.error(() -> sizeError(out.size()));
                    return DataResult.success(List.copyOf(out));
                });
            }

            private String sizeError(int size) {
                return "List of " + size + " elements, expected " + minSize + " to " + maxSize;
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> map(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = elementCodec.encodeStart(ops, e.getValue());
                    if (key.isError()) return DataResult.error(() -> key.error().orElseThrow().message());
                    if (value.isError()) return DataResult.error(() -> value.error().orElseThrow().message());
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        Optional<K> key = keyCodec.parse(ops, ops.createString(e.getKey())).resultOrPartial(errors::add);
                        Optional<V> value = elementCodec.parse(ops, e.getValue())
                                .resultOrPartial(m -> errors.add(e.getKey() + ": " + m));
                        if (key.isPresent() && value.isPresent()) out.put(key.get(), value.get());
                    }
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), out);
                    return DataResult.success(out);
                });
            }

            @Override
            public String toString() {
                return "Map[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                // A null field value gives an error result here and never reaches the element
                // codec, unlike DataFixerUpper, which hands it to that codec.
                if (input == null) return DataResult.error(() -> "No value for the field " + name);
                return codec.encodeStart(ops, input).mapError(m -> name + ": " + m).map(t -> {
                    out.put(name, t);
                    return out;
                });
            }

            @Override
            public String toString() {
                return name + ": " + codec;
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                // A null Optional counts as absent here, while DataFixerUpper's optional field
                // codec calls isPresent on it and throws.
                if (input == null || input.isEmpty()) return DataResult.success(out);
                return codec.encodeStart(ops, input.get()).mapError(m -> name + ": " + m).map(t -> {
                    out.put(name, t);
                    return out;
                });
            }

            @Override
            public String toString() {
                return name + "?: " + codec;
            }
        };
    }
}
