package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.entity.ModEntities;
import com.pelvanor.tempest.entity.ShadowDouble;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Summons two shadow doubles copying the caster, one on each side,
 * refused when that would exceed {@link #MAX} doubles. */
final class ShadowDoubles {
    static final int LIFE = 600;
    /** The most shadow doubles a player may have at once. */
    static final int MAX = 4;
    private static final int RISE_DELAY = 2;
    private static final int AURA_AT = 8; // ticks after spawning before the aura starts

    private ShadowDoubles() {}

    static boolean summon(ServerPlayer p) {
        ServerLevel l = p.level();
        // Both doubles must fit under the cap, so the summon is refused once 3 already exist, even
        // though one more would fit.
        if (Summons.count(p, ModEntities.SHADOW_DOUBLE) + 2 > MAX) {
            Skills.fail(p, Component.translatable("skill.pelvanor_tempest.too_many"));
            return false;
        }
        Vec3 dir = SkillFx.horizontalLook(p);
        // One double on each side; if that spot is blocked, try behind the caster.
        int made = 0;
        for (int side = -1; side <= 1; side += 2) {
            // Sides -1 and +1 rotate the look by ∓1.9 and place each double 1.5 blocks out.
            Vec3 at = p.position().add(SkillFx.rotateY(dir, side * 1.9).scale(1.5));
            if (!l.noCollision(ModEntities.SHADOW_DOUBLE.getSpawnAABB(at.x, at.y, at.z)))
                at = p.position().add(dir.scale(-1.2 - 0.8 * (side + 1)));
            // A side blocked at both spots is skipped, and the other side may still spawn.
            if (!l.noCollision(ModEntities.SHADOW_DOUBLE.getSpawnAABB(at.x, at.y, at.z))) continue;
            ShadowDouble copy = Summons.spawn(p, ModEntities.SHADOW_DOUBLE, at, LIFE,
                d -> d.copy(p));
            if (copy == null) continue;
            made++;
            Vfx.at(l, Vfx.Kind.SHADOW_STEP, at)
                .entity(copy).dir(p.position().subtract(at)).param(3).life(22).send();
            SkillEffects.every(AURA_AT, age -> {
                if (age < AURA_AT) return false;
                if (copy.isAlive()) Vfx.at(l,
                    Vfx.Kind.AURA, copy.position()).entity(copy).seed(7).life(LIFE - AURA_AT).send();
                return true;
            });
        }
        SkillFx.cue(l, p.position(), ModSounds.SHADOW_RISE, 1.2f);
        SkillFx.cue(l, p.position(), ModSounds.ILLUSION, 1.0f, 0.8f);
        // The sounds play even when no double spawned; the cast only counts as done if one did.
        return made > 0;
    }
}
