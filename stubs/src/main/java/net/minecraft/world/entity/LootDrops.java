/** Stand-in for Minecraft's LootDrops: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Rolls an entity's loot table for a death; the table's own rolls decide the stacks. */
final class LootDrops {
    private LootDrops() {
    }

    /** Rolls the entity's loot table {@code key} for a death, with Fabric's modify-drops listeners, and drops each stack. */
    static void roll(net.minecraft.resources.ResourceKey<LootTable> key, ServerLevel level, Entity entity, DamageSource source,
                     boolean killedByPlayer, Consumer<ItemStack> drop) {
        LootContext context = new LootContext.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, entity)
                .withParameter(LootContextParams.ORIGIN, entity.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withRandom(entity.getRandom())
                .create();
        level.getServer().reloadableRegistries().rollLoot(key, context).forEach(drop);
    }
}
