/*
 * Rewrites the camera after it aligns with its entity each frame, in a fixed order. First, Shake's
 * film viewpoint applies when the camera is detached. Next comes a cutscene camera, then a
 * close-up only if no cutscene applied. Last, a shake offset is added to whatever rotation
 * resulted. Each step reads the position and rotation left by the steps before it.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.cutscene.CutsceneClient;
import com.pelvanor.tempest.client.vfx.CloseUp;
import com.pelvanor.tempest.client.vfx.Shake;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraShakeMixin {

    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow protected abstract void setPosition(Vec3 pos);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void tempest$shake(float partialTicks, CallbackInfo ci) {
        if (Shake.filmFrom != null && ((Camera) (Object) this).isDetached()) {
            setPosition(Shake.filmFrom);
            setRotation(Shake.filmYaw, Shake.filmPitch);
        }
        // Returns null when no cutscene applies; otherwise it returns x, y, z, yaw and pitch,
        // computed from the current camera, which may already be the film view.
        double[] cut = CutsceneClient.camera(((Camera) (Object) this).position(), yRot, xRot, partialTicks);
        if (cut != null) {
            setPosition(new Vec3(cut[0], cut[1], cut[2]));
            setRotation((float) cut[3], (float) cut[4]);
        }
        // A cutscene camera takes precedence over a close-up.
        double[] close = cut != null ? null
            : CloseUp.camera(((Camera) (Object) this).position(), yRot, xRot, partialTicks);
        if (close != null) {
            setPosition(new Vec3(close[0], close[1], close[2]));
            setRotation((float) close[3], (float) close[4]);
        }
        float[] shake = Shake.offset(partialTicks);
        if (shake == null) return;
        // setRotation has already updated yRot and xRot, so the shake stacks on top of cutscene or
        // close-up angles instead of replacing them.
        setRotation(yRot + shake[0], xRot + shake[1]);
    }
}
