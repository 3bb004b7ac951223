package com.pelvanor.tempest.client.title;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.pelvanor.tempest.Game;
import org.junit.jupiter.api.Test;

/** C23: leaving the world goes back to the title screen, and the Tempest title is swapped in for the game's. */
class TitleSwapTest {
    @Test
    void quittingTheWorldOpensTheTempestTitle() {
        Game.type("quit", 0);
        assertInstanceOf(TempestTitleScreen.class, Game.get().client().gui.screen());
    }
}
