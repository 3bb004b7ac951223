/*
 * Sets the player's species with commands and reads the client's look for the local player at
 * partial tick 0. One test checks the species and rebirth progress after a rebirth, and the tab
 * list entry. Another checks that the player renderer carries the sheath and species layers. The
 * third checks that staying at tier 0 does not start a new evolve window while rising to tier 1
 * does. The after-each hook resets the species so later tests start without one.
 */
package com.pelvanor.tempest.client.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.SheathLayer;
import com.pelvanor.tempest.species.Species;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C22: a reborn player is drawn in the new species' look, with the rebirth window running, by the layered player renderer. */
class SpeciesClientTest {
    @AfterEach
    void cleanUp() {
        Game.type("/species reset Player", 2);
    }

    @Test
    void aRebornPlayerLooksTheNewSpeciesWhileTheRebirthPlaysAndIsListedWithIt() {
        Minecraft mc = Game.get().client();
        // Twelve ticks let the server's change and the rebirth window reach the client.
        Game.type("/species set Player goblin", 12);
        SpeciesClient.Look look = SpeciesClient.look(mc.player, 0f);
        assertNotNull(look);
        assertEquals(Species.GOBLIN, look.species());
        // A value in [0, 1) means the rebirth window is still running.
        assertTrue(look.rebirth() >= 0f && look.rebirth() < 1f, () -> "rebirth " + look.rebirth());
        // The tab list entry for the player's UUID carries the new species id.
        assertEquals("goblin", TabHeads.known(mc.player.getUUID()).species());
    }

    @Test
    void theAvatarRendererCarriesTheSheathAndSpeciesLayers() {
        Minecraft mc = Game.get().client();
        // The renderer is cast so its layer list can be read.
        LivingEntityRenderer<?, ?, ?> avatar = (LivingEntityRenderer<?, ?, ?>) mc.getEntityRenderDispatcher().getRenderer(mc.player);
        boolean sheath = false, species = false;
        for (RenderLayer<?, ?> layer : avatar.layers()) {
            // The loop ORs each layer's result in, so each flag ends true if any layer matches.
            sheath |= layer instanceof SheathLayer;
            species |= layer instanceof SpeciesLayer;
        }
        assertTrue(sheath && species, avatar.layers()::toString);
    }

    @Test
    void anEvolutionPlaysTheEvolveWindowOnTheNewFormButAStayAtTheSameTierPlaysNone() {
        Minecraft mc = Game.get().client();
        Game.type("/species set Player goblin", 2);
        float before = SpeciesClient.look(mc.player, 0f).evolve();
        Game.type("/species evolve Player 0", 2);
        float after = SpeciesClient.look(mc.player, 0f).evolve();
        // Evolving to the same tier must not start a window: if none was running, none may begin;
        // if one was, its progress may only go on, so the value may not fall.
        assertTrue(before < 0f ? after < 0f : after >= before, () -> before + " then " + after);

        Game.type("/species evolve Player 1", 2);
        SpeciesClient.Look look = SpeciesClient.look(mc.player, 0f);
        // A real evolution to tier 1 does open a window, with progress in [0, 1).
        assertEquals(1, look.tier());
        assertTrue(look.evolve() >= 0f && look.evolve() < 1f, () -> "evolve " + look.evolve());
    }
}
