package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.combat.body.Reach;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Per-body melee range check: when {@code Reach} has an answer for this
 *  mob it replaces the vanilla one. */
@Mixin(Mob.class)
public class CreatureReachMixin {

    @Inject(method = "isWithinMeleeAttackRange", at = @At("HEAD"), cancellable = true)
    private void tempest$partReach(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // Null means Reach has no answer for this mob and vanilla's distance check runs; true or
        // false replaces it outright.
        Boolean r = Reach.meleeRange((Mob) (Object) this, target);
        if (r != null) cir.setReturnValue(r);
    }
}
