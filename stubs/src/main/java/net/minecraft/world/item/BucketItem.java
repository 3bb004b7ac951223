/** Stand-in for Minecraft's BucketItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/** A bucket holding a fluid. */
public class BucketItem extends Item {
    protected final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getContent() {
        return content;
    }
}
