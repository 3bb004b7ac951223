/** Stand-in for Minecraft's TridentItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

/** A trident. */
public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
