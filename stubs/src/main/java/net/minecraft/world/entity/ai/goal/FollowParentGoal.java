/** Stand-in for Minecraft's FollowParentGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.animal.Animal;
import org.jspecify.annotations.Nullable;

/** A baby follows the nearest adult of its kind. */
public class FollowParentGoal extends Goal {
    private final Animal animal;
    private @Nullable Animal parent;
    private final double speedModifier;
    private int timeToRecalcPath;

    public FollowParentGoal(Animal animal, double speed) {
        this.animal = animal;
        this.speedModifier = speed;
    }

    @Override
    public boolean canUse() {
        if (animal.getAge() >= 0) return false;
        parent = null;
        double best = Double.MAX_VALUE;
        for (Animal a : animal.level().getEntitiesOfClass(animal.getClass(), animal.getBoundingBox().inflate(8.0, 4.0, 8.0), a -> a.getAge() >= 0)) {
            double d = animal.distanceToSqr(a);
            if (d <= best) {
                best = d;
                parent = a;
            }
        }
        return parent != null && best >= 9.0;
    }

    @Override
    public boolean canContinueToUse() {
        if (animal.getAge() >= 0 || parent == null || !parent.isAlive()) return false;
        double d = animal.distanceToSqr(parent);
        return d >= 9.0 && d <= 256.0;
    }

    @Override
    public void start() {
        timeToRecalcPath = 0;
    }

    @Override
    public void stop() {
        parent = null;
    }

    @Override
    public void tick() {
        if (--timeToRecalcPath <= 0 && parent != null) {
            timeToRecalcPath = adjustedTickDelay(10);
            animal.getNavigation().moveTo(parent, speedModifier);
        }
    }
}
