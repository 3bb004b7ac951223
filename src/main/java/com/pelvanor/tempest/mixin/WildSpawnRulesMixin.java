/*
 * Adds an extra veto to the game's spawn-placement check. After the normal rules have run,
 * WildSpawns can refuse a spawn they accepted. Natural spawns are checked against the level and
 * position, chunk-generation spawns against only the type and position, and every other spawn
 * reason passes through unchanged.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.world.spawn.WildSpawns;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpawnPlacements.class)
public abstract class WildSpawnRulesMixin {

    /**
     * Runs at RETURN so the vanilla answer is already available; cancellable is required for
     * setReturnValue to replace it.
     */
    @Inject(method = "checkSpawnRules", at = @At("RETURN"), cancellable = true)
    private static void tempest$wildRules(EntityType<?> type, ServerLevelAccessor level, EntitySpawnReason reason,
                                          BlockPos pos, RandomSource random, CallbackInfoReturnable<Boolean> cir) {
        // Only ever withdraw a yes, agreeing with vanilla (and every other mod) everywhere else.
        if (!cir.getReturnValueZ()) return;
        if (reason == EntitySpawnReason.NATURAL && !WildSpawns.allowed(type, level, pos)) {
            cir.setReturnValue(false);
        } else if (reason == EntitySpawnReason.CHUNK_GENERATION && !WildSpawns.allowedAtGeneration(type, pos)) {
            cir.setReturnValue(false);
        }
    }
}
