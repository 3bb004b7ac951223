/** Stand-in for Fabric API's ServerLivingEntityEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Damage and death of living entities on the server; the host's hurt and die paths invoke them. */
public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {
    }

    /** The first listener returning false cancels the damage; later ones are not called. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = Event.create(AllowDamage.class, ls -> (entity, source, amount) -> {
        for (AllowDamage l : ls) if (!l.allowDamage(entity, source, amount)) return false;
        return true;
    });
    public static final Event<AfterDamage> AFTER_DAMAGE = Event.create(AfterDamage.class,
            ls -> (entity, source, base, taken, blocked) -> {
                for (AfterDamage l : ls) l.afterDamage(entity, source, base, taken, blocked);
            });
    /** The first listener returning false keeps the entity alive; later ones are not called. */
    public static final Event<AllowDeath> ALLOW_DEATH = Event.create(AllowDeath.class, ls -> (entity, source, amount) -> {
        for (AllowDeath l : ls) if (!l.allowDeath(entity, source, amount)) return false;
        return true;
    });
    public static final Event<AfterDeath> AFTER_DEATH = Event.create(AfterDeath.class, ls -> (entity, source) -> {
        for (AfterDeath l : ls) l.afterDeath(entity, source);
    });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    @FunctionalInterface
    public interface AllowDeath {
        boolean allowDeath(LivingEntity entity, DamageSource damageSource, float damageAmount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource damageSource);
    }
}
