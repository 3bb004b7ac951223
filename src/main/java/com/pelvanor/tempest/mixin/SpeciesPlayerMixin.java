package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Player-specific species riders: the Appetite and Fast Learner multipliers.
 */
@Mixin(Player.class)
public class SpeciesPlayerMixin {

	/** Appetite: food exhaustion scales with the species' hunger factor. */
	@ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"),
			argsOnly = true)
	private float tempest$appetite(float amount) {
		Species species = Reincarnation.species((Player) (Object) this);
		// Example: a hunger factor of 2.0 turns 0.1 exhaustion into 0.2.
		return species == null ? amount : amount * species.hunger;
	}

	/** Fast Learner: experience gained is multiplied, fractions rolled. */
	@ModifyVariable(method = "giveExperiencePoints", at = @At("HEAD"),
			argsOnly = true)
	private int tempest$fastLearner(int amount) {
		Player self = (Player) (Object) this;
		// Zero and negative amounts pass through unscaled.
		if (amount <= 0 || !Reincarnation.has(self, Species.Perk.FAST_LEARNER)) return amount;
		float boosted = amount * 1.5F;
		int whole = (int) boosted;
		// The fraction becomes the chance of one extra point. For example, 3 points gives 4.5,
		// which is 4 plus a 50% chance of 5, so the average is exactly 1.5 times.
		return self.getRandom().nextFloat() < boosted - whole ? whole + 1 : whole;
	}
}
