/*
 * Kills players in the running game and checks what comes back after respawn. Under the default
 * rule, the shared player loses part of its tier progress. Under START_OVER, a joined player
 * returns with no species. An exempted player loses nothing. Joined players are made by joined and
 * passed through dieAndRespawn, which returns the new body. Each test that changes a game rule or
 * an exemption puts it back in a finally block, so later tests see the defaults. The last test
 * calls DeathPenalty.resolve directly, with no death.
 */
package com.pelvanor.tempest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** A death records the penalty and the respawn applies it, per the death_penalty rule and the difficulty. */
class DeathRulesTest {
    private static MinecraftServer server() {
        return Game.get().server();
    }

    /** A second player (no client), joined, of the species; the test's own, so the shared player lives on. */
    private static ServerPlayer joined(String name, Species species) {
        // nameUUIDFromBytes gives the same id for the same name, so each name always maps to one
        // player identity.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes());
        ServerPlayer p = server().addPlayer(new GameProfile(id, name));
        // The player is made ready before its species is set, so reincarnation acts on a player
        // the server has fully joined.
        server().playerReady(p);
        Reincarnation.reincarnate(p, species);
        return p;
    }

    /** The player dies (the host's death: damage past its health), then respawns as the host does; the new body. */
    private static ServerPlayer dieAndRespawn(ServerPlayer p) {
        // 10,000 damage is far past any body's health, so the hit kills whatever the species; the
        // assert confirms the death took.
        p.hurtServer(p.level(), p.level().damageSources().generic(), 10_000);
        assertTrue(p.isDeadOrDying());
        // respawn hands back a new ServerPlayer, and callers must use it because the old object is
        // the dead body.
        return server().getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
    }

    @Test
    void onNormalADeathCostsPartOfTheTiersProgress() {
        Game.type("/species set Player human", 3);
        // EP partway into tier 0 (the 0.6 fraction), so a loss has progress to take.
        int ep = EpScale.epAt(Species.HUMAN, 0, 0.6);
        Game.type("/species ep @s set " + ep, 1);
        Game.type("/kill @s", 2);
        List<String> sent = Game.type("respawn", 2);
        ServerPlayer back = server().getPlayerList().getPlayers().getFirst();
        // The expected value is computed with whatever ep_loss_percent is currently set, so this
        // holds under any settings file; the next assert checks separately that EP actually fell.
        assertEquals(DeathRules.epAfterLoss(Species.HUMAN, 0, ep, Settings.epLossPercent()), Evolution.ep(back));
        assertTrue(Evolution.ep(back) < ep);
        assertEquals(Species.HUMAN, Reincarnation.species(back));
        // PENDING holds the penalty recorded at death; null here shows the respawn used it up.
        assertNull(back.getAttached(DeathRules.PENDING));
        assertTrue(sent.contains("settings.pelvanor_tempest.death.ep_loss"), sent::toString);
    }

    @Test
    void startOverResetsAndForbidsTheSameRaceOnce() {
        server().getGameRules().set(Settings.DEATH_PENALTY, DeathPenalty.START_OVER, server());
        try {
            ServerPlayer back = dieAndRespawn(joined("Restarter", Species.GOBLIN));
            assertNull(Reincarnation.species(back));
            // These three checks depend on their order: GOBLIN is refused first, and ORC is
            // allowed.
            assertFalse(DeathRules.mayChoose(back, Species.GOBLIN));
            assertTrue(DeathRules.mayChoose(back, Species.ORC));
            // After the allowed choice, GOBLIN is allowed again, so the ban lasts for one choice
            // only.
            assertTrue(DeathRules.mayChoose(back, Species.GOBLIN), "a legitimate choice lifts the taboo");
            server().disconnectPlayer(back);
        } finally {
            server().getGameRules().set(Settings.DEATH_PENALTY, DeathPenalty.DIFFICULTY, server());
        }
    }

    @Test
    void anExemptDeathCostsNothing() {
        ServerPlayer p = joined("Exempt", Species.HUMAN);
        int ep = EpScale.epAt(Species.HUMAN, 0, 0.6);
        Evolution.setEp(p, ep);
        // Matching by profile name lets the predicate also match the respawned body, which keeps
        // the same profile.
        java.util.function.Predicate<ServerPlayer> exempt = q -> q.getGameProfile().name().equals("Exempt");
        // The exemption is registered globally, so it is removed in finally; otherwise every later
        // death would cost nothing.
        DeathRules.addExemption(exempt);
        try {
            ServerPlayer back = dieAndRespawn(p);
            assertEquals(ep, Evolution.ep(back));
            server().disconnectPlayer(back);
        } finally {
            DeathRules.removeExemption(exempt);
        }
    }

    @Test
    void theDifficultyRuleGivesNoneEpLossOrRandomRebirth() {
        // Under DIFFICULTY, cozy maps to NONE, normal to EP_LOSS and hardcore to RANDOM_REBIRTH.
        assertEquals(DeathPenalty.NONE, DeathPenalty.DIFFICULTY.resolve(TempestDifficulty.COZY));
        assertEquals(DeathPenalty.EP_LOSS, DeathPenalty.DIFFICULTY.resolve(TempestDifficulty.NORMAL));
        assertEquals(DeathPenalty.RANDOM_REBIRTH, DeathPenalty.DIFFICULTY.resolve(TempestDifficulty.HARDCORE));
        // A fixed rule resolves to itself whatever the difficulty.
        assertEquals(DeathPenalty.START_OVER, DeathPenalty.START_OVER.resolve(TempestDifficulty.COZY));
    }
}
