/** Stand-in for Minecraft's HurtByTargetGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import org.jspecify.annotations.Nullable;

/** Targets whoever last hurt the mob (unless of an ignored class), and may rouse nearby mobs of its kind. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private boolean alertSameType;
    private Class<?> @Nullable [] toIgnoreAlert;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        // Minecraft's class also skips player attackers when the universal anger game rule is on.
        // This stub has no such check.
        if (attacker == null || mob.getLastHurtByMobTimestamp() == timestamp) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isInstance(attacker)) return false;
        return mob.canAttack(attacker) && !mob.isAlliedTo(attacker);
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public void start() {
        targetMob = mob.getLastHurtByMob();
        timestamp = mob.getLastHurtByMobTimestamp();
        // Minecraft's class raises unseenMemoryTicks to 300 here. This stub keeps TargetGoal's 60.
        super.start();
        if (alertSameType && targetMob != null) alertOthers();
    }

    protected void alertOthers() {
        double d = getFollowDistance();
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(d, 10.0, d), e -> true)) {
            if (other == mob || other.getTarget() != null || other.isAlliedTo(targetMob)) continue;
            boolean ignored = false;
            if (toIgnoreAlert != null) for (Class<?> c : toIgnoreAlert) if (c.isInstance(other)) ignored = true;
            if (!ignored) alertOther(other, targetMob);
        }
    }

    protected void alertOther(Mob other, LivingEntity target) {
        other.setTarget(target);
    }
}
