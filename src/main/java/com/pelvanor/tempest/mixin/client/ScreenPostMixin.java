package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.vfx.ScreenPost;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the epic post effect to the frame's requested post effects, after the game's own. */
@Mixin(GameRenderer.class)
public class ScreenPostMixin {

    @Inject(method = "requestedPostEffects", at = @At("RETURN"))
    private void tempest$epicPost(float partialTick, CallbackInfoReturnable<List<Identifier>> cir) {
        ScreenPost.request(cir.getReturnValue(), partialTick);
    }
}
