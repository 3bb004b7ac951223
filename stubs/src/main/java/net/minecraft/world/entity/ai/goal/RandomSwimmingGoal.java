/** Stand-in for Minecraft's RandomSwimmingGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Swims to random spots. */
public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(PathfinderMob mob, double speed, int interval) {
        super(mob, speed, interval);
    }

    @Override
    protected @Nullable Vec3 getPosition() {
        return DefaultRandomPos.getPos(mob, 10, 7);
    }
}
