/*
 * Types /skill commands for the local player and checks the outcome through Skills, with the
 * player set to goblin before each test and reset afterward. Game.type returns the messages sent
 * back, so a test can look for a key such as the acquired or unknown-skill one. The tests cover
 * teaching and revoking a skill, granting all skills, refusing an unknown name or a species skill,
 * casting an unknown skill for free with use, and paying for a known one.
 */
package com.pelvanor.tempest.skill;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Species;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /skill grant, revoke, use, refill. */
class SkillCommandTest {

    @BeforeEach
    void goblin() {
        Game.type("/species set Player goblin", 1);
    }

    @AfterEach
    void cleanUp() {
        Game.type("/species reset Player", 1);
    }

    @Test
    void grantTeachesASkillAndRevokeTakesItBack() {
        List<String> sent = Game.type("/skill grant Player heal", 1);
        assertTrue(Skills.knows(player(), Skill.HEAL));
        assertTrue(sent.contains("skill.pelvanor_tempest.acquired"), sent::toString);

        Game.type("/skill revoke Player heal", 1);
        assertFalse(Skills.knows(player(), Skill.HEAL));
    }

    @Test
    void grantAllTeachesEverySkill() {
        Game.type("/skill grant Player all", 1);
        // Only counts are compared: the known set must be as large as the whole Skill enum.
        assertEquals(List.of(Skill.values()).size(), Skills.known(player()).size());
    }

    @Test
    void unknownSkillIsRefusedAndSpeciesSkillsCannotBeRevoked() {
        List<String> sent = Game.type("/skill grant Player teapot", 1);
        assertTrue(sent.contains("commands.pelvanor_tempest.skill.unknown"), sent::toString);

        // The goblin's first tier-zero skill comes from its species, so revoking it must leave it
        // known.
        Skill own = Evolution.skills(Species.GOBLIN, 0).getFirst();
        Game.type("/skill revoke Player " + own.id, 1);
        assertTrue(Skills.knows(player(), own));
    }

    @Test
    void useCastsAnUnknownSkillForFreeAndStartsItsCooldown() {
        // This test is about a skill the player does not know, so HEAL must be absent from the
        // goblin's starting kit.
        assertFalse(Skills.knows(player(), Skill.HEAL));
        float hurt = player().getMaxHealth() - 10;
        player().setHealth(hurt);
        float before = Skills.magicules(player());
        Game.type("/skill use heal", 1);
        assertTrue(player().getHealth() > hurt);
        // Exact equality: a cast through use takes nothing from the pool.
        assertEquals(before, Skills.magicules(player()));
        assertTrue(Skills.cooldownLeft(player(), Skill.HEAL) > 0);
        Game.type("/skill use small_form", 1);
        Game.type("/skill use small_form", 1); // turning it off takes the toggle's 20 ticks, not its own 40
        assertTrue(Skills.cooldownLeft(player(), Skill.SMALL_FORM) <= 20);

        // Refill clears cooldowns as well as refilling the pool, so HEAL's cooldown drops to zero.
        Game.type("/skill refill", 1);
        assertEquals(0, Skills.cooldownLeft(player(), Skill.HEAL));
    }

    @Test
    void useOfAKnownSkillSpendsMagicules() {
        Game.type("/skill grant Player heal", 1);
        Game.type("/skill refill", 1);
        float full = Skills.magicules(player());
        Game.type("/skill use heal", 1);
        // The one-point tolerance around full minus the cost lets a small regain in the tick after
        // the cast pass.
        assertEquals(full - Skill.HEAL.cost, Skills.magicules(player()), 1.0);
        Game.type("/skill refill", 1);
        assertEquals(Skills.maxMagicules(player()), Skills.magicules(player()));
    }
}
