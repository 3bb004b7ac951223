package com.pelvanor.tempest.combat;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.ifrit.IfritBoss;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * Sound cues that change for fire bodies.
 * <p>
 * An entity counts as a fire body when its type is in the {@code fire_bodies} entity type tag;
 * adding one is a tag entry, not a new call.
 */
public final class BodyCues {
	public static final TagKey<EntityType<?>> FIRE_BODIES =
			TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("fire_bodies"));

	private BodyCues() {}

	public static boolean fire(@Nullable Entity e) {
		// Goes by the tag, so a data pack can change which entities count without code.
		return e != null && e.typeHolder().is(FIRE_BODIES);
	}

	/** The nullify cue for a fire body; null otherwise. */
	public static @Nullable SoundEvent nullified(@Nullable Entity body) {
		// Null lets the caller keep its default cue.
		return fire(body) ? ModSounds.IFRIT_BLOW_THROUGH : null;
	}

	/** The guard-break cue for a fire body; null otherwise. */
	public static @Nullable SoundEvent guardBreak(@Nullable Entity body) {
		return fire(body) ? IfritBoss.SOUND_WHOOSH : null;
	}
}
