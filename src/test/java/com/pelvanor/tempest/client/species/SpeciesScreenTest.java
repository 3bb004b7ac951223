/*
 * Opens the species menu with its key and works it through the client's typed commands, reading
 * the open screen through a helper that fails unless a SpeciesScreen is up. It checks that a
 * chosen race lets the key close the menu, and that a player without a race gets the menu once
 * another screen closes and cannot close it with the key. It also checks that a reminder comes up
 * within 400 ticks, and that on the skills tab clicks and digit keys fill and clear loadout slots.
 */
package com.pelvanor.tempest.client.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.client.map.WorldMapScreen;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C5: the species key opens the menu and closes it again once a race is chosen; the skills tab fills the slots. */
class SpeciesScreenTest {

    @AfterEach
    void cleanUp() {
        // Ends each test as a human, which has a race, so a later test is not held in the forced
        // menu.
        Client.as("human");
    }

    private static SpeciesScreen screen() {
        // Fails the test unless the open screen is the species screen, and returns it typed.
        return assertInstanceOf(SpeciesScreen.class, Client.mc().gui.screen());
    }

    private static void click(float[] at, int button) {
        // The click command takes the point's x and y and the mouse button (0 left, 1 right), with
        // no ticks after it.
        Game.type("click " + at[0] + " " + at[1] + " " + button, 0);
    }

    @Test
    void theKeyOpensTheMenuAndClosesItAgain() {
        Client.as("goblin");
        Game.type("key 75", 1); // K, the key's default
        assertEquals(SpeciesScreen.Tab.RACE, screen().tab());
        // With a race chosen, the same key closes the open menu.
        Game.type("key key.pelvanor_tempest.species", 1);
        assertNull(Client.mc().gui.screen());
    }

    @Test
    void withoutARaceTheMenuComesUpOnceTheScreenOpenClosesAndTheKeyDoesNotCloseIt() {
        Game.type("key key.pelvanor_tempest.world_map", 1);
        // The reset takes the race away, and the server's request waits while the map is open.
        Game.type("/species reset Player", 3); // the server asks for the choice: it waits for the open map
        assertInstanceOf(WorldMapScreen.class, Client.mc().gui.screen());
        Client.closeScreen();
        // Closing the map lets the waiting menu open at its intro step.
        assertEquals(SpeciesScreen.Step.INTRO, screen().step());
        Game.type("key key.pelvanor_tempest.species", 1);
        // The helper fails if the key closed the menu, so this checks that it stayed open.
        screen();
        Client.closeScreen();

        // The gold reminder names the key, once every 400 ticks until a race is chosen.
        String reminder = Component.translatable("species.pelvanor_tempest.reminder",
                SpeciesClient.MENU.getTranslatedKeyMessage()).getString();
        // The reminder text is built from the key's current binding, and the 400 ticks cover one
        // reminder period.
        List<String> shown = Game.tick(400);
        assertTrue(shown.contains(reminder), shown::toString);
    }

    @Test
    void onTheSkillsTabAClickOrADigitSlotsTheSkillAndARightClickClearsIt() {
        Client.as("human");
        Game.type("key key.pelvanor_tempest.species", 1);
        click(screen().tabCenter(SpeciesScreen.Tab.SKILLS), 0);
        assertEquals(SpeciesScreen.Tab.SKILLS, screen().tab());
        Skill first = Skills.known(Client.local()).getFirst();

        // A left click on key box 6 puts the first known skill into slot index 6.
        click(screen().keyBoxCenter(6), 0);
        Game.tick(2);
        assertEquals(first.id, Skills.loadout(Client.player()).slots().get(6));

        Game.type("key 56", 2); // digit 8: the eighth slot
        // The eighth slot is index 7, so the same skill is now in two slots.
        assertEquals(first.id, Skills.loadout(Client.player()).slots().get(7));

        // A right click clears slot 7 back to the empty id.
        click(screen().keyBoxCenter(7), 1);
        Game.tick(2);
        assertEquals("", Skills.loadout(Client.player()).slots().get(7));
    }
}
