/** Stand-in for Minecraft's ItemAttributeModifiers: only what this mod uses; not the real library. */
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
}
