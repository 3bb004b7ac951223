/** Stand-in for Minecraft's NearestAttackableTargetGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

/** Targets the nearest entity of a class that passes the conditions, checked on a random interval. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected @Nullable LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, TargetingConditions.@Nullable Selector selector) {
        this(mob, targetType, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       TargetingConditions.@Nullable Selector selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(randomInterval);
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
        if (!mustSee) targetConditions.ignoreLineOfSight();
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected AABB getTargetSearchArea(double distance) {
        // Minecraft's class searches only 4 blocks up and down. This stub uses the full follow
        // distance on every axis.
        return mob.getBoundingBox().inflate(distance, distance, distance);
    }

    protected void findTarget() {
        target = null;
        if (!(mob.level() instanceof ServerLevel level)) return;
        targetConditions.range(getFollowDistance());
        double best = Double.MAX_VALUE;
        for (T e : level.getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()), e -> true)) {
            if (!targetConditions.test(level, mob, e)) continue;
            // Minecraft's class measures from the mob's eye height. This stub measures from its
            // position.
            double d = mob.distanceToSqr(e);
            if (d < best) {
                best = d;
                target = e;
            }
        }
    }

    @Override
    public void start() {
        targetMob = target;
        super.start();
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }
}
