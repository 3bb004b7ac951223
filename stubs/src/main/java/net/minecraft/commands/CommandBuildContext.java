/** Stand-in for Minecraft's CommandBuildContext: only what this mod uses; not the real library. The registries commands are built against. */
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public class CommandBuildContext implements HolderLookup.Provider {
    private final RegistryAccess registries;

    public CommandBuildContext(RegistryAccess registries) {
        this.registries = registries;
    }

    @Override
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registries.lookup(key);
    }
}
