/*
 * Makes fireImmune return true for entities that Reincarnation reports as having the FIRE_IMMUNE
 * perk, checked after vanilla's own answer.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fire-immune perk: an entity with it counts as fire immune. */
@Mixin(Entity.class)
public class SpeciesEntityMixin {

    @Inject(method = "fireImmune", at = @At("RETURN"), cancellable = true)
    private void tempest$fireImmune(CallbackInfoReturnable<Boolean> cir) {
        // Vanilla's true is checked first, so the perk lookup runs only for entities not already
        // immune. This hook can only turn false into true.
        if (!cir.getReturnValueZ() && Reincarnation.has((Entity) (Object) this, Species.Perk.FIRE_IMMUNE)) {
            cir.setReturnValue(true);
        }
    }
}
