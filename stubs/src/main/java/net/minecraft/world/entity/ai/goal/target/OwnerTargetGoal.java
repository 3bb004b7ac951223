/** Stand-in helper (no game class): what the two owner-target goal stand-ins share; not the game. */
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;

/** A tame animal targets the mob its owner last fought (as the given getters read it), once per fight. */
abstract class OwnerTargetGoal extends TargetGoal {
    private final TamableAnimal tameAnimal;
    private final Function<LivingEntity, LivingEntity> lastMob;
    private final ToIntFunction<LivingEntity> lastTimestamp;
    private int timestamp;

    OwnerTargetGoal(TamableAnimal tameAnimal, Function<LivingEntity, LivingEntity> lastMob,
            ToIntFunction<LivingEntity> lastTimestamp) {
        super(tameAnimal, false);
        this.tameAnimal = tameAnimal;
        this.lastMob = lastMob;
        this.lastTimestamp = lastTimestamp;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) return false;
        LivingEntity owner = tameAnimal.getOwner();
        if (owner == null) return false;
        targetMob = lastMob.apply(owner);
        return targetMob != null && lastTimestamp.applyAsInt(owner) != timestamp && tameAnimal.wantsToAttack(targetMob, owner);
    }

    @Override
    public void start() {
        LivingEntity owner = tameAnimal.getOwner();
        if (owner != null) timestamp = lastTimestamp.applyAsInt(owner);
        super.start();
    }
}
