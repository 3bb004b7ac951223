/*
 * On each player tick, compares StatureEyes.bodyKey with the last value seen and calls
 * refreshDimensions when it differs, so the reshaped dimensions are recomputed at once.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.StatureEyes;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refreshes the dimensions whenever the body key changes, without waiting
 * for the next pose change.
 */
@Mixin(Player.class)
public class StatureEyeTickMixin {

	/**
	 * Integer.MIN_VALUE as the start value makes the first tick refresh, unless bodyKey itself
	 * returns that value.
	 */
	@Unique private int tempest$bodyKey = Integer.MIN_VALUE;

	@Inject(method = "tick", at = @At("HEAD"))
	private void tempest$refreshEyes(CallbackInfo ci) {
		Player player = (Player) (Object) this;
		int key = StatureEyes.bodyKey(player);
		if (key != tempest$bodyKey) {
			tempest$bodyKey = key;
			player.refreshDimensions();
		}
	}
}
