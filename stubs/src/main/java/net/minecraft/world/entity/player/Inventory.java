/** Stand-in for Minecraft's Inventory: only what this mod uses; not the real library. */
package net.minecraft.world.entity.player;

public class Inventory {
}
