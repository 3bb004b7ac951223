/*
 * Registers a Jade client plugin with one ray-trace callback that replaces an entity target with
 * an accessor that hits no block and keeps the original context, and passes other targets through
 * unchanged.
 */
package com.pelvanor.tempest.compat.jade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin
public class JadeBlocksOnly implements IWailaPlugin {

    /**
     * Integer.MAX_VALUE is the largest possible priority, which the callback uses to run last.
     */
    private static final int LAST = Integer.MAX_VALUE;

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Runs last and turns any entity target into an empty block miss, so only blocks get a tooltip
        registration.addRayTraceCallback(LAST, (hitResult, accessor, originalAccessor) -> {
            // Entity targets are caught through either the hit type or the accessor type; a null
            // accessor falls through unchanged.
            if (accessor != null && (hitResult instanceof EntityHitResult || accessor instanceof EntityAccessor)) {
                // Level, player, connection and detail flags are copied over, so only the hit
                // differs.
                return registration.emptyAccessor()
                        .level(accessor.getLevel())
                        .player(accessor.getPlayer())
                        .serverConnected(accessor.isServerConnected())
                        .showDetails(accessor.showDetails())
                        .hit(miss(hitResult))
                        .build();
            }
            return accessor;
        });
    }

    /**
     * Uses the hit location as the miss position and containing block, e.g. (2.5, 64.2, -1.7)
     * gives block (2, 64, -2) and face UP.
     */
    private static BlockHitResult miss(HitResult hit) {
        Vec3 at = hit.getLocation();
        return BlockHitResult.miss(at, Direction.getApproximateNearest(at.x, at.y, at.z), BlockPos.containing(at));
    }
}
