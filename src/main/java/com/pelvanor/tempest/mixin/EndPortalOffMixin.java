/*
 * Turns off End portal travel whenever StartPoints reports that the server is the Tempest world,
 * by answering getPortalDestination before vanilla works out a destination.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.world.start.StartPoints;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The End portal is off in the Tempest world: {@code getPortalDestination}
 *  answers null there, so the entity is not teleported. */
@Mixin(EndPortalBlock.class)
public abstract class EndPortalOffMixin {
    /**
     * Because this runs at HEAD and is cancellable, setting the return value stops vanilla from
     * building a transition at all.
     */
    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void pelvanor$noEndInTempest(ServerLevel level, Entity entity, BlockPos pos,
                                        CallbackInfoReturnable<TeleportTransition> cir) {
        // The check takes the server rather than the level, so the portal is off in every
        // dimension of a Tempest world.
        if (StartPoints.isTempestWorld(level.getServer()))
            cir.setReturnValue(null);
    }
}
