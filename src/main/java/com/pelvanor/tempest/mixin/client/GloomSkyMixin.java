package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.Screen;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the gloom to the extracted sky state: the sky colour is pulled toward the gloom colour, the
 * sunrise/sunset glow fades out, rain brightness is capped and stars are brought up.
 */
@Mixin(SkyRenderer.class)
public class GloomSkyMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void tempest$gloomSky(ClientLevel level, float partialTick, Camera camera,
                                  SkyRenderState state, CallbackInfo ci) {
        float g = Screen.gloom(partialTick);
        // The same 0.001 threshold as the fog and the lightmap, so all three switch on together.
        if (g <= 0.001f) {
            return;
        }
        int hush = Screen.gloomColor();
        if (state.skyColor != null) {
            // Copied because lerp changes its receiver; at g 1 the sky ends 90% of the way to the
            // gloom colour.
            state.skyColor = new Vector3f(state.skyColor)
                    .lerp(new Vector3f(
                            (hush >> 16 & 0xFF) / 255.0f,
                            (hush >> 8 & 0xFF) / 255.0f,
                            (hush & 0xFF) / 255.0f), 0.9f * g);
        }
        if (state.sunriseAndSunsetColor != null) {
            Vector4f glow = new Vector4f(state.sunriseAndSunsetColor);
            // Only the glow's alpha fades, reaching zero at g 1; its colour is kept.
            state.sunriseAndSunsetColor = glow.set(glow.x, glow.y, glow.z, glow.w * (1.0f - g));
        }
        // Cap the rain brightness as the gloom grows.
        state.rainBrightness = Math.min(state.rainBrightness, 1.0f - 0.5f * g);
        // Stars at least as bright as the gloom allows.
        state.starBrightness = Math.max(state.starBrightness, 0.85f * g);
    }
}
