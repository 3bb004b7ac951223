/** Stand-in for Minecraft's OwnerHurtByTargetGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** A tame animal targets whoever hurt its owner. */
public class OwnerHurtByTargetGoal extends OwnerTargetGoal {
    public OwnerHurtByTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal, LivingEntity::getLastHurtByMob, LivingEntity::getLastHurtByMobTimestamp);
    }
}
