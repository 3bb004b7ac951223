/*
 * Opens a test dialogue from the server for a human player before each test, and checks the
 * client's dialogue screen. A reply and a choice refill the same screen instance, and Esc closes
 * it and ends the talk on the server. A close message for a different session number is ignored.
 * The after-each hook ends the talk, clears the test flag and closes any screen, so each test
 * starts with no dialogue.
 */
package com.pelvanor.tempest.client.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.story.Dialogue;
import com.pelvanor.tempest.story.StoryState;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C12: the server's lines open the dialogue box and refill it; Esc ends the talk; a close ends only its own session. */
class StoryClientTest {

    private static DialogueScreen box() {
        // Fails unless the dialogue screen is open, and returns it.
        return assertInstanceOf(DialogueScreen.class, Client.mc().gui.screen());
    }

    @BeforeEach
    void talking() {
        Client.as("human");
        // Three ticks let the server's first line open the box on the client.
        Game.type("/story open pelvanor_tempest:test_choices", 3);
    }

    @AfterEach
    void close() {
        Dialogue.close(Client.player());
        // Clears the story flag the test dialogue uses, so each test runs on the same story state.
        StoryState.setFlag(Client.player(), "test_said_yes", false);
        Game.tick(2);
        Client.closeScreen();
    }

    @Test
    void aReplyRefillsTheSameBoxAndEscEndsTheTalk() {
        DialogueScreen box = box();
        // The box does not pause the game, so server ticks go on while it is open.
        assertFalse(box.isPauseScreen());
        Game.type("key 257", 0); // Enter: the whole line at once
        Game.type("key 49", 0); // "Yes", the first numbered choice, leads on
        Game.tick(3);
        // The next line must reach the existing box, not a newly opened screen.
        assertSame(box, box(), "the next line arrives in the open box");

        Game.type("key 256", 0); // Esc
        Game.tick(3);
        assertNull(Client.mc().gui.screen());
        // Esc ends the talk on the server as well as closing the screen.
        assertFalse(Dialogue.isTalking(Client.player()));
    }

    @Test
    void aCloseForAnotherSessionLeavesTheBoxOpen() {
        int session = box().session();
        // A session number one above the open one belongs to no open talk, so the box must ignore
        // it.
        ServerPlayNetworking.send(Client.player(), new Dialogue.CloseS2C(session + 1));
        Game.tick(2);
        assertSame(session, box().session());
        assertTrue(Dialogue.isTalking(Client.player()));

        // A close from the server for the right session does close the box.
        Dialogue.close(Client.player());
        Game.tick(2);
        assertNull(Client.mc().gui.screen());
    }
}
