/*
 * Damage source for skill hits that records which skill dealt the damage and builds a death
 * message naming the victim, the caster and the skill.
 */
package com.pelvanor.tempest.skill;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Damage source for a skill hit; its death message names the victim, the caster and the skill. */
public final class SkillDamageSource extends DamageSource {

    public final Skill skill;

    SkillDamageSource(Holder<DamageType> type, Entity caster, Skill skill) {
        // The caster is passed as both the direct entity and the causing entity.
        super(type, caster, caster);
        this.skill = skill;
    }

    @Override
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        Entity caster = getEntity();
        // The arguments are the victim, the caster (or a literal ? when there is none) and the
        // translated skill name, in that order.
        return Component.translatable("death.attack.pelvanor_tempest.skill",
                victim.getDisplayName(),
                caster == null ? Component.literal("?") : caster.getDisplayName(),
                Component.translatable(skill.nameKey()));
    }
}
