package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.combat.Guard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Combat's defensive mechanics, hooked into LivingEntity.
 */
@Mixin(LivingEntity.class)
public class CombatHurtMixin {

    /** Incoming damage: a successful parry cancels the hit entirely. */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void tempest$parry(ServerLevel level, DamageSource source, float amount,
                               CallbackInfoReturnable<Boolean> cir) {
        // A true answer from beforeHurt ends hurtServer before any other effect, and false tells
        // the caller no damage was dealt.
        if (Guard.beforeHurt((LivingEntity) (Object) this, level, source, amount)) {
            cir.setReturnValue(false);   // the blow never landed
        }
    }

    /** Lets the riposte logic adjust the incoming damage amount. */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float tempest$riposte(float amount, ServerLevel level, DamageSource source) {
        // With argsOnly at HEAD, the value returned replaces the amount parameter for the rest of
        // hurtServer.
        return Guard.riposte((LivingEntity) (Object) this, source, amount);
    }

    /** Guarding: whatever the shield did not absorb can be blocked further
     *  by the guard, and that extra is added to the blocked amount. */
    @Inject(method = "applyItemBlocking", at = @At("RETURN"), cancellable = true)
    private void tempest$guard(ServerLevel level, DamageSource source, float originalDamage,
                               CallbackInfoReturnable<Float> cir) {
        // Vanilla returns what the shield absorbed, so originalDamage minus it is what would still
        // get through: 10 incoming and 6 absorbed leaves 4 for the guard.
        float shieldAbsorbed = cir.getReturnValueF();
        float spill = Guard.blocked((LivingEntity) (Object) this, originalDamage - shieldAbsorbed);
        // Only a positive extra changes the result; zero leaves vanilla's value as it was.
        if (spill > 0.0F) cir.setReturnValue(shieldAbsorbed + spill);
    }
}
