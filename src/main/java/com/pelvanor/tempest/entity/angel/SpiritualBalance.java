package com.pelvanor.tempest.entity.angel;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * Damage multipliers between the spiritual factions: angels, daemons,
 * elementals and phantoms, plus holy damage against undead.
 *
 * <p>Membership comes from entity-type tags; angels also include every
 * {@link AngelMob}.
 */
public final class SpiritualBalance {

    private SpiritualBalance() {}

    public static final TagKey<EntityType<?>> ANGELS =
            TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("angels"));
    public static final TagKey<EntityType<?>> DAEMONS =
            TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("daemons"));
    /**
     * Elementals are the entity types in the daemon_banes tag.
     */
    public static final TagKey<EntityType<?>> ELEMENTALS =
            TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("daemon_banes"));
    public static final TagKey<EntityType<?>> PHANTOMS =
            TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("phantoms"));

    /** Favoured matchup. */
    public static final float STRONG = 1.25F;
    /** Unfavoured matchup. */
    public static final float WEAK = 0.75F;
    /** Elementals against daemons. */
    public static final float BANE = 1.5F;
    /** Angels against undead. */
    public static final float HOLY_ON_UNDEAD = 1.5F;

    /** True for any {@link AngelMob} or entity tagged as an angel. */
    public static boolean angel(@Nullable Entity e) {
        return e != null && (e instanceof AngelMob || e.typeHolder().is(ANGELS));
    }

    public static boolean daemon(@Nullable Entity e) {
        return e != null && e.typeHolder().is(DAEMONS);
    }

    public static boolean elemental(@Nullable Entity e) {
        return e != null && e.typeHolder().is(ELEMENTALS);
    }

    public static boolean phantom(@Nullable Entity e) {
        return e != null && e.typeHolder().is(PHANTOMS);
    }

    /** True when the target is an angel, in which case {@link #outgoing} applies no factor. */
    public static boolean appliesOnTarget(@Nullable Entity target) {
        // outgoing uses this to skip factor for angel targets, so factor's daemon- and
        // elemental-versus-angel values reach only direct callers of factor.
        return angel(target);
    }

    /**
     * Multiplier for attacker striking target. Neutral matchups and missing
     * entities give 1.
     */
    public static float factor(@Nullable Entity attacker, @Nullable Entity target) {
        if (attacker == null || target == null) return 1.0F;
        // Angel membership is checked first, so an entity in several faction tags is judged by the
        // first matching branch.
        if (angel(attacker)) {
            if (daemon(target)) return WEAK;
            if (elemental(target) || phantom(target)) return STRONG;
            return target.typeHolder().is(EntityTypeTags.UNDEAD) ? HOLY_ON_UNDEAD : 1.0F;
        }
        if (daemon(attacker)) {
            if (angel(target)) return STRONG;
            return elemental(target) ? WEAK : 1.0F;
        }
        // Elementals have no entry against phantoms or undead. Those matchups fall through to 1.
        if (elemental(attacker)) {
            if (daemon(target)) return BANE;
            if (angel(target)) return WEAK;
        }
        return 1.0F;
    }

    /** Multiplier for a hit; 1 when the target is an angel. */
    public static float outgoing(@Nullable Entity attacker, @Nullable Entity target) {
        return appliesOnTarget(target) ? 1.0F : factor(attacker, target);
    }

    /** Multiplier for an angel hitting the target; 1 for no target. */
    public static float angelHits(@Nullable Entity target) {
        return target == null ? 1.0F : factorAngel(target);
    }

    /**
     * Must stay in step with the angel branch of factor. For any non-null target, angelHits equals
     * factor(angel, target).
     */
    private static float factorAngel(Entity target) {
        if (daemon(target)) return WEAK;
        if (elemental(target) || phantom(target)) return STRONG;
        return target.typeHolder().is(EntityTypeTags.UNDEAD) ? HOLY_ON_UNDEAD : 1.0F;
    }
}
