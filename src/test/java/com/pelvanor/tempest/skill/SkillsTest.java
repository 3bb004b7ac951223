/*
 * Tests casting and the loadout through the paths the client uses: typed key presses, and packets
 * sent with Fabric's client networking that the server handles on the following ticks. Before each
 * test the local player is reset and reborn human and any open screen is closed, so the human
 * loadout with HEAL then HOLY_CANNON is in place. Skill state is read on the server through
 * Skills, covering the pool attached as MAGICULES, cooldowns and loadout slots. Every packet is
 * followed by a tick or two so the server has handled it before the asserts.
 */
package com.pelvanor.tempest.skill;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.skill.SkillClient;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Casting skills from the skill keys, and the loadout: drag and drop, and slotting on join. */
class SkillsTest {

    @BeforeEach
    void freshHuman() {
        ServerPlayer p = player();
        // Resetting first matters because a second species choice is refused, so a species left
        // over from another test would block the human.
        Reincarnation.reset(p);
        Reincarnation.reincarnate(p, Species.HUMAN);
        Game.tick(1);
        // Keys are ignored under a screen: a picker left open is closed, as the player would.
        var screen = Game.get().client().gui.screen();
        if (screen != null) screen.onClose();
    }

    @Test
    void theFirstSkillKeyCastsHealAndPaysForIt() {
        ServerPlayer p = player();
        // Health 8 and exactly HEAL's cost in the pool, so a cast must heal to at least 13 and
        // leave less than the cost behind.
        p.setHealth(8.0f);
        p.setAttached(Skills.MAGICULES, (float) Skill.HEAL.cost);
        Game.type("key key.pelvanor_tempest.skill_1", 3);
        assertTrue(p.getHealth() >= 13.0f, "healed: " + p.getHealth());
        assertTrue(Skills.magicules(p) < Skill.HEAL.cost, "paid: " + Skills.magicules(p));
        assertTrue(Skills.cooldownLeft(p, Skill.HEAL) > 0);
    }

    @Test
    void aSkillWithoutMagiculesOrOnCooldownDoesNotFire() {
        ServerPlayer p = player();
        // With an empty pool, the press must not cast, and the cooldown staying at zero shows
        // this.
        p.setAttached(Skills.MAGICULES, 0.0f);
        Game.type("key key.pelvanor_tempest.skill_1", 3);
        assertEquals(0, Skills.cooldownLeft(p, Skill.HEAL));

        // With a full pool the first press casts, and the second press lands on the cooldown.
        Skills.fill(p);
        Game.type("key key.pelvanor_tempest.skill_1", 3);
        long cooldown = Skills.cooldownLeft(p, Skill.HEAL);
        float pool = Skills.magicules(p);
        Game.type("key key.pelvanor_tempest.skill_1", 3);
        // Three ticks pass between the two reads, so a refused cast leaves the cooldown exactly
        // three lower, for example 100 becoming 97, and the pool no smaller.
        assertEquals(cooldown - 3, Skills.cooldownLeft(p, Skill.HEAL));
        assertTrue(Skills.magicules(p) >= pool);
    }

    @Test
    void holdingTheBarKeyCastsFromTheSecondBar() {
        ServerPlayer p = player();
        ClientPlayNetworking.send(new Skills.AssignC2S(4, Skill.HEAL.id)); // the first key of the second bar
        Game.tick(2);
        // Dropping HEAL on slot 4 swaps it out of slot 0, so the first key alone must leave HEAL
        // uncast.
        Game.type("key key.pelvanor_tempest.skill_1", 3);
        assertEquals(0, Skills.cooldownLeft(p, Skill.HEAL));

        // The bar key's mapping is set down directly, and it is released in finally so later
        // presses use the first bar.
        SkillClient.BAR_KEY.setDown(true);
        try {
            Game.type("key key.pelvanor_tempest.skill_1", 3);
        } finally {
            SkillClient.BAR_KEY.setDown(false);
        }
        assertTrue(Skills.cooldownLeft(p, Skill.HEAL) > 0);
    }

