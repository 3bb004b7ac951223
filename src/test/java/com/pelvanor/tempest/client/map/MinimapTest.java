/*
 * Checks that the minimap's window tracks the player's block and freezes while the map is switched
 * off or the chat is open. cleanUp turns the minimap back on and closes any screen, so a failed
 * test cannot leave it frozen.
 */
package com.pelvanor.tempest.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import net.minecraft.client.gui.screens.ChatScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C7: the minimap's 128-block window follows the player, and stays still while hidden. */
class MinimapTest {

    @AfterEach
    void cleanUp() {
        Minimap.enabled = true;
        Client.closeScreen();
    }

    @Test
    void theWindowIsCentredOnThePlayerAndFollows() {
        Client.as("human");
        Client.player().snapTo(10.5, 65, 10.5, 0f, 0f);
        Game.tick(3);
        // The window's corner is the player's block minus half the window's width. At x = 10.5
        // that is 10 − BLOCKS/2, which is −54 for a 128-block window.
        assertEquals(10 - Minimap.BLOCKS / 2, Minimap.window().x0());
        assertEquals(10 - Minimap.BLOCKS / 2, Minimap.window().z0());

        Client.player().snapTo(60.5, 65, 10.5, 0f, 0f);
        Game.tick(3);
        assertEquals(60 - Minimap.BLOCKS / 2, Minimap.window().x0());
    }

    @Test
    void switchedOffOrUnderTheChatTheMapDoesNotFollow() {
        Client.player().snapTo(0.5, 65, 0.5, 0f, 0f);
        Game.tick(3);
        int x0 = Minimap.window().x0();

        Minimap.enabled = false;
        Client.player().snapTo(30.5, 65, 0.5, 0f, 0f);
        Game.tick(3);
        assertEquals(x0, Minimap.window().x0());

        Minimap.enabled = true;
        // Chat opens while the player is still at 30.5, so the window keeps its old corner while
        // the chat is open.
        Client.mc().setScreen(new ChatScreen("", false));
        Game.tick(3);
        assertEquals(x0, Minimap.window().x0());
    }
}
