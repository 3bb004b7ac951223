/** Stand-in for Minecraft's BodyRotationControl: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Keeps a mob's body turned within reach of its head. */
public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void clientTick() {
        double dx = mob.getX() - mob.xo;
        double dz = mob.getZ() - mob.zo;
        if (dx * dx + dz * dz > 2.5E-7) {
            mob.yBodyRot = mob.getYRot();
            return;
        }
        float d = MoveControl.wrapDegrees(mob.yHeadRot - mob.yBodyRot);
        float max = mob.getMaxHeadYRot();
        if (d > max) mob.yBodyRot = mob.yHeadRot - max;
        else if (d < -max) mob.yBodyRot = mob.yHeadRot + max;
    }
}
