/*
 * Diverts custom geometry submissions whose render type VfxRender.afterTerrain accepts into this
 * collection's afterTerrain queue. Each diverted submit also calls VfxComposite.markUsed. The
 * original method is then cancelled, so the geometry is queued only once.
 */
package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.vfx.VfxComposite;
import com.pelvanor.tempest.client.vfx.VfxRender;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes custom geometry whose render type VfxRender flags into the after-terrain queue. */
@Mixin(SubmitNodeCollection.class)
abstract class VfxAfterTerrainMixin {

    @Inject(method = "submitCustomGeometry", at = @At("HEAD"), cancellable = true)
    private void tempest$afterTerrain(PoseStack pose, RenderType type,
                                      SubmitNodeCollector.CustomGeometryRenderer renderer,
                                      CallbackInfo ci) {
        // Other render types fall through to vanilla's submit unchanged.
        if (!VfxRender.afterTerrain(type)) return;
        // The pose entry is copied before queueing because the PoseStack keeps being pushed and
        // popped after this call returns.
        VfxComposite.markUsed();
        ((SubmitNodeCollection) (Object) this).afterTerrain
                .submit(new CustomFeatureRenderer.Submit(pose.last().copy(), type, renderer));
        // Cancelling here keeps vanilla from also submitting the same geometry to its usual queue.
        ci.cancel();
    }
}
