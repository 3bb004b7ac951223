package com.pelvanor.tempest.combat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Helpers around the hurt invulnerability timers.
 */
public final class Hurts {

    private Hurts() {
    }

    /**
     * Clears the target's invulnerability time and, for a living entity, its damage cooldown, so the next hit is
     * not ignored.
     */
    public static void letThrough(Entity target) {
        // Both timers are zeroed. Leaving either set can get the next hit ignored.
        target.setInvulnerableTime(0);
        if (target instanceof LivingEntity living) {
            living.damageCooldownTime = 0;
        }
    }
}
