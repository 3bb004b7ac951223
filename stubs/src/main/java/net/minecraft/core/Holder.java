/** Stand-in for Minecraft's Holder: only what this mod uses; not the real library. */
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

public interface Holder<T> {
    T value();

    boolean isBound();

    boolean is(Identifier id);

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    Stream<TagKey<T>> tags();

    Optional<ResourceKey<T>> unwrapKey();

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        // Minecraft returns a separate direct holder type here. This stub returns a keyless
        // Reference instead, so such a holder passes an instanceof Holder.Reference check, and
        // calling key() on it throws.
        return new Reference<>(null, value);
    }

    /** A holder of a registered (or directly given) value; registries hand these out. */
    final class Reference<T> implements Holder<T> {
        private final @Nullable ResourceKey<T> key;
        private @Nullable T value;
        final Set<TagKey<T>> tags = new HashSet<>();

        Reference(@Nullable ResourceKey<T> key, @Nullable T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Direct holder has no key: " + value);
            return key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Unbound holder: " + key);
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public boolean is(Identifier id) {
            return key != null && key.identifier().equals(id);
        }

        @Override
        public boolean is(ResourceKey<T> other) {
            return key != null && key.equals(other);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
