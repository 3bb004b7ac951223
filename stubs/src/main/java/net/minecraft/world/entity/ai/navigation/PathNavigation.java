/** Stand-in for Minecraft's PathNavigation: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Walks a mob toward a target point in a straight line (the stand-in has no path finder), through its move control. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected @Nullable Vec3 target;
    protected @Nullable Entity targetEntity;
    protected double speedModifier;
    protected boolean canFloat;
    protected float maxDistanceToWaypoint = 0.5F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true; the real method returns false when no path to the point is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speed;
        return true;
    }

    /**
     * Accuracy is ignored here, unlike the real method.
     */
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        return moveTo(x, y, z, speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        boolean ok = moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        this.targetEntity = entity;
        return ok;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public void stop() {
        target = null;
        targetEntity = null;
    }

    public boolean isDone() {
        return target == null;
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public @Nullable Vec3 getTargetPos() {
        return target;
    }

    public void tick() {
        if (target == null) return;
        if (targetEntity != null) {
            if (!targetEntity.isAlive()) {
                stop();
                return;
            }
            target = targetEntity.position();
        }
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        double dy = target.y - mob.getY();
        double reach = Math.max(maxDistanceToWaypoint, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < (canMoveVertically() ? reach : 1.5)) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }

    protected boolean canMoveVertically() {
        return false;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    /**
     * Always true here; the real method checks the block below.
     */
    public boolean isStableDestination(net.minecraft.core.BlockPos pos) {
        return true;
    }
}
