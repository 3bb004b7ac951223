package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.world.start.StartPoints;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Nether portals cannot be lit in the Tempest world: answering false from
 *  inPortalDimension denies the portal before its shape is ever checked. */
@Mixin(BaseFireBlock.class)
public class DaemonRealmPortalMixin {
    /**
     * The target method is static, so the injector must be static too.
     */
    @Inject(method = "inPortalDimension", at = @At("HEAD"), cancellable = true)
    private static void tempest$noNetherPortals(Level level, CallbackInfoReturnable<Boolean> cir) {
        // On a client level this never answers, and vanilla decides there; only a server running
        // the Tempest world denies the portal.
        if (level instanceof ServerLevel server
                && StartPoints.isTempestWorld(server.getServer()))
            cir.setReturnValue(false);
    }
}
