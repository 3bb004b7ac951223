/*
 * For players, the amount passed into hurtServer is replaced by the result of
 * Settings.scaleDamageTaken before the rest of the method reads it.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.config.Settings;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the damage a player takes by the configured difficulty. Other
 * entities take the damage unchanged.
 */
@Mixin(LivingEntity.class)
public class DifficultyDamageMixin {

    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
    private float tempest$difficultyDamage(float amount, ServerLevel level, DamageSource source) {
        // The server comes from level.getServer(), because the settings lookup takes it along with
        // the player. Every entity that is not a player returns the amount unchanged.
        return (Object) this instanceof Player player
                ? Settings.scaleDamageTaken(player, level.getServer(), amount)
                : amount;
    }
}
