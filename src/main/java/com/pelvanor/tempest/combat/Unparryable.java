package com.pelvanor.tempest.combat;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.skill.SkillDamageSource;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Which hits can't be parried: magic, explosions, fire and shield-bypassing damage,
 * plus direct hits from {@link #big} non-player creatures (tagged {@code #tempest:unparryable}
 * or oversized).
 */
public final class Unparryable {
	/**
	 * Any entity type in this tag counts as big, whatever its size.
	 */
	public static final TagKey<EntityType<?>> TAG =
		TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("unparryable"));

	/**
	 * Either threshold alone is enough, and both are inclusive. A mob 2.6 tall but 0.6 wide still
	 * counts.
	 */
	private static final float BIG_HEIGHT = 2.6f;
	private static final float BIG_WIDTH = 1.8f;

	private Unparryable() {
	}

	/** Skill damage, witch-resisted damage or disintegration. */
	public static boolean magic(DamageSource source) {
		// Any SkillDamageSource counts here, whatever damage type it carries.
		return source instanceof SkillDamageSource || source.is(DamageTypeTags.WITCH_RESISTANT_TO)
			|| source.is(PelvanorTempest.DISINTEGRATION_DAMAGE);
	}

	/** Whether this hit can't be parried. */
	public static boolean test(DamageSource source, @Nullable Entity attacker) {
		// Type-based checks come first and ignore the attacker, so they hold even when attacker is
		// null.
		if (magic(source)) return true;
		if (source.is(DamageTypeTags.IS_EXPLOSION)
			|| source.is(DamageTypeTags.IS_FIRE)
			|| source.is(DamageTypeTags.BYPASSES_SHIELD)) return true;
		// Only direct hits count. A projectile fired by a big mob has a different direct entity,
		// so its hit stays parryable. A null or non-living attacker gives false.
		return attacker instanceof LivingEntity living
			&& source.getDirectEntity() == attacker && big(living);
	}

	public static boolean big(LivingEntity e) {
		// Players are never big, even if tagged or oversized.
		if (e instanceof Player) return false;
		return e.typeHolder().is(TAG) || e.getBbHeight() >= BIG_HEIGHT || e.getBbWidth() >= BIG_WIDTH;
	}
}
