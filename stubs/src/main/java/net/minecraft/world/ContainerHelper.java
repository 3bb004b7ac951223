/** Stand-in for Minecraft's ContainerHelper: only what this mod uses; not the real library. */
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves and loads a container's items as slot-numbered entries under "Items". */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        ValueOutput list = output.child("Items");
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) list.store(Integer.toString(i), ItemStack.CODEC, s);
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        ValueInput list = input.childOrEmpty("Items");
        for (int i = 0; i < items.size(); i++) {
            final int slot = i;
            list.read(Integer.toString(i), ItemStack.CODEC).ifPresent(s -> items.set(slot, s));
        }
    }
}
