/** Stand-in for Minecraft's ItemStackRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** What an item looks like this frame: the stack and how it is shown. */
public class ItemStackRenderState {
    private ItemStack stack;
    private ItemDisplayContext displayContext;

    public void clear() {
        stack = null;
        displayContext = null;
    }

    void set(ItemStack stack, ItemDisplayContext context) {
        this.stack = stack;
        this.displayContext = context;
    }

    public boolean isEmpty() { return stack == null || stack.isEmpty(); }
    public ItemStack stack() { return stack; }
    public ItemDisplayContext displayContext() { return displayContext; }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        if (!isEmpty()) collector.submitItem(pose, this, lightCoords, overlayCoords, outlineColor);
    }
}
