package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.Reincarnation;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A body whose species sets a size hands back its own dimensions for the
 *  pose; everyone else is untouched. */
@Mixin(Avatar.class)
public class SpeciesBodyMixin {

    @Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
    private void tempest$body(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        // Null means the species sets no size for this pose and vanilla's dimensions stay; a
        // non-null value replaces them for that pose only.
        EntityDimensions body = Reincarnation.bodyDimensions((Avatar) (Object) this, pose);
        if (body != null) cir.setReturnValue(body);
    }
}
