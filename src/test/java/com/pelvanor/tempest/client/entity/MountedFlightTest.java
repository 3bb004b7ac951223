/*
 * Sends flight reports through the sender that the client entry point installs, and checks which
 * ones the server accepts. A tamed, saddled wyvern is placed 40 blocks away and 30 up, with AI and
 * gravity off, so nothing but a report can change its flight mode. A dive report is sent twice,
 * first while the wyvern has no rider and then while the player rides it. Only the second may
 * change the mode. The finally block dismounts the player and removes the wyvern even when an
 * assertion fails.
 */
package com.pelvanor.tempest.client.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.entity.beast.dragon.TamedWyvern;
import com.pelvanor.tempest.entity.beast.dragon.WyvernMounts;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.Test;

/**
 * C21: the flight the rider's client reports goes out through the sender the client entry point installs, and
 * the server takes it for the wyvern only from the rider at its controls.
 */
class MountedFlightTest {
    @Test
    void theRidersFlightReportReachesTheServerAndAnyoneElsesIsIgnored() {
        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        ServerLevel level = player.level();
        TamedWyvern mount = WyvernMounts.TAMED_WYVERN.create(level, EntitySpawnReason.NATURAL);
        mount.tame(player);
        mount.setSaddled(true);
        mount.setNoAi(true);
        mount.setNoGravity(true);
        mount.snapTo(player.getX() + 40, player.getY() + 30, player.getZ(), 0, 0);
        level.addFreshEntity(mount);
        try {
            TamedWyvern.flightSender.accept(new TamedWyvern.FlightC2S(mount.getId(), TamedWyvern.MODE_DIVE, 20f));
            Game.tick(2);
            // Without a rider at the controls, the server leaves the mode unchanged.
            assertNotEquals(TamedWyvern.MODE_DIVE, mount.flightMode(), "not ridden: ignored");

            player.startRiding(mount);
            TamedWyvern.flightSender.accept(new TamedWyvern.FlightC2S(mount.getId(), TamedWyvern.MODE_DIVE, 20f));
            Game.tick(2);
            // The player dismounts before the check. The dive mode set while riding must still
            // hold.
            player.stopRiding();
            assertEquals(TamedWyvern.MODE_DIVE, mount.flightMode());
        } finally {
            player.stopRiding();
            mount.discard();
            Game.tick(1);
        }
    }
}
