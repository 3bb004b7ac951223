/*
 * Has a throwaway player kill Archangels in bulk at two spots far apart, then counts Seraphs
 * within 64 blocks once the answer delay has passed. The first batch carries Angels.NO_ANSWER and
 * must draw none. The second batch is untagged, and with one answer in six, 80 kills leave a
 * chance of no answer of (5/6)^80, about 4.6e-7.
 */
package com.pelvanor.tempest.entity.angel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A Seraph answers one in six Archangel kills by a player, a few seconds later, and comes for the killer. */
class SeraphAnswerTest {
    /**
     * This count keeps the chance of a false failure negligible.
     */
    private static final int KILLS = 80;

    /** Archangels slain by the player at x, {@code tagged} ones marked to draw no answer; the Seraphs near them after the delay. */
    private static List<Seraph> slay(ServerPlayer slayer, double x, boolean tagged) {
        ServerLevel level = slayer.level();
        // The two runs are 1000 blocks apart, so Seraphs drawn by one cannot fall in the other's
        // search box.
        slayer.teleportTo(x, 65, 17000);
        for (int i = 0; i < KILLS; i++) {
            Archangel a = Angels.ARCHANGEL.create(level, EntitySpawnReason.NATURAL);
            a.snapTo(x + 3, 65, 17000, 0, 0);
            if (tagged) a.addTag(Angels.NO_ANSWER);
            level.addFreshEntity(a);
            // The huge damage from a playerAttack source always kills, and credits the kill to the
            // slayer.
            a.hurtServer(level, level.damageSources().playerAttack(slayer), 1.0E6F);
            // Refilling health after each kill keeps the slayer alive through the whole batch.
            slayer.setHealth(slayer.getMaxHealth());
        }
        // One tick past the answer delay, so every answer has had time to spawn.
        Game.tick(Angels.ANSWER_DELAY + 1);
        return level.getEntitiesOfClass(Seraph.class, new AABB(slayer.blockPosition()).inflate(64), e -> true);
    }

    @Test
    void aSeraphAnswersArchangelKillsAndComesForTheKiller() {
        MinecraftServer server = Game.get().server();
        ServerPlayer slayer = server.addPlayer(new GameProfile(UUID.nameUUIDFromBytes("Slayer".getBytes()), "Slayer"));
        try {
            List<Seraph> none = slay(slayer, 17000.5, true);
            assertTrue(none.isEmpty(), "tagged Archangels draw no answer");

            List<Seraph> seraphs = slay(slayer, 18000.5, false);
            assertFalse(seraphs.isEmpty(), "one kill in six is answered: 80 kills draw at least one");
            assertTrue(seraphs.stream().allMatch(s -> s.getTarget() == slayer));
            // The Seraphs are removed so they do not chase players in later tests.
            seraphs.forEach(Seraph::discard);
        } finally {
            server.disconnectPlayer(slayer);
        }
    }
}
