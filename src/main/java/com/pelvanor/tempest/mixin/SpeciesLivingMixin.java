/*
 * Species perks, looked up through Reincarnation on every call, change incoming magic damage, the
 * heal/harm inversion, summon drops and which mob effects can land on a LivingEntity. No hook
 * keeps state. When the entity lacks the matching perk or is not summoned, vanilla's own result
 * stands.
 */
package com.pelvanor.tempest.mixin;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.skill.SkillDamageSource;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Species riders on the living-entity gates: Magic Nullification eases
 * skill magic, Undead standing flips to undead healing, summons never drop
 * rewards, and the undead physiology (poison immunity, potion flips).
 */
@Mixin(LivingEntity.class)
public class SpeciesLivingMixin {

	/**
	 * Runs at the start of hurtServer and rewrites the damage amount argument before any vanilla
	 * reduction sees it.
	 */
	@ModifyVariable(method = "hurtServer", at = @At("HEAD"),
			argsOnly = true)
	private float tempest$magicNullification(float amount, ServerLevel level, DamageSource source) {
		// Three kinds count as magic: any SkillDamageSource, anything in the witch-resistant
		// damage tag, and the disintegration damage type.
		boolean magic = source instanceof SkillDamageSource
				|| source.is(DamageTypeTags.WITCH_RESISTANT_TO)
				|| source.is(PelvanorTempest.DISINTEGRATION_DAMAGE);
		// With the perk, an 8.0 magic hit reaches vanilla as 4.0; non-magic sources pass through
		// unchanged.
		if (magic && Reincarnation.has((LivingEntity) (Object) this,
				Species.Perk.MAGIC_NULLIFICATION)) {
			return amount * 0.5F; // the nullification eases, not cancels
		}
		return amount;
	}

	/** Undead inversion: healing and harm swap. */
	@Inject(method = "isInvertedHealAndHarm", at = @At("HEAD"), cancellable = true)
	private void tempest$undead(CallbackInfoReturnable<Boolean> cir) {
		// Only ever forces true; without the perk vanilla's own answer is kept.
		if (Reincarnation.has((LivingEntity) (Object) this, Species.Perk.UNDEAD)) {
			cir.setReturnValue(true);
		}
	}

	/**
	 * Summoned entities give neither loot nor experience; all others fall through to vanilla's
	 * checks.
	 */
	@Inject(method = "shouldDropLoot", at = @At("HEAD"), cancellable = true)
	private void tempest$summonLoot(ServerLevel level, CallbackInfoReturnable<Boolean> cir) {
		if (Summons.isSummoned((LivingEntity) (Object) this)) cir.setReturnValue(false);
	}

	@Inject(method = "shouldDropExperience", at = @At("HEAD"), cancellable = true)
	private void tempest$summonExperience(CallbackInfoReturnable<Boolean> cir) {
		if (Summons.isSummoned((LivingEntity) (Object) this)) cir.setReturnValue(false);
	}

	@Inject(method = "canBeAffected", at = @At("HEAD"), cancellable = true)
	private void tempest$immunities(MobEffectInstance effect, CallbackInfoReturnable<Boolean> cir) {
		LivingEntity self = (LivingEntity) (Object) this;
		// An entity without a species skips every immunity check, so vanilla decides.
		Species species = Reincarnation.species(self);
		if (species == null) return;
		boolean undead = Reincarnation.has(self, Species.Perk.UNDEAD);
		boolean stomach = Reincarnation.has(self, Species.Perk.IRON_STOMACH);
		// Poison is refused under Undead, Iron Stomach or Poison Immune, Hunger only under Iron
		// Stomach, and Wither and Regeneration under Undead; returning false stops the effect from
		// being applied.
		if ((effect.is(MobEffects.POISON) && (undead || stomach
				|| Reincarnation.has(self, Species.Perk.POISON_IMMUNE)))
				|| (effect.is(MobEffects.HUNGER) && stomach)
				|| ((effect.is(MobEffects.WITHER) || effect.is(MobEffects.REGENERATION)) && undead)) {
			cir.setReturnValue(false);
		}
	}
}
