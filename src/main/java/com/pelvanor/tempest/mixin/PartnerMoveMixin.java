package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.skill.Partner;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Movement of a ridden Partner: input, steering and speed come from the
 * rider. Who counts as the rider is decided in {@link PartnerRideMixin}.
 */
@Mixin(LivingEntity.class)
public class PartnerMoveMixin {

    /** Movement input is taken from the controlling player. */
    @Inject(method = "getRiddenInput", at = @At("HEAD"), cancellable = true)
    private void tempest$input(Player controller, Vec3 selfInput,
                               CallbackInfoReturnable<Vec3> cir) {
        // The wolf's own selfInput is ignored entirely while a Partner is ridden.
        if (Partner.is((LivingEntity) (Object) this))
            cir.setReturnValue(Partner.input(controller));
    }

    /** Turn the wolf according to its rider. */
    @Inject(method = "tickRidden", at = @At("HEAD"))
    private void tempest$steer(Player controller, Vec3 riddenInput, CallbackInfo ci) {
        // Runs at HEAD without cancelling, so vanilla tickRidden still runs after the turn; the
        // Wolf check is needed because steer takes a Wolf.
        if ((Object) this instanceof Wolf wolf && Partner.is(wolf))
            Partner.steer(wolf, controller);
    }

    /** Ridden speed is the Partner's own movement speed attribute. */
    @Inject(method = "getRiddenSpeed", at = @At("HEAD"), cancellable = true)
    private void tempest$speed(Player controller, CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The attribute value is used directly, so any modifier on MOVEMENT_SPEED also changes
        // riding speed.
        if (Partner.is(self))
            cir.setReturnValue((float) self.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }
}
