/*
 * Adjusts incoming damage on the server by comparing attacker and target EP through EpScale.
 * modify first applies attacker pressure. For physical hits it then either zeroes or resists them,
 * and finally it caps hits on players when the attacker is a creature. allowDamage applies the
 * same nullification test as a yes/no decision and plays the target's cue. A hit counts as
 * creature-involved whenever at least one side is not a player.
 */
package com.pelvanor.tempest.species;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.BodyCues;
import com.pelvanor.tempest.skill.SkillDamageSource;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side damage scaling by EP (see {@link EpScale}): attacker pressure, physical
 * nullification and resistance, and a per-hit cap for creature hits on players.
 */
public final class Toughness {

    private Toughness() {
    }

    public static float modify(LivingEntity target, DamageSource source, float amount) {
        // Zero or negative damage, client-side calls and damage that bypasses invulnerability pass
        // through unchanged.
        if (amount <= 0.0F || target.level().isClientSide() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        long targetEp = EpScale.epOf(target);
        // Only a living causing entity other than the target counts as an attacker, so
        // self-inflicted and environmental damage skip pressure.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity a && a != target ? a : null;
        boolean creature = attacker != null && steep(attacker, target);
        long attackerEp = attacker == null ? 0L : EpScale.epOf(attacker);
        float out = amount;
        if (attacker != null) {
            out *= (float) pressure(attackerEp, targetEp, creature);
        }
        if (physical(source)) {
            // Creature hits are resisted by the EP gap between the sides; player-versus-player
            // hits are resisted by the target's EP alone.
            long gauge = creature ? EpScale.gapEp(attackerEp, targetEp) : targetEp;
            if (nullifies(target)) {
                // Nullified unless a far stronger creature coats its hit.
                if (!creature || !EpScale.coats(attackerEp, targetEp)) {
                    return 0.0F;
                }
                // A coated hit gets through a nullifying body but is still reduced as if resisted.
                out = EpScale.resist(out, gauge);
            } else if (resists(target)) {
                out = EpScale.resist(out, gauge);
            }
        }
        // Caps a creature hit on a player at the larger of amount times pressureMax and hitCap
        // times max health. With, say, pressureMax 2, hitCap 0.25 and 20 max health, a 10-damage
        // hit may deal at most max(20, 5) = 20.
        if (creature && target instanceof Player) {
            out = Math.min(out,
                    (float) Math.max(amount * EpScale.TOUGHNESS.pressureMax(),
                            EpScale.TOUGHNESS.hitCap() * target.getMaxHealth()));
        }
        return out;
    }

    public static double pressure(LivingEntity attacker, LivingEntity target) {
        return pressure(EpScale.epOf(attacker), EpScale.epOf(target), steep(attacker, target));
    }

    /** True unless both sides are players. */
    public static boolean steep(LivingEntity attacker, LivingEntity target) {
        return !(attacker instanceof Player) || !(target instanceof Player);
    }

    private static double pressure(long attackerEp, long targetEp, boolean creature) {
        return creature ? EpScale.creaturePressure(attackerEp, targetEp) : EpScale.pressure(attackerEp, targetEp);
    }

    /**
     * Mirrors the coating test in modify, so allowDamage lets through exactly the nullified hits
     * that modify resists instead of zeroing.
     */
    static boolean coated(LivingEntity target, DamageSource source) {
        return source.getEntity() instanceof LivingEntity a
                && (a != target && steep(a, target) && EpScale.coats(EpScale.epOf(a), EpScale.epOf(target)));
    }

    /** Whether the damage is a physical hit from an entity. */
    public static boolean physical(DamageSource source) {
        // Damage with neither a causing nor a direct entity is never physical. Otherwise, skill,
        // witch-resisted, fire, freezing, explosion and disintegration damage are excluded.
        if (source.getEntity() == null && source.getDirectEntity() == null) {
            return false;
        }
        return !(source instanceof SkillDamageSource) && !source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                && !source.is(DamageTypeTags.IS_FIRE) && !source.is(DamageTypeTags.IS_FREEZING)
                && !source.is(DamageTypeTags.IS_EXPLOSION) && !source.is(PelvanorTempest.DISINTEGRATION_DAMAGE);
    }

    /** Cancels a nullified physical hit, playing the target's cue if it has one. */
    public static boolean allowDamage(LivingEntity target, DamageSource source, float amount) {
        if (!target.level().isClientSide() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && physical(source)
                && nullifies(target) && !coated(target, source)) {
            SoundEvent cue = BodyCues.nullified(target);
            if (cue != null) {
                Vec3 at = target.getBoundingBox().getCenter();
                // Plays at the hit box centre, with the pitch varied between 0.9 and 1.1.
                target.level().playSound(null, at.x, at.y, at.z, cue, target.getSoundSource(), 1.0F,
                        0.9F + target.getRandom().nextFloat() * 0.2F);
            }
            return false;
        }
        return true;
    }

    /**
     * Reincarnated entities decide by their species perk; others decide by their EpScale creature
     * entry, and entities without an entry never nullify.
     */
    public static boolean nullifies(LivingEntity target) {
        if (Reincarnation.species(target) != null) {
            return Reincarnation.has(target, Species.Perk.PHYSICAL_NULLIFICATION);
        }
        EpScale.Creature c = EpScale.creature(target.getType());
        return c != null && c.nullify();
    }

    /**
     * Same lookup as nullifies, but for the resistance perk or flag.
     */
    public static boolean resists(LivingEntity target) {
        if (Reincarnation.species(target) != null) {
            return Reincarnation.has(target, Species.Perk.PHYSICAL_RESISTANCE);
        }
        EpScale.Creature c = EpScale.creature(target.getType());
        return c != null && c.resist();
    }
}
