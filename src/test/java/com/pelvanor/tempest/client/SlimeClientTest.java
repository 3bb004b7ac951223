package com.pelvanor.tempest.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.SlimeForm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C1: the slime-form key asks the server to toggle the form, for a slime only. */
class SlimeClientTest {

    @AfterEach
    void backToHuman() {
        Client.as("human");
    }

    @Test
    void theFormKeyTakesASlimeOutOfItsFormAndBack() {
        Client.as("slime"); // reborn a slime, in slime form
        assertTrue(SlimeForm.isSlime(Client.local()));
        Game.type("key key.pelvanor_tempest.slime_form", 3);
        assertFalse(SlimeForm.isSlime(Client.player()));
        assertFalse(SlimeForm.isSlime(Client.local()), "the client's player follows");

        Game.type("key key.pelvanor_tempest.slime_form", 3);
        assertTrue(SlimeForm.isSlime(Client.player()));
    }

    @Test
    void theFormKeyDoesNothingForAnotherSpecies() {
        Client.as("human");
        Game.type("key key.pelvanor_tempest.slime_form", 3);
        assertFalse(SlimeForm.isSlime(Client.player()));
    }
}
