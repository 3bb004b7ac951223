/** Stand-in for Minecraft's ItemModelResolver: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills an item's render state from the stack. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 Level level, LivingEntity owner, int seed) {
        state.clear();
        state.set(stack, context);
    }
}
