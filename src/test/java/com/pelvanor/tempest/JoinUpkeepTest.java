/*
 * Checks two kinds of upkeep in the booted game. A respawned player is rebuilt with its species'
 * maximum health and filled to it. An entity carrying old-namespace tags and attribute modifiers
 * has them renamed as it is added to the world. Each test leaves the game as it found it: the
 * first restores the death penalty rule in a finally block, and the second discards its deer.
 */
package com.pelvanor.tempest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.config.DeathPenalty;
import com.pelvanor.tempest.config.Settings;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** What joining, loading and respawning keep up: the body after a respawn, old ids migrated as entities load. */
class JoinUpkeepTest {
    private static MinecraftServer server() {
        return Game.get().server();
    }

    @Test
    void aRespawnedPlayerGetsItsSpeciesBodyBackAtFullHealth() {
        // With no death penalty, no penalty can change the species or health checked after the
        // respawn.
        server().getGameRules().set(Settings.DEATH_PENALTY, DeathPenalty.NONE, server());
        try {
            Game.type("/species set Player orc", 3);
            ServerPlayer p = server().getPlayerList().getPlayers().getFirst();
            float body = p.getMaxHealth();
            // A plain player has 20 max health, so an equal value would mean the orc body was
            // never applied and the later checks would prove nothing.
            assertNotEquals(20.0F, body, "the orc body is not the plain one");
            Game.type("/kill @s", 2);
            Game.type("respawn", 2);

            ServerPlayer back = server().getPlayerList().getPlayers().getFirst();
            // Respawning replaces the ServerPlayer object, so the checks must read the new
            // instance fetched here.
            assertNotSame(p, back);
            assertEquals(Species.ORC, Reincarnation.species(back));
            assertEquals(body, back.getMaxHealth());
            assertEquals(body, back.getHealth());
        } finally {
            server().getGameRules().set(Settings.DEATH_PENALTY, DeathPenalty.DIFFICULTY, server());
        }
    }

    @Test
    void oldNamedTagsAndModifiersAreRenamedAsAnEntityLoads() {
        Mob deer = Bestiary.CATTLEDEER.create(server().overworld(), EntitySpawnReason.COMMAND);
        deer.snapTo(12000, 65, 12000, 0, 0);
        deer.addTag("disintegration_summon");
        deer.addTag("disintegration_other");
        Identifier old = Identifier.fromNamespaceAndPath(LegacyIds.OLD_NAMESPACE, "archdragon");
        deer.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(new AttributeModifier(old, 4.0, AttributeModifier.Operation.ADD_VALUE));

        // The assertions run straight after addFreshEntity with no tick, so the renaming must
        // happen while the entity is being added.
        server().overworld().addFreshEntity(deer);

        assertTrue(deer.entityTags().contains("tempest_summon"));
        assertTrue(deer.entityTags().contains("disintegration_other"), "an unlisted tag is left alone");
        assertNull(deer.getAttribute(Attributes.MAX_HEALTH).getModifier(old));
        // The old "archdragon" modifier comes back under the new "archdragon_fire" id, with its
        // amount of 4.0 unchanged.
        assertEquals(4.0, deer.getAttribute(Attributes.MAX_HEALTH)
                .getModifier(PelvanorTempest.id("archdragon_fire")).amount());
        deer.discard();
    }
}
