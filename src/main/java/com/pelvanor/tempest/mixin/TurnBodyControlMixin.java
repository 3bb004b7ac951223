package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.entity.turn.Turning;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the body rotation to Turning; when it handles the tick, vanilla's
 * body control is skipped.
 */
@Mixin(BodyRotationControl.class)
public abstract class TurnBodyControlMixin {

	@Shadow @Final private Mob mob;

	@Inject(method = "clientTick", at = @At("HEAD"), cancellable = true)
	private void pelvanor$turnBody(CallbackInfo ci) {
		// A true result cancels vanilla body rotation for this tick. A false result leaves vanilla
		// running.
		if (Turning.bodyTick(mob)) ci.cancel();
	}
}
