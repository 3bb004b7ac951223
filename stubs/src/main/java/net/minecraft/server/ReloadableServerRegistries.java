/** Stand-in for Minecraft's ReloadableServerRegistries: only what this mod uses; not the real library. The data-pack registries (loot tables). */
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The loaded loot tables; a table that is not loaded is the empty one. */
    public static class Holder {
        private final RegistryAccess registries;

        public Holder(RegistryAccess registries) {
            this.registries = registries;
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = registries.lookupOrThrow(Registries.LOOT_TABLE).getValue(key);
            return table != null ? table : new LootTable();
        }
    }
}
