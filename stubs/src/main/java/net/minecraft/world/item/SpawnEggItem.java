/** Stand-in for Minecraft's SpawnEggItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import org.jspecify.annotations.Nullable;

/** An egg that spawns the creature its properties name. */
public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }

    public @Nullable EntityType<?> getType(ItemStack stack) {
        return properties().spawnEgg;
    }
}
