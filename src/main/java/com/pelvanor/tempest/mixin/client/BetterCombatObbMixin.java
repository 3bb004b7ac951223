/*
 * Guards Better Combat's oriented-bounding-box separation test against a degenerate axis. A
 * near-zero axis is reported as not separating, so it cannot decide the test. remap is false
 * because the target is a mod class, not a game class.
 */
package com.pelvanor.tempest.mixin.client;

import net.bettercombat.client.collision.OrientedBoundingBox;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = OrientedBoundingBox.class, remap = false)
public class BetterCombatObbMixin {

    @Inject(method = "Separated([Lnet/minecraft/world/phys/Vec3;[Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void tempest$skipZeroAxis(Vec3[] vertsA, Vec3[] vertsB, Vec3 axis, CallbackInfoReturnable<Boolean> cir) {
        // The threshold compares squared length, so any axis shorter than 0.001 is skipped.
        if (axis.lengthSqr() < 1.0e-6) cir.setReturnValue(false);
    }
}
