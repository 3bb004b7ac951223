/** Stand-in for Minecraft's AbstractContainerMenu: only what this mod uses; not the real library. */
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
