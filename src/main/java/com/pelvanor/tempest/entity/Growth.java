package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Growth: scales a growing mob's size and attack damage with its age, through transient
 * attribute modifiers.
 */
public final class Growth {

    public static final Identifier ID = PelvanorTempest.id("growth");

    /**
     * The scale is rounded to this step, so the modifier and hitbox are only rewritten when the
     * size actually changes by a visible amount.
     */
    private static final float STEP = 0.01F;

    /**
     * An entity built to grow: its freshly-born size as a fraction of the adult's.
     */
    public interface Grows {

        float babyScale();
    }

    private Growth() {
    }

    /** How far toward adulthood the mob is: 0 at birth, 1 once it is grown. */
    public static float progress(AgeableMob mob) {
        int age = mob.getAge();
        if (age >= 0) {
            return 1.0F;
        }
        // Baby ages are negative and count up toward 0. An age of -24000 gives 0, -12000 gives
        // 0.5, and anything below -24000 clamps to 0.
        return Mth.clamp(1.0F - age / -24_000.0F, 0.0F, 1.0F);
    }

    /**
     * The size an entity born at {@code atBirth} has reached at {@code progress}: a linear
     * blend up to 1.
     */
    public static float scale(float atBirth, float progress) {
        // For example, atBirth 0.5 at progress 0.5 gives 0.75. At progress 1 the result is always
        // 1.
        return atBirth + (1.0F - atBirth) * Mth.clamp(progress, 0.0F, 1.0F);
    }

    /**
     * Bring {@code mob}'s size and damage modifiers in line with its age, or remove them once it
     * is grown. Server side only; the hitbox is refreshed only when the scale changed.
     */
    public static void update(AgeableMob mob, float atBirth) {
        if (mob.level().isClientSide()) {
            return;
        }
        // Adults always get 1, which removes both modifiers.
        float s = mob.isBaby() ? scale(atBirth, progress(mob)) : 1.0F;
        // A scale of 0.7463 rounds to 0.75, so small age ticks do not rewrite the modifier or
        // resize the hitbox.
        s = Math.round(s / STEP) * STEP;
        if (apply(mob, Attributes.SCALE, s)) {
            mob.refreshDimensions();
        }
        // Attack damage grows with the body.
        apply(mob, Attributes.ATTACK_DAMAGE, s);
    }

    /**
     * Adds, updates or removes the growth modifier; returns whether anything changed. At full
     * size the modifier is removed rather than held at zero.
     */
    private static boolean apply(LivingEntity mob, Holder<Attribute> attribute, float s) {
        AttributeInstance inst = mob.getAttribute(attribute);
        if (inst == null) {
            return false;
        }
        AttributeModifier now = inst.getModifier(ID);
        // The threshold absorbs float error from the rounding step. The return value is true only
        // if a modifier was actually removed.
        if (s >= 0.9999F) {
            return now != null && inst.removeModifier(ID);
        }
        // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount). A scale of 0.75 stores
        // -0.25, which gives 0.75 times the value.
        double want = s - 1.0;
        // When the modifier already matches within 1e-4, nothing is rewritten and false is
        // returned.
        if (now != null && Math.abs(now.amount() - want) <= 1.0E-4) {
            return false;
        }
        inst.addOrUpdateTransientModifier(new AttributeModifier(
                ID, want, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        return true;
    }

    /** The {@code SCALE} attribute and its modifiers on {@code e}, for diagnosis. */
    public static String describe(LivingEntity e) {
        var inst = e.getAttribute(Attributes.SCALE);
        if (inst == null) {
            return "no scale attribute";
        }
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT,
                "scale base %.3f value %.3f getScale %.3f box %.2fx%.2f mods [",
                inst.getBaseValue(), inst.getValue(), e.getScale(), e.getBbWidth(), e.getBbHeight()));
        for (var m : inst.getModifiers()) {
            out.append(String.format(Locale.ROOT, " %s %+.3f %s", m.id(), m.amount(), m.operation()));
        }
        return out.append(" ]").toString();
    }

    /** The entity's current growth size multiple: 1 when no growth modifier is present. */
    public static float size(LivingEntity e) {
        var inst = e.getAttribute(Attributes.SCALE);
        var m = inst == null ? null : inst.getModifier(ID);
        // This reverses the stored amount: -0.25 gives 0.75.
        return m == null ? 1.0F : (float) (1.0 + m.amount());
    }

    /**
     * The multiplier on an entity's earned ep: size squared for entities that grow, 1 otherwise.
     */
    public static double epFactor(LivingEntity e) {
        if (!(e instanceof Grows)) {
            return 1.0;
        }
        double s = size(e);
        // A wasp-free example: a grower at size 0.75 earns 0.5625 times the ep, and 0.5 earns a
        // quarter.
        return s * s;
    }
}
