/*
 * Types /species commands for the local player and reads the stored result through Reincarnation
 * and Evolution, resetting the species after each test. Game.type returns the feedback as a list
 * of keys, so a test checks for the reborn or unknown messages by key. The tests cover setting and
 * resetting a species, refusing unknown species and genders, storing and clearing the look value,
 * stepping tiers up to the top, and setting or adding EP.
 */
package com.pelvanor.tempest.species;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.species.SpeciesScreen;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /species set, reset, gender, evolve and ep. */
class SpeciesCommandTest {

    @AfterEach
    void cleanUp() {
        Game.type("/species reset Player", 1);
    }

    @Test
    void setMakesThePlayerThatSpeciesAtTheFirstTier() {
        List<String> sent = Game.type("/species set Player slime", 1);
        assertEquals(Species.SLIME, Reincarnation.species(player()));
        assertEquals(0, Evolution.tier(player()));
        assertTrue(sent.contains("species.pelvanor_tempest.reborn"), sent::toString);

        // The screen is cleared first, so the picker seen afterwards must have been opened because
        // of the reset.
        Game.get().client().setScreen(null);
        // Two ticks give the server's request for a species time to put the picker up on the
        // client.
        Game.type("/species reset Player", 2);
        assertNull(Reincarnation.species(player()));
        assertTrue(Game.get().client().gui.screen() instanceof SpeciesScreen, () -> String.valueOf(Game.get().client().gui.screen()));
    }

    @Test
    void unknownSpeciesOrGenderChangesNothing() {
        Game.type("/species set Player goblin", 1);
        Game.type("/species gender Player female", 1);
        List<String> sent = Game.type("/species set Player teapot", 1);
        assertTrue(sent.contains("commands.pelvanor_tempest.species.unknown"), sent::toString);
        sent = Game.type("/species gender Player teapot", 1);
        assertTrue(sent.contains("commands.pelvanor_tempest.species.gender.unknown"), sent::toString);
        // Both refusals leave the goblin and the female gender that were set just before.
        assertEquals(Species.GOBLIN, Reincarnation.species(player()));
        assertEquals("female", player().getAttached(Reincarnation.GENDER));
    }

    @Test
    void lookIsStoredAndZeroClearsIt() {
        Game.type("/species look Player 7", 1);
        assertEquals(7, player().getAttached(Reincarnation.LOOK));
        Game.type("/species look Player 0", 1);
        // Zero removes the look attachment instead of storing a zero.
        assertNull(player().getAttached(Reincarnation.LOOK));
    }

    @Test
    void evolveStepsOneTierUpAndStopsAtTheTop() {
        Game.type("/species set Player goblin", 1);
        Game.type("/species evolve Player", 1);
        assertEquals(1, Evolution.tier(player()));
        int top = Evolution.maxTier(Species.GOBLIN);
        // Evolve with a tier number jumps straight to that tier, and one more plain evolve at the
        // top must leave the tier there.
        Game.type("/species evolve Player " + top, 1);
        Game.type("/species evolve Player", 1);
        assertEquals(top, Evolution.tier(player()));
    }

    @Test
    void epSetIsTakenAsIsAndAddCountsFromTheTierEntryUpToItsCeiling() {
        Game.type("/species set Player goblin", 1);
        Game.type("/species ep Player set 40", 1);
        // Set stores the number exactly as given.
        assertEquals(40, Evolution.ep(player()));
        Game.type("/species ep Player add 5", 1);
        // Add counts from the tier's entry EP and ignores the 40 set before, so a tier entry of 10
        // would give 15.
        assertEquals(EpScale.enter(Species.GOBLIN, 0) + 5, Evolution.ep(player()));
        Game.type("/species ep Player add 2000000000", 1);
        // Adding two billion is held at the tier's ceiling.
        assertEquals(EpScale.ceiling(Species.GOBLIN, 0), Evolution.ep(player()));
    }
}
