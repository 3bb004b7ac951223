package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.world.ColourFades;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The level's block tint lookup takes the smooth biome tint wherever {@link ColourFades} has one. */
@Mixin(ClientLevel.class)
public class ColourFadesMixin {

    @Inject(method = "getBlockTint", at = @At("HEAD"), cancellable = true)
    private void tempest$colourFade(BlockPos pos, ColorResolver resolver, CallbackInfoReturnable<Integer> cir) {
        long tint = ColourFades.tint((ClientLevel) (Object) this, pos, resolver);
        // -1 means no tint to blend, and vanilla's stays.
        if (tint != -1L) cir.setReturnValue((int) tint);
    }
}
