package com.pelvanor.tempest.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.vfx.Vfx;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** C15: a cue the server sends starts its visual on the client, which ages and drops out on its own. */
class VfxClientTest {
    private static ServerPlayer player() {
        return Game.get().server().getPlayerList().getPlayers().getFirst();
    }

    @Test
    void aHealCueStartsItsVisualWhichAgesOutAfterItsLifeAndTail() {
        ServerPlayer p = player();
        Vfx.at(p.level(), Vfx.Kind.HEAL, p.position()).entity(p).life(10).send();
        Game.tick(2);
        int age = VfxClient.age("HumanFx$Heal");
        assertTrue(age >= 1, VfxClient.describe());
        Game.tick(10);
        assertEquals(age + 10, VfxClient.age("HumanFx$Heal"), VfxClient.describe());
        Game.tick(30);
        assertEquals(-1, VfxClient.age("HumanFx$Heal"), VfxClient.describe());
    }
}
