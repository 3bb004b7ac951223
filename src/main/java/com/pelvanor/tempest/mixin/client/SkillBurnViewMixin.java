/*
 * After vanilla extracts the player render state, this hook clears its on-fire flag while
 * `Burns.hides` reports the local player's id. It only ever turns a true flag off and never sets
 * it.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.Burns;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Clears the on-fire flag of the extracted player view while `Burns.hides` covers the
/// local player.
@Mixin(LevelExtractor.class)
public abstract class SkillBurnViewMixin {

    /**
     * A TAIL injection runs after vanilla has written `isOnFire`, so the value set here is the one
     * that stays.
     */
    @Inject(method = "extractPlayerState", at = @At("TAIL"))
    private void tempest$skillBurnView(Camera camera, DeltaTracker delta, float partialTick,
                                PlayerRenderState state, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // The null check on `mc.player` covers frames where there is no local player.
        if (state.isOnFire && mc.player != null && Burns.hides(mc.player.getId())) state.isOnFire = false;
    }
}
