/** Stand-in for Minecraft's NonTameRandomTargetGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import org.jspecify.annotations.Nullable;

/** Hunts the class while the animal is untamed. */
public class NonTameRandomTargetGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T> {
    private final TamableAnimal tamableMob;

    public NonTameRandomTargetGoal(TamableAnimal mob, Class<T> targetType, boolean mustSee, TargetingConditions.@Nullable Selector selector) {
        super(mob, targetType, 10, mustSee, false, selector);
        this.tamableMob = mob;
    }

    @Override
    public boolean canUse() {
        return !tamableMob.isTame() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        return !tamableMob.isTame() && super.canContinueToUse();
    }
}
