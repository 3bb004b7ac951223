/*
 * Runs every entity's incoming damage through Passives.modifyDamage at the start of hurtServer,
 * replacing the amount argument with what it returns.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.skill.Passives;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Lets passive abilities modify incoming damage before it is applied. */
@Mixin(LivingEntity.class)
public class PassiveDamageMixin {
    /**
     * Difficulty scaling and riposte also rewrite this argument at HEAD, so the order in which
     * these hooks apply decides which amount each one receives.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float tempest$passives(float amount, ServerLevel level, DamageSource source) {
        return Passives.modifyDamage((LivingEntity) (Object) this, source, amount);
    }
}
