/** Stand-in for Minecraft's Registry: only what this mod uses; not the real library. A registry is a map. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

/**
 * Keeps each registered value in a holder found by identifier, by value identity and by
 * registration index, and enters every registry built into the shared ALL table under its key. A
 * holder can exist unbound when getOrThrow makes it for a key not yet given, and every lookup,
 * listing and count skips unbound holders until put binds them. In Minecraft, Registry is an
 * interface implemented by MappedRegistry; here it is one concrete class that is never frozen.
 */
public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    /** Every registry created in this game, by key (the built-in ones and the server's data-driven ones). */
    static final Map<ResourceKey<?>, Registry<?>> ALL = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
    private @Nullable Function<ResourceKey<T>, T> missingFactory;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose lookups fall back to the entry {@code defaultId} (as the game's item and block registries do). */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
        ALL.putIfAbsent(key, this);
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.put(ResourceKey.create(registry.key, id), value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.put(key, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.put(ResourceKey.create(registry.key, id), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.put(key, value);
    }

    /**
     * Giving an id a second time rebinds its holder to the new value and keeps its index, where
     * Minecraft's registry throws on a duplicate key.
     */
    private synchronized Holder.Reference<T> put(ResourceKey<T> key, T value) {
        Holder.Reference<T> ref = byId.get(key.identifier());
        if (ref == null) {
            ref = new Holder.Reference<>(key, value);
            byId.put(key.identifier(), ref);
            byIndex.add(ref);
        } else {
            byValue.remove(ref.isBound() ? ref.value() : null);
            ref.bindValue(value);
        }
        byValue.put(value, ref);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    /**
     * The holder of a key. A key no data file gave gets its value from this registry's missing-entry factory if it has
     * one; else the holder stays unbound (reading its value throws) until the value is registered.
     */
    @Override
    public synchronized Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> ref = byId.get(key.identifier());
        if (ref != null && ref.isBound()) return ref;
        if (missingFactory != null) return put(key, missingFactory.apply(key));
        // Minecraft's getOrThrow throws for a key with no element instead of handing out an
        // unbound holder as this does.
        if (ref == null) {
            ref = new Holder.Reference<>(key, null);
            byId.put(key.identifier(), ref);
            byIndex.add(ref);
        }
        return ref;
    }

    /** Host side: makes the values of keys that code names but no data file gives. */
    public synchronized void setMissingFactory(@Nullable Function<ResourceKey<T>, T> factory) {
        this.missingFactory = factory;
    }

    public synchronized @Nullable T getValue(@Nullable Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if ((ref == null || !ref.isBound()) && defaultId != null) ref = byId.get(defaultId);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    public @Nullable T getValue(@Nullable ResourceKey<T> key) {
        return getValue(key == null ? null : key.identifier());
    }

    public T getValueOrThrow(ResourceKey<T> key) {
        T value = getOptional(key).orElse(null);
        if (value == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return value;
    }

    public synchronized Optional<T> getOptional(@Nullable Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null || !ref.isBound() ? Optional.empty() : Optional.of(ref.value());
    }

    public Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return getOptional(key == null ? null : key.identifier());
    }

    public synchronized @Nullable Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    public synchronized int getId(@Nullable T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byIndex.indexOf(ref);
    }

    public synchronized @Nullable T byId(int index) {
        return index < 0 || index >= byIndex.size() || !byIndex.get(index).isBound() ? null : byIndex.get(index).value();
    }

    public synchronized boolean containsKey(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref != null && ref.isBound();
    }

    public boolean containsKey(ResourceKey<T> key) {
        return containsKey(key.identifier());
    }

    public synchronized Set<Identifier> keySet() {
        Set<Identifier> out = new java.util.LinkedHashSet<>();
        byId.forEach((id, ref) -> {
            if (ref.isBound()) out.add(id);
        });
        return Collections.unmodifiableSet(out);
    }

    public synchronized int size() {
        return keySet().size();
    }

    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return new ArrayList<>(byIndex).stream().filter(Holder.Reference::isBound);
    }

    public synchronized Stream<T> stream() {
        return new ArrayList<>(byIndex).stream().filter(Holder.Reference::isBound).map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    /** The members of a tag (filled from the data's tag files, or by the host). */
    public synchronized List<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return List.copyOf(tags.getOrDefault(tag, List.of()));
    }

    /** Puts a registered value in a tag (the host fills tags from data files); an id not registered is skipped. */
    public synchronized void addToTag(TagKey<T> tag, Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null || !ref.isBound()) return;
        if (ref.tags.add(tag)) tags.computeIfAbsent(tag, t -> new ArrayList<>()).add(ref);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
