/** Stand-in for Minecraft's MobEffectInstance: only what this mod uses; not the real library. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** An active effect: which, for how long, how strong. */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance copy) {
        this(copy.effect, copy.duration, copy.amplifier, copy.ambient, copy.visible, copy.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect == other || effect.equals(other);
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    /** Takes the stronger or longer of the two; true when this changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // When a stronger effect arrives, the weaker one's remaining time is simply dropped; the
        // game's MobEffectInstance keeps a weaker but longer effect as a hidden effect that takes
        // over once the stronger one ends.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterDurationThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    /** One tick of the effect on the entity; false when it has run out. */
    public boolean tick(LivingEntity entity) {
        if (duration == 0) return false;
        if (entity.level() instanceof ServerLevel level) applyPeriodic(level, entity);
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    private void applyPeriodic(ServerLevel level, LivingEntity entity) {
        int interval;
        // Only regeneration, poison and wither act per tick in this stub, with their intervals
        // written here; in the game each effect ticks through its own MobEffect, so hunger,
        // saturation and others also act.
        if (effect == MobEffects.REGENERATION) {
            interval = 50 >> amplifier;
            if (interval == 0 || duration % interval == 0) entity.heal(1.0F);
        } else if (effect == MobEffects.POISON) {
            interval = 25 >> amplifier;
            if ((interval == 0 || duration % interval == 0) && entity.getHealth() > 1.0F) {
                DamageSource s = entity.damageSources().magic();
                entity.hurtServer(level, s, 1.0F);
            }
        } else if (effect == MobEffects.WITHER) {
            interval = 40 >> amplifier;
            if (interval == 0 || duration % interval == 0) entity.hurtServer(level, entity.damageSources().wither(), 1.0F);
        }
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        return Integer.compare(other.amplifier, amplifier);
    }

    @Override
    public String toString() {
        return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
