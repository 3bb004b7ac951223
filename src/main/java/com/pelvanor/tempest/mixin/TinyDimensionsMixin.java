/*
 * Post-processes every LivingEntity.getDimensions result, handing the dimensions of players to
 * TinyBody.apply for whatever pose is asked.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.TinyBody;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the tiny body reshape a player's dimensions for every pose.
 */
@Mixin(LivingEntity.class)
public class TinyDimensionsMixin {

	@Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
	private void tempest$tiny(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		// Non-players keep vanilla's dimensions; TinyBodyMixin's refreshDimensions calls make this
		// rerun whenever the peek changes.
		if ((Object) this instanceof Player player) {
			cir.setReturnValue(TinyBody.apply(player, pose, cir.getReturnValue()));
		}
	}
}
