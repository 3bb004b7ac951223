/*
 * Takes over the client's left-click attack while the local player holds a katana. When aiming at
 * an entity, the HEAD hook reports the attack to ClientKatana and cancels the vanilla attack.
 * Cancelling at HEAD returns before any vanilla return instruction, so the RETURN hook does not
 * also fire. For any other target, vanilla runs and the RETURN hook reports afterwards. Both hooks
 * pass the sprint flag captured at HEAD, so each reports the state from before the attack ran.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.species.SpeciesClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class AttackInputMixin {

    @Shadow public LocalPlayer player;
    @Shadow public HitResult hitResult;

    /**
     * Set at the start of every attack. It is read by whichever hook reports the attack.
     */
    @Unique private boolean tempest$wasSprinting;

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void tempest$beforeAttack(CallbackInfoReturnable<Boolean> cir) {
        // Captured before the swordsman check, so it is also fresh when the RETURN hook runs for a
        // non-entity target.
        tempest$wasSprinting = player != null && player.isSprinting();
        if (!tempest$swordsman() || hitResult == null || hitResult.getType() != HitResult.Type.ENTITY) return;
        ClientKatana.onLocalAttack(player, tempest$wasSprinting);
        cir.setReturnValue(false);
    }

    @Inject(method = "startAttack", at = @At("RETURN"))
    private void tempest$afterAttack(CallbackInfoReturnable<Boolean> cir) {
        if (!tempest$swordsman()) return;
        ClientKatana.onLocalAttack(player, tempest$wasSprinting);
    }

    /**
     * True only for a present, non-spectator player whose species does not hide the hands and
     * whose main-hand item is a katana.
     */
    @Unique
    private boolean tempest$swordsman() {
        return player != null && !player.isSpectator() && !SpeciesClient.hidesHands()
            && KatanaSwing.isKatana(player.getMainHandItem());
    }
}
