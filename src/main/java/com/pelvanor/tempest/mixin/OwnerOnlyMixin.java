/*
 * Limits which players receive an entity by reading owner tags from the entity's tag set inside
 * broadcastToPlayer.
 */
package com.pelvanor.tempest.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** An entity tagged {@code tempest_owner:<uuid>} is sent only to the player
 *  whose UUID the tag ends with. */
@Mixin(Entity.class)
public class OwnerOnlyMixin {
    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void tempest$ownerOnly(ServerPlayer player,
                                   CallbackInfoReturnable<Boolean> cir) {
        // The first tag with the prefix decides the answer. Entities without such a tag fall
        // through to vanilla.
        for (String tag : ((Entity) (Object) this).entityTags())
            if (tag.startsWith("tempest_owner:")) {
                // The match uses endsWith, not equality, so any text between the prefix and the
                // UUID still matches.
                cir.setReturnValue(tag.endsWith(player.getStringUUID()));
                return;
            }
    }
}
