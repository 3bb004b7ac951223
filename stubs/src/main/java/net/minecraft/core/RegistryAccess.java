/** Stand-in for Minecraft's RegistryAccess: only what this mod uses; not the real library. The server's registries by key. */
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    /**
     * Every registry by key: the built-in ones, and the data-driven ones (biomes, damage types, structures...) which
     * start empty and are created on first lookup.
     */
    /** Every registry there is. */
    public java.util.stream.Stream<Registry<?>> registries() {
        net.minecraft.core.registries.BuiltInRegistries.init();
        return java.util.List.copyOf(Registry.ALL.values()).stream();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        net.minecraft.core.registries.BuiltInRegistries.init();
        Registry<?> r = Registry.ALL.get(key);
        if (r == null) {
            Registry<T> created = new Registry<>((ResourceKey) key);
            r = Registry.ALL.getOrDefault(key, created);
        }
        return Optional.of((Registry<T>) r);
    }
}
