/*
 * Swaps two int colour literals in AdvancementToast.extractRenderState for other colour values.
 */
package com.pelvanor.tempest.mixin.client;

import net.minecraft.client.gui.components.toasts.AdvancementToast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Recolours advancement toasts: gold title, challenges in cyan. */
@Mixin(AdvancementToast.class)
public abstract class ToastAdvancementTextMixin {

    /**
     * With no ordinal, every -256 literal in the method is replaced, not only the title draw, and
     * the incoming value is ignored.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = -256))
    private int pelvanor_tempest$goldTitle(int yellow) {
        return 0xFFF3CB55;
    }

    /**
     * -30465 is matched the same way, so any other use of that literal in the method changes too.
     */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(intValue = -30465))
    private int pelvanor_tempest$cyanChallenge(int pink) {
        return 0xFF8FF0FF;
    }
}
