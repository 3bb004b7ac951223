/*
 * An archdragon of the wind element. It sets its own walk speed and heavy gait, uses a fixed step
 * size of 1.8 instead of one scaled by bulk, uses the gale breath effect, and knocks back only the
 * targets its breath actually damages.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** The wind archdragon - its breath shoves what it hits. */
public class WindArchdragon extends Archdragon {

    private static final double WALK_BPS = 2.03125;

    public WindArchdragon(EntityType<? extends Archdragon> type, Level level) {
        super(type, level, ArchElement.WIND);
    }

    @Override
    protected double walkBps() {
        return WALK_BPS;
    }

    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY,
            WALK_BPS, 2.0, 2).plainSpeed();

    @Override
    protected Footsteps.Gait steps() {
        return STEPS;
    }

    @Override
    protected float stepSize() {
        // This is a fixed loudness, not derived from bulk.
        return 1.8f;
    }

    @Override
    protected Vfx.Kind breathKind() {
        return Vfx.Kind.DRAGON_GALE_BREATH;
    }

    @Override
    protected void breathHit(ServerLevel level, LivingEntity e) {
        // Only what the gale actually damages gets pushed away.
        if (e.hurtServer(level, damageSources().mobAttack(this), 5f)) {
            // The push is directly away from the dragon's position.
            shove(e, e.position().subtract(position()), 1.1, 0.3);
        }
    }
}
