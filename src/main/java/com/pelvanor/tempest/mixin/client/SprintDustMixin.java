/*
 * Stops the sprint dust particle for a player whose current client-side katana move is the dash.
 * The hook runs after Entity.canSpawnSprintParticle has produced its answer, and it can only turn
 * true into false.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.client.ClientKatana;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Mutes sprint dust particles while a player performs the katana dash. */
@Mixin(Entity.class)
public abstract class SprintDustMixin {

    @Inject(method = "canSpawnSprintParticle", at = @At("RETURN"), cancellable = true)
    private void tempest$noDashDust(CallbackInfoReturnable<Boolean> cir) {
        // A false result stays false, so the move lookup only runs when a particle would actually
        // spawn.
        if (!cir.getReturnValueZ()) return;
        if ((Object) this instanceof Player player) {
            // The move is looked up by entity id, and null means that player has no move in
            // progress.
            ClientKatana.ActiveMove move = ClientKatana.active(player.getId());
            if (move != null && move.move() == KatanaMove.DASH) cir.setReturnValue(false);
        }
    }
}
