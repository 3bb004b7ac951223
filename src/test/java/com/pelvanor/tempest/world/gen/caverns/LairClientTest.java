/*
 * Two client-side checks driven by ticking the running game. The first sends lair-presence packets
 * to the player and reads the screen's gloom at partial tick zero: the gloom rises after entry,
 * holds while no new word comes, and is back to exactly zero after the leave packet. The second
 * fills a roof above the player with wet stalactites, waits for a drip effect, then listens for
 * the drip sound. It puts every block it changed back in a finally, even if an assertion fails.
 */
package com.pelvanor.tempest.world.gen.caverns;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.vfx.Screen;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import com.pelvanor.tempest.art.LairBlocks;
import com.pelvanor.tempest.client.vfx.VfxClient;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** C19: the server's word that the player is in a lair brings the gloom up, and leaving lets it go. */
class LairClientTest {

    @Test
    void enteringALairGloomsTheScreenUntilTheServerSaysItWasLeft() {
        // Gloom must read exactly zero before any lair packet goes out, so the game is run for a
        // while first.
        Game.tick(80);
        assertEquals(0f, Screen.gloom(0f));
        // The packet carries the lair kind as its ordinal; the later packet with -1 is the word
        // that the player left.
        ServerPlayNetworking.send(player(), new LairPresence.InLairS2C(LairKind.BAT_ROOST.ordinal()));
        Game.tick(40);
        assertTrue(Screen.gloom(0f) > 0f, () -> "gloom " + Screen.gloom(0f));
        Game.tick(60);
        // Sixty more ticks with no new packet must not let the gloom fall to zero, so it follows
        // the last presence sent and does not fade on a timer.
        assertTrue(Screen.gloom(0f) > 0f, "kept while inside");

        ServerPlayNetworking.send(player(), new LairPresence.InLairS2C(-1));
        Game.tick(40);
        // Forty ticks after the leave packet the gloom must be exactly zero, not just falling.
        assertEquals(0f, Screen.gloom(0f));
    }

    @Test
    void wetStalactitesDripOntoTheFloorBelowThemAndAreHeard() {
        // A copy-on-write list, because the sound listener adds to it while the test loop reads
        // it.
        java.util.List<Identifier> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        Game.get().client().getSoundManager().addListener((sound, events, range) -> heard.add(sound.getIdentifier()));
        ServerPlayer player = player();
        // The roof spans dx and dz from -4 to 4, a 9 by 9 patch of 81 blocks five above the
        // player.
        BlockPos roof = player.blockPosition().above(5);
        java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> was = new java.util.HashMap<>();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Each old state is stored before it is overwritten, so the finally can restore
                // the exact blocks.
                was.put(roof.offset(dx, 0, dz), player.level().getBlockState(roof.offset(dx, 0, dz)));
                player.level().setBlock(roof.offset(dx, 0, dz), LairBlocks.WET_STALACTITE.defaultBlockState(), 3);
            }
        }
        try {
            Game.tick(40);
            assertTrue(VfxClient.age("LairClient$Drip") >= 0, VfxClient::describe);
            // A drop sounds as it lands on the floor.
            for (int i = 0; i < 100 && !heard.contains(LairBlocks.DRIP.location()); i++) Game.tick(1);
            // The loop above ticks one at a time for at most 100 ticks and stops as soon as the
            // drip is heard.
            assertTrue(heard.contains(LairBlocks.DRIP.location()), heard::toString);
        } finally {
            was.forEach((p, st) -> player.level().setBlock(p, st, 3));
        }
    }
}
