/** Stand-in for Minecraft's BreedGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import org.jspecify.annotations.Nullable;

/** An animal in love walks to a partner in love and breeds. */
public class BreedGoal extends Goal {
    protected final Animal animal;
    private final Class<? extends Animal> partnerClass;
    protected @Nullable Animal partner;
    private int loveTime;
    private final double speedModifier;

    public BreedGoal(Animal animal, double speed) {
        this(animal, speed, animal.getClass());
    }

    public BreedGoal(Animal animal, double speed, Class<? extends Animal> partnerClass) {
        this.animal = animal;
        this.speedModifier = speed;
        this.partnerClass = partnerClass;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!animal.isInLove()) return false;
        partner = null;
        double best = Double.MAX_VALUE;
        for (Animal a : animal.level().getEntitiesOfClass(partnerClass, animal.getBoundingBox().inflate(8.0), a -> a != animal)) {
            if (animal.canMate(a) && !a.isPanicking()) {
                double d = animal.distanceToSqr(a);
                if (d < best) {
                    best = d;
                    partner = a;
                }
            }
        }
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Minecraft's check also ends breeding once the partner is panicking; this one does not.
        return partner != null && partner.isAlive() && partner.isInLove() && loveTime < 60;
    }

    @Override
    public void stop() {
        partner = null;
        loveTime = 0;
    }

    @Override
    public void tick() {
        if (partner == null) return;
        animal.getLookControl().setLookAt(partner, 10.0F, animal.getMaxHeadXRot());
        animal.getNavigation().moveTo(partner, speedModifier);
        loveTime++;
        if (loveTime >= adjustedTickDelay(60) && animal.distanceToSqr(partner) < 9.0 && animal.level() instanceof ServerLevel level) {
            animal.spawnChildFromBreeding(level, partner);
        }
    }
}
