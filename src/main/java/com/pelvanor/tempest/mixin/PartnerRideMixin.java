package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.skill.Partner;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands control of a ridden Partner wolf to the player {@code Partner.rider}
 * names, instead of vanilla's choice of passenger. When there is none, vanilla
 * decides as usual.
 */
@Mixin(Mob.class)
public class PartnerRideMixin {

    @Inject(method = "getControllingPassenger", at = @At("HEAD"), cancellable = true)
    private void tempest$rider(CallbackInfoReturnable<LivingEntity> cir) {
        // Only wolves are considered; any other Mob goes straight to vanilla.
        if ((Object) this instanceof Wolf wolf) {
            Player rider = Partner.rider(wolf);
            // Null leaves vanilla's choice of passenger in place, so a wolf with no named rider
            // behaves like any other mount.
            if (rider != null) cir.setReturnValue(rider);
        }
    }
}
