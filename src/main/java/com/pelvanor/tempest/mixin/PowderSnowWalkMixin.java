/*
 * Adds to the powder snow walking check: Passives.walksOnPowderSnow can allow walking but never
 * deny it.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.skill.Passives;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.PowderSnowBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entities that `Passives` allows can walk on powder snow in addition to
 *  the vanilla cases. */
@Mixin(PowderSnowBlock.class)
public class PowderSnowWalkMixin {
    @Inject(method = "canEntityWalkOnPowderSnow", at = @At("HEAD"), cancellable = true)
    private static void tempest$scaleArmor(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // A false answer leaves the return value unset, so vanilla's own checks, such as leather
        // boots, still apply.
        if (Passives.walksOnPowderSnow(entity)) cir.setReturnValue(true);
    }
}
