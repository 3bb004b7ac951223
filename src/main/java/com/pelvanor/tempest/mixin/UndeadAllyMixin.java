package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.skill.SkillEffects;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Undead mobs do not target an entity with Undead Ally unless it was the
 * last to hurt them; on the server, SkillEffects may also veto a target.
 */
@Mixin(Mob.class)
public class UndeadAllyMixin {

	@Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
	private void tempest$undeadAlly(LivingEntity target, CallbackInfo ci) {
		Mob self = (Mob) (Object) this;
		// A null target, which clears targeting, is never blocked by this check. The mob may still
		// retaliate against the ally that last hurt it.
		if (target != null && self.is(EntityTypeTags.UNDEAD)
				&& Reincarnation.has(target, Species.Perk.UNDEAD_ALLY)
				&& self.getLastHurtByMob() != target) {
			ci.cancel();
			return;
		}
		// canTarget is consulted on the server only, including for a null target. Client-side
		// calls skip it.
		if (!self.level().isClientSide()
				&& !SkillEffects.canTarget(self, target)) {
			ci.cancel();
		}
	}
}
