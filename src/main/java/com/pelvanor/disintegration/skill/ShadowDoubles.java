/*
 * Spawns two shadow doubles at the caster's sides. Each double falls back to a spot behind the
 * caster when its side spot is blocked. The whole summon is refused when the pair would push the
 * caster past MAX.
 */
package com.pelvanor.disintegration.skill;

import com.pelvanor.disintegration.ModSounds;
import com.pelvanor.disintegration.entity.ModEntities;
import com.pelvanor.disintegration.entity.ShadowDouble;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Summons a pair of the caster's {@link ModEntities#SHADOW_DOUBLE}s beside
 * them, each with a limited life, up to {@link #MAX} at once.
 */
final class ShadowDoubles {

    static final int LIFE = 600; // 30 s

    /** Doubles a caster may levy at once. */
    static final int MAX = 4;

    private static final int RISE_DELAY = 2;
    /**
     * Age at which the aura effect is sent for each double.
     */
    private static final int AURA_AT = 8;

    private ShadowDoubles() {}

    static boolean summon(ServerPlayer player) {
        ServerLevel level = player.level();
        int have = Summons.count(player, ModEntities.SHADOW_DOUBLE);
        // Both doubles are counted in advance: with 3 out, 3 + 2 = 5 exceeds 4 and the cast fails,
        // while with 2 out it proceeds.
        if (have + 2 > MAX) {
            Skills.fail(player, Component.translatable("skill.disintegration.too_many"));
            return false;
        }
        Vec3 dir = SkillFx.horizontalLook(player);
        int made = 0;
        // Runs twice, once for side -1 and once for side 1.
        for (int side = -1; side <= 1; side += 2) {
            // Turns the flat look direction by ±1.9 radians and places each double 1.5 blocks out
            // along it.
            Vec3 at = player.position().add(SkillFx.rotateY(dir, side * 1.9).scale(1.5));
            // Blocked beside the caster: try behind them instead.
            if (!level.noCollision(ModEntities.SHADOW_DOUBLE.getSpawnAABB(at.x, at.y, at.z))) {
                // Side -1 lands 1.2 blocks behind and side 1 lands 2.8 blocks behind, so the two
                // fallbacks never share a spot.
                at = player.position().add(dir.scale(-1.2 - 0.8 * (side + 1)));
            }
            // Still blocked behind as well, so this double is skipped.
            if (!level.noCollision(ModEntities.SHADOW_DOUBLE.getSpawnAABB(at.x, at.y, at.z))) continue;
            ShadowDouble shadow = Summons.spawn(player, ModEntities.SHADOW_DOUBLE, at, LIFE,
                    s -> s.copy(player));
            if (shadow == null) continue;
            made++;
            Vfx.at(level, Vfx.Kind.SHADOW_STEP, at).entity(shadow)
                    .dir(player.position().subtract(at))
                    .param(3).life(22).send();
            SkillEffects.every(AURA_AT, age -> {
                // The callback returns false until age reaches AURA_AT, then sends the aura once
                // if the double still lives and returns true.
                if (age < AURA_AT) return false;
                if (shadow.isAlive()) {
                    Vfx.at(level, Vfx.Kind.AURA, shadow.position()).entity(shadow)
                            .seed(7).life(LIFE - 8).send();
                }
                return true;
            });
        }
        SkillFx.cue(level, player.position(), ModSounds.SHADOW_RISE, 1.2f);
        SkillFx.cue(level, player.position(), ModSounds.ILLUSION, 1.0f, 0.8f);
        // The sounds play regardless, but the cast only succeeds if at least one double was made.
        return made > 0;
    }
}
