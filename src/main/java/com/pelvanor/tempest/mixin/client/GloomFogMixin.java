package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.Screen;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pulls the computed fog colour toward the gloom colour by the current gloom strength.
 * Alpha is left unchanged.
 */
@Mixin(FogRenderer.class)
public class GloomFogMixin {

    @Inject(method = "computeFogColor", at = @At("RETURN"))
    private void tempest$gloomFog(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                  float darkenWorld, Vector4f fogColor, CallbackInfo ci) {
        float g = Screen.gloom(partialTick);
        // Gloom at or below 0.001 is treated as none.
        if (g <= 0.001f) return;                                  // no gloom: leave the fog alone
        // Blend up to 90% toward the gloom colour.
        int hush = Screen.gloomColor();
        // Example: with g 1, a fog red of 0.2 and a gloom red of 0.6, the result is 0.2 + 0.4 ×
        // 0.9 = 0.56.
        float t = 0.9f * g;
        // Only the low 24 bits of the gloom colour are read, as 8-bit red, green and blue.
        fogColor.set(fogColor.x + ((hush >> 16 & 0xFF) / 255.0f - fogColor.x) * t,
                fogColor.y + ((hush >> 8 & 0xFF) / 255.0f - fogColor.y) * t,
                fogColor.z + ((hush & 0xFF) / 255.0f - fogColor.z) * t,
                fogColor.w);
    }
}
