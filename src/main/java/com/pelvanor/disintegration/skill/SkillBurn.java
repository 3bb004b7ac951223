package com.pelvanor.disintegration.skill;

import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Sets an entity on fire and sends a burn effect in the skill's style that
 * lasts as long as the entity's remaining fire ticks.
 */
public final class SkillBurn {

    /**
     * The ordinal goes out as the effect parameter, so reordering these changes which style is
     * drawn.
     */
    public enum Style {
        BLACK_FLAME, DRAGON, NUCLEAR,
        FOX,
        ELEMENT
    }

    private SkillBurn() {}

    public static void ignite(Entity e, float seconds, Style style) {
        e.igniteForSeconds(seconds);
        // If the entity did not catch fire, no effect is sent. The effect lasts the remaining fire
        // ticks, never less than one.
        if (e.level() instanceof ServerLevel level && e.isOnFire()) {
            Vfx.at(level, Vfx.Kind.SKILL_BURN, e.position()).entity(e)
                    .param(style.ordinal())
                    .life(Math.max(1, e.getRemainingFireTicks())).send();
        }
    }
}
