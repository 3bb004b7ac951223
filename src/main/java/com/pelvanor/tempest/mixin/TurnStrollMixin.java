/*
 * Adjusts RandomStrollGoal for mobs with a Turning profile. The constructor scales the stroll
 * interval once, and canUse may swap a chosen position that lies behind the body.
 */
package com.pelvanor.tempest.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.pelvanor.tempest.entity.turn.Turning;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wandering under a turning profile: waits between strolls stretch, and
 * for large wander scales strolls mostly lead ahead instead of doubling back.
 */
@Mixin(RandomStrollGoal.class)
public abstract class TurnStrollMixin {

	@Shadow @Final protected PathfinderMob mob;
	@Shadow protected int interval;

	@Inject(method = "<init>(Lnet/minecraft/world/entity/PathfinderMob;DIZ)V", at = @At("TAIL"))
	private void pelvanor$fewerWanders(PathfinderMob mob, double speed, int interval, boolean checkNoActionTime, CallbackInfo ci) {
		Turning.Profile p = Turning.of(mob);
		// Scaled only at construction, so a profile that appears later has no effect; for example,
		// interval 120 with wanderScale 2.0 becomes 240.
		if (p != null) this.interval = Math.round(interval * p.wanderScale());
	}

	@ModifyExpressionValue(method = "canUse",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/goal/RandomStrollGoal;getPosition()Lnet/minecraft/world/phys/Vec3;"))
	private Vec3 pelvanor$aheadMostly(Vec3 pos) {
		Turning.Profile p = Turning.of(mob);
		// Mobs without a profile, with a scale below 1.5, or with no position found keep vanilla's
		// choice.
		if (pos == null || p == null || p.wanderScale() < 1.5F) return pos;
		Vec3 to = pos.subtract(mob.position());
		// A target almost on top of the mob has no usable direction, so the angle is not computed.
		if (to.horizontalDistanceSqr() < 1.0E-4) return pos;
		// Turns the offset into Minecraft yaw, where 0 faces +Z.
		float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
		// Targets within 100 degrees of the body facing are kept, and targets behind are still
		// kept about 20% of the time.
		if (Math.abs(Mth.wrapDegrees(yaw - mob.yBodyRot)) < 100.0F || mob.getRandom().nextFloat() > 0.8F) {
			return pos;
		}
		// a stroll well behind the body is usually swapped for one ahead of it
		Vec3 ahead = mob.position().add(Vec3.directionFromRotation(0.0F, mob.yBodyRot).scale(10.0));
		// Searches toward a point 10 blocks straight ahead, with a horizontal range of 10 and a
		// vertical range of 7; if nothing is found, the original position stays.
		Vec3 alt = LandRandomPos.getPosTowards(mob, 10, 7, ahead);
		return alt != null ? alt : pos;
	}
}
