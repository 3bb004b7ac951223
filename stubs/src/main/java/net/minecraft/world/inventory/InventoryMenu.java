/** Stand-in for Minecraft's InventoryMenu: only what this mod uses; not the real library. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** A player's own inventory screen menu (always open under any other menu). */
public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        this.active = active;
        this.owner = owner;
    }
}
