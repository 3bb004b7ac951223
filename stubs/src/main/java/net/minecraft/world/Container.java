/** Stand-in for Minecraft's Container: only what this mod uses; not the real library. */
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A numbered row of item slots. */
public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int count);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default void setChanged() {
    }

    default boolean stillValid(Player player) {
        return true;
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    default void startOpen(ContainerUser user) {
    }

    default void stopOpen(ContainerUser user) {
    }
}
