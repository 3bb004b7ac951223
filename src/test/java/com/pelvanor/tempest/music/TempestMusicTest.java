/*
 * Drives the /tempestmusic command and a boss fight through typed commands, then reads the track
 * that the client reports as current. Each command is followed by a few ticks so the server's
 * message reaches the client before the check. The stop run after every test keeps one test's
 * track from carrying into the next.
 */
package com.pelvanor.tempest.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.music.TempestMusicClient;
import com.pelvanor.tempest.boss.BossMob;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /tempestmusic play and stop reach the caller's client, which plays the track over the place music. */
class TempestMusicTest {
    /**
     * This is the id that "play battle" must resolve to in the mod's namespace.
     */
    private static final Identifier BATTLE = Identifier.fromNamespaceAndPath("pelvanor_tempest", "music.battle");

    @AfterEach
    void quiet() {
        Game.type("/tempestmusic stop", 5);
    }

    @Test
    void playReachesTheClientAndStopEndsIt() {
        Game.type("/tempestmusic play battle", 5);
        assertEquals(BATTLE, TempestMusicClient.current());
        Game.type("/tempestmusic stop", 5);
        assertNotEquals(BATTLE, TempestMusicClient.current());
    }

    @Test
    void aBlowInABossFightBringsTheBossTrack() {
        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        Game.type("/boss spawn ifrit", 1);
        Game.type("/boss skipintro", 1);
        BossMob ifrit = null;
        // Of all the live entities, the last boss not yet removed is taken, which skips any
        // removed boss left over from earlier runs.
        for (Entity e : player.level().getAllEntities()) if (e instanceof BossMob b && !b.isRemoved()) ifrit = b;
        try {
            // The player's own strike starts the fight, and fifteen ticks give the boss track time
            // to reach the client.
            player.attack(ifrit);
            Game.tick(15);
            assertEquals(MusicTracks.BOSS_BATTLE.location(), TempestMusicClient.current());
        } finally {
            ifrit.discard();
            // The boss may have hurt the player, so health is restored to keep later tests
            // independent of this fight.
            player.setHealth(player.getMaxHealth());
        }
    }

    @Test
    void aTimedTrackEndsByItself() {
        // The trailing 1 sets a time limit that thirty ticks outlast, so the track must end
        // without a stop command.
        Game.type("/tempestmusic play battle 1", 5);
        assertEquals(BATTLE, TempestMusicClient.current());
        Game.tick(30);
        assertNotEquals(BATTLE, TempestMusicClient.current());
    }
}
