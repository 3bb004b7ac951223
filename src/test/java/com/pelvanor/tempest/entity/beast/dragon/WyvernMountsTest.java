package com.pelvanor.tempest.entity.beast.dragon;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvanor.tempest.Game;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rider's client reports the wyvern's flight, and the server shows it to others. */
class WyvernMountsTest {
    private TamedWyvern wyvern;

    @BeforeEach
    void wyvernAloft() {
        ServerPlayer p = player();
        ServerLevel level = p.level();
        wyvern = WyvernMounts.TAMED_WYVERN.create(level, EntitySpawnReason.COMMAND);
        wyvern.tame(p);
        wyvern.setSaddled(true);
        wyvern.setNoGravity(true);
        wyvern.snapTo(0.5, 100, 0.5, 0f, 0f);
        level.addFreshEntity(wyvern);
    }

    @AfterEach
    void gone() {
        player().stopRiding();
        wyvern.discard();
        player().snapTo(0.5, 65, 0.5, 0f, 0f);
        Game.tick(1);
    }

    @Test
    void theRidersFlightIsWhatOthersSee() {
        player().startRiding(wyvern);
        TamedWyvern.flightSender.accept(new TamedWyvern.FlightC2S(wyvern.getId(), TamedWyvern.MODE_GLIDE, 30f));
        Game.tick(1);
        // Here one copy of the wyvern is both the rider's and the server's: once the rider is off, it reads the
        // synced pose, as every other client does.
        player().stopRiding();
        assertEquals(TamedWyvern.MODE_GLIDE, wyvern.flightMode());

        // A mode the wyvern has no pose for is held to the last one.
        player().startRiding(wyvern);
        TamedWyvern.flightSender.accept(new TamedWyvern.FlightC2S(wyvern.getId(), 9, 0f));
        Game.tick(1);
        player().stopRiding();
        assertEquals(TamedWyvern.MODE_DIVE, wyvern.flightMode());
    }

    @Test
    void flightFromAnyoneButTheRiderIsIgnored() {
        TamedWyvern.flightSender.accept(new TamedWyvern.FlightC2S(wyvern.getId(), TamedWyvern.MODE_DIVE, 30f));
        Game.tick(1);
        assertEquals(TamedWyvern.MODE_GROUND, wyvern.flightMode());
    }
}
