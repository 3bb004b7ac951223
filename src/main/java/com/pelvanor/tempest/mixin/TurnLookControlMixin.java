package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.entity.turn.Turning;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Head and eyes turn at the profile's head rate and cannot pitch past
 * the profile's limits.
 */
@Mixin(LookControl.class)
public abstract class TurnLookControlMixin {

	@Shadow @Final protected Mob mob;
	@Shadow protected float yMaxRotSpeed;
	@Shadow protected float xMaxRotAngle;
	@Shadow protected int lookAtCooldown;
	@Shadow protected double wantedX;
	@Shadow protected double wantedY;
	@Shadow protected double wantedZ;

	@Shadow public abstract void setLookAt(double x, double y, double z, float yawSpeed, float pitchSpeed);

	/**
	 * Aim at the target (or along the move heading) and tighten the
	 * rotation caps before vanilla applies them.
	 */
	@Inject(method = "tick", at = @At("HEAD"))
	private void pelvanor$lookHead(CallbackInfo ci) {
		Turning.Profile p = Turning.of(mob);
		// Mobs without a profile, or not grounded, keep vanilla looking.
		if (p == null || !Turning.grounded(mob)) return;
		Turning.State s = Turning.state(mob);

		LivingEntity t = mob.getTarget();
		boolean onTarget = false;
		// 1024 is 32 blocks squared. A farther target is not looked at here.
		if (t != null && t.isAlive() && mob.distanceToSqr(t) < 1024.0) {
			// Re-aims only once the current look has lapsed and the target is visible.
			if (lookAtCooldown <= 0 && mob.getSensing().hasLineOfSight(t)) {
				setLookAt(t.getX(), t.getEyeY(), t.getZ(), p.headRate(), p.headRate());
			}
			// a big body looking at a shorter target aims at its middle
			// rather than its eyes
			onTarget = lookAtCooldown > 0 && Math.abs(wantedX - t.getX()) < 0.6
					&& Math.abs(wantedZ - t.getZ()) < 0.6
					&& Math.abs(wantedY - t.getEyeY()) < 0.6;
			// onTarget means the active look point is within 0.6 blocks of this target's eyes on
			// every axis.
			if (onTarget && p.big() && t.getBbHeight() < mob.getBbHeight()) {
				// Example: a target 1.8 tall standing at y 64 is aimed at y 64.81.
				wantedY = t.getY() + t.getBbHeight() * 0.45;
			}
		}
		// idle: eyes lead the body — look where we are going
		if (lookAtCooldown <= 0 && mob.getMoveControl().hasWanted()) {
			double dx = mob.getMoveControl().getWantedX() - mob.getX();
			double dz = mob.getMoveControl().getWantedZ() - mob.getZ();
			// The squared test means a move target within 1 block horizontally does not turn the
			// head.
			if (dx * dx + dz * dz > 1.0) {
				setLookAt(mob.getX() + dx, mob.getEyeY(), mob.getZ() + dz, p.headRate(), p.headRate());
			}
		}
		// Both caps only tighten, so a lower vanilla cap is kept.
		yMaxRotSpeed = Math.min(yMaxRotSpeed, p.headRate());
		// Example: a head rate of 10 caps pitch at 8 degrees.
		xMaxRotAngle = Math.min(xMaxRotAngle, p.headRate() * 0.8F);
		// Read by the TAIL hook in the same tick.
		s.looked = lookAtCooldown > 0;
	}

	/** Eases the pitch back to level when not looking, then clamps it to the profile's limits. */
	@Inject(method = "tick", at = @At("TAIL"))
	private void pelvanor$lookTail(CallbackInfo ci) {
		Turning.Profile p = Turning.of(mob);
		if (p == null || !Turning.grounded(mob)) return;
		float x = mob.getXRot();
		// Example: a head rate of 10 levels the pitch by 3 degrees per tick.
		if (!Turning.state(mob).looked) x = Mth.approach(x, 0.0F, p.headRate() * 0.3F);
		// Negative pitch looks up, so pitchUp bounds the upward side and pitchDown the downward
		// side.
		mob.setXRot(Mth.clamp(x, -p.pitchUp(), p.pitchDown()));
	}

	@Inject(method = "resetXRotOnTick", at = @At("HEAD"), cancellable = true)
	private void pelvanor$keepPitch(CallbackInfoReturnable<Boolean> cir) {
		// Stops vanilla snapping pitch to level, leaving the TAIL hook's easing in charge.
		if (Turning.of(mob) != null && Turning.grounded(mob)) cir.setReturnValue(false);
	}

	/** Holds the yaw while the look target is well above or below and inside the dead zone. */
	@Inject(method = "getYRotD", at = @At("HEAD"), cancellable = true)
	private void pelvanor$overheadYaw(CallbackInfoReturnable<Optional<Float>> cir) {
		if (Turning.of(mob) == null || !Turning.grounded(mob)) return;
		double dx = wantedX - mob.getX();
		double dz = wantedZ - mob.getZ();
		double dz0 = Turning.deadZone(mob);
		Turning.State s = Turning.state(mob);
		double h = Math.sqrt(dx * dx + dz * dz);
		// Counts as above or below only beyond 0.75 blocks from eye height.
		boolean above = Math.abs(wantedY - mob.getEyeY()) > 0.75;
		// hysteresis: a target near the edge of the dead zone must not
		// toggle the overhead look every tick
		s.overheadLook = above && (s.overheadLook ? h < dz0 * 1.4 : h < dz0);
		// An empty yaw makes vanilla leave the head yaw unchanged this tick.
		if (s.overheadLook) cir.setReturnValue(Optional.empty());
	}
}
