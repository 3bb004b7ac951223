/** Stand-in for Fabric API's FabricCreativeModeTabOutput: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The entries of a creative tab being built, in order. */
public class FabricCreativeModeTabOutput {
    private final List<ItemStack> entries = new ArrayList<>();

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    public void accept(ItemStack stack) {
        entries.add(stack);
    }

    public List<ItemStack> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
