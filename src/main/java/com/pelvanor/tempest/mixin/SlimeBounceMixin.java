/*
 * After vanilla picks a block's bounciness, raises it to a minimum for any entity that is in slime
 * form.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.SlimeForm;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A slime keeps its elastic body: every block bounces it at least 0.62. */
@Mixin(Entity.class)
public class SlimeBounceMixin {
    @Inject(method = "getBlockBounciness", at = @At("RETURN"), cancellable = true)
    private void tempest$bouncy(Block block, CallbackInfoReturnable<Double> cir) {
        // Math.max keeps higher vanilla values: a block returning 0.8 stays at 0.8, while a block
        // returning 0.0 becomes 0.62.
        if (SlimeForm.isSlime((Entity) (Object) this))
            cir.setReturnValue(Math.max(cir.getReturnValue(), 0.62));
    }
}
