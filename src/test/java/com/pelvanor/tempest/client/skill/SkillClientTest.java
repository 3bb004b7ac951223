/*
 * Drives the skill keys and the HUD readouts on the client as a human player whose skill resources
 * are refilled before each test. Slots are assigned through the client-to-server packet, and the
 * result is read back from player health, the server's cooldowns and the client's bar, chant and
 * sense state. The after-each hook releases every key the tests press, turns the bar toggle off,
 * closes any screen and empties the hand, because these are shared client state that would leak
 * into the next test.
 */
package com.pelvanor.tempest.client.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.client.map.MapClient;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.Cattledeer;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.species.Evolution;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C2 casting from the skill keys on two bars, with the chant and the sense; C3 the HUD's cooldown and bar readouts. */
class SkillClientTest {

    @BeforeEach
    void human() {
        Client.as("human");
        Game.type("/skill refill", 2);
    }

    @AfterEach
    void letGo() {
        SkillClient.BAR_KEY.setDown(false);
        for (var k : SkillClient.KEYS) k.setDown(false);
        // Releases the raw key code that the toggle test presses directly.
        InputConstants.setKeyDown(342, false);
        VfxOptions.barToggle = false;
        Client.closeScreen();
        Client.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void holdingTheBarKeyCastsTheSecondBarAndTheHudShowsItsCooldown() {
        ServerPlayer p = Client.player();
        // Clearing slot 0 shows that the heal came from slot index 4 and not from the first slot
        // of the first bar.
        ClientPlayNetworking.send(new Skills.AssignC2S(0, ""));
        ClientPlayNetworking.send(new Skills.AssignC2S(4, Skill.HEAL.id));
        Game.tick(2);
        // Starting below full health lets the heal show up as a rise above 8.
        p.setHealth(8.0f);

        SkillClient.BAR_KEY.setDown(true);
        // With the bar key held, the first skill key casts from the second bar, and the heal comes
        // from slot index 4.
        Game.type("key key.pelvanor_tempest.skill_1", 3);
        assertEquals(1, SkillClient.bar());
        assertTrue(p.getHealth() > 8.0f, "healed from slot 5: " + p.getHealth());

        float cooling = SkillClient.cooldownFraction(Skill.HEAL);
        // The fraction lies in (0, 1]: 0 means no cooldown and 1 means it has just started.
        assertTrue(cooling > 0 && cooling <= 1, "cooldown shown: " + cooling);
        Game.tick(20);
        // After 20 more ticks a smaller fraction shows the cooldown counting down.
        assertTrue(SkillClient.cooldownFraction(Skill.HEAL) < cooling, "counts down");
    }

    @Test
    void aSkillKeyHeldUnderAScreenCastsNothing() {
        ServerPlayer p = Client.player();
        p.setHealth(8.0f);
        // With the map screen open, a held skill key must neither heal nor start the HEAL
        // cooldown.
        MapClient.open(Game.get().client());
        SkillClient.KEYS[0].setDown(true);
        Game.tick(3);
        assertEquals(8.0f, p.getHealth(), 0.001f);
        assertEquals(0, Skills.cooldownLeft(p, Skill.HEAL));
    }

    @Test
    void aChannelFillsTheChantBarInSixtyTicksOrFortyWithAMoonlightBlade() {
        ServerPlayer p = Client.player();
        // Tier 2 gives the form that knows Disintegration, which channels, so a chant bar appears.
        Evolution.evolve(p, 2); // the saint form brings Disintegration
        Skills.fill(p);
        int slot = 2;
        ClientPlayNetworking.send(new Skills.AssignC2S(slot, Skill.DISINTEGRATION.id));
        Game.tick(2);

        SkillClient.KEYS[slot].setDown(true);
        Game.tick(30);
        // Halfway into a 60-tick chant, 30 ticks give 0.5.
        assertEquals(0.5f, SkillClient.chant(), 0.05f);
        SkillClient.KEYS[slot].setDown(false);
        Game.tick(1);
        // Letting go ends the channel; -1 means no chant bar.
        assertEquals(-1f, SkillClient.chant());

        // The refill lets the second channel start from the same stock as the first.
        Game.type("/skill refill", 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PelvanorTempest.MOONLIGHT));
        Game.tick(1);
        SkillClient.KEYS[slot].setDown(true);
        Game.tick(30);
        // With the blade the chant takes 40 ticks, so the same 30 ticks give 0.75.
        assertEquals(0.75f, SkillClient.chant(), 0.05f);
    }

    @Test
    void withTheToggleOptionOnePressFlipsTheBarEvenUnderAScreen() {
        VfxOptions.barToggle = true;
        // In toggle mode a single press moves to bar 1, and the bar stays there once the key is
        // up.
        Game.type("key key.pelvanor_tempest.skill_bar", 1);
        assertEquals(1, SkillClient.bar());
        Game.tick(3);
        assertEquals(1, SkillClient.bar(), "stays after the key is let go");

        MapClient.open(Game.get().client());
        InputConstants.setKeyDown(342, true); // the raw key, as the game sees it under a screen
        Game.tick(1);
        InputConstants.setKeyDown(342, false);
        Game.tick(1);
        // Under a screen the key mapping is not polled, so the raw key's press and release flip
        // the bar back to 0.
        assertEquals(0, SkillClient.bar());
    }

    @Test
    void magicSenseRevealsLivingThingsWithinFortyEightBlocksForFifteenSeconds() {
        ServerPlayer p = Client.player();
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        // One deer 10 blocks away, inside the 48-block radius, and one 60 blocks away, outside it.
        Cattledeer near = Bestiary.CATTLEDEER.spawn(p.level(), p.blockPosition().south(10), EntitySpawnReason.COMMAND);
        Cattledeer far = Bestiary.CATTLEDEER.spawn(p.level(), p.blockPosition().south(60), EntitySpawnReason.COMMAND);
        try {
            Game.type("/skill use magic_sense", 3);
            var level = Game.get().client().level;
            assertTrue(SkillClient.senses(level.getEntity(near.getId())));
            assertFalse(SkillClient.senses(level.getEntity(far.getId())));
            // 300 ticks is 15 seconds at 20 ticks a second, after which the sense has run out.
            Game.tick(300);
            assertFalse(SkillClient.senses(level.getEntity(near.getId())), "the sense wore off");
        } finally {
            near.discard();
            far.discard();
        }
    }
}
