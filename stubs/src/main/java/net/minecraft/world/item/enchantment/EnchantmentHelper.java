/** Stand-in for Minecraft's EnchantmentHelper: only what this mod uses; not the real library. */
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
