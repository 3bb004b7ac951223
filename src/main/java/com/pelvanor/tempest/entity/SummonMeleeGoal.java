package com.pelvanor.tempest.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Chases the target and, once in reach with line of sight and ready, commits a {@link Summoned}
 * attack; the blows land at the summon's own impact ticks. Stands still during the entrance and
 * while an attack runs.
 */
public class SummonMeleeGoal extends Goal {

    private final Summoned mob;
    private final double speed;
    private int repath;

    public SummonMeleeGoal(Summoned mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = mob.getTarget();
        return t != null && t.isAlive() && !mob.spawning()
                && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    @Override
    public void start() {
        repath = 0;
        mob.setAggressive(true);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        mob.setAggressive(false);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
        // A swing in progress keeps the summon planted until it is done.
        if (mob.spawning() || mob.attacking()) {
            mob.getNavigation().stop();
            return;
        }
        if (mob.inReach(t, 0.0) && mob.hasLineOfSight(t)) {
            mob.getNavigation().stop();
            if (mob.readyToAttack()) mob.startAttack(t);
            return;
        }
        // repath starts at 0, so the first tick moves at once; after that every 4 to 9 ticks.
        if (--repath <= 0) {
            repath = 4 + mob.getRandom().nextInt(6);
            mob.moveTowards(t, speed);
        }
    }
}
