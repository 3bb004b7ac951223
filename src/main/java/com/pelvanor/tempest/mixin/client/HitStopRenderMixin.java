package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.HitStop;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Holds the rendered entity's age and walk animation while hit stop runs, and carries the
/// hit flash's whiteness into the render state.
@Mixin(LivingEntityRenderer.class)
public abstract class HitStopRenderMixin {

    /**
     * Runs at TAIL, after vanilla has filled the state, so the values written here are the ones
     * used for the frame.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"))
    private void tempest$hold(LivingEntity entity, LivingEntityRenderState state,
                              float partialTick, CallbackInfo ci) {
        // Impact flash. Set unconditionally so it also clears the frame a stop ends.
        float white = HitStop.whiteness(entity.getId());
        ((FabricRenderState) state).setData(HitStop.WHITE_KEY, white > 0f ? white : null);
        // A quiet stop drops the red damage tint.
        if (state.hasRedOverlay && HitStop.quiet(entity.getId())) state.hasRedOverlay = false;
        // Holding the pose is separate from the flash and the tint. Both of those are already
        // applied above even when no stop holds.
        if (!HitStop.holds(entity.getId())) return;
        // The live values go in. A non-null result is read as age, walk position and walk speed,
        // in that order.
        float[] pose = HitStop.pose(entity.getId(), state.ageInTicks,
                state.walkAnimationPos, state.walkAnimationSpeed);
        if (pose == null) return;                  // nothing to hold yet
        state.ageInTicks = pose[0];
        state.walkAnimationPos = pose[1];
        state.walkAnimationSpeed = pose[2];
    }

    /// The hit flash takes over the white overlay whenever it is brighter.
    @Inject(method = "getWhiteOverlayProgress", at = @At("RETURN"), cancellable = true)
    private void tempest$hitWhite(LivingEntityRenderState state, CallbackInfoReturnable<Float> cir) {
        // Null means no flash this frame, because tempest$hold stores null whenever the whiteness
        // is 0 or less.
        Float white = ((FabricRenderState) state).getData(HitStop.WHITE_KEY);
        // This only ever raises the overlay. With vanilla at 0.3 and a flash at 0.8 the result is
        // 0.8, and a dimmer flash leaves vanilla's value.
        if (white != null) cir.setReturnValue(Math.max(cir.getReturnValue(), white));
    }
}
