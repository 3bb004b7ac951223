/*
 * Stops mouse movement from turning the player while a cutscene is active, by cancelling
 * turnPlayer at its start. Otherwise, turning happens as normal.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.cutscene.CutsceneClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class CutsceneTurnMixin {

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void tempest$holdTurnForCutscene(double frameTime, CallbackInfo ci) {
        if (CutsceneClient.active()) ci.cancel();
    }
}