    /** Holds the skill key of {@code slot} for {@code ticks}, then lets go. */
    private static void hold(int slot, int ticks) {
        // Press and release go as separate packets, so the hold lasts the ticks between them, and
        // two more ticks let the release be handled.
        ClientPlayNetworking.send(new Skills.KeyC2S(slot, true));
        Game.tick(ticks);
        ClientPlayNetworking.send(new Skills.KeyC2S(slot, false));
        Game.tick(2);
    }

    @Test
    void disintegrationCastsOnReleaseAfterItsChantWhichMoonlightShortens() {
        ServerPlayer p = player();
        Evolution.evolve(p, 2); // the saint form brings Disintegration
        Skills.fill(p);
        // The slot is found by the skill's id in the loadout, so the test follows wherever
        // evolving placed the skill.
        int slot = Skills.loadout(p).slots().indexOf(Skill.DISINTEGRATION.id);
        float pool = Skills.magicules(p);
        hold(slot, 45); // short of the 60-tick chant
        assertEquals(0, Skills.cooldownLeft(p, Skill.DISINTEGRATION));
        // A release before the chant ends casts nothing: no cooldown, and no magicules spent.
        assertTrue(Skills.magicules(p) >= pool);

        // Moonlight is held only for the second hold and is taken away right after, so later tests
        // start empty-handed.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PelvanorTempest.MOONLIGHT));
        hold(slot, 45); // past the 40-tick chant with Moonlight
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(Skills.cooldownLeft(p, Skill.DISINTEGRATION) > 0);
    }

    @Test
    void magiculesComeBackOverTime() {
        ServerPlayer p = player();
        // Sixty ticks from an empty pool must bring some magicules back but never more than the
        // maximum.
        p.setAttached(Skills.MAGICULES, 0.0f);
        Game.tick(60);
        assertTrue(Skills.magicules(p) > 0.0f);
        assertTrue(Skills.magicules(p) <= Skills.maxMagicules(p));
    }

    @Test
    void droppingASkillOnAnotherSlotSwapsThem() {
        ServerPlayer p = player();
        assertEquals(Skill.HEAL, Skills.inSlot(p, 0));
        assertEquals(Skill.HOLY_CANNON, Skills.inSlot(p, 1));
        // Dropping HEAL onto slot 1 swaps it with HOLY_CANNON instead of leaving two copies.
        ClientPlayNetworking.send(new Skills.AssignC2S(1, Skill.HEAL.id));
        Game.tick(2);
        assertEquals(Skill.HOLY_CANNON, Skills.inSlot(p, 0));
        assertEquals(Skill.HEAL, Skills.inSlot(p, 1));
    }

    @Test
    void aSkillNotKnownOrASlotOutOfRangeIsRefused() {
        ServerPlayer p = player();
        List<String> before = Skills.loadout(p).slots();
        // There are three refused drops: a skill the human does not know, a slot one past the
        // last, and a negative slot.
        ClientPlayNetworking.send(new Skills.AssignC2S(2, Skill.BEELZEBUB.id));
        ClientPlayNetworking.send(new Skills.AssignC2S(Skills.SLOTS, Skill.HEAL.id));
        ClientPlayNetworking.send(new Skills.AssignC2S(-1, Skill.HOLY_CANNON.id));
        Game.tick(2);
        // The slots must be unchanged after all three drops, so none of them may alter a slot.
        assertEquals(before, Skills.loadout(p).slots());
    }

    @Test
    void aPlayerJoiningWithASpeciesButNoLoadoutIsSlotted() {
        MinecraftServer server = Game.get().server();
        // The profile's UUID is derived from the name, so this extra player has the same id on
        // every run.
        ServerPlayer p = server.addPlayer(new GameProfile(UUID.nameUUIDFromBytes("Newcomer".getBytes()), "Newcomer"));
        try {
            // The species is attached before playerReady, so joining finds a species with no
            // loadout and must fill one in.
            p.setAttached(Reincarnation.ATTACHMENT, Species.HUMAN.id);
            server.playerReady(p);
            assertEquals(Skill.HEAL, Skills.inSlot(p, 0));
            assertEquals(Skill.HOLY_CANNON, Skills.inSlot(p, 1));
        } finally {
            // The extra player is disconnected in finally so it does not linger into other tests.
            server.disconnectPlayer(p);
        }
    }
}
