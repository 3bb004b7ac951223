/*
 * Spawns a crowned lair ruler in the overworld through a shared helper, then ends it in two ways
 * and reads the rest time recorded for its lair. The helper checks that crowning multiplies the
 * plain maximum health by the spec's health factor and leaves the mob at full health before it is
 * added to the level. Rest times are read from a map attached to the level, keyed by "ruler" plus
 * the lair number, and compared against the current game time plus the expected delay.
 */
package com.pelvanor.tempest.entity.cave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.world.gen.caverns.LairKind;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** A lair's ruler is a crowned resident; its lair rests for the spec's time after it falls, a minute if it is lost. */
class LairRulerTest {
    /**
     * The plain maximum is read before crowning so the multiplier can be checked: with a plain 20
     * and a factor of 3, the crowned mob must show a maximum of 60 and be at 60 health.
     */
    private static Mob ruler(ServerLevel level, LairKind kind, long lair, double x) {
        Mob m = (Mob) LairRulers.residentType(kind).create(level, EntitySpawnReason.NATURAL);
        m.snapTo(x, 65, 16000, 0, 0);
        float plain = m.getMaxHealth();
        LairRulers.crown(m, kind, lair);
        assertEquals(plain * LairRulers.SPECS.get(kind).health(), m.getMaxHealth(), 0.01);
        assertEquals(m.getMaxHealth(), m.getHealth());
        level.addFreshEntity(m);
        return m;
    }

    private static Long rest(ServerLevel level, long lair) {
        // With no map attached, the empty default map is used, so a lair without a rest gives null
        // rather than throwing.
        return level.getAttachedOrElse(LairRulers.RESTS, Map.<String, Long>of()).get("ruler" + lair);
    }

    @Test
    void aSlainRulersLairRestsForItsSpecsTime() {
        ServerLevel level = Game.get().server().overworld();
        Mob m = ruler(level, LairKind.BAT_ROOST, 424242L, 16000);
        assertSame(LairKind.BAT_ROOST, LairRulers.rulerOf(m));

        // A million points kill the ruler in one blow, and no tick runs before the check, so the
        // rest must be recorded during the death itself.
        m.hurtServer(level, level.damageSources().generic(), 1.0E6F);

        assertEquals(level.getGameTime() + LairRulers.SPECS.get(LairKind.BAT_ROOST).rest(), rest(level, 424242L));
    }

    @Test
    void aRulerLostWithoutDyingRestsItsLairAMinute() {
        ServerLevel level = Game.get().server().overworld();
        Mob m = ruler(level, LairKind.SPIDER_CHASM, 434343L, 16010);
        // Discarding removes the ruler without a death, and the following tick is when the loss is
        // noticed and the minute is counted from.
        m.discard();
        Game.tick(1);
        assertEquals(level.getGameTime() + LairRulers.LOST_REST, rest(level, 434343L), "counted from the tick it was lost");
    }
}
