/*
 * Replaces two colour literals in RecipeToast.extractRenderState with other colour values.
 */
package com.pelvanor.tempest.mixin.client;

import net.minecraft.client.gui.components.toasts.RecipeToast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Recolours recipe toasts: gold title and pale body text. */
@Mixin(RecipeToast.class)
public abstract class ToastTextMixin {

    /**
     * All occurrences of -11534256 in the method are swapped, and the passed-in value is not used.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = -11534256))
    private int pelvanor_tempest$goldTitle(int purple) {
        return 0xFFF3CB55;
    }

    /**
     * -16777216 is matched the same way, so any other use of that literal in the method changes
     * too.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = -16777216))
    private int pelvanor_tempest$paleText(int black) {
        return 0xFFE9EFF8;
    }
}
