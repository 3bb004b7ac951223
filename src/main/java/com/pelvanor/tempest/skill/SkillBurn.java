package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Sets an entity on fire with a skill-specific flame effect. The {@code SKILL_BURN} effect is only
 *  sent on the server and only when the entity actually caught fire, lasting for its remaining fire ticks. */
public final class SkillBurn {

    /**
     * The ordinal is sent as the effect parameter, so reordering or inserting styles changes the
     * numbers sent for existing styles.
     */
    public enum Style { BLACK_FLAME, DRAGON, NUCLEAR, FOX, ELEMENT }

    private SkillBurn() {}

    public static void ignite(Entity e, float seconds, Style style) {
        e.igniteForSeconds(seconds);
        // Checked after igniting, so an entity that did not catch fire sends nothing.
        if (!(e.level() instanceof ServerLevel level) || !e.isOnFire()) return;
        // The life is floored at 1 tick so the effect is never sent with zero or negative length.
        Vfx.at(level, Vfx.Kind.SKILL_BURN, e.position())
           .entity(e).param(style.ordinal())
           .life(Math.max(1, e.getRemainingFireTicks())).send();
    }
}
