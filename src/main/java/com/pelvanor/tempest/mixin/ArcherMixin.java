/*
 * Raises the base damage of arrows made by any projectile weapon when the shooter has the ARCHER
 * perk, by changing the projectile after vanilla has built it.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Archer perk: +40% base damage on arrows fired from a projectile weapon. */
@Mixin(ProjectileWeaponItem.class)
public class ArcherMixin {

    /**
     * Injecting at RETURN lets vanilla build and set up the projectile first, so the multiplier
     * scales whatever base damage vanilla gave it. Projectiles that are not arrows pass through
     * unchanged.
     */
    @Inject(method = "createProjectile", at = @At("RETURN"))
    private void tempest$keenArcher(Level level, LivingEntity shooter, ItemStack weapon,
                                    ItemStack projectile, boolean isCrit, CallbackInfoReturnable<Projectile> cir) {
        if (cir.getReturnValue() instanceof AbstractArrow arrow
                && Reincarnation.has(shooter, Species.Perk.ARCHER)) {
            // The bonus multiplies the current value: a base damage of 2.0 becomes 2.8.
            arrow.setBaseDamage(arrow.baseDamage * 1.4);
        }
    }
}
