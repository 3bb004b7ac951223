/** Stand-in for Minecraft's EnchantmentEffectComponents: only what this mod uses; not the real library. */
package net.minecraft.world.item.enchantment;

public class EnchantmentEffectComponents {
    public static class PREVENT_EQUIPMENT_DROP {
    }
}
