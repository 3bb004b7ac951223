/*
 * Has the op place a goblin village far from spawn. Then a second, client-less player is moved
 * outside and inside the village, with server ticks between moves so the arrival check runs, and
 * Cutscenes.seen and isPlaying are read after each. The seen mark is what keeps a second visit
 * silent, so the test stops the first scene before leaving and coming back. The op's position is
 * saved and put back in finally, and the extra player is disconnected.
 */
package com.pelvanor.tempest.cutscene;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Walking into a placed settlement plays its arrival cutscene, once per player. */
class ArrivalsTest {
    private static final Identifier ARRIVAL = Identifier.fromNamespaceAndPath("pelvanor_tempest", "goblin_village_arrival");

    @Test
    void enteringAPlacedSettlementPlaysItsArrivalOnce() {
        MinecraftServer server = Game.get().server();
        ServerPlayer op = server.getPlayerList().getPlayers().getFirst();
        ServerPlayer walker = server.addPlayer(new GameProfile(UUID.nameUUIDFromBytes("Wanderer".getBytes()), "Wanderer"));
        Vec3 was = op.position();
        try {
            // The op places the village where it stands, far off, then goes home.
            op.teleportTo(23000.5, 65, 23000.5);
            List<String> sent = Game.type("/tempest settlement place goblin_village", 1);
            assertTrue(sent.stream().anyMatch(s -> s.startsWith("Settlement goblin_village at")), sent::toString);
            // The op goes home so only the walker is near the village.
            op.teleportTo(server.overworld(), was.x, was.y, was.z, Set.of(), 0, 0, true);

            // 40 blocks east of the placement point is outside the village; 3 blocks east is
            // inside.
            walker.teleportTo(23040.5, 65, 23000.5);
            Game.tick(20);
            assertFalse(Cutscenes.seen(walker, ARRIVAL), "outside the village nothing plays");

            walker.teleportTo(23003.5, 65, 23000.5);
            Game.tick(10);
            assertTrue(Cutscenes.seen(walker, ARRIVAL));
            assertTrue(Cutscenes.isPlaying(walker));

            // stop ends the scene but keeps the seen mark, which is why re-entering plays nothing.
            Cutscenes.stop(walker);
            walker.teleportTo(23040.5, 65, 23000.5);
            Game.tick(10);
            walker.teleportTo(23003.5, 65, 23000.5);
            Game.tick(10);
            assertFalse(Cutscenes.isPlaying(walker), "a second visit plays nothing");
        } finally {
            op.teleportTo(server.overworld(), was.x, was.y, was.z, Set.of(), 0, 0, true);
            server.disconnectPlayer(walker);
        }
    }
}
