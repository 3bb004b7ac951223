/** Stand-in for Minecraft's Consumables: only what this mod uses; not the real library. */
package net.minecraft.world.item.component;

public class Consumables {
}
