/*
 * While a cutscene is active, clears the keyboard's pressed keys and movement vector after each
 * input tick, so the player stands still. Extending ClientInput gives direct access to the two
 * fields it overwrites.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.cutscene.CutsceneClient;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class CutsceneInputMixin extends ClientInput {

    @Inject(method = "tick", at = @At("TAIL"))
    private void tempest$holdForCutscene(CallbackInfo ci) {
        // Running at TAIL overwrites whatever the tick has just computed. When no cutscene is
        // active, input is untouched.
        if (!CutsceneClient.active()) return;
        this.keyPresses = Input.EMPTY;
        this.moveVector = Vec2.ZERO;
    }
}
