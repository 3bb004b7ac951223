/*
 * Drives the species picker and the appearance packets from the client and checks what the server
 * stores on the local player. Before each test the screen is closed, the species is reset, and the
 * forbidden race is cleared. Two ticks then let the server ask for a species again. Picker steps
 * are typed clicks at widget positions, and choices and appearance edits go as packets that the
 * server checks. A second choice, a forbidden race or an unknown id changes nothing, and look
 * values are capped at MAX_LOOK.
 */
package com.pelvanor.tempest.species;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.species.SpeciesScreen;
import com.pelvanor.tempest.config.DeathRules;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;
import java.util.Comparator;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Choosing a species in the picker, and appearance edits as the species screen sends them. */
class ReincarnationTest {

    @BeforeEach
    void freshSoul() {
        var screen = Game.get().client().gui.screen();
        if (screen != null) screen.onClose();
        ServerPlayer p = player();
        Reincarnation.reset(p);
        // A forbidden race left by another test would otherwise refuse a later choice.
        p.removeAttached(DeathRules.FORBIDDEN_RACE);
        Game.tick(2);
    }

    /** Clicks the picker's forward button, the rightmost: continue, confirm, then "reborn". */
    private static void forward() {
        // The picker must be up when this is called, and any other screen or no screen fails the
        // instanceOf check.
        Screen picker = assertInstanceOf(SpeciesScreen.class, Game.get().client().gui.screen());
        // orElseThrow fails the test if the screen has no widgets at all.
        AbstractWidget button = picker.children().stream()
                .max(Comparator.comparingInt(AbstractWidget::getX)).orElseThrow();
        Game.type("click " + (button.getX() + 2) + " " + (button.getY() + 2), 2);
    }

    @Test
    void clickingThroughThePickerRebornsAtTierZeroWithTheKit() {
        // Without a species the server asks for one, and the client puts the picker up.
        forward();
        Game.type("click 92 53", 1); // the goblin's cell, third in the grid of the 427 by 240 window
        forward();
        forward();

        ServerPlayer p = player();
        assertEquals(Species.GOBLIN, Reincarnation.species(p));
        assertEquals(0, Evolution.tier(p));
        // A fresh species starts at tier zero with its starting EP and a full pool.
        assertEquals(Evolution.startingEp(Species.GOBLIN), Evolution.ep(p));
        // STEALTH heads the goblin's loadout, where HEAL heads the human's.
        assertEquals(Skill.STEALTH, Skills.inSlot(p, 0));
        assertEquals(Skills.maxMagicules(p), Skills.magicules(p), 0.001f);
        // Once the rebirth is done, no screen is left open.
        assertNull(Game.get().client().gui.screen());
    }

    @Test
    void aSecondChoiceIsRefused() {
        // Each choice gets two ticks, so the first is applied before the second arrives and is
        // refused.
        ClientPlayNetworking.send(new Reincarnation.ChooseC2S("goblin"));
        Game.tick(2);
        ClientPlayNetworking.send(new Reincarnation.ChooseC2S("orc"));
        Game.tick(2);
        assertEquals(Species.GOBLIN, Reincarnation.species(player()));
    }

    @Test
    void theRaceLostToStartOverIsRefusedAndAnUnknownIdChangesNothing() {
        // The race given up to start over is attached as forbidden, so choosing it again is
        // refused.
        player().setAttached(DeathRules.FORBIDDEN_RACE, "orc");
        ClientPlayNetworking.send(new Reincarnation.ChooseC2S("orc"));
        ClientPlayNetworking.send(new Reincarnation.ChooseC2S("no_such_race"));
        Game.tick(2);
        // Neither the forbidden orc nor the unknown id sets a species.
        assertNull(Reincarnation.species(player()));

        // An allowed race still goes through after those two refusals.
        ClientPlayNetworking.send(new Reincarnation.ChooseC2S("elf"));
        Game.tick(2);
        assertEquals(Species.ELF, Reincarnation.species(player()));
    }

    @Test
    void appearanceIsClampedAndAnUnknownGenderIgnored() {
        ServerPlayer p = player();
        ClientPlayNetworking.send(new Reincarnation.GenderC2S("male"));
        // The unknown gender is ignored, so the male sent just before stays.
        ClientPlayNetworking.send(new Reincarnation.GenderC2S("robot"));
        // Look 40 and body type 99 are above the cap and are stored as MAX_LOOK, and hair 4 is
        // kept as sent. The pick of kind 7 must change none of the three values checked below.
        ClientPlayNetworking.send(new Reincarnation.LookC2S(40));
        ClientPlayNetworking.send(new Reincarnation.PickC2S(Reincarnation.PICK_TYPE, 99));
        ClientPlayNetworking.send(new Reincarnation.PickC2S(Reincarnation.PICK_HAIR, 4));
        ClientPlayNetworking.send(new Reincarnation.PickC2S(7, 9));
        Game.tick(2);
        assertEquals(Gender.MALE, Reincarnation.gender(p));
        assertEquals(Reincarnation.MAX_LOOK, p.getAttached(Reincarnation.LOOK));
        assertEquals(Reincarnation.MAX_LOOK, p.getAttached(Reincarnation.BODY_TYPE));
        assertEquals(4, p.getAttached(Reincarnation.HAIR));

        // Back to the default clears the stored value rather than storing a zero.
        ClientPlayNetworking.send(new Reincarnation.LookC2S(-3));
        ClientPlayNetworking.send(new Reincarnation.PickC2S(Reincarnation.PICK_HAIR, 0));
        Game.tick(2);
        assertFalse(p.hasAttached(Reincarnation.LOOK));
        assertFalse(p.hasAttached(Reincarnation.HAIR));
    }
}
