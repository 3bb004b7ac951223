/*
 * Reincarnates a server-side player twice and reads, after each change, the record the client's
 * TabHeads holds for that UUID, so the check covers the trip from server to client. The 12 ticks
 * after each change give the update time to reach the client, and the tier after the switch to
 * dwarf must be 0.
 */
package com.pelvanor.tempest.species;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.species.TabHeads;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The client learns each online player's species and tier for the tab list, and hears of changes. */
class TabLooksTest {
    @Test
    void theClientHearsAnotherPlayersSpeciesAndItsChanges() {
        MinecraftServer server = Game.get().server();
        // The id is derived from the name before the player exists, so the client lookup uses the
        // same UUID the profile was given.
        UUID id = UUID.nameUUIDFromBytes("Listed".getBytes());
        ServerPlayer p = server.addPlayer(new GameProfile(id, "Listed"));
        try {
            server.playerReady(p);
            Reincarnation.reincarnate(p, Species.ELF);
            Game.tick(12);
            assertEquals("elf", TabHeads.known(id).species());

            Reincarnation.reincarnate(p, Species.DWARF);
            Game.tick(12);
            assertEquals("dwarf", TabHeads.known(id).species());
            assertEquals(0, TabHeads.known(id).tier());
        } finally {
            server.disconnectPlayer(p);
        }
    }
}
