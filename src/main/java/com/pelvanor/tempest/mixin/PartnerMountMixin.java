/*
 * Lets the owner of a Partner wolf ride it by right-clicking with an empty hand, before the wolf's
 * normal interaction runs.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.skill.Partner;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Right-click a Partner with an empty hand to mount it. Only its owner can,
 * and not while sneaking, riding, or with something already on the wolf.
 */
@Mixin(Wolf.class)
public class PartnerMountMixin {

    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void tempest$mount(Player player, InteractionHand hand,
                               CallbackInfoReturnable<InteractionResult> cir) {
        Wolf wolf = (Wolf) (Object) this;
        // If any of these conditions fails, the hook returns without setting a value, so vanilla's
        // mobInteract runs as usual.
        if (!Partner.is(wolf)
                || !wolf.isOwnedBy(player)
                || player.isSecondaryUseActive()
                || wolf.isVehicle()
                || player.isPassenger()
                || !player.getItemInHand(hand).isEmpty())
            return;

        // Mounting happens only on the server. The client still returns SUCCESS, so both sides
        // treat the click as used and the wolf's own interaction does not run.
        if (!wolf.level().isClientSide()) {
            // Both the sit order and the sitting pose are cleared before the player mounts.
            wolf.setOrderedToSit(false);
            wolf.setInSittingPose(false);
            player.startRiding(wolf);
        }
        cir.setReturnValue(InteractionResult.SUCCESS);
    }
}
