package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.entity.turn.Turning;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Walking under a turning profile: the heading turns at the body rate,
 * and the walk speed eases off while the heading is far from the facing.
 */
@Mixin(MoveControl.class)
public abstract class TurnMoveControlMixin {

	@Shadow @Final protected Mob mob;
	@Shadow protected double wantedX;
	@Shadow protected double wantedY;
	@Shadow protected double wantedZ;

	/**
	 * The dead zone: a move target almost straight above or below is not
	 * walked to; the control waits and the mob stands still.
	 */
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void pelvanor$deadZone(CallbackInfo ci) {
		// Without a wanted position, vanilla handles the tick.
		if (!((MoveControl) (Object) this).hasWanted()) return;
		Turning.Profile p = Turning.of(mob);
		if (p == null || !Turning.grounded(mob)) return;
		double dx = wantedX - mob.getX();
		double dz = wantedZ - mob.getZ();
		// 60% of the look dead zone, so walking stops inside the area where the head already holds
		// its yaw. Example: a 2.0 dead zone gives 1.2 blocks, compared squared.
		double dz0 = Turning.deadZone(mob) * 0.6;
		// only when the target is also well above or below
		if (dx * dx + dz * dz < dz0 * dz0
				&& Math.abs(wantedY - mob.getY()) > 0.75) {
			((MoveControl) (Object) this).setWait();
			// setWait drops the move target, and zero forward input halts a walk in progress.
			// Cancelling skips the vanilla tick.
			mob.setZza(0.0F);
			ci.cancel();
		}
	}

	@ModifyArg(method = "tick", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/ai/control/MoveControl;rotlerp(FFF)F"), index = 2)
	private float pelvanor$turnPace(float max) {
		Turning.Profile p = Turning.of(mob);
		// The third rotlerp argument is vanilla's per-tick turn limit, and the body rate can only
		// lower it.
		return p == null || !Turning.grounded(mob) ? max : Math.min(max, p.bodyRate());
	}

	/**
	 * Cornering: the walk speed is scaled down by how far the heading to
	 * the target is from the current facing.
	 */
	@ModifyArg(method = "tick",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;setSpeed(F)V", ordinal = 1))
	private float pelvanor$slowInTurn(float speed) {
		Turning.Profile p = Turning.of(mob);
		if (p == null || !Turning.grounded(mob)) return speed;
		double dx = wantedX - mob.getX();
		double dz = wantedZ - mob.getZ();
		// Subtracting 90 converts atan2's angle to Minecraft yaw.
		float want = (float)(Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
		// Wrapped to -180..180, so the offset is 0..180 degrees.
		float off = Math.abs(Mth.wrapDegrees(want - mob.getYRot()));
		// speed falls with the cosine of the heading error, down to 30%
		// at a right angle or more
		float f = 0.3F + 0.7F * Math.max(0.0F, Mth.cos(off * Mth.DEG_TO_RAD));
		return speed * f;
	}
}
