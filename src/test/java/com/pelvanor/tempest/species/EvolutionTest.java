/*
 * Tests the growth of a species through the species screen and through kills, with the local
 * player reset to a tier-zero goblin and any screen closed before each test. The screen test opens
 * the screen with its key and clicks the evolution tab and then the Evolve button at the widgets'
 * positions. It then checks the tier and the refilled pool. The kill test gives EP to the player
 * for its own kill and for a kill by its tamed wolf. A packet test sends Evolve directly with too
 * little EP to check that the server refuses it itself.
 */
package com.pelvanor.tempest.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.species.SpeciesScreen;
import com.pelvanor.tempest.entity.beast.BeastsA;
import com.pelvanor.tempest.entity.beast.Direwolf;
import com.pelvanor.tempest.entity.beast.JuraBeasts;
import com.pelvanor.tempest.entity.beast.KnightSpider;
import com.pelvanor.tempest.skill.Skills;
import java.util.Comparator;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The species screen's Evolve button, re-checked by the server, and the EP that kills bring. */
class EvolutionTest {

    @BeforeEach
    void freshGoblin() {
        var screen = Game.get().client().gui.screen();
        if (screen != null) screen.onClose();
        ServerPlayer p = Hands.player();
        Reincarnation.reset(p);
        Reincarnation.reincarnate(p, Species.GOBLIN);
        Game.tick(1);
    }

    @Test
    void theEvolveButtonMovesUpExactlyOneTierEvenWithEpForMore() {
        ServerPlayer p = Hands.player();
        // The EP is enough for tier 3, so a click that reaches only tier 1 proves the button
        // climbs a single step.
        Evolution.setEp(p, Evolution.epRequired(Species.GOBLIN, 3));
        Game.type("key key.pelvanor_tempest.species", 2);
        SpeciesScreen screen = assertInstanceOf(SpeciesScreen.class, Game.get().client().gui.screen());
        // tabCenter gives the tab's middle as x then y, and the click is typed there.
        float[] tab = screen.tabCenter(SpeciesScreen.Tab.EVOLUTION);
        Game.type("click " + tab[0] + " " + tab[1], 0);
        // Done, Evolve and the options, left to right.
        AbstractWidget evolve = screen.children().stream()
                .sorted(Comparator.comparingInt(AbstractWidget::getX)).toList().get(1);
        // The click is two pixels inside the button's top-left corner, so it lands on the button
        // itself.
        Game.type("click " + (evolve.getX() + 2) + " " + (evolve.getY() + 2), 2);
        assertEquals(1, Evolution.tier(p));
        // Evolving refills the pool of the new form.
        assertEquals(Evolution.maxMagicules(Species.GOBLIN, 1, Evolution.ep(p)), Skills.magicules(p), 0.001f);
    }

    @Test
    void aKillGrowsTheKillerAndAPetsKillItsOwner() {
        ServerPlayer p = Hands.player();
        ServerLevel level = p.level();
        int ep = Evolution.ep(p);
        KnightSpider foe = JuraBeasts.KNIGHT_SPIDER.spawn(level, p.blockPosition().east(2), EntitySpawnReason.COMMAND);
        // A thousand damage from a player source kills the spider and credits the player, and one
        // tick lets the EP be awarded.
        foe.hurtServer(level, level.damageSources().playerAttack(p), 1000f);
        Game.tick(1);
        int afterOwnKill = Evolution.ep(p);
        assertTrue(afterOwnKill > ep, ep + " -> " + afterOwnKill);

        Direwolf wolf = BeastsA.DIREWOLF.spawn(level, p.blockPosition().west(2), EntitySpawnReason.COMMAND);
        // Taming ties the wolf to the player, so the EP from the wolf's kill must go to its owner
        // on top of the earlier gain.
        wolf.tame(p);
        foe = JuraBeasts.KNIGHT_SPIDER.spawn(level, p.blockPosition().east(2), EntitySpawnReason.COMMAND);
        foe.hurtServer(level, level.damageSources().mobAttack(wolf), 1000f);
        Game.tick(1);
        assertTrue(Evolution.ep(p) > afterOwnKill, afterOwnKill + " -> " + Evolution.ep(p));
        wolf.discard();
    }

    @Test
    void evolveWithoutTheEpIsRefused() {
        ServerPlayer p = Hands.player();
        // One EP short of tier 1, so the server must keep the goblin at tier 0 even though the
        // packet skips the button.
        Evolution.setEp(p, Evolution.epRequired(Species.GOBLIN, 1) - 1);
        ClientPlayNetworking.send(Evolution.EvolveC2S.INSTANCE);
        Game.tick(2);
        assertEquals(0, Evolution.tier(p));
    }
}
