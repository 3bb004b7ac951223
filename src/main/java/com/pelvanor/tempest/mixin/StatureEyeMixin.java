/*
 * Reshapes the dimensions a player reports for each pose by passing vanilla's result through
 * StatureEyes.apply, so the eye height follows the body's stature.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.StatureEyes;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stature: the eyes scale with the body.
 */
@Mixin(Avatar.class)
public class StatureEyeMixin {

	@Inject(method = "getDefaultDimensions", at = @At("RETURN"), cancellable = true)
	private void tempest$eyes(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		// Avatars that are not players return vanilla's dimensions unchanged.
		if ((Object) this instanceof Player player) {
			cir.setReturnValue(StatureEyes.apply(player, pose, cir.getReturnValue()));
		}
	}
}
