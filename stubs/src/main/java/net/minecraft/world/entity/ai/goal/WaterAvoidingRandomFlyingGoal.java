/** Stand-in for Minecraft's WaterAvoidingRandomFlyingGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Flies to random spots, up and down included. */
public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speed) {
        super(mob, speed);
    }

    @Override
    protected @Nullable Vec3 getPosition() {
        return DefaultRandomPos.getPos(mob, 8, 7);
    }
}
