package com.pelvanor.tempest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.SlimeForm;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C1: the slime-form key asks the server to toggle the form, for a slime only, and the client times the morph. */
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

        Game.type("key 71", 3); // G, the key's default
        assertTrue(SlimeForm.isSlime(Client.player()));
    }

    @Test
    void theFormKeyDoesNothingForAnotherSpecies() {
        Client.as("human");
        Game.type("key key.pelvanor_tempest.slime_form", 3);
        assertFalse(SlimeForm.isSlime(Client.player()));
    }

    @Test
    void theMorphPopsInAndTheRingFadesOutOnTheClientsOwnClock() throws InterruptedException {
        Client.as("slime");
        LivingEntityRenderState state = new LivingEntityRenderState();
        Game.type("key key.pelvanor_tempest.slime_form", 2); // out of the form, read on the tick that sees it
        SlimeClient.Info leaving = SlimeClient.info(Client.local(), state);
        assertFalse(leaving.slime());
        assertTrue(leaving.ring() >= 0, "the ring still plays as the body leaves");
        Thread.sleep(600);
        assertNull(SlimeClient.info(Client.local(), state));

        SlimeClient.Info entering;
        for (int tries = 1; ; tries++) {
            Game.type("key key.pelvanor_tempest.slime_form", 2); // back in, read on the tick that sees it: the pop is below 1 for its first 0.15 s only
            entering = SlimeClient.info(Client.local(), state);
            // The ring tells how long since the morph (0.55 s in all): a read a loaded machine made later than the pop's
            // first 0.14 s can't see it, so the slime goes out and back in again.
            if (entering.ring() < 0.25f || tries == 20) break;
            Game.type("key key.pelvanor_tempest.slime_form", 2);
            Thread.sleep(600);
        }
        assertTrue(entering.slime() && entering.pop() < 1f && entering.ring() >= 0, entering::toString);
        Thread.sleep(600);
        SlimeClient.Info settled = SlimeClient.info(Client.local(), state);
        assertEquals(1f, settled.pop());
        assertTrue(settled.ring() < 0);
    }
}
