package com.pelvanor.tempest.client.title;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import org.junit.jupiter.api.Test;

/**
 * C23: leaving the world goes back to the title screen, the Tempest title swapped in for the game's; the game runs on
 * with the title up until its quit button is clicked.
 */
class TitleSwapTest {
    @Test
    void quittingTheWorldOpensTheTempestTitleWhichStaysUntilItsQuitButton() {
        Game.type("quit", 0);
        TempestTitleScreen title = assertInstanceOf(TempestTitleScreen.class, Game.get().client().gui.screen());
        Game.tick(20);
        assertSame(title, Game.get().client().gui.screen());
        assertTrue(Game.get().running());

        Game.type("click 260 190", 1); // Quit
        assertFalse(Game.get().running());
    }
}
