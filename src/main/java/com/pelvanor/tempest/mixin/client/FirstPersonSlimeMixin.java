package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.species.SpeciesClient;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hide the first-person hands and held items while the species body asks for it.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class FirstPersonSlimeMixin {

    /**
     * Cancelling at the head drops both hands and every held item for the whole first-person pass.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void tempest$noHands(CallbackInfo ci) {
        if (SpeciesClient.hidesHands()) ci.cancel();
    }
}
