package com.pelvanor.tempest.entity.beast;

import com.pelvanor.tempest.boss.charybdis.Megalodon;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared flee behaviour for small water creatures.
 */
public final class WaterFlee {
    private WaterFlee() {
    }

    /** What scatters a school: non-creative, non-spectator players, monsters and the listed hunters. */
    public static boolean predator(LivingEntity entity) {
        // Players count only outside creative and spectator. Returning here means a player never
        // falls through to the hunter list.
        if (entity instanceof Player player) {
            return EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player);
        }
        return entity instanceof Enemy || entity instanceof Megalodon
                || entity instanceof Dolphin || entity instanceof Axolotl
                || entity instanceof Direwolf
                || entity instanceof JuraBear
                || entity instanceof BladeTiger;
    }

    /**
     * Fleeing goal for small water creatures. Standard avoid AI plus, when the
     * goal starts, a push of strength {@code flick} away from the nearest
     * threat, with the vertical part clamped to a small range.
     */
    public static AvoidEntityGoal<LivingEntity> goal(PathfinderMob fish, float range,
                                                     double walk, double sprint, double flick) {
        // The fish itself is excluded, so a creature that is its own predator type never flees
        // itself.
        return new AvoidEntityGoal<>(fish, LivingEntity.class, range, walk, sprint,
                entity -> entity != fish && predator(entity)) {
            @Override
            public void start() {
                // The plain avoid path is set up first. The push below only adds to the existing
                // velocity.
                super.start();
                // Push away from the nearest living threat in range.
                LivingEntity from = null;
                // Searches range blocks horizontally and 3 vertically around the fish's box,
                // keeping only living threats.
                var threats = fish.level().getEntitiesOfClass(LivingEntity.class,
                        fish.getBoundingBox().inflate(range, 3.0D, range),
                        entity -> entity != fish && entity.isAlive() && predator(entity));
                for (LivingEntity entity : threats) {
                    // Nearest threat by squared distance. On a tie, the first found is kept.
                    if (from == null || entity.distanceToSqr(fish) < from.distanceToSqr(fish)) {
                        from = entity;
                    }
                }
                // With no threat found, only the plain avoid behaviour applies.
                if (from == null) {
                    return;
                }
                Vec3 away = fish.position().subtract(from.position());
                // If fish and threat stand at the same point, there is no direction to push.
                if (away.lengthSqr() < 1.0E-6) {
                    return;
                }
                // For example, with flick 0.4 and away (3, 4, 0), the push is (0.24, 0.32, 0). The
                // 0.32 vertical part is then clamped to 0.05.
                away = away.normalize().scale(flick);
                fish.setDeltaMovement(fish.getDeltaMovement().add(away.x,
                        Math.max(-0.05D, Math.min(0.05D, away.y)), away.z));
                // Marks the changed velocity for sending to clients.
                fish.needsSync = true;
            }
        };
    }
}
