/*
 * Replaces one colour literal in TutorialToast's constructor and another in its
 * extractRenderState.
 */
package com.pelvanor.tempest.mixin.client;

import net.minecraft.client.gui.components.toasts.TutorialToast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Recolours tutorial toasts: gold title and pale body text. */
@Mixin(TutorialToast.class)
public abstract class ToastTutorialTextMixin {

    /**
     * Targeting <init> rewrites the literal where the toast is built, not where it is drawn.
     */
    @ModifyConstant(method = "<init>", constant = @Constant(intValue = -11534256))
    private int pelvanor_tempest$goldTitle(int purple) {
        return 0xFFF3CB55;
    }

    /**
     * Every -16777216 in extractRenderState is swapped, and the incoming value is ignored.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = -16777216))
    private int pelvanor_tempest$paleText(int black) {
        return 0xFFE9EFF8;
    }
}
