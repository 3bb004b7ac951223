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

        /**
         * Host side, a block's or entity's loot: rolls the table in {@code context}, then Fabric's modify-drops
         * listeners may change the rolled stacks.
         */
        public java.util.List<net.minecraft.world.item.ItemStack> rollLoot(ResourceKey<LootTable> key,
                net.minecraft.world.level.storage.loot.LootContext context) {
            // A table that no file gives is the empty one (the registry's missing-entry factory).
            net.minecraft.core.Holder.Reference<LootTable> holder = registries.lookupOrThrow(Registries.LOOT_TABLE).getOrThrow(key);
            java.util.List<net.minecraft.world.item.ItemStack> drops = new java.util.ArrayList<>(holder.value().getRandomItems(context));
            net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(holder, context, drops);
            return drops;
        }
    }
}
