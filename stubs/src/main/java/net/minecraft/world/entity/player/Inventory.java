/** Stand-in for Minecraft's Inventory: only what this mod uses; not the real library. */
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A player's 36 slots plus the selected hotbar slot. */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final Player player;
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < 9) selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    public boolean contains(Predicate<ItemStack> test) {
        for (ItemStack s : items) if (!s.isEmpty() && test.test(s)) return true;
        return false;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Tops up the stacks of the same item and components to their maximum, then puts the rest in the first free slot;
     * false when the inventory could not take all of it (what it took is gone from the stack).
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack s : items) {
            if (!stack.isEmpty() && s.isStackable() && ItemStack.isSameItemSameComponents(s, stack)) {
                int moved = Math.max(0, Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount()));
                s.grow(moved);
                stack.shrink(moved);
            }
        }
        if (stack.isEmpty()) return true;
        int free = getFreeSlot();
        if (free < 0) return false;
        items.set(free, stack.copy());
        stack.setCount(0);
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, net.minecraft.util.Prediction.SERVER_ONLY);
    }

    public void placeItemBackInInventory(ItemStack stack, net.minecraft.util.Prediction prediction) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
    }
}
