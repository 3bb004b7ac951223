/** Stand-in for Fabric API's LootTableEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

/** Loot table hooks; the host's loot roll invokes MODIFY_DROPS with the rolled drops, which listeners may change. */
public final class LootTableEvents {
    private LootTableEvents() {
    }

    public static final Event<ModifyDrops> MODIFY_DROPS = Event.create(ModifyDrops.class, ls -> (table, context, drops) -> {
        for (ModifyDrops l : ls) l.modifyLootTableDrops(table, context, drops);
    });

    @FunctionalInterface
    public interface ModifyDrops {
        void modifyLootTableDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops);
    }
}
