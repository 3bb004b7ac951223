package com.pelvanor.tempest.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.Test;

/** Magicules flow back each second, by the share of the pool the player's state earns: resting still, or in a fight. */
class MagiculeRegenTest {
    @Test
    void restingRegainsMoreThanFightingByTheirShares() {
        MinecraftServer server = Game.get().server();
        ServerPlayer p = server.addPlayer(new GameProfile(UUID.nameUUIDFromBytes("Mage".getBytes()), "Mage"));
        try {
            server.playerReady(p);
            Reincarnation.reincarnate(p, Species.GOBLIN);
            p.teleportTo(20000.5, 65, 20000.5);
            p.setAttached(Skills.MAGICULES, 0.0F);

            Game.tick(140);
            assertEquals(MagiculeFlow.State.RESTING, MagiculeFlow.state(p));
            assertTrue(Skills.magicules(p) > 0);
            float before = Skills.magicules(p);
            Game.tick(20);
            float resting = Skills.magicules(p) - before;

            // A blow from a living attacker starts the fight.
            var deer = Bestiary.CATTLEDEER.create(p.level(), EntitySpawnReason.NATURAL);
            p.hurtServer(p.level(), p.level().damageSources().mobAttack(deer), 1);
            assertEquals(MagiculeFlow.State.FIGHTING, MagiculeFlow.state(p));
            before = Skills.magicules(p);
            Game.tick(20);
            float fighting = Skills.magicules(p) - before;

            assertTrue(fighting > 0);
            // Each second brings back the state's share of the pool: resting and fighting differ by their shares.
            assertEquals(Balance.REGEN.resting() / Balance.REGEN.fighting(), resting / fighting, 1.0E-3);
        } finally {
            server.disconnectPlayer(p);
        }
    }
}
