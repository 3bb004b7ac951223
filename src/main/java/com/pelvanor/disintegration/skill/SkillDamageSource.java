/*
 * Damage source that names its skill. It passes the caster as both the direct and the causing
 * entity. Its death message fills the victim, the caster and the skill's translated name into one
 * translation key.
 */
package com.pelvanor.disintegration.skill;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Skill damage identifies its caster and carries the skill it came from, so
 * the death message names both.
 */
public final class SkillDamageSource extends DamageSource {

    public final Skill skill;

    SkillDamageSource(Holder<DamageType> type, Entity caster, Skill skill) {
        // The caster fills both entity slots, so kills are credited to them even for effects that
        // hit from afar.
        super(type, caster, caster);
        this.skill = skill;
    }

    @Override
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        Entity caster = getEntity();
        return Component.translatable("death.attack.disintegration.skill",
                victim.getDisplayName(),
                caster == null ? Component.literal("?") : caster.getDisplayName(),
                Component.translatable(skill.nameKey()));
    }
}
