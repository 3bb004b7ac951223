/*
 * Replaces the -256 int literal in SystemToast.extractRenderState with a different colour value.
 */
package com.pelvanor.tempest.mixin.client;

import net.minecraft.client.gui.components.toasts.SystemToast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Recolours system toast titles gold. */
@Mixin(SystemToast.class)
public abstract class ToastSystemTextMixin {

    /**
     * No ordinal narrows the match, so every -256 in that method is swapped, and the passed-in
     * value is not used.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = -256))
    private int pelvanor_tempest$goldTitle(int yellow) {
        return 0xFFF3CB55;
    }
}
