/** Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
