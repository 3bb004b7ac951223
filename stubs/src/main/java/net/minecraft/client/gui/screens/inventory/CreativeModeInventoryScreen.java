/** Stand-in for Minecraft's CreativeModeInventoryScreen: only what this mod uses; not the real library. */
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
