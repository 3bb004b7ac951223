/** Stand-in for Minecraft's LookControl: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.control;

import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns a mob's head toward what it looks at. */
public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z);
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), getWantedY(entity), entity.getZ());
    }

    public void setLookAt(Entity entity, float yawSpeed, float pitchSpeed) {
        setLookAt(entity.getX(), getWantedY(entity), entity.getZ(), yawSpeed, pitchSpeed);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot());
    }

    public void setLookAt(double x, double y, double z, float yawSpeed, float pitchSpeed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yawSpeed;
        this.xMaxRotAngle = pitchSpeed;
        this.lookAtCooldown = 2;
    }

    /**
     * Unlike Minecraft's, this tick does not end by clamping the head yaw to within getMaxHeadYRot
     * of the body while the mob's navigation is still running.
     */
    public void tick() {
        if (resetXRotOnTick()) mob.setXRot(0.0F);
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            getYRotD().ifPresent(y -> mob.yHeadRot = rotateTowards(mob.yHeadRot, y, yMaxRotSpeed));
            getXRotD().ifPresent(x -> mob.setXRot(rotateTowards(mob.getXRot(), x, xMaxRotAngle)));
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
    }

    protected boolean resetXRotOnTick() {
        return true;
    }

    public boolean isLookingAtTarget() {
        return lookAtCooldown > 0;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    protected Optional<Float> getXRotD() {
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getEyeY();
        double dz = wantedZ - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) <= 1.0E-5 && Math.abs(h) <= 1.0E-5 ? Optional.empty()
                : Optional.of((float) (-(Math.atan2(dy, h) * 180.0 / Math.PI)));
    }

    protected Optional<Float> getYRotD() {
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        return Math.abs(dz) <= 1.0E-5 && Math.abs(dx) <= 1.0E-5 ? Optional.empty()
                : Optional.of((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
    }

    protected float rotateTowards(float from, float to, float max) {
        float d = MoveControl.wrapDegrees(to - from);
        return from + Math.max(-max, Math.min(max, d));
    }

    private static double getWantedY(Entity entity) {
        return entity instanceof LivingEntity ? entity.getEyeY() : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0;
    }
}
