/** Stand-in for Minecraft's Slot: only what this mod uses; not the real library. */
package net.minecraft.world.inventory;

public class Slot {
}
