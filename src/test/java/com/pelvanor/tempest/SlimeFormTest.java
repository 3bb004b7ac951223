/*
 * Checks the slime form key. For a Slime, one press leaves the form, lowering jump strength by 0.2
 * and removing the size modifier, and a second press restores it. For an orc, a toggle packet sent
 * directly changes nothing. become() resets the species before reincarnating, so each test starts
 * from a known species.
 */
package com.pelvanor.tempest;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The slime form key flips a Slime between its forms. */
class SlimeFormTest {

    private static void become(Species species) {
        ServerPlayer p = player();
        Reincarnation.reset(p);
        Reincarnation.reincarnate(p, species);
        Game.tick(2);
        // Keys are ignored under a screen: a picker left open is closed, as the player would.
        var screen = Game.get().client().gui.screen();
        if (screen != null) screen.onClose();
    }

    @Test
    void theKeyTakesASlimeOutOfItsFormAndBack() {
        become(Species.SLIME);
        ServerPlayer p = player();
        assertTrue(SlimeForm.isSlime(p));
        double slimeJump = p.getAttributeValue(Attributes.JUMP_STRENGTH);

        Game.type("key key.pelvanor_tempest.slime_form", 3);
        assertFalse(SlimeForm.isSlime(p));
        // The form's jump bonus is 0.2, so a slime jump of, say, 0.62 must read 0.42 outside the
        // form, within 1e-6.
        assertEquals(slimeJump - 0.2, p.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-6);
        assertFalse(p.getAttribute(Attributes.SCALE).hasModifier(PelvanorTempest.id("slime_form_size")));

        Game.type("key key.pelvanor_tempest.slime_form", 3);
        assertTrue(SlimeForm.isSlime(p));
        assertEquals(slimeJump, p.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-6);
    }

    @Test
    void aToggleFromAnotherSpeciesIsRefused() {
        become(Species.ORC);
        // The packet is sent straight to the server, skipping the client key, so only the server's
        // own species check can refuse it.
        ClientPlayNetworking.send(SlimeForm.ToggleC2S.INSTANCE);
        Game.tick(2);
        assertFalse(SlimeForm.isSlime(player()));
    }
}
