/** Stand-in for Better Combat's WeaponRegistry: only what this mod uses; not the real library. */
package net.bettercombat.logic;

import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/** Weapon attributes by item. Better Combat's weapon data is not part of this game, so no item has any. */
public final class WeaponRegistry {
    private WeaponRegistry() {
    }

    public static @Nullable WeaponAttributes getAttributes(ItemStack stack) {
        return null;
    }
}
