/*
 * Adds Screen's FOV kick to the camera's computed field of view, keeping the result between 10 and
 * 150.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.Screen;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class EpicCameraMixin {

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void tempest$fovKick(float partialTicks, CallbackInfoReturnable<Float> cir) {
        float kick = Screen.fovKick(partialTicks);
        if (kick == 0f) return;
        // A kick of exactly zero leaves vanilla untouched. Otherwise, for example, a base of 70
        // plus a kick of 100 gives 170, which is clamped to 150.
        cir.setReturnValue(Math.max(10f, Math.min(150f, cir.getReturnValue() + kick)));
    }
}
