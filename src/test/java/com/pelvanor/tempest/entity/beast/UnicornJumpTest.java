/*
 * Mounts the shared player on a freshly tamed unicorn and sends jump hold and release through the
 * client's key input, reading the mount's jumpPhase. Holding keeps the phase at NONE; releasing
 * switches it to LEAP and lifts the unicorn more than half a block.
 */
package com.pelvanor.tempest.entity.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.entity.TempestMount;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.Test;

/** The rider of a tamed unicorn holds the jump key and lets it go, and the unicorn leaps. */
class UnicornJumpTest {
    @Test
    void holdingAndLettingGoOfJumpLeaps() {
        ServerPlayer player = Hands.player();
        Client.as("human"); // so no picker takes the key
        Unicorn unicorn = JuraBeasts.UNICORN.create(Hands.level(), EntitySpawnReason.COMMAND);
        // It is tamed to this player so the player can ride it.
        unicorn.tame(player);
        unicorn.snapTo(9400.5, 65, 9000.5, 0, 0);
        Hands.level().addFreshEntity(unicorn);
        try {
            player.startRiding(unicorn);
            Game.type("hold key.jump", 6);
            // The height is read after the hold ticks, so the rise measured comes from the release
            // alone.
            double ground = unicorn.getY();
            assertEquals(TempestMount.JumpPhase.NONE, unicorn.jumpPhase(), "holding only charges");
            Game.type("release key.jump", 3);
            assertEquals(TempestMount.JumpPhase.LEAP, unicorn.jumpPhase());
            assertTrue(unicorn.getY() > ground + 0.5, "it rises: " + ground + " -> " + unicorn.getY());
        } finally {
            // Dismounting before discard keeps the player from being left on a removed entity.
            player.stopRiding();
            unicorn.discard();
        }
    }
}
