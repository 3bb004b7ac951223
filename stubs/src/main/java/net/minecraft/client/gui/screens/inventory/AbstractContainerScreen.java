/** Stand-in for Minecraft's AbstractContainerScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T> {
}
