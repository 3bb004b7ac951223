/*
 * Adds a hop sound to every jump from the ground by a living entity in slime form, without
 * changing the jump itself.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.SlimeForm;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Each hop of a slime-form body plays {@code ModSounds.SLIME_HOP} with a
 *  slightly varied pitch. */
@Mixin(LivingEntity.class)
public class SlimeJumpMixin {

    /**
     * The hook is injected at HEAD and does not cancel, so the jump still runs after the sound.
     */
    @Inject(method = "jumpFromGround", at = @At("HEAD"))
    private void tempest$bloop(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Volume is 0.6. Pitch is 0.95 plus up to 0.1 from the level's random, so it falls in
        // [0.95, 1.05).
        if (SlimeForm.isSlime(self))
            self.playSound(ModSounds.SLIME_HOP, 0.6F,
                    0.95F + self.level().getRandom().nextFloat() * 0.1F);
    }
}
