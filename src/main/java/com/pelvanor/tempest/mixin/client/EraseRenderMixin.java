/*
 * Turns per-entity erase state into render changes in two stages. extractRenderState stores the
 * entity's Erase look and a Hidden flag as Fabric render data, then edits state fields directly.
 * The render-type, tint, white-overlay, shadow and layer getters see only the render state, so
 * they read that data back to adjust their vanilla result. They therefore rely on extraction
 * having stored the data first. The red hurt overlay is also dropped for entities Burns hides.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.Burns;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Erase;
import com.pelvanor.tempest.client.vfx.Hidden;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws an erased creature through the dissolve mask: faded, full-bright, tinted, whitened,
 * shadowless and without death tilt or layers. The look is handed across as render data.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class EraseRenderMixin {

    /**
     * Shadowed so the dissolve render type can reuse the entity's own texture.
     */
    @Shadow public abstract Identifier getTextureLocation(LivingEntityRenderState state);

    /**
     * Packed light with block and sky light both at maximum.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"))
    private void tempest$erase(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        if (state.hasRedOverlay && Burns.hides(entity.getId())) state.hasRedOverlay = false;
        Erase.Mark mark = Erase.get(entity.getId());
        // Both keys are written on every extraction, with null when they do not apply, so the
        // getters see only this extraction's values.
        Erase.Look look = mark == null ? null : mark.look(partialTick);
        ((FabricRenderState) state).setData(Erase.KEY, look);
        ((FabricRenderState) state).setData(Hidden.KEY,
            Hidden.hides(entity) && state.isInvisibleToPlayer ? Boolean.TRUE : null);
        if (look == null) return;
        state.deathTime = 0.0F;
        state.hasRedOverlay = false;
        state.lightCoords = FULL_BRIGHT;
        // Below 0.6 remaining, the shadow is removed outright; above it, getShadowRadius scales
        // the shadow down instead.
        if (look.left() < 0.6F) {
            state.shadowRadius = 0.0F;
            state.shadowPieces.clear();
        }
    }

    @Inject(method = "getRenderType", at = @At("RETURN"), cancellable = true)
    private void tempest$eraseType(LivingEntityRenderState state, boolean bodyVisible, boolean translucent,
                                   boolean glowing, CallbackInfoReturnable<RenderType> cir) {
        // A null type means vanilla draws no body, which is kept as is.
        if (cir.getReturnValue() == null) return;
        if (((FabricRenderState) state).getData(Erase.KEY) == null) return;
        cir.setReturnValue(RenderTypes.entityCutoutDissolve(getTextureLocation(state), Erase.MASK));
    }

    @Inject(method = "getModelTint", at = @At("RETURN"), cancellable = true)
    private void tempest$eraseTint(LivingEntityRenderState state, CallbackInfoReturnable<Integer> cir) {
        Erase.Look look = ((FabricRenderState) state).getData(Erase.KEY);
        if (look == null) return;
        int tint = look.tint();
        // Alpha comes from the fraction left and the colour from the tint's RGB bytes; the product
        // scales vanilla's tint per channel. For example, left 0.5 gives alpha round(127.5) = 128.
        cir.setReturnValue(ARGB.multiply(cir.getReturnValue(),
            ARGB.color(Math.round(look.left() * 255f), tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF)));
    }

    @Inject(method = "getWhiteOverlayProgress", at = @At("RETURN"), cancellable = true)
    private void tempest$eraseWhite(LivingEntityRenderState state, CallbackInfoReturnable<Float> cir) {
        Erase.Look look = ((FabricRenderState) state).getData(Erase.KEY);
        // The stronger of vanilla's flash and the erase whitening wins.
        if (look != null) cir.setReturnValue(Math.max(cir.getReturnValue(), look.white()));
    }

    @Inject(method = "getShadowRadius(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)F",
            at = @At("RETURN"), cancellable = true)
    private void tempest$eraseShadow(LivingEntityRenderState state, CallbackInfoReturnable<Float> cir) {
        Erase.Look look = ((FabricRenderState) state).getData(Erase.KEY);
        if (look == null) return;
        // Example: left 0.8 gives (0.8 - 0.3) / 0.5 = 1, full radius; left 0.55 gives 0.5, half
        // radius; at 0.3 or below, it gives zero.
        cir.setReturnValue(cir.getReturnValue() * Draw.clamp01((look.left() - 0.3F) / 0.5F));
    }

    @Inject(method = "shouldRenderLayers", at = @At("RETURN"), cancellable = true)
    private void tempest$eraseLayers(LivingEntityRenderState state, CallbackInfoReturnable<Boolean> cir) {
        FabricRenderState data = (FabricRenderState) state;
        // Armour and other layers are skipped for both erased and hidden entities.
        if (data.getData(Erase.KEY) != null || data.getData(Hidden.KEY) != null) cir.setReturnValue(false);
    }
}
