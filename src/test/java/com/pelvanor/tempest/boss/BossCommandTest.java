/*
 * Drives the /boss command with Game.type and reads bosses back by scanning the overworld for
 * BossMob entities that are not removed. The tests cover spawning at the operator, skipping the
 * intro, choosing a phase, and reset restoring dormancy and full health. They also cover reset
 * clearing Peliod's souls, the check report for an unreadable definition, refusal of a non-boss
 * id, and the 96-block reach. After each test every boss left is discarded and one tick runs.
 */
package com.pelvanor.tempest.boss;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.boss.zelanus.Peliod;
import com.pelvanor.tempest.cutscene.Cutscenes;
import com.pelvanor.tempest.entity.insect.InsectoidMob;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /boss spawn, skipintro, phase, reset and the nearest-boss rule. */
class BossCommandTest {
    private static ServerLevel level() {
        return Game.get().server().overworld();
    }

    private static List<BossMob> bosses() {
        List<BossMob> out = new ArrayList<>();
        // Only bosses that are not removed count, so a boss discarded earlier in the same tick is
        // not found again.
        for (Entity e : level().getAllEntities()) if (e instanceof BossMob b && !b.isRemoved()) out.add(b);
        return out;
    }

    /**
     * Counts every entity of any kind that is not removed, so a refused spawn can be shown to add
     * nothing at all.
     */
    private static long living() {
        long n = 0;
        for (Entity e : level().getAllEntities()) if (!e.isRemoved()) n++;
        return n;
    }

    @AfterEach
    void cleanUp() {
        // Every boss is discarded whatever its state, so the next test's bosses() starts from
        // none.
        bosses().forEach(Entity::discard);
        Game.tick(1);
    }

    @Test
    void spawnArmsABossWhereTheOperatorStandsAndPhaseAndResetDriveIt() {
        Game.type("/boss spawn ifrit", 1);
        List<BossMob> found = bosses();
        assertEquals(1, found.size());
        BossMob ifrit = found.getFirst();
        assertEquals("command", ifrit.origin());
        // The anchor matches the operator's exact position, not a block position.
        assertEquals(Game.get().server().getPlayerList().getPlayers().getFirst().position(), ifrit.anchor());
        // bosses/ifrit.json gives her an intro, then three phases.
        assertEquals(BossMob.State.INTRO, ifrit.state());
        assertTrue(Cutscenes.isPlaying(player()));
        Game.type("/boss skipintro", 1);
        assertEquals(BossMob.State.FIGHT, ifrit.state());
        assertFalse(Cutscenes.isPlaying(player()));
        Game.type("/boss phase 1", 1);
        assertEquals(1, ifrit.phase());
        // Phase 1 maps to the definition's key ending in "copies".
        assertEquals("boss.pelvanor_tempest.ifrit.phase.copies", ifrit.def().phaseKey(ifrit.phase()));

        Game.type("/boss reset", 1);
        assertEquals(BossMob.State.DORMANT, ifrit.state());
        // Reset heals the boss back to its maximum health.
        assertEquals(ifrit.getMaxHealth(), ifrit.getHealth());
    }

    @Test
    void resetForgetsTheSoulsOfAFailedAttempt() {
        Game.type("/boss spawn peliod", 1);
        Game.type("/boss skipintro", 1);
        Peliod peliod = (Peliod) bosses().getFirst();
        peliod.testMove("birth", player());
        Game.tick(20);
        // The brood count is taken with the boss calmed, after twenty ticks of the birth move.
        peliod.testCalm(true);
        int born = peliod.broodAlive();
        assertTrue(born > 0);
        // Kills every insectoid within 48 blocks of the boss's box, which takes in the brood that
        // was counted.
        level().getEntitiesOfClass(InsectoidMob.class, peliod.getBoundingBox().inflate(48), e -> true).forEach(e -> e.kill(level()));
        Game.tick(10);
        // Each brood member killed adds one soul, so the soul count equals the brood count taken
        // before the kill.
        assertEquals(born, peliod.souls());

        Game.type("/boss reset", 1);
        // The next attempt's Zelanus is handed only that attempt's souls.
        assertEquals(0, peliod.souls());
    }

    @Test
    void checkReportsADefinitionThatCannotBeRead() {
        List<String> sent = Game.type("/boss check", 1);
        // The summary line is built from Bosses.all() and Bosses.errors(), so it holds whatever
        // number of definitions loaded.
        assertTrue(sent.contains(Bosses.all().size() + " bosses, " + Bosses.errors().size() + " problems"), sent::toString);
        assertTrue(sent.stream().anyMatch(s -> s.contains("bosses/t1_broken.json: file: can't be read")), sent::toString);
        // A definition file that fails to read leaves no definition under its id.
        assertNull(Bosses.def(Identifier.fromNamespaceAndPath("pelvanor_tempest", "t1_broken")));
    }

    @Test
    void onlyABossMaySpawnAndOnlyANearOneIsDriven() {
        long before = living();
        List<String> sent = Game.type("/boss spawn goblin_villager", 1);
        assertTrue(sent.contains("No boss goblin_villager"), sent::toString);
        // The refused spawn leaves the entity count as it was.
        assertEquals(before, living());

        // The spawn uses explicit coordinates. The reset must then find no boss in reach, so this
        // relies on the operator standing more than 96 blocks from x 300.
        Game.type("/boss spawn ifrit 300 65 0", 1);
        sent = Game.type("/boss reset", 1);
        assertTrue(sent.contains("No boss within 96 blocks"), sent::toString);
        // The out-of-reach boss is left untouched, still in its intro.
        assertEquals(BossMob.State.INTRO, bosses().getFirst().state());
    }
}
