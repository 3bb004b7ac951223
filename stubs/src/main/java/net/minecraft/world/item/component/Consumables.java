/** Stand-in for Minecraft's Consumables: only what this mod uses; not the real library. */
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemUseAnimation;

/** Common consumable settings. */
public final class Consumables {
    /** Drinking milk (its effect clearing is the drinker's to run). */
    public static final Consumable MILK_BUCKET = Consumable.builder().animation(ItemUseAnimation.DRINK).build();

    private Consumables() {
    }

    /** Plain eating. */
    public static Consumable.Builder defaultFood() {
        return Consumable.builder();
    }
}
