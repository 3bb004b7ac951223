/** Stand-in for Minecraft's OwnerHurtTargetGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** A tame animal targets whatever its owner hurt. */
public class OwnerHurtTargetGoal extends OwnerTargetGoal {
    public OwnerHurtTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal, LivingEntity::getLastHurtMob, LivingEntity::getLastHurtMobTimestamp);
    }
}
