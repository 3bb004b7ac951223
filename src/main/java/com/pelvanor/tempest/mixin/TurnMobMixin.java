/*
 * Gives every Mob a Turning.State reachable through Turning.Holder, and calls Turning.beforeAi and
 * Turning.afterAi around each serverAiStep, so Turning can carry per-mob state across the step.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.entity.turn.Turning;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the per-entity turning state and brackets every AI step with
 * Turning's before and after hooks.
 */
@Mixin(Mob.class)
public abstract class TurnMobMixin implements Turning.Holder {

	@Unique private Turning.State pelvanor$turnState;

	@Override
	public Turning.State pelvanor$turn() {
		// Created on the first request, so a mob that is never asked for turning state carries no
		// object.
		if (pelvanor$turnState == null) pelvanor$turnState = new Turning.State();
		return pelvanor$turnState;
	}

	@Inject(method = "serverAiStep", at = @At("HEAD"))
	private void pelvanor$turnBeforeAi(CallbackInfo ci) {
		// A HEAD injection runs before all of vanilla's AI work; the TAIL hook below runs at the
		// method's final return, not at any earlier return.
		Turning.beforeAi((Mob) (Object) this);
	}

	@Inject(method = "serverAiStep", at = @At("TAIL"))
	private void pelvanor$turnAfterAi(CallbackInfo ci) {
		Turning.afterAi((Mob) (Object) this);
	}
}
