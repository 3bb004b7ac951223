/** Stand-in for Minecraft's ConsumeEffect: only what this mod uses; not the real library. */
package net.minecraft.world.item.consume_effects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Something eating or drinking an item does to the consumer. */
public interface ConsumeEffect {
    boolean apply(Level level, ItemStack stack, LivingEntity consumer);
}
