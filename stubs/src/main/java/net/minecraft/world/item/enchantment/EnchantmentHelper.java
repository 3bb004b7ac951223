/** Stand-in for Minecraft's EnchantmentHelper: only what this mod uses; not the real library. */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Enchantment effects on stacks; the stand-in's items carry no enchantments, so they change nothing. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** The damage after the weapon's enchantments (unchanged without any). */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    /** Runs the attacker's post-attack enchantment effects (none without enchantments). */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }

    /** Whether any enchantment on the stack has the effect (never, without enchantments). */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        return false;
    }
}
