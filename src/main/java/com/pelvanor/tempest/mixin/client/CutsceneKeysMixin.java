/*
 * Skips the client's whole keybinding pass for every frame in which a cutscene is active, by
 * cancelling handleKeybinds before it starts.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.cutscene.CutsceneClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class CutsceneKeysMixin {

    @Inject(method = "handleKeybinds", at = @At("HEAD"), cancellable = true)
    private void tempest$holdKeysForCutscene(CallbackInfo ci) {
        if (CutsceneClient.active()) ci.cancel();
    }
}
