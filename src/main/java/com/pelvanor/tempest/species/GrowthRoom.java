package com.pelvanor.tempest.species;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a player whose body no longer fits where it stands, after growing, to the nearest spot
 * within reach where it does.
 */
public final class GrowthRoom {

    /** How far sideways the player may be moved. */
    private static final double REACH = 1.5;
    /** The grid step of the search. */
    private static final double STEP = 0.25;
    /** The heights tried above the current position. */
    private static final double[] RISE = {0.0, 0.5, 1.0};

    private GrowthRoom() {}

    /** Moves the player to the nearest spot their pose fits in, if it does not fit where they stand. */
    public static void fit(ServerPlayer player) {
        if (player.isSpectator() || player.isPassenger() || player.isSleeping() || player.isSwimming() || player.isFallFlying() || player.isAutoSpinAttack() || player.noPhysics) return;
        var standing = player.isShiftKeyDown() && !player.getAbilities().flying ? Pose.CROUCHING : Pose.STANDING;
        var at = player.position();
        if (fits(player, standing, at)) return;
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        // With reach 1.5 and step 0.25 this is 6 steps each way, a 13 by 13 grid at each height.
        int n = (int) Math.round(REACH / STEP);
        for (double rise : RISE) for (int i = -n; i <= n; i++) for (int k = -n; k <= n; k++) {
            double dx = i * STEP, dz = k * STEP;
            // rising costs more than moving sideways
            double d = dx * dx + dz * dz + rise * rise * 4;
            // Only strictly nearer spots replace the best, and the reach test trims the grid to a
            // disc. Rising 0.5 costs 1, the same as one block sideways.
            if (d >= bestD || dx * dx + dz * dz > REACH * REACH) continue;
            var to = at.add(dx, rise, dz);
            if (!fits(player, standing, to)) continue;
            best = to;
            bestD = d;
        }
        // With no fitting spot the player stays where they are.
        if (best == null) return;
        player.teleportTo(best.x, best.y, best.z);
        player.setPose(standing);
        player.refreshDimensions();
    }

    private static boolean fits(ServerPlayer player, Pose standing, Vec3 at) {
        // The tiny shrink keeps a box that only touches a block face from counting as a collision.
        var shape = player.getDimensions(standing).makeBoundingBox(at).deflate(1e-7);
        return player.level().noCollision(player, shape);
    }
}
