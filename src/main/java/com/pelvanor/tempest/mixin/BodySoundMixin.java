/*
 * Replaces a player's step, hurt and death sounds and voice pitch with ones from the profile
 * BodySounds.of returns for that player. Each hook asks BodySounds first and lets vanilla run when
 * it gets nothing back: false for steps, null for hurt or death sounds, and a HUMAN voice for
 * pitch.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.BodySounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives every body its own step, hurt and death sounds and voice pitch
 *  instead of the player's, whenever its sound profile provides one. */
@Mixin(Player.class)
public class BodySoundMixin {

    /**
     * When playStep reports that it played a sound itself, vanilla's step sound is cancelled, so
     * only one sound plays per step.
     */
    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
    private void tempest$bodyStep(BlockPos pos, BlockState state, CallbackInfo ci) {
        Player self = (Player) (Object) this;
        if (BodySounds.playStep(self, BodySounds.of(self))) ci.cancel();
    }

    @Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
    private void tempest$bodyHurt(DamageSource source, CallbackInfoReturnable<SoundEvent> cir) {
        Player self = (Player) (Object) this;
        SoundEvent hurt = BodySounds.hurt(self, BodySounds.of(self));
        // A null hurt sound leaves the return value unset, so vanilla's own choice goes ahead.
        if (hurt != null) cir.setReturnValue(hurt);
    }

    @Inject(method = "getDeathSound", at = @At("HEAD"), cancellable = true)
    private void tempest$bodyDeath(CallbackInfoReturnable<SoundEvent> cir) {
        Player self = (Player) (Object) this;
        SoundEvent death = BodySounds.death(self, BodySounds.of(self));
        if (death != null) cir.setReturnValue(death);
    }

    @Inject(method = "getVoicePitch", at = @At("HEAD"), cancellable = true)
    private void tempest$bodyPitch(CallbackInfoReturnable<Float> cir) {
        Player self = (Player) (Object) this;
        BodySounds.Profile body = BodySounds.of(self);
        // A HUMAN voice keeps vanilla's pitch, and every other voice takes BodySounds.voicePitch
        // for this profile.
        if (body.voice() != BodySounds.Voice.HUMAN)
            cir.setReturnValue(BodySounds.voicePitch(self, body));
    }
}
