/** Stand-in for Minecraft's ItemUtils: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

/** Helpers for filling containers held in hand. */
public final class ItemUtils {
    private ItemUtils() {
    }

    /**
     * Uses one of the held empty container and hands back the filled one: in the hand when the held
     * stack ran out, else into the inventory. Creative players keep the empty one too.
     */
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        if (player.hasInfiniteMaterials()) {
            player.getInventory().add(filled);
            return empty;
        }
        empty.shrink(1);
        if (empty.isEmpty()) return filled;
        player.getInventory().add(filled);
        return empty;
    }
}
