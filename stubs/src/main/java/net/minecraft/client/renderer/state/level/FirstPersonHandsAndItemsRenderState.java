/** Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.item.ItemStackRenderState;

/** The first-person hands' items this frame. */
public class FirstPersonHandsAndItemsRenderState {
    public final ItemStackRenderState mainHandItem = new ItemStackRenderState();
    public final ItemStackRenderState offHandItem = new ItemStackRenderState();
    public float mainHandHeight;
    public float offHandHeight;
}
