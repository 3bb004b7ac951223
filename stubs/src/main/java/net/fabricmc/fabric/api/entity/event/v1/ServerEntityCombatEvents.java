/** Stand-in for Fabric API's ServerEntityCombatEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** An entity killing another on the server; the host's death path invokes it. */
public final class ServerEntityCombatEvents {
    private ServerEntityCombatEvents() {
    }

    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = Event.create(AfterKilledOtherEntity.class,
            ls -> (level, entity, killed, source) -> {
                for (AfterKilledOtherEntity l : ls) l.afterKilledOtherEntity(level, entity, killed, source);
            });

    @FunctionalInterface
    public interface AfterKilledOtherEntity {
        void afterKilledOtherEntity(ServerLevel level, Entity entity, LivingEntity killedEntity, DamageSource source);
    }
}
