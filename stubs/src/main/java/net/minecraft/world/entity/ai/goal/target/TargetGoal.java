/** Stand-in for Minecraft's TargetGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import org.jspecify.annotations.Nullable;

/** A goal that picks the mob's target and keeps it while it stays valid. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected @Nullable LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    protected int unseenMemoryTicks = 60;

    public TargetGoal setUnseenMemoryTicks(int ticks) {
        this.unseenMemoryTicks = ticks;
        return this;
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null) t = targetMob;
        // mustSee and unseenMemoryTicks are never read in this stub. Minecraft's class ends the
        // goal once the target stays out of sight longer than that memory.
        if (t == null || !t.isAlive() || !mob.canAttack(t)) return false;
        double d = getFollowDistance();
        if (mob.distanceToSqr(t) > d * d) return false;
        mob.setTarget(t);
        return true;
    }

    @Override
    public void start() {
        mob.setTarget(targetMob);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
