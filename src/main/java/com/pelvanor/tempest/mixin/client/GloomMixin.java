package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.Screen;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Darkens the lightmap by the current gloom: the sky factor is reduced and the sky light colour is
 * pulled toward a dimmed version of the gloom colour.
 */
@Mixin(LightmapRenderStateExtractor.class)
public class GloomMixin {

    @Inject(method = "extract", at = @At("TAIL"))
    private void tempest$gloom(LightmapRenderState state, float partialTicks, CallbackInfo ci) {
        if (!state.needsUpdate) return;                       // nothing was recomputed, so there is nothing to dim
        float g = Screen.gloom(partialTicks);
        // At g 0.5 the sky factor is multiplied by 0.6.
        if (g <= 0.001f) return;                              // no gloom: leave the lightmap alone

        // Up to 80% less sky light.
        state.skyFactor *= 1.0f - 0.8f * g;

        // Blend the sky light colour up to halfway toward half the gloom colour plus a small floor.
        if (state.skyLightColor != null) {
            int rgb = Screen.gloomColor();
            // Example: a gloom channel of 0.4 becomes 0.4 × 0.5 + 0.1 = 0.3, and at g 1 the sky
            // colour moves halfway toward it.
            Vector3f tint = new Vector3f((rgb >> 16 & 0xFF) / 255.0f, (rgb >> 8 & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f);
            // The copy is needed because JOML's lerp changes its receiver; the previous vector
            // object stays unmodified.
            state.skyLightColor = new Vector3f(state.skyLightColor).lerp(
                    tint.mul(0.5f).add(0.1f, 0.1f, 0.1f), 0.5f * g);
        }
    }
}
