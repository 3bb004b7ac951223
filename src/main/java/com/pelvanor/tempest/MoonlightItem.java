package com.pelvanor.tempest;

import net.minecraft.world.item.Item;

/**
 * Moonlight, the katana. Its sword stats come from its properties; the katana moves and chants
 * that belong to it are keyed on the item ({@code stack.is(MOONLIGHT)}) where they run.
 */
public class MoonlightItem extends Item {

    public MoonlightItem(Item.Properties properties) {
        super(properties);
    }
}
